package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.talrovo.fueltracker.common.calc.StatsCalculator
import kotlin.math.roundToInt

/** Map a horizontal tap to the nearest fill-point index and report it through [onSelect]. */
private fun PointerInputScope.fuelLineTapLambda(
    leftPadding: Float,
    points: List<*>,
    onSelect: MutableState<(Int) -> Unit>,
): (Offset) -> Unit = { offset ->
    val chartWidth = size.width.toFloat()
    val stepPx = (chartWidth - leftPadding) / (points.size - 1)
    val idx = ((offset.x - leftPadding) / stepPx).roundToInt()
    onSelect.value(idx.coerceIn(0, points.size - 1))
}

/**
 * 处理趋势折线图的点击选择。
 */
internal suspend fun PointerInputScope.fuelLineChartTapHandler(
    gutter: Float,
    points: List<StatsCalculator.ChartPoint>,
    currentOnSelect: MutableState<(Int) -> Unit>,
) {
    // The tap lambda is built once per call, so it keeps the gutter and points passed in here.
    detectTapGestures(onTap = fuelLineTapLambda(gutter, points, currentOnSelect))
}
