package com.talrovo.fueltracker.common.calc

import com.talrovo.fueltracker.common.model.FuelInterval
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.recordOrder
import java.util.UUID

/**
 * Splits a vehicle's records into intervals between two consecutive full-tank records.
 *
 * - Volumes recorded before the first full tank are ignored.
 * - The volume of the full tank that opens an interval is not counted in it.
 * - The volume of the full tank that closes an interval is counted in it.
 * - Formula: fuel_100km = ∑volume / ∑km × 100
 * - Intervals without a positive distance are skipped.
 */
object IntervalEngine {

    data class Result(
        val intervals: ArrayList<FuelInterval>,
        val lastValidFuel: Double?
    )

    fun rebuild(vehicleId: String, records: List<FuelRecord>, now: Long = System.currentTimeMillis()): Result {
        val list = ArrayList<FuelInterval>()
        /**
         * Distances pair records in recordOrder, so the input must be sorted before it is scanned.
         */
        val sorted = records.sortedWith(recordOrder)

        // Liters accumulated in the current interval
        var liters = 0.0
        var cycleStart: FuelRecord? = null
         for (r in sorted) {
             // This is added before the full-tank check so a closing full tank's volume counts.
             // The opening tank's volume is cleared by the reset below.
             if (cycleStart != null) liters += r.volume
             if (r.isFull) {
                 cycleStart?.let { start ->
                     val dkm = r.odometer - start.odometer
                     // Non-positive distances still reset the cycle. Example: 40 L over 500 km
                     // gives 8.0.
                     if (dkm > 0) {
                         list.add(FuelInterval(
                             id = UUID.randomUUID().toString(),
                             vehicleId = vehicleId,
                             startRecordId = start.id,
                             endRecordId = r.id,
                             deltaKm = dkm,
                             sumLiter = liters,
                             fuel100km = liters / dkm * 100.0,
                             calcTime = now
                         ))
                     }
                 }
                 // Restart the interval at this full tank
                 cycleStart = r
                 liters = 0.0
             }
         }

        /**
         * This is null when no interval was produced.
         */
        return Result(list, list.lastOrNull()?.fuel100km)
    }
}
