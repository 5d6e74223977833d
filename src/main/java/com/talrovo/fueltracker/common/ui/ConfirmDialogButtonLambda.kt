package com.talrovo.fueltracker.common.ui


/**
 * classId 0 draws confirmText in RedText and 1 draws it in TextSecondary. Any other classId reads
 * confirmText as a Set and draws a fixed label.
 */
class ConfirmDialogButtonLambda(
    val classId: Int,
    val confirmText: Any?,
) : (Any?, Any?, Any?) -> kotlin.Unit {
    override fun invoke(
        instance: Any?,
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        val changed = (p2 as Number).toInt()
        when (classId) {
            0 -> {
                // The draw is skipped only when, under mask 17, bit 4 is set and bit 0 is clear,
                // and the composer is skipping.
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val title = confirmText as String
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    AppColors.RedText,
                    0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    384,
                    0,
                    131066,
                )
                }
            }
            1 -> {
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val title = confirmText as String
                TextKt.Text__4IGK_g(
                    title,
                    null,
                    AppColors.TextSecondary,
                    0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    384,
                    0,
                    131066,
                )
                }
            }
            else -> {
                if ((changed and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val selected = confirmText as Set<*>
                TextKt.Text__4IGK_g(
                    "\u5BFC\u51FA\u6240\u9009",
                    null,
                    if (selected.isEmpty()) AppColors.TextSecondary else AppColors.Primary,
                    0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer,
                    6,
                    0,
                    131066,
                )
                }
            }
        }
    }
}
