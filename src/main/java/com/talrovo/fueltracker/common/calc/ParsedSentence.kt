package com.talrovo.fueltracker.common.calc

/**
 * Every field is nullable, so each can be absent independently.
 */
data class ParsedSentence(
    val odometer: Double?,
    val volume: Double?,
    val amount: Double?,
    val price: Double?,
    val isFull: Boolean?
)
