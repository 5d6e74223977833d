package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.calc.StatPeriod

/**
 * The roles of the slots swap between branches. In the last branch, onSelect holds the RecordView
 * and period holds the state.
 */
class PeriodChipSelectAction(
    val onSelect: Any?,
    val classId: Int,
    val period: Any?,
) : () -> kotlin.Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val function = onSelect as (StatPeriod?) -> kotlin.Unit
                val statPeriod = period as StatPeriod?
                function(statPeriod)
            }
            1 -> {
                val function = onSelect as (Any?) -> kotlin.Unit
                val recordView = period as RecordView
                // Only the record inside the view is passed on, not the view itself.
                function(recordView.record)
            }
            else -> {
                val mutableState = period as MutableState<Any?>
                val recordView = onSelect as RecordView
                mutableState.value = recordView.record
            }
        }
    }
}
