/*
 * Supplies the label content of confirm-dialog buttons as a function of an ignored receiver, a
 * composer and a changed mask. classId picks one of three Text styles, and confirmText is cast
 * inside each branch, so it must be a String for ids 0 and 1 and a Set for any other id.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.ComposerImpl

class ConfirmDialogButtonLambda(
    val classId: Int,
    val confirmText: Any?,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(
        instance: Any?,
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = (p2 as Number).toInt()
        when (classId) {
            0 -> {
                // The label is skipped only when the composer is skipping and the masked bits
                // equal 16. For example, changed of 16 or 24 passes, while 17 fails because bit 1
                // is set.
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val title = confirmText as String
                    composer.compose { Text(title, color = ThemeColors.RedText) }
                }
            }
            1 -> {
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val title = confirmText as String
                    composer.compose { Text(title, color = ThemeColors.TextSecondary) }
                }
            }
            else -> {
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // An empty selection dims the label to the secondary color, and any non-empty
                    // set uses the primary color.
                    val selected = confirmText as Set<*>
                    composer.compose {
                        Text(
                            "\u5BFC\u51FA\u6240\u9009",
                            color = if (selected.isEmpty()) ThemeColors.TextSecondary else ThemeColors.Primary,
                        )
                    }
                }
            }
        }
    }
}
