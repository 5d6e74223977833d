/*
 * Draws the data-management screen: a title bar with a back icon and two navigation rows, export
 * and import, each passing its click to the callback it was given. Both functions take the
 * composer and changed flags explicitly and wrap their body in a restart group with a fixed key.
 * On leaving the group they register a callback that replays them with the same arguments when the
 * group is invalidated.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.TitleBar
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.home.CardOrScreenRestart

/** Data management: export a CSV backup of chosen vehicles, import a CSV / JSON / XLS / XLSX file. */
fun DataManageScreen(onBack: () -> Unit, onExport: () -> Unit, onImport: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-540357707)
    c.compose {
        Column(Modifier.fillMaxSize().background(ThemeColors.Background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TitleBar("数据管理", onBack, DataManageScreenSingletons.backIcon)
            DataRow("导出数据", "选择车辆，导出为 CSV 备份文件", onExport, currentComposer, 0)
            DataRow("导入数据", "从 CSV、JSON、XLS、XLSX 文件导入", onImport, currentComposer, 0)
        }
    }
    // endRestartGroup returns null when nothing in the group can invalidate it, and then no
    // restart callback is set.
    c.endRestartGroup()?.updateScope(CardOrScreenRestart(onBack, onExport, onImport, 1))
}

fun DataRow(title: String, subtitle: String, onClick: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1978640151)
    c.compose { NavigationRow(title, subtitle, onClick) }
    // classId 1 makes SettingRowRestart call DataRow again rather than SettingRow.
    c.endRestartGroup()?.updateScope(SettingRowRestart(title, subtitle, onClick, changed, 1) as (Composer, Int) -> Unit)
}
