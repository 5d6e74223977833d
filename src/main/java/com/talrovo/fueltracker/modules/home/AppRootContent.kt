package com.talrovo.fueltracker.modules.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** AppRoot 路由内容 */
@Composable
internal fun AppRootContent(
    innerPadding: PaddingValues,
    vm: AppViewModel,
    importLauncher: ManagedActivityResultLauncher<Unit, Uri?>,
    route: MutableState<Route>,
    exportOptions: MutableState<com.talrovo.fueltracker.common.viewmodel.ExportOptions>,
    exportSelected: MutableState<Set<String>>
) {
    Box(Modifier.fillMaxSize().padding(innerPadding)) {
        // r is bound so the RecordEdit and VehicleEdit branches can read their ids.
        when (val r = route.value) {
            Route.Home -> {
                // 从最新记录往前找第一条可算出每公里花费的记录
                val latestCostPerKm = vm.recordViews.asReversed().firstNotNullOfOrNull { view ->
                    val paid = view.record.actualPaidAmount
                    val delta = view.deltaKm
                    // Records with no paid amount, no distance or a distance of zero or less are
                    // skipped, which also keeps division by zero out; 300 paid over 500 km gives
                    // 0.6 per km.
                    if (paid != null && delta != null && delta > 0.0) paid / delta else null
                }
                // An empty record list or an odometer of zero or less both give null.
                val lastOdometer = vm.recordViews.lastOrNull()?.record?.odometer?.takeIf { it > 0.0 }
                // Adding a record with no current vehicle opens vehicle creation instead of the
                // record editor.
                HomeScreen(
                    vm.vehicles, vm.currentVehicle, vm.snapshot, vm.period, latestCostPerKm, lastOdometer,
                    onPeriodSelect = vm::selectPeriod,
                    onVehicleSelect = vm::selectVehicle,
                    onNavigateRecords = { route.value = Route.Records },
                    onNavigateSettings = { route.value = Route.Settings },
                    onAddRecord = { if (vm.currentVehicle == null) route.value = Route.VehicleEdit(null) else route.value = Route.RecordEdit(null) },
                    onImportClick = { importLauncher.launch(Unit) }
                )
            }
            Route.Records -> RecordListScreen(vm.currentVehicle, vm.recordViews, onEdit = { recordId -> route.value = Route.RecordEdit(recordId) }, onDelete = { vehicleId, recordId -> vm.deleteRecord(vehicleId, recordId) })
            Route.Settings -> SettingsScreen(onBack = { route.value = Route.Home }, onDataManage = { route.value = Route.DataManage })
            // Export only fills the options and clears any earlier selection; the route does not
            // change.
            Route.DataManage -> DataManageScreen(onBack = { route.value = Route.Home }, onExport = { exportOptions.value = vm.buildExportOptions(); exportSelected.value = emptySet() }, onImport = { importLauncher.launch(Unit) })
            Route.VehicleManage -> VehicleManageScreen(vm.vehicles.size, onBack = { route.value = Route.Home }, onAddVehicle = { route.value = Route.VehicleEdit(null) }, onOrderVehicle = { route.value = Route.VehicleOrder }, onDeleteVehicle = { route.value = Route.VehicleDelete })
            // After a deletion the user returns to vehicle management, not Home.
            Route.VehicleDelete -> VehicleDeleteScreen(vm.vehicles, onBack = { route.value = Route.Home }, onVehicleDeleted = { vehicleId -> vm.deleteVehicle(vehicleId); route.value = Route.VehicleManage })
            Route.VehicleOrder -> VehicleOrderScreen(vm.vehicles, onBack = { route.value = Route.Home }, onMove = vm::moveVehicle)
            is Route.RecordEdit -> { val record = vm.recordViews.firstOrNull { it.record.id == r.recordId }?.record; RecordEditScreen(vm.currentVehicle, record, onBack = { route.value = Route.Home }, onSave = { date, odometer, amount -> vm.saveRecord(record, date, odometer, amount); route.value = Route.Records }) }
            is Route.VehicleEdit -> { val vehicle = vm.vehicles.firstOrNull { it.vehicleId == r.vehicleId }; val back = if (r.backToManage) Route.VehicleManage else Route.Home; VehicleEditScreen(vehicle, onBack = { route.value = back }, onDelete = if (vehicle != null) { { vm.deleteVehicle(vehicle.vehicleId); route.value = back } } else null, onSave = { name, plate -> vm.saveVehicle(vehicle, name, plate); route.value = back }) }
        }
    }
}
