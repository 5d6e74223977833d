@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade

/**
 * Forwards every captured value to HomeScreen in order. onLog and onLogg share the type Double?,
 * as do the Function0 callbacks, so swapping any of them would still compile.
 */
internal class AppRootLambda26(
    private val list: List<Vehicle>,
    private val vehicle: Vehicle?,
    private val snapshot: StatisticsFacade.Snapshot?,
    private val period: StatPeriod,
    private val onLog: Double?,
    private val onLogg: Double?,
    private val onPeriod: Function1<StatPeriod,Unit>,
    private val onFillUp: Function1<String,Unit>,
    private val onGas: Function0<Unit>,
    private val onSwitch: Function0<Unit>,
    private val onVehicle: Function0<Unit>,
    private val onSettings: Function0<Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        HomeScreen(list, vehicle, snapshot, period, onLog, onLogg, onPeriod, onFillUp, onGas, onSwitch, onVehicle, onSettings, composer, updateChangedFlags(905970177))
    }
}
