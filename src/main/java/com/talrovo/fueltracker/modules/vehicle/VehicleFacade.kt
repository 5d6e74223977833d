package com.talrovo.fueltracker.modules.vehicle

import android.app.Application
import android.content.Context
import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.util.PhotoStore

/** The vehicles' display order, kept in preferences, and deleting a vehicle with its photo. */
class VehicleFacade(val upstream: AppDatabase, private val app: Application) {
    private val prefs get() = app.getSharedPreferences("vehicle_order", Context.MODE_PRIVATE)

    /** The saved order of vehicle ids, empty when none was saved. */
    fun loadOrder(): List<String> = prefs.getString("order", null)?.split(',')?.filter { it.isNotBlank() }.orEmpty()

    fun saveOrder(vehicleIds: List<String>) {
        prefs.edit().putString("order", vehicleIds.joinToString(",")).commit()
    }

    /** Vehicles in the saved order; those missing from it come last, the older first. */
    fun listVehiclesOrdered(): List<Vehicle> {
        val index = LinkedHashMap<String, Int>()
        loadOrder().forEachIndexed { position, id -> index[id] = position }
        val byOrder = VehicleOrderComparator(3, index)
        return upstream.listVehicles().sortedWith(VehicleOrderComparator(0, byOrder))
    }

    /** Moves the vehicle at index from to index to and saves the new order. */
    fun moveVehicle(from: Int, to: Int) {
        val ids = listVehiclesOrdered().map { it.vehicleId }.toMutableList()
        if (from !in ids.indices || to !in ids.indices) return
        ids.add(to, ids.removeAt(from))
        saveOrder(ids)
    }

    fun deleteVehicle(vehicleId: String) {
        val photoRef = upstream.getVehicle(vehicleId)?.photoRef
        upstream.deleteVehicle(vehicleId)
        PhotoStore.delete(app, photoRef)
        saveOrder(loadOrder() - vehicleId)
    }
}
