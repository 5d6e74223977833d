/*
 * Calls one of two composables again with arguments captured when the object was built: EmptyHome
 * with two callbacks, or YearlyStatsDialog with a record list and a dismiss callback. The primary
 * constructor is private, so classId is set only by the two secondary constructors, each paired
 * with its own payload type; that pairing is what makes the unchecked casts in invoke hold.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.modules.record.YearlyStatsDialog

@Suppress("UNCHECKED_CAST")
internal class EmptyHomeOrYearlyStatsRestart private constructor(
    private val classId: Int,
    private val action: Function0<Unit>,
    private val payload: Any?,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            // The changed argument is ignored; the captured flags are passed on with their lowest
            // bit set.
            0 -> EmptyHome(action, payload as Function0<Unit>, composer, updateChangedFlags(changedFlags or 1))
            else -> YearlyStatsDialog(payload as List<RecordView>, action, composer, updateChangedFlags(changedFlags or 1))
        }
    }

    constructor(logs: List<RecordView>, onDismiss: Function0<Unit>, changedFlags: Int) : this(
        classId = 1,
        action = onDismiss,
        payload = logs,
        changedFlags = changedFlags,
    )

    constructor(onPrimary: Function0<Unit>, onSecondary: Function0<Unit>, changedFlags: Int) : this(
        classId = 0,
        action = onPrimary,
        payload = onSecondary,
        changedFlags = changedFlags,
    )
}
