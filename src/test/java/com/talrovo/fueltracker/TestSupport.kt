package com.talrovo.fueltracker

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.record.RecordFacade
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.util.UUID

const val DAY = 86_400_000L

/** The app's database, to seed data before MainActivity starts. */
fun database() = AppDatabase(ApplicationProvider.getApplicationContext(), "fueltracker.db", null, 1)

/** A fresh connection to read what a job stored; AppRule closes it. */
fun stored(): AppDatabase = database().also { opened += it }

private val opened = mutableListOf<AppDatabase>()

/**
 * The Compose rule of a test that starts MainActivity itself (after seeding data); what the test started
 * is closed after it, so that no activity of one test keeps running into the next.
 */
class AppRule : TestRule {
    val compose = createEmptyComposeRule()
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            started.forEach { it.close() }
            opened.forEach { it.close() }
            opened.clear()
        }
    }, description)
}

fun seedVehicle(name: String, tank: Double = 55.0, createTime: Long = 1L, id: String = "V-$name"): Vehicle =
    Vehicle(id, createTime, name, fuelType = FuelType.FUEL, tankCapacity = tank).also { database().insertVehicle(it) }

/** Records of (odometer, litres, amount) one day apart, ending daysAgo days before now, full tanks, intervals rebuilt. */
fun seedRecords(vehicle: Vehicle, vararg rows: Triple<Double, Double, Double?>, daysAgo: Int = 1) {
    val db = database()
    val now = System.currentTimeMillis()
    rows.forEachIndexed { index, (odometer, volume, amount) ->
        val time = now - (daysAgo + rows.size - 1 - index) * DAY
        db.insertRecord(FuelRecord(UUID.randomUUID().toString(), vehicle.vehicleId, odometer, volume, true, time, actualPaidAmount = amount, createdAt = time))
    }
    RecordFacade(db).rebuild(vehicle.vehicleId)
}

/** Waits for the text; on a timeout the screen's semantics are printed with the error. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; the screen holds:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() } // only inside a scrolling screen
    node.performClick()
}

/** Waits until a notice (a snackbar) is gone, as it covers the bottom of the screen. */
fun ComposeTestRule.waitGone(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
