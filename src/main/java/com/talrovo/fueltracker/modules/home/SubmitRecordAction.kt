/*
 * Submits record input for the model's current vehicle. The caller's result handler is wrapped in
 * an EditResultCallback, so every outcome, including the missing-vehicle one, passes through that
 * callback.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState

import com.talrovo.fueltracker.common.calc.RecordInput
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.record.EditResultCallback

class SubmitRecordAction(
    val model: AppViewModel,
    val record: FuelRecord?,
    val state: MutableState<*>,
) : (RecordInput, Boolean, (SubmitOutcome) -> Unit) -> Unit {

    override fun invoke(input: RecordInput, booleanValue: Boolean, result: (SubmitOutcome) -> Unit) {
        val callback = EditResultCallback(model, record, result, state)
        // Read once into a local so that the null check and the submitRecord call see the same
        // vehicle.
        val currentVehicle = model.currentVehicle
        if (currentVehicle == null) {
            // A record can only be submitted once a vehicle exists.
            callback(SubmitOutcome.Blocked("请先新增车辆"))
        } else {
            model.submitRecord(currentVehicle, record, input, booleanValue, callback)
        }
    }
}
