/*
 * Checks StatisticsFacade on seeded fills: which intervals a period counts, the totals and average
 * it gives, and how many points its chart keeps.
 */
package com.talrovo.fueltracker.rules

import com.talrovo.fueltracker.Fill
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.database
import com.talrovo.fueltracker.rounded
import com.talrovo.fueltracker.seedFills
import com.talrovo.fueltracker.seedVehicle
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsRulesTest {
    @Test
    fun periodsCountTheIntervalsEndingInThemAndNeverTheFuture() {
        val vehicle = seedVehicle("速腾")
        // ALL counts two intervals: 70 L over 1000 km averages 7.0. The future fill is not among
        // the three records counted.
        seedFills(
            vehicle,
            Fill(10000.0, 40.0, 300.0, 100.0), Fill(10500.0, 40.0, 300.0, 70.0), // 8.0, ends 70 days ago
            Fill(11000.0, 30.0, 200.0, 10.0), // 6.0, ends 10 days ago
            Fill(11400.0, 40.0, 300.0, -3.0), // ends in 3 days: left out
        )
        val facade = StatisticsFacade(database())
        val all = facade.snapshot(vehicle.vehicleId, StatPeriod.ALL).stats
        assertEquals(listOf(7.0, 70.0, 1000.0, 2.0, 3.0), listOf(rounded(all.avgFuel), all.totalLiter, all.totalKm, all.intervalCount.toDouble(), all.recordCount.toDouble()))
        val month = facade.snapshot(vehicle.vehicleId, StatPeriod.MONTH_1).stats
        // One month holds only the interval ending 10 days ago. Three months also reach the one
        // ending 70 days ago.
        assertEquals(listOf(6.0, 30.0, 500.0), listOf(rounded(month.avgFuel), month.totalLiter, month.totalKm))
        assertEquals(2, facade.snapshot(vehicle.vehicleId, StatPeriod.MONTH_3).stats.intervalCount)
    }

    @Test
    fun noIntervalGivesNoAverageAndTheChartKeepsTheLastTwelve() {
        val vehicle = seedVehicle("速腾")
        assertNull(StatisticsFacade(database()).snapshot(vehicle.vehicleId, StatPeriod.ALL).stats.avgFuel)
        // Fill i comes 500 km after the previous one, with 30 + i litres, 30 - i days ago.
        // Interval i therefore scores (30 + i) / 5.
        val fills = (0..14).map { Fill(10000.0 + it * 500, 30.0 + it, null, 30.0 - it) }
        seedFills(vehicle, *fills.toTypedArray())
        val chart = StatisticsFacade(database()).snapshot(vehicle.vehicleId, StatPeriod.MONTH_1).chart
        // Of the fourteen intervals, the chart keeps the last twelve, i = 3 to 14.
        assertEquals((3..14).map { rounded((30.0 + it) / 5) }, chart.map { rounded((it as StatsCalculator.ChartPoint).fuel100km) })
    }
}
