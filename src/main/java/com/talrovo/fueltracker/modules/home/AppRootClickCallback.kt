/*
 * Click handlers for the app root: each invocation takes no argument and, by classId, writes a
 * selection, route or fuel type state, or forwards a captured value to a captured callback.
 * classId fixes how firstCapture and secondCapture are cast, so they must be built as matching
 * pairs. The secondary constructor builds the reset handler (classId 1) and swaps its arguments so
 * the export id state sits in firstCapture.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState

import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.Vehicle

class AppRootClickCallback(private val firstCapture: Any?, private val classId: Int, private val secondCapture: Any?) :
    () -> Any? {
    constructor(
        selected: MutableState<Any?>,
        selectedExportVehicleIds: MutableState<Any?>
    ) : this(selectedExportVehicleIds, 1, selected)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            // Select all: e.g. options for vehicles a, b and a again give {a, b}.
            0 -> {
                val options = firstCapture as List<AppViewModel.ExportOption>
                val selection = secondCapture as MutableState<Any?>
                selection.value = options.map { it.vehicle.vehicleId }.toSet()
                Unit
            }
            1 -> {
                val selectedExportVehicleIds = firstCapture as MutableState<Any?>
                val selected = secondCapture as MutableState<Any?>
                // Clears the chosen item and empties the export id set together.
                selected.value = null
                selectedExportVehicleIds.value = emptySet<Any?>()
                Unit
            }
            2 -> {
                val vm = firstCapture as AppViewModel
                val route = secondCapture as MutableState<Any?>
                route.value = Route.VehicleEdit(vm.currentVehicleId, false)
                Unit
            }
            3 -> {
                val onExport = firstCapture as (String) -> Unit
                val option = secondCapture as AppViewModel.ExportOption
                onExport(option.vehicle.vehicleId)
            }
            4 -> {
                val onImport = firstCapture as (Map<*, *>) -> Unit
                val roles = secondCapture as MutableState<Any?>
                // roles must hold a Map when clicked; null or any other value makes the cast
                // throw.
                onImport(roles.value as Map<*, *>)
                Unit
            }
            5 -> {
                val vehicle = firstCapture as Vehicle
                val selectedVehicleIds = secondCapture as MutableState<Any?>
                // Toggle: with {a, b}, clicking b writes {a} and clicking c writes {a, b, c}.
                selectedVehicleIds.value =
                    if (vehicle.vehicleId in (selectedVehicleIds.value as Set<String>))
                        (selectedVehicleIds.value as Set<String>) - vehicle.vehicleId
                    else (selectedVehicleIds.value as Set<String>) + vehicle.vehicleId
            }
            else -> {
                // Any classId not matched above lands here and stores the captured fuel type.
                val type = firstCapture as FuelType
                val selectedFuelTypeState = secondCapture as MutableState<Any?>
                selectedFuelTypeState.value = type
                Unit
            }
        }
        return Unit
    }
}
