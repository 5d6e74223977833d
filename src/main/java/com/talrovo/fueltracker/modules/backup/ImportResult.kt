/*
 * Import outcome counts, one per kind, named like the counters ImportApplyTransaction increments.
 */
package com.talrovo.fueltracker.modules.backup

data class ImportResult(
    val addedVehicles: Int,
    val overriddenVehicles: Int,
    val mergedVehicles: Int,
    val mergedRecords: Int,
    val skippedDuplicates: Int,
    val abandonedVehicles: Int,
    val addedRecords: Int,
)
