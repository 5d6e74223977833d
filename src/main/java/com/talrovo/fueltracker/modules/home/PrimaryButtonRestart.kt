/*
 * Calls PrimaryButton again with the captured click handler and the captured flags with their
 * lowest bit set; the changed argument is ignored.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class PrimaryButtonRestart(
    private val changedFlags: Int,
    private val onClick: Function0<Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        PrimaryButton(onClick, composer, updateChangedFlags(changedFlags or 1))
    }
}
