/*
 * Litre and kilometre totals, with interval and record counts, for one period.
 */
package com.talrovo.fueltracker.common.calc

data class StatsResult(
    val period: StatPeriod,
    val avgFuel: Double?,
    val totalLiter: Double,
    val totalKm: Double,
    val intervalCount: Int,
    val recordCount: Int
)
