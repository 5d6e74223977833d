/*
 * Pairs one fuel record with values derived for showing it, such as distance, consumption and unit
 * price.
 */
package com.talrovo.fueltracker.common.calc

import com.talrovo.fueltracker.common.model.FuelInterval
import com.talrovo.fueltracker.common.model.FuelRecord

data class RecordView(
    val record: FuelRecord,
    val deltaKm: Double?,
    val displayFuel: Double?,
    val unitPrice: Double?,
    val color: FuelColor,
    val isLatest: Boolean,
    val interval: FuelInterval?
)
