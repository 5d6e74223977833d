package com.talrovo.fueltracker.common.calc

/** Raw form input for a fuel record */
data class RecordInput(
    val odometerText: String,
    val volumeText: String,
    val amountText: String,
    val isFull: Boolean,
    val timestamp: Long,
    val note: String = "",
    val station: String = ""
)
