package com.talrovo.fueltracker.modules.home

/** The screen AppRoot shows. */
sealed interface Route {
    data object Home : Route
    data object Records : Route
    data object Settings : Route
    data object DataManage : Route
    data object VehicleManage : Route
    data object VehicleDelete : Route
    data object VehicleOrder : Route

    /** recordId null adds a record. */
    data class RecordEdit(val recordId: String?) : Route

    /** vehicleId null creates a vehicle; backToManage sends back to vehicle management. */
    data class VehicleEdit(val vehicleId: String?, val backToManage: Boolean = false) : Route
}
