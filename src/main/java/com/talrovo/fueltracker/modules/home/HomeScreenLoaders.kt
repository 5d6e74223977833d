package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把趋势图的选中点复位为未选中。 */
suspend fun clearTrendSelection(
    trendSelected: MutableState<Int?>,
) {
    trendSelected.value = null
}
suspend fun loadExportOptions(model:AppViewModel):List<AppViewModel.ExportOption>{
    val vehicles = model.vehicleFacade.upstream.listVehicles()
    // Runs one countRecords query per vehicle; with no vehicles the result is an empty list.
    return vehicles.map{vehicle->
        AppViewModel.ExportOption(vehicle=vehicle,recordCount=model.recordFacade.db.countRecords(vehicle.vehicleId))
    }
}

/** Loads the export options off the main thread and hands them to action (ComponentsCallback classId 1). */
suspend fun runExport(action: (List<AppViewModel.ExportOption>) -> Unit, model: AppViewModel) {
    action(withContext(Dispatchers.IO) { loadExportOptions(model) })
}
