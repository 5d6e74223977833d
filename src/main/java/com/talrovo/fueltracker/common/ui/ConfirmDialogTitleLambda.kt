package com.talrovo.fueltracker.common.ui

import androidx.compose.ui.text.font.FontWeight

/**
 * The text style depends on classId: 0 is 17sp SemiBold, 1 is 14sp, 2 is 11sp, and anything else
 * is 12sp in TextSecondary. Only the last sets a color.
 */
class ConfirmDialogTitleLambda(
    val title: String,
    val classId: Int,
) : (Any?, Any?) -> kotlin.Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = (p2 as Number).toInt()
        when (classId) {
            0 -> {
                // Each branch skips only when the low two bits equal 2 and the composer is
                // skipping.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val fontSize = Trace.getSp(17)
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    0L,
                    fontSize,
                    FontWeight.SemiBold,
                    0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    199680,
                    0,
                    131030,
                )
                }
            }
            1 -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val fontSize = Trace.getSp(14)
                // The line height is 1.5 times the font size: 14sp × 1.5 = 21sp.
                val lineHeight = Trace.getSp(21)
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    0L,
                    fontSize,
                    null, 0L, null,
                    lineHeight,
                    0, false, 0, 0, null,
                    composer,
                    3072,
                    6,
                    130038,
                )
                }
            }
            2 -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val fontSize = Trace.getSp(11)
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    0L,
                    fontSize,
                    null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    3072,
                    0,
                    131062,
                )
                }
            }
            else -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val fontSize = Trace.getSp(12)
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    AppColors.TextSecondary,
                    fontSize,
                    null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    3072,
                    0,
                    131058,
                )
                }
            }
        }
    }
}
