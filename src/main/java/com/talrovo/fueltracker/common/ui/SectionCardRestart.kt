/*
 * Calls SectionCard again with its captured modifier, size and content, taking the composer from
 * the first argument. Only flags gets its lowest bit set and passes through updateChangedFlags;
 * flags2 goes through unchanged as the second mask.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

class SectionCardRestart(
    val modifier: Modifier,
    val size: Float,
    val content: ComposableLambdaImpl,
    val flags: Int,
    val flags2: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = updateChangedFlags(flags or 1)
        SectionCard(
            modifier,
            size,
            content,
            composer,
            changed,
            flags2,
        )
    }
}
