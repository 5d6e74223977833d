@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.model.Vehicle

/**
 * Captures what VehiclePager needs. activeId may be null, and the vehicles are passed in their given order.
 */
internal class VehiclePagerRestart(
    private val vehicles: List<Vehicle>,
    private val activeId: String?,
    private val onActive: Function1<String,Unit>,
    private val onLongClick: Function0<Unit>,
    private val onTap: Function0<Unit>,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The flags are fixed at construction, and bit 0 is always set on top of them.
        VehiclePager(vehicles, activeId, onActive, onLongClick, onTap, composer, updateChangedFlags(changedFlags or 1))
    }
}
