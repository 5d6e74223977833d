/*
 * Deletes one captured vehicle when called with no arguments. The delete runs on the IO
 * dispatcher, the model refreshes, and whatever error value the delete returned goes to an
 * EditResultCallback built from the same captured values.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.record.EditResultCallback

class DeleteVehicleAction(
    val model: AppViewModel,
    val vehicle: Vehicle,
    val route: Route,
    val state: MutableState<*>,
) : () -> Unit {

    override fun invoke() {
        val callback = EditResultCallback(model, vehicle, route, state, 1)
        // Runs the vehicle job in the view model's scope; the job reports back through callback.
        model.viewModelScope.launch {
            val error = withContext(Dispatchers.IO) { model.deleteVehicle(vehicle) }
            // Runs after the delete returns, whether or not it reported an error, and before the
            // callback receives that error.
            model.refresh()
            callback(error)
        }
    }
}
