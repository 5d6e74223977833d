@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

/*
 * Wraps ExportVehicleDialog as a two-argument composable lambda. It passes on the export options,
 * the checked ids and the toggle, confirm, cancel, select-all and clear callbacks, together with
 * the composer. The checked set is fixed when the instance is built, so a changed selection needs
 * a new instance. The changed flags come from a fixed value through
 * updateChangedFlags, not from the flags argument.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

/** (Composer, Int)->Unit：导出账本选择对话框的可组合内容。 */
internal class AppRootExportDialogContent(
    private val options: List<AppViewModel.ExportOption>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val onSelectAll: () -> Unit,
    private val onClear: () -> Unit,
    changedFlags: Int = 0,
) : (Any?, Any?) -> Any? {
    override fun invoke(cv: Any?, flags: Any?) {
        // cv must be a ComposerImpl, or this cast throws.
        ExportVehicleDialog(
            options,
            selected,
            onToggle,
            onConfirm,
            onCancel,
            onSelectAll,
            onClear,
            cv as ComposerImpl,
            updateChangedFlags(221569),
        )
    }
}
