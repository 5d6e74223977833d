/*
 * Holds a photo URI with its scale, offsets and box size; reuseRef defaults to null.
 */
package com.talrovo.fueltracker.common.model

import android.net.Uri

data class PendingPhoto(
    val uri: Uri,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val boxWidth: Int,
    val boxHeight: Int,
    val reuseRef: String? = null
)
