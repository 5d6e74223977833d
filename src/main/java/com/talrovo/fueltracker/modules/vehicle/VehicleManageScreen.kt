/*
 * Shows the vehicle management menu and the reorder list. VehicleManageScreen is an ordinary
 * composable, while ManageRow and VehicleOrderScreen take the Composer and change flags themselves
 * and wrap their body in a restart group. Each menu row is a card whose enabled flag comes from
 * the vehicle count. Each line of the reorder list passes its index and a direction to onMove
 * through VehicleOrderMove.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.vehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.home.CardOrScreenRestart

/** Vehicle management: add, order (two vehicles or more) and delete (one or more). */
@Composable
fun VehicleManageScreen(
    vehicleCount: Int, onBack: () -> Unit, onAddVehicle: () -> Unit, onOrderVehicle: () -> Unit, onDeleteVehicle: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(ThemeColors.Background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TitleBar("车辆管理", onBack, VehicleManageScreenSingletons.manageBackIcon)
        ManageRow("新增车辆", "添加一辆新车", true, onAddVehicle, currentComposer, 0)
        // With one vehicle only adding and deleting are enabled, and with none only adding is.
        ManageRow("调整顺序", "调整首页车辆的先后顺序", vehicleCount > 1, onOrderVehicle, currentComposer, 0)
        ManageRow("删除车辆", "删除车辆及其全部加油记录", vehicleCount > 0, onDeleteVehicle, currentComposer, 0)
    }
}

fun ManageRow(title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-2023839105)
    c.compose {
        // A disabled Surface ignores clicks, so the row stays visible but does nothing.
        Surface(onClick, Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(12.dp), color = ThemeColors.Card) {
            Column(Modifier.padding(16.dp)) {
                // When disabled, only the title is dimmed, to half alpha of the secondary colour;
                // the subtitle keeps its colour.
                val color = if (enabled) ThemeColors.TextPrimary else ThemeColors.TextSecondary.copy(alpha = 0.5f)
                Text(title, color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = ThemeColors.TextSecondary, fontSize = 12.sp)
            }
        }
    }
    c.endRestartGroup()?.updateScope(ManageRowContent(title, subtitle, enabled, onClick, changed))
}

/** The vehicles in their order, each with up and down arrows (VehicleOrderMove through onMove). */
fun VehicleOrderScreen(vehicles: List<Vehicle>, onBack: () -> Unit, onMove: (Int, Int) -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1432915802)
    c.compose {
        Column(Modifier.fillMaxSize().background(ThemeColors.Background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TitleBar("调整顺序", onBack, VehicleManageScreenSingletons.orderBackIcon)
            // The first row's up button and the last row's down button are disabled, and with a
            // single vehicle both are. For three vehicles, index 0 can only move down and index 2
            // only up.
            vehicles.forEachIndexed { index, vehicle ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = ThemeColors.Card) {
                    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(vehicle.name, Modifier.weight(1f), fontSize = 16.sp)
                        // VehicleOrderMove is built with 0 for the up button and 1 for the down
                        // button, along with the row's index.
                        IconButton(VehicleOrderMove(onMove, index, 0), enabled = index > 0, content = VehicleMoveUpIcon(index) as @Composable () -> Unit)
                        IconButton(
                            VehicleOrderMove(onMove, index, 1), enabled = index < vehicles.lastIndex,
                            content = VehicleMoveDownIcon(index, vehicles) as @Composable () -> Unit,
                        )
                    }
                }
            }
        }
    }
    // Registers CardOrScreenRestart with the same list and callbacks, so the runtime can rerun
    // this screen when state it read changes.
    c.endRestartGroup()?.updateScope(CardOrScreenRestart(vehicles, onBack, onMove, 4))
}
