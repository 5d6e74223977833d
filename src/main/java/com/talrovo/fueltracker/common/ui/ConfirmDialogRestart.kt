/*
 * Calls ConfirmDialog again with its captured texts and callbacks, taking the composer from the
 * first argument and ignoring the second. The stored flags get their lowest bit set before
 * updateChangedFlags adjusts them, so the call does not skip.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

class ConfirmDialogRestart(
    val title: String,
    val text: String,
    val confirmText: String,
    val cancelText: String,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit,
    val flags: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = updateChangedFlags(flags or 1)
        ConfirmDialog(
            title,
            text,
            confirmText,
            cancelText,
            onConfirm,
            onDismiss,
            composer,
            changed,
        )
    }
}
