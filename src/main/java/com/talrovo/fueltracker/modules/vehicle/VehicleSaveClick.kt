/*
 * Validates the vehicle form and passes a VehicleDraft to onSave. The name must be non-blank and
 * the tank capacity an integer from 1 to 500; the first failure writes its message to errorState
 * and stops. A PendingPhoto is attached only for a newly picked photo with a measured preview box,
 * or for an existing photo whose scale or offset differ from the saved selection and whose file
 * can be found. onSave receives a callback that writes any returned message into errorState.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.vehicle

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.PendingPhoto
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.model.VehicleDraft
import com.talrovo.fueltracker.common.util.PhotoStore.Selection
import com.talrovo.fueltracker.common.util.PhotoStore.fileOf
import com.talrovo.fueltracker.common.util.PhotoStore.sourceFileOf

internal class VehicleSaveClick(
  private val pickedBitmap: Bitmap?,
  private val existingBitmap: Bitmap?,
  private val selection: Selection?,
  private val context: Context,
  private val vehicle: Vehicle?,
  private val onSave: (VehicleDraft, (String?) -> Unit) -> Unit,
  private val vehicleId: String,
  private val errorState: MutableState<String?>,
  private val nameState: MutableState<String>,
  private val capacityState: MutableState<String>,
  private val uriState: MutableState<Uri?>,
  private val sizeState: MutableState<IntSize>,
  private val scaleState: ParcelableSnapshotMutableFloatState,
  private val offsetState: MutableState<Offset>,
  private val fuelTypeState: MutableState<FuelType>
) : () -> Unit {
  override fun invoke() {
    // Cleared first so a passing submit leaves no stale message.
    errorState.value = null
    if (nameState.value.isBlank()) {
      errorState.value = "请填写车辆名称"
      return
    }
    // Trimmed before parsing: " 60 " gives 60, while "60.5" or an empty field gives null.
    val capacity = capacityState.value.trim().toIntOrNull()
    if (capacity == null) {
      errorState.value = "油箱容积只能填写整数"
      return
    }
    if (capacity !in 1..500) {
      errorState.value = "油箱容积需在 0~500 L 之间"
      return
    }
    val newSource = uriState.value
    // Without a saved selection the baseline is scale 1 and offset (0,0), so an existing photo
    // zoomed to 1.5 counts as adjusted; a width-0 box yields no photo.
    val pendingPhoto = when {
      // 用户选择了新照片：送去缩放裁剪
      pickedBitmap != null && newSource != null && sizeState.value.width > 0 ->
        PendingPhoto(
          uri = newSource,
          scale = scaleState.floatValue,
          offsetX = offsetState.value.x,
          offsetY = offsetState.value.y,
          boxWidth = sizeState.value.width,
          boxHeight = sizeState.value.height
        )

      // 沿用旧照片，但用户调整了缩放或位置：基于原始照片重新裁剪
      pickedBitmap == null && existingBitmap != null && sizeState.value.width > 0 &&
        (scaleState.floatValue != (selection?.scale ?: 1f) ||
          offsetState.value != Offset(selection?.offsetX ?: 0f, selection?.offsetY ?: 0f)) -> {
        val source = vehicle?.photoRef
        // Tries sourceFileOf, then fileOf on the same ref; if both give null, no photo change is
        // sent.
        val sourceFile = sourceFileOf(context, source) ?: fileOf(context, vehicle?.photoRef)
        if (sourceFile != null) {
          PendingPhoto(
            uri = Uri.fromFile(sourceFile),
            scale = scaleState.floatValue,
            offsetX = offsetState.value.x,
            offsetY = offsetState.value.y,
            boxWidth = sizeState.value.width,
            boxHeight = sizeState.value.height,
            reuseRef = vehicle?.photoRef
          )
        } else {
          null
        }
      }

      else -> null
    }
    // tankText keeps the trimmed text, not the parsed number.
    val draft = VehicleDraft(
      vehicleId = vehicleId,
      name = nameState.value.trim(),
      fuelType = fuelTypeState.value,
      tankText = capacityState.value.trim(),
      photo = pendingPhoto
    )
    onSave(draft) { message -> errorState.value = message }
  }
}
