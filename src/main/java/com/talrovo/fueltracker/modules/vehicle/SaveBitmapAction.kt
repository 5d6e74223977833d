/*
 * Saves the vehicle photo to the gallery when invoked. It decodes the picked Uri if there is one,
 * and otherwise uses the bitmap given at construction. Below Android Q without write permission,
 * it stores the bitmap in bitmapState and launches the permission request instead of saving.
 * Otherwise saveBitmapToGallery runs, with errorState for failures.
 */
package com.talrovo.fueltracker.modules.vehicle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.common.util.PhotoStore.decodeSampled
import com.talrovo.fueltracker.common.util.PhotoStore.saveBitmapToGallery

internal class SaveBitmapAction(
  private val context: Context,
  private val launcher: ManagedActivityResultLauncher<String, Boolean>,
  private val fallbackBitmap: Bitmap?,
  private val uriState: MutableState<Uri?>,
  private val bitmapState: MutableState<Bitmap?>,
  private val errorState: MutableState<String?>,
  private val fileName: String
) : () -> Unit {
  override fun invoke() {
    val sourceUri = uriState.value
    // If a Uri is set but decoding gives null, the fallback bitmap is not tried and the toast path
    // follows.
    val bitmap = if (sourceUri != null) {
      decodeSampled(context, sourceUri, 2400)
    } else {
      fallbackBitmap
    }
    if (bitmap == null) {
      Toast.makeText(context, "暂无照片可保存", Toast.LENGTH_SHORT).show()
      return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
      context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      bitmapState.value = bitmap
      launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      return
    }
    saveBitmapToGallery(context, errorState, fileName, bitmap)
  }
}
