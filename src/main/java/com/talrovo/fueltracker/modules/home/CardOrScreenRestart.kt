/*
 * Replays a captured composable call when Compose restarts its scope, dispatching on classId to
 * the fuel trend card, data management screen, vehicle header card, or vehicle delete or order
 * screen. The three captured values are cast to that call's parameter types, so a mismatched set
 * fails only when the scope restarts.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.backup.DataManageScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleDeleteScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleOrderScreen
import kotlin.Function

@Suppress("UNCHECKED_CAST")
internal class CardOrScreenRestart(
    private val first: Any?,
    private val second: Any?,
    private val third: Function<*>,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    // classId selects which composable this shared lambda class renders
    override fun invoke(composer: Composer, changed: Int) {
        // Each branch passes fixed odd flags (1, 7 or 49) to updateChangedFlags; bit 0 marks the
        // restarted call as forced, so it recomposes rather than skips.
        when (classId) {
            0 -> {
                val logs = first as List<StatsCalculator.ChartPoint>
                // step may be null, since it is cast to Int?.
                val step = second as Int?
                val onStep = third as Function1<Int,Unit>
                FuelTrendCard(logs, step, onStep, composer, updateChangedFlags(1))
            }
            1 -> {
                DataManageScreen(first as Function0<Unit>, second as Function0<Unit>, third as Function0<Unit>, composer, updateChangedFlags(7))
            }
            2 -> {
                VehicleHeaderCard(first as Vehicle, second as Function0<Unit>, third as Function0<Unit>, composer, updateChangedFlags(1))
            }
            3 -> {
                VehicleDeleteScreen(first as List<Vehicle>, second as Function0<Unit>, third as Function1<List<Vehicle>,Unit>, composer, updateChangedFlags(49))
            }
            else -> {
                VehicleOrderScreen(first as List<Vehicle>, second as Function0<Unit>, third as Function2<Int,Int,Unit>, composer, updateChangedFlags(49))
            }
        }
    }
}
