/*
 * Immutable fill entry for a vehicle; only id, vehicle, odometer, volume, fullness and timestamp
 * are required, while the rest default to blank, zero, false, null or an empty history.
 */
package com.talrovo.fueltracker.common.model

data class FuelRecord(
    val id: String,
    val vehicleId: String,
    val odometer: Double,
    val volume: Double,
    val isFull: Boolean,
    val timestamp: Long,
    val note: String = "",
    val station: String = "",
    val actualPaidAmount: Double? = null,
    val warnOilOver: Boolean = false,
    val createdAt: Long = 0,
    val modifiedAt: Long? = null,
    val history: List<HistorySnapshot> = emptyList()
)
