/*
 * Immutable copy of a record's odometer, volume, fullness, timestamp and payment, plus its own
 * time.
 */
package com.talrovo.fueltracker.common.model

data class HistorySnapshot(
    val time: Long,
    val odometer: Double,
    val volume: Double,
    val isFull: Boolean,
    val timestamp: Long,
    val actualPaidAmount: Double?
)
