/*
 * A single Robolectric test that seeds four fills for one vehicle and launches the app. It checks
 * the home figures, the period chips, and a tap on the trend chart, found by its content
 * description.
 */
package com.talrovo.fueltracker

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeStatisticsTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    @Test
    fun homeShowsThePeriodAverageTotalsAndTheTappedInterval() {
        seedFills(
            seedVehicle("速腾"),
            Fill(10000.0, 40.0, 300.0, 200.0), Fill(10500.0, 40.0, 300.0, 150.0),
            Fill(11100.0, 45.0, 340.0, 60.0), Fill(11600.0, 38.0, 290.0, 40.0),
        )
        app.launch()
        // 7.69 matches 40 + 45 + 38 = 123 L over the 1600 km from 10000 to 11600. The 7.55 below
        // matches 45 + 38 = 83 L over 1100 km.
        compose.waitForText("7.69")
        compose.waitForText("11600")
        compose.waitForText("0.58")
        compose.waitForText("近 3 次 L/100km")
        compose.click("近1个月")
        compose.waitForText("--")
        compose.click("近3个月")
        compose.waitForText("7.55")
        // A tap 36 dp from the chart's left edge selects the first interval, 40 L over 500 km,
        // which gives the 8.0 in the description.
        compose.onNodeWithContentDescription("油耗趋势图").performTouchInput { click(Offset(36.dp.toPx(), centerY)) }
        compose.onNodeWithContentDescription("油耗趋势图，选中 8.0 L/100km").assertExists()
        compose.onNodeWithText("油耗趋势").performClick()
        compose.onNodeWithContentDescription("油耗趋势图").assertExists()
    }
}
