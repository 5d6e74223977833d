/*
 * Vehicle details that a Table carries in its metas list.
 */
package com.talrovo.fueltracker.modules.backup

import com.talrovo.fueltracker.common.model.FuelType

data class JsonVehicleMeta(val key: String, val name: String, val fuelType: FuelType, val tankCapacity: Double)
