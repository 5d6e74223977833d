/*
 * Drives the home view model against a seeded database under Robolectric, checking the colour of
 * each fuel record and the outcome of submitting a new one. Results arrive through the main
 * looper, so each check first goes through await, which keeps running that looper until the
 * expected state appears.
 */
package com.talrovo.fueltracker.rules

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talrovo.fueltracker.DAY
import com.talrovo.fueltracker.Fill
import com.talrovo.fueltracker.common.calc.FuelColor
import com.talrovo.fueltracker.common.calc.RecordInput
import com.talrovo.fueltracker.database
import com.talrovo.fueltracker.seedFills
import com.talrovo.fueltracker.seedVehicle
import com.talrovo.fueltracker.modules.home.AppViewModel
import com.talrovo.fueltracker.modules.home.SubmitOutcome
import org.junit.Assert.assertEquals
import com.talrovo.fueltracker.flushComposeState
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    @After
    fun flush() = flushComposeState()

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, running queued main-looper
     * tasks before each check, then fails the test.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("the view model did not finish")
    }

    /** A view model whose first load has picked the seeded vehicle. */
    private fun viewModel() = AppViewModel(ApplicationProvider.getApplicationContext<Application>()).also { vm -> await { vm.currentVehicleId != null } }

    @Test
    fun recordColoursFollowTheWarningTheBoundsAndTheRate() {
        val vehicle = seedVehicle("速腾")
        seedFills(
            vehicle,
            Fill(10000.0, 40.0, null, 9.0), Fill(10500.0, 40.0, null, 8.0), Fill(11000.0, 40.0, null, 7.0),
            Fill(11200.0, 16.0, null, 6.0, full = false), Fill(11500.0, 24.0, null, 5.0), Fill(12500.0, 25.0, null, 4.0),
            Fill(13000.0, 60.0, null, 3.0), Fill(13100.0, 25.0, null, 2.0),
        )
        database().apply {
            // Sets warnOilOver on the 13000 record directly in SQL, then closes this handle before
            // the view model loads.
            val over = listRecords(vehicle.vehicleId).single { it.odometer == 13000.0 }
            writableDatabase.execSQL("UPDATE fuel_records SET warnOilOver = 1 WHERE id = ?", arrayOf(over.id))
            close()
        }
        // The partial fill at 11200 is yellow, and the 12500 fill, 25 L after 1000 km, and the
        // 13100 fill, 25 L after 100 km, both come out red.
        val colours = viewModel().recordViews.map { it.color }
        assertEquals(
            listOf(FuelColor.NEUTRAL, FuelColor.GREEN, FuelColor.GREEN, FuelColor.YELLOW, FuelColor.GREEN, FuelColor.RED, FuelColor.RED, FuelColor.RED),
            colours,
        )
    }

    @Test
    fun submitBlocksABadOdometerOrTimeAndAnEmptyTankWarnsOfNothing() {
        val vehicle = seedVehicle("无油箱", tank = 0.0)
        val vm = viewModel()
        fun submit(odometer: String, volume: String, time: Long): SubmitOutcome {
            var outcome: SubmitOutcome? = null
            vm.submitRecord(vehicle, null, RecordInput(odometer, volume, "", true, time), false) { outcome = it }
            await { outcome != null }
            return outcome!!
        }
        // A day back keeps the time in the past. A non-numeric odometer and time 0 are blocked,
        // and 90 L into a tank of 0 still saves.
        val now = System.currentTimeMillis() - DAY
        assertEquals(SubmitOutcome.Blocked("请输入有效的表显里程"), submit("一万", "40", now))
        assertEquals(SubmitOutcome.Blocked("请选择有效的加油时间"), submit("10000", "40", 0L))
        assertEquals(SubmitOutcome.Saved, submit("10000", "90", now))
    }
}
