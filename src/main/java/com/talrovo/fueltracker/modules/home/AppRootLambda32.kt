@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.model.Vehicle

/**
 * Captures what VehiclePager needs. active may be null, and the list is passed in its given order.
 */
internal class AppRootLambda32(
    private val list: List<Vehicle>,
    private val active: String?,
    private val onActive: Function1<String,Unit>,
    private val onMatrix: Function0<Unit>,
    private val onSettings: Function0<Unit>,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The flags are fixed at construction, and bit 0 is always set on top of them.
        VehiclePager(list, active, onActive, onMatrix, onSettings, composer, updateChangedFlags(changedFlags or 1))
    }
}
