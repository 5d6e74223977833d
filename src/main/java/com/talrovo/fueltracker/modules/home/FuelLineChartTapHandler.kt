package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/** Map a horizontal tap to the nearest fill-point index and report it through [onSelect]. */
private fun PointerInputScope.fuelLineChartTapHandler(
    leftPadding: Float,
    points: List<*>,
    onSelect: MutableState<(Int) -> Unit>,
): (Offset) -> Unit = { offset ->
    val chartWidth = size.width.toFloat()
    val stepPx = (chartWidth - leftPadding) / (points.size - 1)
    val idx = ((offset.x - leftPadding) / stepPx).roundToInt()
    onSelect.value(idx.coerceIn(0, points.size - 1))
}
