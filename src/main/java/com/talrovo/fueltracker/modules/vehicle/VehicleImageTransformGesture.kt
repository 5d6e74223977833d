/*
 * Applies pinch and pan to the photo preview through shared scale and offset state: scale stays
 * between 1 and 5 times a cover fit, and the offset is clamped so no gap opens inside the box.
 * Centroid and rotation are ignored.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.vehicle

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal class VehicleImageTransformGesture(
  private val image: Bitmap,
  private val sizeState: MutableState<IntSize>,
  private val scaleState: ParcelableSnapshotMutableFloatState,
  private val offsetState: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
  override fun invoke(
    centroid: Offset,
    pan: Offset,
    zoom: Float,
    rotation: Float
  ) {
    // Does nothing until the box is measured.
    val sizeW = sizeState.value.width.takeIf { it != 0 } ?: return
    val sizeH = sizeState.value.height.takeIf { it != 0 } ?: return

    val newScale = (scaleState.floatValue * zoom)
      .coerceIn(1f, 5f)
    // Cover fit: a 1000x500 image in a 300x300 box gives max(0.3, 0.6) = 0.6, so at scale 1 it is
    // 600x300, maxOffsetX is 150 and maxOffsetY is 0.
    val minScale = maxOf(sizeW / image.width.toFloat(), sizeH / image.height.toFloat())
    val scaledW = image.width * minScale * newScale
    val scaledH = image.height * minScale * newScale
    val maxOffsetX = if (scaledW > sizeW) (scaledW - sizeW) / 2f else 0f
    val maxOffsetY = if (scaledH > sizeH) (scaledH - sizeH) / 2f else 0f

    scaleState.floatValue = newScale
    val current = offsetState.value
    offsetState.value = Offset(
      x = (current.x + pan.x).coerceIn(-maxOffsetX, maxOffsetX),
      y = (current.y + pan.y).coerceIn(-maxOffsetY, maxOffsetY)
    )
  }
}
