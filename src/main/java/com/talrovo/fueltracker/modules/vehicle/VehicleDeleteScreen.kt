/*
 * Lets the user tick vehicles and delete the ticked ones after a confirmation. Ticks are kept as a
 * set of vehicle ids, and chosen is rebuilt from vehicles on every composition, so the button, its
 * count and the dialog all use the same list. A confirm flag opens the dialog; confirming runs a
 * setter on that flag and then hands chosen to onDelete.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.ConfirmDialog
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.home.CardOrScreenRestart
import com.talrovo.fueltracker.modules.home.AppRootClickCallback
import com.talrovo.fueltracker.modules.home.AppRootStateSetter
import com.talrovo.fueltracker.modules.record.VehicleSelectionToggle

/** Ticks vehicles and, after a confirmation, hands the ticked ones to onDelete. */
fun VehicleDeleteScreen(vehicles: List<Vehicle>, onBack: () -> Unit, onDelete: (List<Vehicle>) -> Unit, composer: Composer, changed: Int) {
    // The group begun here is closed by endRestartGroup at the end of the function.
    val c = composer.startRestartGroup(-1173046707)
    c.compose {
        // Holding ids in a Set means ticking a vehicle never counts it twice.
        val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
        val confirm = remember { mutableStateOf<Any?>(false) }
        // chosen follows the order of vehicles, not tick order, and a ticked id no longer among
        // vehicles is dropped: ticks {b} with vehicles a, b, c give [b], size 1.
        val chosen = vehicles.filter { it.vehicleId in selected.value }
        Column(Modifier.fillMaxSize().background(ThemeColors.Background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TitleBar("删除车辆", onBack, VehicleDeleteScreenSingletons.backIcon)
            // Both the card tap and the checkbox change selected, each through its own callback.
            vehicles.forEach { vehicle ->
                Surface(
                    AppRootClickCallback(vehicle, 5, selected) as () -> Unit, Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp), color = ThemeColors.Card,
                ) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(vehicle.vehicleId in selected.value, VehicleSelectionToggle(vehicle, selected))
                        Text(vehicle.name, fontSize = 16.sp)
                    }
                }
            }
            // Disabled while nothing is chosen; the label shows how many will be deleted.
            Button(
                AppRootStateSetter(confirm, 23), Modifier.fillMaxWidth(), enabled = chosen.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.RedText),
            ) { Text("删除所选（${chosen.size}）") }
        }
        // Both checks must hold, so if chosen empties while confirm is true the dialog hides,
        // though the flag stays set.
        if (confirm.value == true && chosen.isNotEmpty()) {
            ConfirmDialog(
                "删除车辆", "删除所选的 ${chosen.size} 辆车？它们的加油记录也会一并删除。", "删除", "取消",
                { AppRootStateSetter(confirm, 21)(); onDelete(chosen) }, AppRootStateSetter(confirm, 4),
                currentComposer, 0,
            )
        }
    }
    // Restarts through CardOrScreenRestart built from vehicles, onBack and onDelete.
    c.endRestartGroup()?.updateScope(CardOrScreenRestart(vehicles, onBack, onDelete, 3))
}
