package com.talrovo.fueltracker.common.ui

/**
 * classId 0 gets the red confirm label and any other classId gets the secondary label. Both
 * variants use onConfirm as the click action.
 */
class ConfirmDialogButtonWrapper(
    val onConfirm: () -> kotlin.Unit,
    val confirmText: String,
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
                // The button is skipped only when the low two bits equal 2 and the composer is
                // skipping.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                // Each branch remembers its label lambda under its own fixed key, so the two
                // variants never share a cached lambda.
                val content = ThreadMap_jvmKt.rememberComposableLambda(
                    795665162,
                    ConfirmDialogButtonLambda(0, confirmText),
                    composer,
                )
                ButtonKt.TextButton(
                    onConfirm, null, false, null, null, null,
                    content,
                    composer,
                    805306368,
                    510,
                )
                }
            }
            else -> {
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                val content = ThreadMap_jvmKt.rememberComposableLambda(
                    -1602322676,
                    ConfirmDialogButtonLambda(1, confirmText),
                    composer,
                )
                ButtonKt.TextButton(
                    onConfirm, null, false, null, null, null,
                    content,
                    composer,
                    805306368,
                    510,
                )
                }
            }
        }
    }
}
