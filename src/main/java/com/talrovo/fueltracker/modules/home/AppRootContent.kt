/*
 * Picks the screen for the current route inside a padded full-size box, and wires each screen's
 * callbacks to the view model, the shared route state, the import launcher and the export dialog
 * states. Reading route.value during composition means any write to route recomposes this function
 * and swaps the screen. The home branch also derives the latest cost per kilometre and the last
 * odometer from the view model's record views before handing them on.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.ui.ComponentsRestartOrSave
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.modules.backup.DataManageScreen
import com.talrovo.fueltracker.modules.backup.SettingsScreen
import com.talrovo.fueltracker.modules.record.RecordEditScreen
import com.talrovo.fueltracker.modules.record.RecordListScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleDeleteScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleEditScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleManageScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleOrderScreen

/** AppRoot 路由内容 */
@Composable
internal fun AppRootContent(
    innerPadding: PaddingValues,
    vm: AppViewModel,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    route: MutableState<Route>,
    exportOptions: MutableState<List<AppViewModel.ExportOption>?>,
    exportSelected: MutableState<Set<String>>
) {
    // The same route state in untyped form, handed to the setter and callback helpers; branches
    // that need the typed state get route instead.
    val routeState = route.asAny()
    Box(Modifier.fillMaxSize().padding(innerPadding)) {
        // Object routes match by equality. RecordEdit and VehicleEdit carry ids that are looked up
        // in the view model's lists, giving null when nothing matches. VehicleEdit goes back to
        // VehicleManage or Home depending on backToManage.
        when (val r = route.value) {
            Route.Home -> {
                // 从最新记录往前找第一条可算出每公里花费的记录
                val latestCostPerKm = vm.recordViews.asReversed().firstNotNullOfOrNull { view ->
                    val paid = view.record.actualPaidAmount
                    val delta = view.deltaKm
                    // Example: paid 300 over a delta of 500 km gives 0.6. A null amount or delta,
                    // or a delta of zero or less, skips that view, and the result is null when no
                    // view qualifies.
                    if (paid != null && delta != null && delta > 0.0) paid / delta else null
                }
                // Only the last view is checked: a missing or non-positive odometer there gives
                // null without looking at earlier records.
                val lastOdometer = vm.recordViews.lastOrNull()?.record?.odometer?.takeIf { it > 0.0 }
                // onAddRecord picks a different setter depending on whether a vehicle is currently
                // selected.
                HomeScreen(
                    vm.vehicles, vm.currentVehicle, vm.snapshot, vm.period, latestCostPerKm, lastOdometer,
                    onPeriodSelect = vm::selectPeriod,
                    onVehicleSelect = vm::selectVehicle,
                    onEditVehicle = AppRootClickCallback(vm, 2, routeState) as () -> Unit,
                    onManageVehicles = SetRouteAction(Route.VehicleManage, route),
                    onAddRecord = if (vm.currentVehicle == null) AppRootStateSetter(routeState, 5) else AppRootStateSetter(routeState, 10),
                    onImport = StartImportAction(importLauncher),
                    composer = currentComposer, changed = 0
                )
            }
            Route.Records -> RecordListScreen(vm.currentVehicle, vm.recordViews, onEdit = AppRootStateCallback(routeState, 2) as (FuelRecord) -> Unit, onDelete = AppRootRestartOrRecordDelete(vm) as (FuelRecord, () -> Unit) -> Unit, currentComposer, 0)
            Route.Settings -> SettingsScreen(onVehicleManage = AppRootStateSetter(routeState, 6), onDataManage = AppRootStateSetter(routeState, 7), currentComposer, 0)
            // Export shares the exportOptions and exportSelected states with the caller, and
            // import reuses the same launcher as the home screen.
            Route.DataManage -> DataManageScreen(onBack = AppRootStateSetter(routeState, 8), onExport = ExportRefAction(0, vm, exportOptions, exportSelected) as () -> Unit, onImport = StartImportAction(importLauncher), currentComposer, 0)
            Route.VehicleManage -> VehicleManageScreen(vm.vehicles.size, onBack = AppRootStateSetter(routeState, 9), onAddVehicle = AppRootStateSetter(routeState, 11), onOrderVehicle = AppRootStateSetter(routeState, 13), onDeleteVehicle = AppRootStateSetter(routeState, 12))
            // Deletion gets the typed route state rather than routeState, together with the chosen
            // vehicles.
            Route.VehicleDelete -> VehicleDeleteScreen(vm.vehicles, onBack = AppRootStateSetter(routeState, 14), onDelete = { vehicles -> launchVehicleDeletion(vm, vehicles, route) }, currentComposer, 0)
            Route.VehicleOrder -> VehicleOrderScreen(vm.vehicles, onBack = AppRootStateSetter(routeState, 15), onMove = vm::moveVehicle, currentComposer, 0)
            is Route.RecordEdit -> { val record = vm.recordViews.firstOrNull { it.record.id == r.recordId }?.record; RecordEditScreen(vm.currentVehicle, record, onBack = AppRootStateSetter(routeState, 16), onSubmit = SubmitRecordAction(vm, record, route)) }
            is Route.VehicleEdit -> { val vehicle = vm.vehicles.firstOrNull { it.vehicleId == r.vehicleId }; val back = if (r.backToManage) Route.VehicleManage else Route.Home; VehicleEditScreen(vehicle, onDismiss = SetRouteAction(back, route), onConfirm = if (vehicle != null) DeleteVehicleAction(vm, vehicle, back, route) else AppRootNoOpCallback() as () -> Unit, onSave = ComponentsRestartOrSave(vm, vehicle, back, route), currentComposer, 0) }
        }
    }
}
