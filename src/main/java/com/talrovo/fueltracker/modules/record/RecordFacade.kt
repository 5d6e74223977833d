/*
 * Deletes a vehicle's newest fuel record, rebuilds its derived intervals and builds a statistics
 * snapshot, all from AppDatabase. rebuild recomputes intervals from every record through
 * IntervalEngine, then stores both the intervals and the last valid fuel value. deleteLatestRecord
 * runs the delete and, for a full record, the rebuild in one transaction. snapshot joins the
 * stored intervals to the timestamps of their end records, filters them by a period window, and
 * builds totals plus chart points.
 */
package com.talrovo.fueltracker.modules.record

import com.talrovo.fueltracker.common.calc.IntervalEngine
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator.ChartPoint
import com.talrovo.fueltracker.common.calc.StatsCalculator.IntervalItem
import com.talrovo.fueltracker.common.calc.StatsResult
import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade.Snapshot

import java.time.Instant
import java.time.ZoneId

class RecordFacade(val db: AppDatabase) {
    fun deleteLatestRecord(record: FuelRecord) {
        val latest = db.listRecords(record.vehicleId).lastOrNull()
        // An empty record list makes latest null, so this check also fails and require throws
        // IllegalArgumentException before anything is deleted.
        require(latest?.id == record.id) { "仅最新一条记录允许删除" }
        db.inTransaction {
            db.writableDatabase.delete("fuel_records", "id = ?", arrayOf(record.id))
            // Only full records change intervals, so only they trigger a rebuild, and it runs
            // inside the same transaction as the delete.
            if (record.isFull) rebuild(record.vehicleId)
        }
    }

    fun rebuild(vehicleId: String) {
        val records = db.listRecords(vehicleId)
        val rebuild = IntervalEngine.rebuild(vehicleId, records)
        db.replaceIntervals(vehicleId, rebuild.intervals)
        db.updateLastValidFuel(vehicleId, rebuild.lastValidFuel)
    }

    fun snapshot(vehicleId: String, period: StatPeriod): Snapshot {
        val records = db.listRecords(vehicleId)
        val rawIntervals = db.listIntervals(vehicleId)
        val endById = records.associate { it.id to it.timestamp }
        // Intervals whose end record is not in records are dropped. Sorting by end time lets the
        // chart's takeLast pick the newest intervals.
        val intervals = rawIntervals.mapNotNull { interval -> endById[interval.endRecordId]?.let { IntervalItem(interval, it) } }.sortedBy { it.endTimestamp }
        val now = System.currentTimeMillis()
        // Start of the period in local time; null means no lower bound
        val threshold = if (period.months <= 0) {
            null
        } else {
            val zoneId = ZoneId.systemDefault()
            // For example, with months = 3 and now on 15 May, the threshold is 15 February at
            // 00:00 local time.
            Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate().minusMonths(period.months.toLong()).atStartOfDay(zoneId).toInstant().toEpochMilli()
        }
        fun inRange(ts: Long) = ts <= now && (threshold == null || ts >= threshold)
        val featuredRows = intervals.filter { inRange(it.endTimestamp) }
        val totalFuel = featuredRows.sumOf { it.interval.sumLiter }
        val totalDelta = featuredRows.sumOf { it.interval.deltaKm }
        // The average is fuel per 100 km, and it is null when the total distance is zero or less.
        val avg = totalDelta.takeIf { it > 0 }?.let { totalFuel / it * 100 }
        // This counts fuel records, not intervals, within the same time window.
        val totalSpendRows = records.count { inRange(it.timestamp) }
        val stats = StatsResult(period, avg, totalFuel, totalDelta, featuredRows.size, totalSpendRows)
        val chartNow = System.currentTimeMillis()
        // The chart ignores the period and shows at most the 12 latest intervals that have ended
        // by now.
        val chartIntervals = intervals.filter { it.endTimestamp <= chartNow }.takeLast(12).map { ChartPoint(it.endTimestamp, it.interval.fuel100km) }
        return Snapshot(stats, ArrayList(chartIntervals))
    }
}
