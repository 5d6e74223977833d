/*
 * Copies the pager's current page into the vehicle selection, calling onSelectVehicle only when
 * that page holds a different vehicle.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.pager.PagerState
import com.talrovo.fueltracker.common.model.Vehicle

internal suspend fun syncSelectedVehicle(
    vehicles: List<Vehicle>,
    pagerState: PagerState,
    currentVehicleId: String,
    onSelectVehicle: (String) -> Unit,
) {
    // An out-of-range page, as with an empty list, gives null, so nothing is selected.
    vehicles.getOrNull(pagerState.currentPage)
        ?.takeIf { selected -> selected.vehicleId != currentVehicleId }
        ?.let { onSelectVehicle(it.vehicleId) }
}
