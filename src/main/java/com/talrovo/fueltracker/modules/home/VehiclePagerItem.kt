/*
 * Binds the vehicle list and two click callbacks into a callable pager page that renders the
 * header card for the vehicle at the given page index.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.talrovo.fueltracker.common.model.Vehicle

internal class VehiclePagerItem(
    private val vehicles: List<Vehicle>,
    private val onLongClick: () -> Unit,
    private val onTapVehicle: () -> Unit,
) {
    // Page content for the vehicle HorizontalPager; pagerScope is the pager's receiver.
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // page must be a valid index into vehicles; an out-of-range page throws.
        val vehicle = vehicles[page]
        VehicleHeaderCard(
            vehicle,
            onLongClick,
            onTapVehicle,
            currentComposer,
            0,
        )
    }
}
