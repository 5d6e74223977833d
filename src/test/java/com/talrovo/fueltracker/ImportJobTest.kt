/*
 * Robolectric tests of the import flow. Each test starts from the data management screen, writes
 * the bytes into the cache directory and answers the document picker through the activity shadow.
 * It then checks the message shown and the rows that reached the database. The backup tests build
 * their file with BackupFacade.exportCsv from seeded data and change the database in between, so
 * each conflict choice can be checked against known records. The other tests feed CSV with or
 * without headers, workbook resources and JSON.
 */
package com.talrovo.fueltracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrovo.fueltracker.modules.backup.BackupFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportJobTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    /** Picks 导入数据 on the data management screen and answers the document picker with the file. */
    private fun importFile(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        // The file name becomes the imported vehicle's name, as the lookups of "油耗", "分号" and "记账"
        // in the tests below rely on.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
        file.writeBytes(bytes)
        compose.click("导入数据")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun openDataManagement(): ActivityScenario<MainActivity> = app.launch().also {
        compose.onNodeWithText("设置").performClick()
        compose.click("数据管理")
    }

    /**
     * single fails the test unless exactly one stored vehicle has that name.
     */
    private fun vehicleNamed(name: String) = stored().listVehicles().single { it.name == name }

    @Test
    fun exportedBackupIsRestoredThenItsConflictsAreAnswered() {
        val a = seedVehicle("甲", createTime = 1)
        val b = seedVehicle("乙", createTime = 2)
        val c = seedVehicle("丙", createTime = 3)
        seedRecords(a, Triple(1000.0, 40.0, 300.0), Triple(1500.0, 40.0, 300.0))
        seedRecords(b, Triple(2000.0, 30.0, 200.0), Triple(2400.0, 30.0, 200.0))
        seedRecords(c, Triple(3000.0, 20.0, 150.0))
        // Gives 甲's second record a note and a station, so the round trip checks those fields too.
        database().apply { writableDatabase.execSQL("UPDATE fuel_records SET note = '保养后', station = '中石化' WHERE odometer = 1500"); close() }
        val backup = BackupFacade(database()).exportCsv(setOf(a.vehicleId, b.vehicleId, c.vehicleId)).toByteArray()
        // Removing all three vehicles first means the first import meets no conflict, adding 3
        // vehicles and 2 + 2 + 1 = 5 records.
        listOf(a, b, c).forEach { database().deleteVehicle(it.vehicleId) }

        val scenario = openDataManagement()
        importFile(scenario, "backup.csv", backup)
        compose.waitForText("导入完成：新增 3 辆、覆盖 0 辆，加油记录 5 条")
        assertEquals(listOf("甲", "乙", "丙"), stored().listVehicles().map { it.name })
        // 甲's two records yield a single interval.
        assertEquals(1, stored().listIntervals(a.vehicleId).size)
        assertEquals(listOf("" to "", "保养后" to "中石化"), stored().listRecords(a.vehicleId).map { it.note to it.station })

        // Local changes: 甲 gets one more record, 乙 loses its second one.
        seedRecords(a, Triple(1900.0, 35.0, 260.0))
        database().apply { writableDatabase.delete("fuel_records", "vehicleId = ? AND odometer = 2400", arrayOf(b.vehicleId)); close() }
        // Waiting for the earlier message to disappear stops the next wait from matching stale
        // text.
        compose.waitGone("导入完成：新增 3 辆、覆盖 0 辆，加油记录 5 条")
        importFile(scenario, "backup.csv", backup)
        // One question comes per vehicle that already exists. 甲 is overwritten and loses the local
        // 1900 record. 乙 is merged: it gets 2400 back, while the 2000 already present counts as a
        // skipped duplicate. 丙 is left as it was.
        compose.waitForText("第 1 / 3 辆车")
        compose.click("覆盖本车")
        compose.waitForText("第 2 / 3 辆车")
        compose.click("合并记录")
        compose.waitForText("第 3 / 3 辆车")
        compose.click("放弃")
        compose.waitForText("导入完成：新增 0 辆、覆盖 1 辆、合并 1 辆（补入 1 条）、放弃 1 辆，加油记录 2 条；跳过重复记录 1 条")
        assertEquals(listOf(1000.0, 1500.0), stored().listRecords(a.vehicleId).map { it.odometer })
        assertEquals(listOf(2000.0, 2400.0), stored().listRecords(b.vehicleId).map { it.odometer })
        assertEquals(1, stored().listRecords(c.vehicleId).size)
    }

    @Test
    fun aMergedRecordWhoseIdAnotherVehicleHoldsIsAddedBesideIt() {
        val a = seedVehicle("甲", createTime = 1)
        val b = seedVehicle("乙", createTime = 2)
        seedRecords(a, Triple(1000.0, 40.0, 300.0), Triple(1500.0, 40.0, 300.0))
        seedRecords(b, Triple(2000.0, 30.0, 200.0))
        val backup = BackupFacade(database()).exportCsv(setOf(a.vehicleId)).toByteArray()
        // 甲's second record now stands under 乙, with its id.
        database().apply { writableDatabase.execSQL("UPDATE fuel_records SET vehicleId = ? WHERE odometer = 1500", arrayOf(b.vehicleId)); close() }

        val scenario = openDataManagement()
        importFile(scenario, "backup.csv", backup)
        compose.click("合并记录")
        // The merge puts 1500 back under 甲 as a new record, while 乙 keeps the one it holds, so
        // both vehicles end up with a 1500 record.
        compose.waitForText("导入完成：新增 0 辆、覆盖 0 辆、合并 1 辆（补入 1 条）", substring = true)
        assertEquals(listOf(1000.0, 1500.0), stored().listRecords(a.vehicleId).map { it.odometer })
        assertEquals(listOf(1500.0, 2000.0), stored().listRecords(b.vehicleId).map { it.odometer }.sorted())
    }

    @Test
    fun tablesWithKnownHeadersAreImportedWithoutQuestions() {
        val scenario = openDataManagement()
        // The headers 日期, 里程, 加油量 and 金额 are recognised without a question, whether the separator
        // is a comma or a semicolon. 40 L over the 500 km between the two fills gives the 8.0
        // checked below.
        importFile(scenario, "油耗.csv", "日期,里程,加油量,金额\n2024-01-05,10000,40,300\n2024-02-05,10500,40,300\n".toByteArray())
        compose.waitForText("导入完成：新增 1 辆、覆盖 0 辆，加油记录 2 条")
        compose.waitGone("导入完成：新增 1 辆、覆盖 0 辆，加油记录 2 条")
        importFile(scenario, "分号.csv", "日期;里程;加油量\n2024-01-05;20000;30\n2024-02-05;20400;32\n".toByteArray())
        compose.waitForText("导入完成：新增 1 辆、覆盖 0 辆，加油记录 2 条")
        assertEquals(8.0, stored().listIntervals(vehicleNamed("油耗").vehicleId).single().fuel100km, 1e-9)
        assertEquals(listOf(20000.0, 20400.0), stored().listRecords(vehicleNamed("分号").vehicleId).map { it.odometer })
    }

    @Test
    fun unknownColumnsAreMatchedByHandBeforeTheImport() {
        val scenario = openDataManagement()
        importFile(scenario, "记账.csv", "2024-01-05,12000公里,40公升\n2024-02-05,12500公里,40公升\n".toByteArray())
        // With no header row the three columns must be assigned by hand, and the import stays
        // blocked until the odometer and volume columns are set.
        compose.waitForText("确认导入字段（3 列）")
        compose.waitForText("请先指定「表显里程」与「加油升数」")
        // Each time, the first column still shown as 忽略 is opened and the last node with the
        // wanted field name is tapped. The summary's 12000 → 12500 km shows the first pick landed
        // on the odometer column, and 80.0 L is 40 + 40.
        compose.onAllNodesWithText("忽略")[0].performClick()
        compose.onAllNodesWithText("表显里程").onLast().performClick()
        compose.onAllNodesWithText("忽略")[0].performClick()
        compose.onAllNodesWithText("加油升数").onLast().performClick()
        compose.waitForText("将导入 2 条记录，里程 12000 → 12500 km，油量合计 80.0 L")
        compose.click("开始导入")
        compose.waitForText("导入完成：新增 1 辆、覆盖 0 辆，加油记录 2 条")
        assertEquals(8.0, stored().listIntervals(vehicleNamed("记账").vehicleId).single().fuel100km, 1e-9)
    }

    @Test
    fun workbooksAndJsonRecordsAreImported() {
        val scenario = openDataManagement()
        // Each workbook resource yields three records and so two intervals; the JSON below yields
        // two records and so one interval.
        for (name in listOf("records.xlsx", "records.xls")) {
            importFile(scenario, name, javaClass.getResourceAsStream("/import/$name")!!.readBytes())
            compose.waitForText("导入完成：新增 1 辆、覆盖 0 辆，加油记录 3 条")
            compose.waitGone("导入完成：新增 1 辆、覆盖 0 辆，加油记录 3 条")
        }
        val json = """[{"date":"2024-01-05","odometer":30000,"volume":40,"amount":300,"full":true},
            {"date":"2024-02-05","odometer":30400,"volume":36,"amount":270,"full":true}]"""
        importFile(scenario, "records.json", json.toByteArray())
        compose.waitForText("导入完成：新增 1 辆、覆盖 0 辆，加油记录 2 条")
        val imported = stored().listVehicles()
        // Each vehicle is named after its sheet or file: records.xls keeps code page 1200 with a one-byte sheet name.
        assertEquals(listOf("records", "records", "records"), imported.map { it.name })
        assertEquals(listOf(2, 2, 1), imported.map { stored().listIntervals(it.vehicleId).size })
        // The dated rows give the first imported record a timestamp above zero.
        assertTrue(stored().listRecords(imported[0].vehicleId).first().timestamp > 0)
    }

    @Test
    fun emptyAndOneColumnFilesAreRefused() {
        val scenario = openDataManagement()
        // An empty file and a one-column file each end in a message, and neither one creates a
        // vehicle.
        importFile(scenario, "empty.csv", ByteArray(0))
        compose.waitForText("文件内容为空")
        compose.waitGone("文件内容为空")
        importFile(scenario, "one.csv", "10000\n10500\n".toByteArray())
        compose.waitForText("文件只有一列，无法识别加油记录")
        assertTrue(stored().listVehicles().isEmpty())
    }
}
