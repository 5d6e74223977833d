package com.talrovo.fueltracker.modules.home

/** 把趋势图的选中点复位为未选中。 */
suspend fun clearTrendSelection(
    trendSelected: androidx.compose.runtime.MutableState<Int?>,
) {
    trendSelected.value = null
}
suspend fun loadExportOptions(model:AppViewModel):List<AppViewModel.ExportOption>{
    // Throws ClassCastException if upstream is not an AppDatabase.
    val vehicles = (model.vehicleFacade.upstream as com.talrovo.fueltracker.common.db.AppDatabase).listVehicles()
    // Runs one countRecords query per vehicle; with no vehicles the result is an empty list.
    return vehicles.map{vehicle->
        AppViewModel.ExportOption(vehicle=vehicle,recordCount=model.recordFacade.db.countRecords(vehicle.vehicleId))
    }
}

/** Loads the export options off the main thread and hands them to action (ComponentsLambda0 classId 1). */
suspend fun runExport(action: (List<AppViewModel.ExportOption>) -> Unit, model: AppViewModel) {
    action(kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadExportOptions(model) })
}
