package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.gestures.detectTapGestures

/**
 * 处理趋势折线图的点击选择。
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.fuelLineChartTapHandler(
    gutter: Float,
    points: List<DetailFacade.TrendPoint>,
    currentOnSelect: androidx.compose.runtime.MutableState<DetailFacade.TrendPoint?>,
) {
    // The tap lambda is built once per call, so it keeps the gutter and points passed in here.
    detectTapGestures(onTap = fuelLineTapLambda(this, gutter, points, currentOnSelect))
}
