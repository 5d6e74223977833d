/*
 * Builds a TextButton that calls onConfirm and takes its label from ConfirmDialogButtonLambda.
 * classId 0 uses label style 0 and every other id uses style 1. Each branch remembers its content
 * lambda under its own fixed key before passing it to the button.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.rememberComposableLambda

class ConfirmDialogButtonWrapper(
    val onConfirm: () -> Unit,
    val confirmText: String,
    val classId: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = (p2 as Number).toInt()
        when (classId) {
            0 -> {
                // A changed value of 2 or 6 masks to 2, so the whole button is skipped when the
                // composer allows it. A value of 0 or 3 always recomposes.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val content = composer.compose {
                        rememberComposableLambda(795665162, true, ConfirmDialogButtonLambda(0, confirmText))
                    }
                    composer.compose { TextButton(onConfirm, content = content.asComposable()) }
                }
            }
            else -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val content = composer.compose {
                        rememberComposableLambda(-1602322676, true, ConfirmDialogButtonLambda(1, confirmText))
                    }
                    composer.compose { TextButton(onConfirm, content = content.asComposable()) }
                }
            }
        }
    }
}
