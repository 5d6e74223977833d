package com.talrovo.fueltracker

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import java.util.UUID

const val DAY = 86_400_000L

/** The app's database, to seed data before MainActivity starts and to read what a job stored. */
fun database() = AppDatabase(ApplicationProvider.getApplicationContext(), "fueltracker.db", null, 1)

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

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() } // only inside a scrolling screen
    node.performClick()
}
