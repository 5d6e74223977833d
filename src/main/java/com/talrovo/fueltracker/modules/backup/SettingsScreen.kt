/*
 * Builds the settings tab and NavigationRow, the clickable card that both this screen and the
 * data-management screen use for their rows. SettingsScreen and SettingRow take the composer and
 * changed flags explicitly. Each opens a restart group with a fixed key and runs its composable
 * body through compose. On closing the group it registers a callback that replays the call with
 * the same arguments. NavigationRow is an ordinary composable and takes no part in restarting.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.home.RolePickerOrSettingsRestart

/** The 设置 tab: vehicle management and data management. */
fun SettingsScreen(onVehicleManage: () -> Unit, onDataManage: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1357254036)
    c.compose {
        Column(Modifier.fillMaxSize().background(ThemeColors.Background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TitleBar("设置")
            SettingRow("车辆管理", "新增、排序与删除车辆", onVehicleManage, currentComposer, 0)
            SettingRow("数据管理", "导出与导入加油数据", onDataManage, currentComposer, 0)
        }
    }
    c.endRestartGroup()?.updateScope(RolePickerOrSettingsRestart(onVehicleManage, onDataManage, 1))
}

/** A row of title and subtitle that opens something. */
@Composable
internal fun NavigationRow(title: String, subtitle: String, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card the click target, so taps on either text or
    // on the arrow all reach it.
    Surface(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = ThemeColors.Card) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the texts all the width left over after the arrow, which keeps the
            // arrow at the right edge however long the texts are.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = ThemeColors.TextSecondary, fontSize = 12.sp)
            }
            // With a null content description the arrow is treated as decorative; the row's texts
            // carry its meaning.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ThemeColors.TextSecondary)
        }
    }
}

fun SettingRow(title: String, subtitle: String, onClick: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1600468542)
    c.compose { NavigationRow(title, subtitle, onClick) }
    c.endRestartGroup()?.updateScope(SettingRowRestart(title, subtitle, onClick, changed, 0) as (Composer, Int) -> Unit)
}
