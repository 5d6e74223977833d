/*
 * Splits backup vehicles into ones absent locally and ones that conflict.
 */
package com.talrovo.fueltracker.modules.backup

data class ImportPlan(
    val newVehicles: ArrayList<ImportVehicle>,
    val conflicts: ArrayList<ImportConflict>,
)
