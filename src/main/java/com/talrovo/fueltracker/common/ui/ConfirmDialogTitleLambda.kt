/*
 * Emits one Text showing title in one of four styles chosen by classId. Id 0 is 17sp semibold, 1
 * is 14sp with a 21sp line height, 2 is 11sp, and any other id is 12sp in the secondary color.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class ConfirmDialogTitleLambda(
    val title: String,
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
                // All four branches use the same skip check. changed masked with 3 must equal 2
                // (for example 2 or 14) and the composer must be skipping; otherwise the text is
                // emitted again.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.compose { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            1 -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.compose { Text(title, fontSize = 14.sp, lineHeight = 21.sp) }
                }
            }
            2 -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.compose { Text(title, fontSize = 11.sp) }
                }
            }
            else -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.compose { Text(title, color = ThemeColors.TextSecondary, fontSize = 12.sp) }
                }
            }
        }
    }
}
