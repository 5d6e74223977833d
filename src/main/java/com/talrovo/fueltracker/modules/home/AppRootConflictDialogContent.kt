@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

/*
 * Wraps ImportConflictDialog as a two-argument composable lambda. It passes on the conflict,
 * index, count and the override, merge and abandon callbacks. The changed flags given to the
 * dialog come from a fixed value passed through updateChangedFlags, not from the
 * flags argument.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.modules.backup.ImportConflict

/** (Composer, Int)->Unit：导入冲突对话框的可组合内容。 */
internal class AppRootConflictDialogContent(
    private val conflict: ImportConflict,
    private val index: Int,
    private val count: Int,
    private val onOverride: () -> Unit,
    private val onMerge: () -> Unit,
    private val onAbandon: () -> Unit,
    changedFlags: Int = 0,
) : (Any?, Any?) -> Any? {
    override fun invoke(cv: Any?, flags: Any?) {
        // cv must be a ComposerImpl, or this cast throws.
        ImportConflictDialog(
            conflict,
            index,
            count,
            onOverride,
            onMerge,
            onAbandon,
            cv as ComposerImpl,
            updateChangedFlags(1),
        )
    }
}
