/*
 * Builds the body and the dialog for one import conflict between a vehicle already on this device
 * and the same-numbered vehicle in a backup. ImportConflictContent shows the vehicle number, both
 * names and both record counts, adds a progress line when there are several conflicts, and wires
 * three buttons straight to the caller's callbacks. ImportConflictDialog places that content in an
 * AlertDialog through explicit Composer calls, opening a restart group and closing it afterwards.
 * It registers AppRootConflictDialogContent with the same arguments, so a later recomposition
 * reruns the dialog unchanged. Note that it passes count before index, matching the content's
 * (total, index) order.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.backup.ImportConflict

/**
 * 导入冲突的处理对话框内容：把本机已有同编号车辆和备份包里的车辆作对比，
 * 让用户在"覆盖本机该车"、"合并记录"和"放弃（保留本机原样）"之间选择。
 */
@Composable
internal fun ImportConflictContent(
    conflict: ImportConflict,
    total: Int,
    index: Int,
    onOverride: () -> Unit,
    onMerge: () -> Unit,
    onAbandon: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.Start) {
        val vid = conflict.vehicleId
        val local = conflict.local
        val incoming = conflict.incoming
        // Blank vehicle names, here and in the next text, are shown as 未命名车辆 so the message never
        // has an empty name.
        Text(
            "编号 $vid「${incoming.name.ifBlank { "未命名车辆" }}」数据已经存在，" +
                "请选择覆盖本车、合并记录或放弃本车。" +
                "放弃后本机该车数据保持不变，继续导入下一辆车。",
            fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "本机：${local.name.ifBlank { "未命名车辆" }} · ${conflict.localCount} 条记录\n" +
            "备份：${incoming.name.ifBlank { "未命名车辆" }} · ${conflict.incomingCount} 条记录\n" +
                "合并＝保留本机数据，补入备份中缺失的记录，重复记录自动跳过。",
            color = AppColors.TextSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        // With a single conflict the progress line is left out; with total 3 and index 2 it reads
        // 第 2 / 3 辆车. Index is printed exactly as given, so the caller decides whether counting
        // starts at 1.
        if (total > 1) {
            Spacer(Modifier.height(8.dp))
            Text("第 $index / $total 辆车", color = AppColors.TextSecondary, fontSize = 11.sp)
        }
        // The buttons sit at the right edge with reduced horizontal padding, which leaves room for
        // all three in one row.
        Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.CenterVertically) {
            TextButton(onOverride, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("覆盖本车") }
            TextButton(onMerge, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("合并记录") }
            TextButton(onAbandon, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("放弃") }
        }
    }
}

/** Asks what to do with a vehicle of the backup that exists here already; it closes only on an answer. */
fun ImportConflictDialog(
    conflict: ImportConflict, index: Int, count: Int, onOverride: () -> Unit, onMerge: () -> Unit, onAbandon: () -> Unit,
    composer: Composer, changed: Int,
) {
    // This restart group has to be closed by the endRestartGroup call below, after the dialog is
    // composed.
    val c = composer.startRestartGroup(-700981271)
    c.compose {
        // The dismiss request runs a no-op callback and the confirm slot is an empty button, so
        // the only way out is one of the three buttons in the content.
        AlertDialog(
            onDismissRequest = AppRootNoOpCallback() as () -> Unit,
            confirmButton = AppRootSingletons.emptyButton as @Composable () -> Unit,
            title = AppRootSingletons.conflictTitle as @Composable () -> Unit,
            text = { ImportConflictContent(conflict, count, index, onOverride, onMerge, onAbandon) },
            containerColor = AppColors.Card,
        )
    }
    // When endRestartGroup returns a scope, the registered lambda lets Compose recompose this
    // dialog on its own with the same conflict, position and callbacks.
    c.endRestartGroup()?.updateScope(
        AppRootConflictDialogContent(conflict, index, count, onOverride, onMerge, onAbandon) as (Composer, Int) -> Unit
    )
}
