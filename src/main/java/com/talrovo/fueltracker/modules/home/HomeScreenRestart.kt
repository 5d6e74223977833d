@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade

/**
 * Forwards every captured value to HomeScreen in order. costPerKm and lastOdometer share the type Double?,
 * as do the Function0 callbacks, so swapping any of them would still compile.
 */
internal class HomeScreenRestart(
    private val vehicles: List<Vehicle>,
    private val vehicle: Vehicle?,
    private val snapshot: StatisticsFacade.Snapshot?,
    private val period: StatPeriod,
    private val costPerKm: Double?,
    private val lastOdometer: Double?,
    private val onPeriodSelect: Function1<StatPeriod,Unit>,
    private val onVehicleSelect: Function1<String,Unit>,
    private val onEditVehicle: Function0<Unit>,
    private val onManageVehicles: Function0<Unit>,
    private val onAddRecord: Function0<Unit>,
    private val onImport: Function0<Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        HomeScreen(vehicles, vehicle, snapshot, period, costPerKm, lastOdometer, onPeriodSelect, onVehicleSelect, onEditVehicle, onManageVehicles, onAddRecord, onImport, composer, updateChangedFlags(905970177))
    }
}
