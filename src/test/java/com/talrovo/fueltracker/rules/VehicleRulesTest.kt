/*
 * Tests two vehicle rules under Robolectric: how the image pan-and-zoom gesture keeps scale and
 * offset inside a fixed box, and how the facade merges a saved vehicle order with the vehicles
 * actually stored. The gesture writes into the state holders it is given, so each assertion reads
 * them back after a call.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.rules

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import com.talrovo.fueltracker.database
import com.talrovo.fueltracker.seedVehicle
import com.talrovo.fueltracker.modules.vehicle.VehicleFacade
import com.talrovo.fueltracker.modules.vehicle.VehicleImageTransformGesture
import org.junit.Assert.assertEquals
import com.talrovo.fueltracker.flushComposeState
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleRulesTest {
    @After
    fun flush() = flushComposeState()

    @Test
    fun zoomStaysBetweenOneAndFiveAndTheImageKeepsCoveringTheBox() {
        val size = mutableStateOf(IntSize(1000, 500))
        // The cast names Compose's internal float state class, which the file-level suppression
        // lets the test use.
        val scale = mutableFloatStateOf(1f) as ParcelableSnapshotMutableFloatState
        val offset = mutableStateOf(Offset.Zero)
        val gesture = VehicleImageTransformGesture(Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888), size, scale, offset)
        // Covering a 1000 x 500 box the image is 1000 x 1000: no room sideways, 250 up and down.
        gesture(Offset.Zero, Offset(300f, 400f), 0.5f, 0f)
        assertEquals(listOf(1f, 0f, 250f), listOf(scale.floatValue, offset.value.x, offset.value.y))
        // Zoom 10 is cut to 5, the pan of -4000 stops at the -2000 sideways limit, and y stays at
        // 250.
        gesture(Offset.Zero, Offset(-4000f, 0f), 10f, 0f)
        assertEquals(listOf(5f, -2000f, 250f), listOf(scale.floatValue, offset.value.x, offset.value.y))
        // With an empty box the next pan leaves the offset where it was.
        size.value = IntSize.Zero
        gesture(Offset.Zero, Offset(100f, 100f), 1f, 0f)
        assertEquals(Offset(-2000f, 250f), offset.value)
    }

    @Test
    fun savedOrderComesFirstAndUnknownVehiclesFollowOldestFirst() {
        val facade = VehicleFacade(database(), ApplicationProvider.getApplicationContext<Application>())
        seedVehicle("甲", createTime = 3)
        seedVehicle("乙", createTime = 1)
        seedVehicle("丙", createTime = 2)
        seedVehicle("丁", createTime = 4)
        // "V-gone" matches no stored vehicle and drops out, while 乙 and 丙 follow the saved ones by
        // createTime, 1 then 2.
        facade.saveOrder(listOf("V-丁", "V-甲", "V-gone"))
        assertEquals(listOf("丁", "甲", "乙", "丙"), facade.listVehiclesOrdered().map { it.name })
        // Moving index 3 to 0 gives 丙, 丁, 甲, 乙, and the move to index 9 is out of range and leaves
        // that order as saved.
        facade.moveVehicle(3, 0)
        facade.moveVehicle(0, 9)
        assertEquals(listOf("V-丙", "V-丁", "V-甲", "V-乙"), facade.loadOrder())
    }
}
