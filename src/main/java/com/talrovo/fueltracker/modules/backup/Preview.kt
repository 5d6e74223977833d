/*
 * Summary of records: their count, odometer range and total volume.
 */
package com.talrovo.fueltracker.modules.backup

data class Preview(val recordCount: Int, val minOdometer: Double, val maxOdometer: Double, val totalVolume: Double)
