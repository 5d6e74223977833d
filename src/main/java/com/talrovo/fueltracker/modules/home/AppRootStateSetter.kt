/*
 * Zero-argument actions that overwrite one captured MutableState with a fixed value, an empty set,
 * null, true, false or a Route, except the back action, which derives the parent route from the
 * current one. Several classIds write the same value, for example 8 and 9 both set Settings, and
 * any classId not listed falls to the else branch, writing false.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState

// State setters used by AppRoot; classId selects which value is written to the state.
class AppRootStateSetter(val state: MutableState<Any?>, val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                    state.value = emptySet<Any>()
                }

            1 -> {
                    // Back navigation: return to the parent screen of the current route
                    val value = state.value as Route?
                    state.value = when {
                        // Checks run top to bottom and the first match wins; a RecordEdit with any
                        // id returns to Records.
                        value is Route.RecordEdit -> Route.Records
                        value == Route.VehicleManage || value == Route.DataManage -> Route.Settings
                        // e.g. VehicleOrder gives VehicleManage, then VehicleManage gives
                        // Settings, then Settings gives Home.
                        value == Route.VehicleDelete || value == Route.VehicleOrder -> Route.VehicleManage
                        // A VehicleEdit whose backToManage is false, a null route and every
                        // unlisted route fall back to Home.
                        value is Route.VehicleEdit && value.backToManage -> Route.VehicleManage
                        else -> Route.Home
                    }
                }

            2 -> {
                    state.value = null
                }

            3 -> {
                    state.value = true
                }

            4 -> {
                    state.value = false
                }

            5 -> {
                    state.value = Route.VehicleEdit(null, false)
                }

            6 -> {
                    state.value = Route.VehicleManage
                }

            7 -> {
                    state.value = Route.DataManage
                }

            8 -> {
                    state.value = Route.Settings
                }

            9 -> {
                    state.value = Route.Settings
                }

            10 -> {
                    state.value = Route.RecordEdit(null)
                }

            11 -> {
                    // Same as classId 5 except the second VehicleEdit argument is true.
                    state.value = Route.VehicleEdit(null, true)
                }

            12 -> {
                    state.value = Route.VehicleDelete
                }

            13 -> {
                    state.value = Route.VehicleOrder
                }

            14 -> {
                    state.value = Route.VehicleManage
                }

            15 -> {
                    state.value = Route.VehicleManage
                }

            16 -> {
                    state.value = Route.Records
                }

            17 -> {
                    state.value = true
                }

            18 -> {
                    state.value = false
                }

            19 -> {
                    state.value = false
                }

            20 -> {
                    state.value = null
                }

            21 -> {
                    state.value = false
                }

            22 -> {
                    state.value = null
                }

            23 -> {
                    state.value = true
                }

            else -> {
                    state.value = false
                }

        }
    }
}
