/*
 * Click action whose use of onSelect and period depends on classId. Id 0 passes period to onSelect
 * as a nullable StatPeriod, and id 1 passes the record of the RecordView held in period. Any other
 * id swaps the roles and writes onSelect's record into the MutableState held in period.
 */
package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.calc.StatPeriod

class PeriodChipSelectAction(
    val onSelect: Any?,
    val classId: Int,
    val period: Any?,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val select = onSelect as (StatPeriod?) -> Unit
                val statPeriod = period as StatPeriod?
                select(statPeriod)
            }
            1 -> {
                val select = onSelect as (Any?) -> Unit
                val recordView = period as RecordView
                select(recordView.record)
            }
            else -> {
                val selectedState = period as MutableState<Any?>
                val recordView = onSelect as RecordView
                selectedState.value = recordView.record
            }
        }
    }
}
