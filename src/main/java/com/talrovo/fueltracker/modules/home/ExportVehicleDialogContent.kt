/*
 * Renders the body of a vehicle export picker. A header shows the selected/total count with
 * select-all and clear buttons, followed by a scrollable list with one checkbox row per export
 * option and a closing note. Selection state stays with the caller: this composable only reads the
 * set of selected vehicle ids and reports user intent through the three callbacks. It therefore
 * redraws only when the caller passes a new set.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
import com.talrovo.fueltracker.common.ui.asComposable
import com.talrovo.fueltracker.common.ui.compose

/** Export-flow dialog body: multi-select vehicles to include. */
@Composable
private fun ExportVehicleDialogContent(
    selected: Set<String>,
    options: List<AppViewModel.ExportOption>,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
    onToggle: (AppViewModel.ExportOption) -> Unit,
) {
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both counts are raw collection sizes, so two ids in the set and five options read
            // "已选 2 / 5 辆".
            Text(
                "已选 ${selected.size} / ${options.size} 辆",
                color = AppColors.TextSecondary,
                fontSize = 12.sp,
            )
            Row {
                TextButton(
                    onClick = onSelectAll,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Text("全选", color = AppColors.Primary, fontSize = 12.sp)
                }
                TextButton(
                    onClick = onClear,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Text("清空", color = AppColors.TextSecondary, fontSize = 12.sp)
                }
            }
        }
        // Capping the height at 320 dp and adding a vertical scroll keeps long vehicle lists
        // inside the dialog instead of stretching it.
        Column(
            Modifier
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            options.forEach { opt ->
                val checked = opt.vehicle.vehicleId in selected
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onToggle(opt) }
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { onToggle(opt) },
                        colors = CheckboxDefaults.colors(checkedColor = AppColors.Primary),
                    )
                    // Weight 1f lets the text column take all width left after the checkbox.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        // A blank or whitespace-only name falls back to a placeholder label.
                        Text(
                            opt.vehicle.name.ifBlank { "未命名车辆" },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // Only the last four characters of the id are shown, e.g. "ab12cd34" gives
                        // "…cd34"; an id shorter than four characters is shown whole.
                        Text(
                            "编号 …${opt.vehicle.vehicleId.takeLast(4)} · ${opt.recordCount} 条记录",
                            color = AppColors.TextSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "仅导出所选车辆的档案与加油记录，不含车辆照片。",
            color = AppColors.TextSecondary,
            fontSize = 11.sp,
        )
    }
}

/** The export dialog: title AppRootSingletons.exportTitle, the vehicles to choose, 导出所选 and 取消. */
fun ExportVehicleDialog(
    options: List<AppViewModel.ExportOption>, selected: Set<String>, onToggle: (String) -> Unit, onConfirm: () -> Unit,
    onCancel: () -> Unit, onSelectAll: () -> Unit, onClear: () -> Unit, composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-2077520183)
    c.compose {
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = { ConfirmDialogButton(onConfirm, selected) },
            dismissButton = { TextButton(onCancel, content = AppRootSingletons.exportCancelLabel.asComposable()) },
            title = AppRootSingletons.exportTitle as @Composable () -> Unit,
            text = { ExportVehicleDialogContent(selected, options, onSelectAll, onClear) { option -> AppRootClickCallback(onToggle, 3, option)() } },
            containerColor = AppColors.Card,
        )
    }
    c.endRestartGroup()?.updateScope(
        AppRootExportDialogContent(options, selected, onToggle, onConfirm, onCancel, onSelectAll, onClear) as (Composer, Int) -> Unit
    )
}
