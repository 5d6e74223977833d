/*
 * Immutable result linking two record ids of one vehicle with distance, litres, per-100-km value
 * and calculation time.
 */
package com.talrovo.fueltracker.common.model

data class FuelInterval(
    val id: String,
    val vehicleId: String,
    val startRecordId: String,
    val endRecordId: String,
    val deltaKm: Double,
    val sumLiter: Double,
    val fuel100km: Double,
    val calcTime: Long
)
