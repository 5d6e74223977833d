/*
 * Shows a cancel button that calls onCancel. Every classId branch, including unknown values,
 * renders the same secondary-coloured button, so classId never changes what appears.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.talrovo.fueltracker.common.ui.AppColors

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
