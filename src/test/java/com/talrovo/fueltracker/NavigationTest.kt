/*
 * Drives the app from an empty database and checks navigation. The bottom tabs switch between
 * home, records and settings. From settings, vehicle management and data management open and lead
 * back, by the back arrow or the system back key, to where they came from.
 */
package com.talrovo.fueltracker

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    @Test
    fun startsOnEmptyHomeAndSwitchesTabs() {
        app.launch()
        compose.waitForText("还没有车辆")
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("还没有加油记录")
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("数据管理")
        compose.onNodeWithText("首页").performClick()
        compose.waitForText("还没有车辆")
    }

    @Test
    fun settingsReachVehicleAndDataManagementAndComeBack() {
        app.launch()
        compose.onNodeWithText("设置").performClick()
        compose.click("车辆管理")
        compose.waitForText("新增车辆")
        // With no vehicles stored, the reorder and delete actions are disabled. hasClickAction
        // picks the button rather than some other node with the same text.
        compose.onNode(hasText("调整顺序").and(hasClickAction())).assertIsNotEnabled()
        compose.onNode(hasText("删除车辆").and(hasClickAction())).assertIsNotEnabled()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.click("数据管理")
        compose.waitForText("导出数据")
        compose.waitForText("导入数据")
        // The system back key leaves data management for settings, then settings for home.
        Espresso.pressBack()
        compose.waitForText("车辆管理")
        Espresso.pressBack()
        compose.waitForText("还没有车辆")
    }
}
