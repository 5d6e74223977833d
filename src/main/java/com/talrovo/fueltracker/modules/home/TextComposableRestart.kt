/*
 * Calls one of three text composables again with the captured string: AvgFuelValue for classId 0,
 * Badge for 1, and FieldLabel for any other id. Each target gets its own fixed flags, and the
 * changed argument is ignored.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class TextComposableRestart(
    private val value: String,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    // classId selects which composable this shared lambda class renders
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> AvgFuelValue(value, composer, updateChangedFlags(49))
            1 -> Badge(value, composer, updateChangedFlags(1))
            else -> FieldLabel(value, composer, updateChangedFlags(7))
        }
    }
}
