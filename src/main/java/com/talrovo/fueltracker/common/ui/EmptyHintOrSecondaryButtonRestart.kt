/*
 * Acts as one restart callback for two composables, EmptyHint and SecondaryButton, chosen by
 * classId when the runtime calls it with the composer as its first argument. The single stored
 * target is cast to the argument type that the chosen composable takes, so each classId must be
 * paired with the matching kind of target when the callback is built.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * classId 0 reads target as the modifier for EmptyHint. Any other classId reads it as the click
 * callback for SecondaryButton.
 */
class EmptyHintOrSecondaryButtonRestart(
    changed: Int,
    val classId: Int,
    val target: Any?,
) : (Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        when (classId) {
            0 -> {
                val modifier = target as Modifier
                val composer = p1 as ComposerImpl
                EmptyHint(
                    modifier,
                    composer,
                    updateChangedFlags(7),
                )
            }
            else -> {
                // A target that is not a function fails here with a ClassCastException.
                val onClick = target as () -> Unit
                val composer = p1 as ComposerImpl
                SecondaryButton(
                    onClick,
                    composer,
                    updateChangedFlags(7),
                )
            }
        }
    }
}
