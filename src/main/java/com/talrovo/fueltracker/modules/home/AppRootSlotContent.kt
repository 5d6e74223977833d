/*
 * Draws one app-root slot body chosen by classId from a single captured value: a snackbar host,
 * the three-tab bottom navigation row, the import confirmation title or a field role label. Each
 * branch casts captured to its own type, so a mismatched pair fails with a ClassCastException when
 * drawn. The operator invoke lets callers write AppRootSlotContent(1, state)(), as
 * BottomBarAndChipContent does inside its surface.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.PendingTable

/**
 * 按 classId 分派的 Composable 内容。
 *
 * index 0: SnackbarHost(hostState)
 * index 1: 底部导航栏，三个 NavigationBarItem
 * index 2: 导入确认对话框标题 Text("确认导入字段（... 列）")
 * 其他: Text(role.label)
 */
final class AppRootSlotContent(private val classId: Int, private val captured: Any) {

    @Composable
    operator fun invoke() {
        when (classId) {
            // Shows whatever snackbars are posted to the captured host state.
            0 -> SnackbarHost(captured as SnackbarHostState)
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val routeState = captured as MutableState<Route>
                // Inset padding comes before height, so the 60dp applies to the content and the
                // inset adds to it: a 24dp navigation bar makes the row 84dp tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .height(60.dp)
                ) {
                    // Tabs appear in this order, left to right. An item is selected only when the
                    // route equals its own, so RecordEdit or VehicleManage highlight none; reading
                    // routeState.value here recomposes the row when the route changes.
                    for ((label, icon, route) in listOf(
                        Triple("首页", Icons.Filled.Home, Route.Home),
                        Triple("记录", Icons.Filled.List, Route.Records),
                        Triple("设置", Icons.Filled.Settings, Route.Settings),
                    )) {
                        // The click handler is remembered per route only, so it keeps the
                        // routeState from first composition.
                        NavigationBarItem(
                            selected = routeState.value == route,
                            onClick = remember(route) { SetRouteAction(route, routeState) },
                            icon = { Icon(icon, contentDescription = label) },
                            label = { Text(label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = AppColors.Primary,
                                selectedTextColor = AppColors.Primary,
                                indicatorColor = AppColors.PrimarySoft,
                                unselectedIconColor = AppColors.TextSecondary,
                                unselectedTextColor = AppColors.TextSecondary,
                            ),
                        )
                    }
                }
            }
            // Shows the pending table's column count, e.g. 5 columns reads 'confirm import fields
            // (5 columns)'; any other classId falls to the FieldRole label.
            2 -> Text(
                "确认导入字段（" + (captured as PendingTable).columns.size + " 列）",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            else -> Text((captured as BackupFacade.FieldRole).label, fontSize = 13.sp)
        }
    }
}
