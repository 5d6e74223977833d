package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.`ChannelFlow$collect$2`
import kotlinx.coroutines.launch

import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.record.RecordScreensExternalSyntheticLambda1

class AppRoot16ExternalSyntheticLambda10(
    val model: AppViewModel,
    val vehicle: Vehicle,
    val route: Route,
    val state: MutableState<*>,
) : () -> Unit {

    /**
     * Every call launches a new coroutine, so repeated taps start overlapping jobs; all are
     * cancelled when the view model is cleared.
     */
    override fun invoke() {
        val callback = RecordScreensExternalSyntheticLambda1(model, vehicle, route, state, 1)
        // Runs the vehicle job in the view model's scope; the job reports back through callback.
        model.viewModelScope.launch(
            block = `ChannelFlow$collect$2`(model, vehicle, callback, null, 19) as suspend CoroutineScope.() -> Unit
        )
    }
}
