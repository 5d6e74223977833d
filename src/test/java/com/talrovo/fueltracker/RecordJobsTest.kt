/*
 * Covers adding, editing and deleting fuel records in the record editor on a seeded vehicle. Each
 * test checks both the message shown and what the database then holds. Data is seeded through the
 * shared helpers before MainActivity starts, and the editor's text fields are filled by position.
 */
package com.talrovo.fueltracker

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    // The editor's fields: quick entry, odometer, litres, amount, time, station, note.
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * An empty amount clears that field, so a value from an earlier submit is not carried over.
     * After a refused save the editor stays open, so submits can follow one another.
     */
    private fun submit(odometer: String, litres: String, amount: String = "") {
        field(1).performTextReplacement(odometer)
        field(2).performTextReplacement(litres)
        field(3).performTextReplacement(amount)
        compose.click("保存")
    }

    @Test
    fun addRecordsWithTheirChecksAndTheOverTankWarning() {
        val vehicle = seedVehicle("速腾", tank = 55.0)
        app.launch()
        compose.click("加油")
        submit("12000", "40", "300")
        compose.waitForText("记录已保存")
        // The save notice has to be gone before the home tab is tapped.
        compose.waitGone("记录已保存")
        compose.onNodeWithText("首页").performClick()
        compose.click("加油")
        // 11900 is below the stored 12000, so the save is refused, with both figures in the
        // message.
        submit("11900", "40")
        compose.waitForText("本次里程 11900 km 必须大于上一条记录 12000 km")
        submit("12500", "0")
        compose.waitForText("请输入大于 0 的加油升数")
        submit("12500", "40", "-5")
        compose.waitForText("实付金额不能为负数")
        // 60 L exceeds the 55 L tank, so a confirmation is asked for. Cancelling stores nothing,
        // and one record remains.
        submit("12500", "60")
        compose.waitForText("本次加油 60.00 L 已超过车辆油箱容积 55.00 L，是否仍要保存？")
        compose.click("取消")
        assertEquals(1, stored().listRecords(vehicle.vehicleId).size)
        submit("12500", "40")
        compose.waitForText("记录已保存")
        // 12000 to 12500 is 500 km, and the closing 40 L gives 40 / 500 × 100 = 8.0 L/100 km.
        assertEquals(8.0, stored().listIntervals(vehicle.vehicleId).single().fuel100km, 1e-9)
        compose.waitGone("记录已保存")
        compose.onNodeWithText("首页").performClick()
        compose.click("加油")
        // This time the over-tank save is confirmed, and the record keeps the warning flag.
        submit("13000", "60")
        compose.click("仍要保存")
        compose.waitForText("记录已保存")
        assertTrue(stored().listRecords(vehicle.vehicleId).last().warnOilOver)
    }

    @Test
    fun quickEntryFillsTheFieldsAndClearClearsTheSentence() {
        seedVehicle("速腾")
        app.launch()
        compose.click("加油")
        field(0).performTextReplacement("加了45升，372块，里程12800")
        compose.click("解析")
        field(1).assert(hasText("12800"))
        field(2).assert(hasText("45"))
        field(3).assert(hasText("372"))
        compose.click("清除")
        // After clearing, the quick-entry field holds only its placeholder, which hasText also
        // matches.
        field(0).assert(hasText("如：加了45升，372块，里程12800"))
    }

    @Test
    fun onlyTheLatestRecordIsEditedWithItsHistoryKept() {
        val vehicle = seedVehicle("速腾")
        seedRecords(vehicle, Triple(12000.0, 40.0, 300.0), Triple(12500.0, 40.0, 300.0))
        app.launch()
        compose.click("记录")
        // The older record opens in the editor, but saving it is refused.
        compose.click("12000 km · 40.00 L")
        submit("12000", "42")
        compose.waitForText("仅最新一条记录允许编辑")
        compose.onNodeWithContentDescription("返回").performScrollTo().performClick()
        compose.click("12500 km · 40.00 L")
        submit("12500", "45")
        compose.waitForText("记录已更新")
        compose.waitForText("12500 km · 45.00 L")
        val latest = stored().listRecords(vehicle.vehicleId).last()
        // The edit keeps the replaced volume of 40 in the record's history. The interval becomes
        // 45 / 500 × 100 = 9.0.
        assertEquals(listOf(40.0), latest.history.map { it.volume })
        assertEquals(9.0, stored().listIntervals(vehicle.vehicleId).single().fuel100km, 1e-9)
    }

    @Test
    fun onlyTheLatestRecordIsDeletedAndTheIntervalsFollow() {
        val vehicle = seedVehicle("速腾")
        seedRecords(vehicle, Triple(12000.0, 40.0, 300.0), Triple(12500.0, 40.0, 300.0))
        app.launch()
        compose.click("记录")
        compose.waitForText("12500 km · 40.00 L")
        // The list shows the newest record first. Index 1 therefore targets the older record and
        // is refused, while index 0 deletes the 12500 km record.
        compose.onAllNodesWithContentDescription("删除")[1].performClick()
        compose.click("删除")
        compose.waitForText("仅最新一条记录允许删除")
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.click("删除")
        compose.waitForText("已删除该条记录")
        assertEquals(listOf(12000.0), stored().listRecords(vehicle.vehicleId).map { it.odometer })
        // A single remaining record leaves no interval.
        assertTrue(stored().listIntervals(vehicle.vehicleId).isEmpty())
    }

    @Test
    fun recordListShowsDistanceConsumptionPriceAndTheYearlyStatistics() {
        val vehicle = seedVehicle("速腾")
        seedRecords(vehicle, Triple(12000.0, 40.0, 300.0), Triple(12500.0, 40.0, 300.0))
        app.launch()
        compose.click("记录")
        // The second row shows +500 km, the unit price 300 / 40 = 7.50 and the amount paid. 8.00
        // is its consumption.
        compose.waitForText("+500 km · 7.50 元/L · 300.00 元")
        compose.waitForText("8.00")
        compose.click("统计")
        compose.waitForText("加油统计")
        // The statistics sum both records: 500 km, 80 L and 600 yuan.
        compose.waitForText("2 次 · 500 km · 80.00 L · 600.00 元")
        compose.click("关闭")
    }
}
