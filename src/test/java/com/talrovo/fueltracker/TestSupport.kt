package com.talrovo.fueltracker

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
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
import org.robolectric.Shadows.shadowOf
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.util.UUID

const val DAY = 86_400_000L

/** A computed figure without its floating-point noise. */
fun rounded(value: Double?) = value?.let { Math.round(it * 1e6) / 1e6 }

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
    Vehicle(id, createTime, name, fuelType = FuelType.FUEL, tankCapacity = tank).also { vehicle -> database().apply { insertVehicle(vehicle); close() } }

/** A fill: odometer, litres, amount paid, how many days ago, full tank. */
data class Fill(val odometer: Double, val litres: Double, val amount: Double?, val daysAgo: Double, val full: Boolean = true)

/** Stores the fills of the vehicle and rebuilds its intervals. */
fun seedFills(vehicle: Vehicle, vararg fills: Fill) {
    val db = database()
    val now = System.currentTimeMillis()
    fills.forEach { fill ->
        val time = now - (fill.daysAgo * DAY).toLong()
        db.insertRecord(
            FuelRecord(UUID.randomUUID().toString(), vehicle.vehicleId, fill.odometer, fill.litres, fill.full, time, actualPaidAmount = fill.amount, createdAt = time)
        )
    }
    RecordFacade(db).rebuild(vehicle.vehicleId)
    db.close()
}

/** Full-tank records of (odometer, litres, amount) one day apart, the last one day ago. */
fun seedRecords(vehicle: Vehicle, vararg rows: Triple<Double, Double, Double?>) {
    val fills = ArrayList<Fill>()
    rows.forEachIndexed { index, row -> fills.add(Fill(row.first, row.second, row.third, (rows.size - index).toDouble())) }
    seedFills(vehicle, *fills.toTypedArray())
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

/**
 * For tests that write Compose state outside a screen: Compose's apply notifications for such writes
 * wait on the main looper, and a later screen test never gets idle if they were dropped with it.
 */
fun flushComposeState() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idle()
}
