/*
 * Exercises the vehicle screens end to end: creating a vehicle with its field checks, editing one
 * with a picked and cropped photo, saving the photo to the gallery, deleting vehicles with their
 * records, reordering them, and switching the current vehicle on home. The photo picker is
 * answered directly through Robolectric's shadow of the activity. Native graphics mode lets the
 * written bitmaps be decoded to their real sizes. Results are checked on screen and then in the
 * database, the photo files or the order preferences.
 */
package com.talrovo.fueltracker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrovo.fueltracker.common.model.FuelType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VehicleJobsTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Writes an 800×400 red JPEG to the cache and taps the photo button. It then answers the
     * activity started for a result with RESULT_OK and the file's Uri. waitForIdle lets the screen
     * take in the result before the test goes on.
     */
    private fun pickImage(scenario: ActivityScenario<MainActivity>) {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "car.jpg")
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.click("选择照片")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    @Test
    fun addVehicleChecksItsFieldsThenCreatesIt() {
        app.launch()
        compose.click("新增车辆")
        // Saving with every field empty stops first at the missing name.
        compose.click("保存")
        compose.waitForText("请填写车辆名称")
        field(0).performTextReplacement("速腾")
        // A fractional tank size is refused as not whole, and 600 then fails the 0 to 500 range.
        field(1).performTextReplacement("12.5")
        compose.click("保存")
        compose.waitForText("油箱容积只能填写整数")
        field(1).performTextReplacement("600")
        compose.click("保存")
        compose.waitForText("油箱容积需在 0~500 L 之间")
        // None of the refused saves stored a vehicle.
        assertTrue(stored().listVehicles().isEmpty())
        // The 轻混 chip is the one stored as FuelType.HEV.
        compose.click("轻混")
        field(1).performTextReplacement("55")
        compose.click("保存")
        compose.waitForText("车辆已创建")
        compose.waitForText("油箱 55 L")
        val vehicle = stored().listVehicles().single()
        assertEquals("速腾", vehicle.name)
        assertEquals(FuelType.HEV, vehicle.fuelType)
        assertEquals(55.0, vehicle.tankCapacity, 0.0)
    }

    @Test
    fun editVehicleWithACroppedPhotoThenCropItAgainFromTheSource() {
        seedVehicle("速腾")
        val scenario = app.launch()
        compose.click("速腾")
        compose.waitForText("编辑车辆")
        field(0).performTextReplacement("速腾 GLI")
        compose.click("插混")
        field(1).performTextReplacement("50")
        pickImage(scenario)
        // Spreading two fingers from 40 to 120 px apart zooms the photo in; the stored scale above
        // 1 confirms it below.
        compose.onNodeWithContentDescription("车辆照片").performTouchInput {
            pinch(center - Offset(20f, 0f), center + Offset(20f, 0f), center - Offset(60f, 0f), center + Offset(60f, 0f))
        }
        compose.click("保存")
        compose.waitForText("车辆已更新")
        val vehicle = stored().getVehicle("V-速腾")!!
        assertEquals(listOf("速腾 GLI", FuelType.PHEV, 50.0), listOf(vehicle.name, vehicle.fuelType, vehicle.tankCapacity))
        val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "vehicle_photos")
        val ref = vehicle.photoRef!!
        val base = ref.substringBeforeLast('.')
        // The meta file holds '|'-separated fields. The first is the zoom, and the fourth and
        // fifth match the saved crop's width and height.
        val meta = File(dir, "${base}_meta.txt").readText().split("|")
        val crop = BitmapFactory.decodeFile(File(dir, ref).path)
        assertEquals(listOf(meta[3].toInt(), meta[4].toInt()), listOf(crop.width, crop.height))
        assertTrue(meta[0].toFloat() > 1f)
        // The uncropped source is kept beside the crop, and the second part below crops again from
        // it.
        assertTrue(File(dir, "${base}_src.jpg").isFile)
        compose.onNodeWithContentDescription("车辆照片").assertExists()

        compose.click("速腾 GLI")
        // Reopening the vehicle and swiping the photo left pans the crop. Saving then rewrites the
        // meta file under the same base name.
        compose.onNodeWithContentDescription("车辆照片").performTouchInput { swipeLeft() }
        compose.click("保存")
        // The file may be read while it is being written, before its fields are all there.
        compose.waitUntil(10_000) { File(dir, "${base}_meta.txt").readText().split("|").getOrNull(1).let { it != null && it != meta[1] } }
        // The photo reference stays the same after recropping.
        assertEquals(ref, stored().getVehicle("V-速腾")!!.photoRef)
    }

    @Test
    fun savePhotoToGalleryNeedsAPhoto() {
        seedVehicle("速腾")
        val scenario = app.launch()
        compose.click("速腾")
        compose.click("保存到相册")
        // Without a photo, the gallery save only shows a toast. After a photo is picked, the save
        // succeeds.
        assertEquals("暂无照片可保存", ShadowToast.getTextOfLatestToast())
        pickImage(scenario)
        compose.click("保存到相册")
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteTwoVehiclesWithTheirRecords() {
        val first = seedVehicle("甲", createTime = 1)
        val second = seedVehicle("乙", createTime = 2)
        seedVehicle("丙", createTime = 3)
        seedRecords(first, Triple(1000.0, 40.0, 300.0), Triple(1500.0, 40.0, 300.0))
        app.launch()
        compose.onNodeWithText("设置").performClick()
        compose.click("车辆管理")
        compose.click("删除车辆")
        compose.click("甲")
        compose.click("乙")
        // The delete button counts the checked vehicles, here two.
        compose.click("删除所选（2）")
        compose.click("删除")
        compose.waitForText("已删除 2 辆车")
        compose.waitForText("新增车辆")
        assertEquals(listOf("丙"), stored().listVehicles().map { it.name })
        // Deleting 甲 also removed its records and the interval they formed.
        assertTrue(stored().listRecords(first.vehicleId).isEmpty() && stored().listIntervals(first.vehicleId).isEmpty())
        assertTrue(stored().getVehicle(second.vehicleId) == null)
    }

    @Test
    fun deleteTheVehicleFromItsEditScreen() {
        seedVehicle("甲")
        app.launch()
        compose.click("甲")
        compose.click("删除车辆")
        compose.click("删除")
        compose.waitForText("车辆已删除")
        compose.waitForText("还没有车辆")
    }

    @Test
    fun movingTheSecondVehicleUpPutsItFirstAfterARestart() {
        seedVehicle("甲", createTime = 1)
        seedVehicle("乙", createTime = 2)
        val first = app.launch()
        compose.waitForText("甲")
        compose.onNodeWithText("甲").performTouchInput { longClick() } // a long press on the vehicle opens its management
        compose.click("调整顺序")
        // The up arrow at index 1 belongs to the second vehicle, 乙.
        compose.onAllNodesWithContentDescription("上移")[1].performClick()
        // The test waits until the order reaches shared preferences before closing the activity,
        // so the relaunch reads it.
        compose.waitUntil(10_000) { orderSaved() }
        first.close()
        // After the restart, the records tab shows 乙, now first, as the current vehicle.
        app.launch()
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("乙 的加油记录")
    }

    /**
     * True once the saved order puts 乙 before 甲 as comma-joined ids.
     */
    private fun orderSaved() = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSharedPreferences("vehicle_order", 0).getString("order", null) == "V-乙,V-甲"

    @Test
    fun swipingHomeMakesTheOtherVehicleCurrent() {
        seedRecords(seedVehicle("甲", createTime = 1), Triple(10000.0, 40.0, 300.0), Triple(10500.0, 40.0, 300.0))
        seedRecords(seedVehicle("乙", createTime = 2), Triple(20000.0, 30.0, 200.0), Triple(20500.0, 35.0, 250.0))
        app.launch()
        // 甲's 500 km on a closing 40 L shows 8.00. After the swipe, 乙's 500 km on 35 L shows 7.00.
        compose.waitForText("8.00")
        compose.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { swipeLeft() } // the vehicle pager
        compose.waitForText("7.00")
        compose.onNodeWithText("记录").performClick()
        compose.waitForText("乙 的加油记录")
    }
}
