/*
 * Robolectric tests of the export flow. Vehicles and records are seeded, the app is launched
 * through AppRule, and the export screen is opened through the settings menu. The create-document
 * request is then answered through the activity shadow, either with a file in the cache directory
 * or with a cancellation. The CSV written to that file is read back and checked section by
 * section.
 */
package com.talrovo.fueltracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    private fun openExport() {
        compose.onNodeWithText("设置").performClick()
        compose.click("数据管理")
        compose.click("导出数据")
    }

    /** Answers the create-document picker with file (or cancels it); returns the proposed file name. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, file: File?): String {
        var title = ""
        scenario.onActivity {
            // Takes the activity most recently started for a result, which here is the
            // create-document request raised by 导出所选.
            val started = shadowOf(it).nextStartedActivityForResult
            title = started.intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
            val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            // A cancellation returns no data; an OK returns the file's Uri as the data.
            shadowOf(it).receiveResult(started.intent, result, file?.let { Intent().setData(Uri.fromFile(it)) })
        }
        return title
    }

    @Test
    fun exportsTheChosenVehicleAsACsvBackup() {
        val chosen = seedVehicle("速腾/GLI")
        seedRecords(chosen, Triple(12000.0, 40.0, 300.0), Triple(12500.0, 40.0, 300.5))
        seedRecords(seedVehicle("卡罗拉", createTime = 2), Triple(30000.0, 35.0, 260.0))
        val scenario = app.launch()
        openExport()
        compose.waitForText("已选 0 / 2 辆")
        compose.click("速腾/GLI")
        compose.click("导出所选")
        // The file is deleted first, so the read below sees only what this export writes.
        val name = answerPicker(scenario, File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "backup.csv").also { it.delete() })
        // The "/" in the vehicle name becomes "_" in the proposed name, and twelve digits follow
        // it.
        assertTrue(name, Regex("简单油耗-速腾_GLI-\\d{12}\\.csv").matches(name))
        compose.waitForText("导出完成")
        val csv = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "backup.csv").readText()
        // Blank lines separate the sections. In each section drop(2) skips the title and the
        // column header, and columns 2 and 3 of a record hold the odometer and the volume, written
        // without a trailing ".0".
        val sections = csv.split("\n\n")
        assertEquals(listOf("[车辆]", "vehicleId,createTime,name,fuelType,tankCapacity", "V-速腾/GLI,1,速腾/GLI,fuel,55"), sections[1].lines())
        val records = sections[2].lines().drop(2)
        assertEquals(listOf("12000,40", "12500,40"), records.map { it.split(",").subList(2, 4).joinToString(",") })
        assertTrue(records.last().contains(",1,") && records.last().contains(",300.5,0,"))

        compose.waitGone("导出完成")
        compose.click("导出数据")
        compose.click("全选")
        compose.click("导出所选")
        // With every vehicle chosen, the proposed name has no vehicle part, and cancelling the
        // picker reports 已取消导出.
        assertTrue(Regex("简单油耗\\d{12}\\.csv").matches(answerPicker(scenario, null)))
        compose.waitForText("已取消导出")
    }

    @Test
    fun exportWithNoVehicleSaysThereIsNothingToExport() {
        app.launch()
        openExport()
        // With nothing seeded, the export screen shows a message instead of a vehicle list.
        compose.waitForText("还没有可导出的车辆")
    }
}
