package com.talrovo.fueltracker.common.calc

import com.talrovo.fueltracker.common.model.FuelInterval
import java.util.Locale

object StatsCalculator {

    /**
     * One chart sample is a consumption value placed at a timestamp.
     */
    data class ChartPoint(
        val timestamp: Long,
        val fuel100km: Double
    )

    /** An interval together with the timestamp of its closing record */
    data class IntervalItem(
        val interval: FuelInterval,
        val endTimestamp: Long
    )
}

/** Chart axis label: one decimal, e.g. 7.25 gives "7.3". */
fun formatAxis(value: Double): String = String.format(Locale.CHINA, "%.1f", value)
