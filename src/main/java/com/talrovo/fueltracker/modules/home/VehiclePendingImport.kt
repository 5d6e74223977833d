/*
 * Builds an import from a pending table's rows and the user's column-role mapping, then prepares
 * it; an exception from either step is captured in the returned Result.
 */
package com.talrovo.fueltracker.modules.home

import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.PendingTable

internal suspend fun preparePendingImport(
    model: AppViewModel,
    table: PendingTable,
    roles: Map<Int, BackupFacade.FieldRole>,
) = runCatching {
    model.backupFacade.prepare(
        model.backupFacade.buildFromRows(
            table.sourceName,
            table.rows,
            roles,
            table.excelDates,
            emptyList(),
        )
    )
}
