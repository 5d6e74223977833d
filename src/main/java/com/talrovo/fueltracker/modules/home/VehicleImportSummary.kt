/*
 * Applies the user's conflict decisions to a prepared import and turns the resulting counts into a
 * summary sentence. Any exception becomes a prefixed failure message rather than being thrown.
 */
package com.talrovo.fueltracker.modules.home

import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.Prepared

internal suspend fun importSummary(
    model: AppViewModel,
    prepared: Prepared,
    decisions: Map<String, BackupFacade.ConflictDecision>,
) = runCatching {
    val result = model.backupFacade.applyDecisions(prepared, decisions)
    buildString {
        // Added and overridden counts always appear, even when zero. Each later clause is appended
        // only when its count is above zero.
        append("导入完成：新增 ${result.addedVehicles} 辆、覆盖 ${result.overriddenVehicles} 辆")
        if (result.mergedVehicles > 0) append("、合并 ${result.mergedVehicles} 辆（补入 ${result.mergedRecords} 条）")
        if (result.abandonedVehicles > 0) append("、放弃 ${result.abandonedVehicles} 辆")
        if (result.addedRecords > 0) append("，加油记录 ${result.addedRecords} 条")
        if (result.skippedDuplicates > 0) append("；跳过重复记录 ${result.skippedDuplicates} 条")
        // The invalid-record count comes from the parse stage held in prepared, not from the apply
        // result.
        if (prepared.parsed.skippedRecords > 0) append("；跳过无效记录 ${prepared.parsed.skippedRecords} 条")
    }
}.getOrElse { throwable -> "导入失败：${throwable.message}" }
