/*
 * Pairs one vehicle with its fuel records as a single importable unit.
 */
package com.talrovo.fueltracker.modules.backup

import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.Vehicle

data class ImportVehicle(val vehicle: Vehicle, val records: List<FuelRecord>)
