/*
 * Shows a cancel button that calls onCancel. Every classId branch, including unknown values,
 * renders the same secondary-coloured button, so classId never changes what appears.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
import com.talrovo.fueltracker.common.ui.ComponentsRestartOrSave
import com.talrovo.fueltracker.common.ui.asComposable
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.backup.BackupFacade.FieldRole
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Preview

/** Cancel button for each field-match mapping dialog. */
@Composable
private fun FieldMatchDialogButton(
    classId: Int,
    onCancel: () -> Unit,
) {
    when (classId) {
        0 -> TextButton(onClick = onCancel) {
            Text("取消", color = AppColors.TextSecondary)
        }
        1 -> TextButton(onClick = onCancel) {
            Text("取消", color = AppColors.TextSecondary)
        }
        else -> TextButton(onClick = onCancel) {
            Text("取消", color = AppColors.TextSecondary)
        }
    }
}

/**
 * Asks which field each column of a table holds (FuelTrendCardLambda classId 1), showing what the
 * chosen fields would import; 开始导入 hands the roles on, 取消 calls onCancel.
 */
fun FieldMatchDialog(
    table: PendingTable, onImport: (Map<Int, FieldRole>) -> Unit, onCancel: () -> Unit,
    preview: (Map<Int, FieldRole>) -> Preview, composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(1736624951)
    c.compose {
        val roles = remember(table) {
            mutableStateOf(table.columns.filter { it.role != FieldRole.IGNORE }.associate { it.index to it.role })
        }
        val estimate = preview(roles.value)
        val body = rememberComposableLambda(-1098349129, true, FuelTrendCardLambda(table, estimate, roles, 1))
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                TextButton(
                    AppRootClickCallback(onImport, 4, roles) as () -> Unit,
                    enabled = AppRootPreviewCallback(roles.value)(FieldRole.ODOMETER) != null && estimate.recordCount > 0,
                    content = AppRootSingletons.startImportLabel.asComposable(),
                )
            },
            dismissButton = { FieldMatchDialogButton(0, onCancel) },
            title = { AppRootSlotContent(2, table)() },
            text = body as @Composable () -> Unit,
            containerColor = AppColors.Card,
        )
    }
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(table, onImport, onCancel, preview, changed))
}
