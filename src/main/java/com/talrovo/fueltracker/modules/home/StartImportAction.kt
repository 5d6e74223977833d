/*
 * Starts an import by launching an activity-result launcher with the MIME types that the picker
 * should accept.
 */
package com.talrovo.fueltracker.modules.home

import androidx.activity.compose.ManagedActivityResultLauncher

internal class StartImportAction(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
) : () -> Unit {
    override fun invoke() {
        // Several type variants are listed for CSV and Excel so that files tagged with any of
        // those variants are still offered.
        importLauncher.launch(
            arrayOf(
                "text/csv",
                "text/comma-separated-values",
                "application/json",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/x-msexcel",
                "text/plain",
            ),
        )
    }
}
