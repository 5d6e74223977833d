/*
 * Writes the CSV for the chosen vehicles to the picked URI as UTF-8. It returns null on success,
 * or the failure's message otherwise.
 */
package com.talrovo.fueltracker.modules.home

import android.net.Uri
import kotlin.text.Charsets

internal suspend fun exportVehiclesCsv(
    model: AppViewModel,
    vehicleIds: Set<String>,
    targetUri: Uri,
): String? {
    return runCatching {
        val csv = model.backupFacade.exportCsv(vehicleIds)
        val resolver = model.getApplication<android.app.Application>().contentResolver
        // A null stream from the resolver is turned into an error, so it comes back as the
        // returned message instead of passing silently.
        resolver.openOutputStream(targetUri)?.use { stream ->
            stream.write(csv.toByteArray(Charsets.UTF_8))
        } ?: error("无法写入所选文件")
    }.fold(
        onSuccess = { null },
        onFailure = { it.message },
    )
}
