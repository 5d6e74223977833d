/*
 * Vehicles to import, plus how many vehicles and records were skipped.
 */
package com.talrovo.fueltracker.modules.backup

data class ParsedBackup(
      val vehicles: ArrayList<ImportVehicle>,
      val skippedVehicles: Int,
      val skippedRecords: Int
)
