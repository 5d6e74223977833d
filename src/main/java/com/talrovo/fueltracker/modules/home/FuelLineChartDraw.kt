/*
 * Draws a fuel-consumption line chart when invoked with a DrawScope as receiver; any other
 * receiver fails the first cast. It draws a vertical axis at axisX, grid lines with right-aligned
 * value labels, and a line through every chart point with ringed markers. When selectedIndex names
 * an existing point it also draws a dashed guide, a larger marker and a rounded tooltip. Heights
 * come from minValue, maxValue and the scope height, less 4 dp at top and bottom.
 */
package com.talrovo.fueltracker.modules.home

import android.graphics.Paint

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors

class FuelLineChartDraw(
    private val gridColor: Color,
    private val axisX: Float,
    private val axisValues: List<Double>,
    private val chartPoints: List<StatsCalculator.ChartPoint>,
    private val selectedIndex: Int?,
    private val lineColor: Color,
    private val minValue: Double,
    private val maxValue: Double
) : (Any?) -> Any? {
    override fun invoke(receiver: Any?): Any? {
        val drawScope = receiver as DrawScope
        // 10 sp in pixels sets the label text size. A third of it, added to each grid y, lowers
        // the baseline so the label sits roughly level with its line.
        val labelPx = drawScope.run { 10.sp.toPx() }
        val labelPaint = Paint().apply {
            color = AppColors.TextSecondary.toArgb()
            textSize = labelPx
            isAntiAlias = true
            // RIGHT alignment makes the x given to drawText the label's right edge, which is 4 dp
            // left of the axis.
            textAlign = Paint.Align.RIGHT
        }

        val topPad = drawScope.run { 4.dp.toPx() }
        val chartBottom = drawScope.size.height - drawScope.run { 4.dp.toPx() }
        val chartHeight = chartBottom - topPad

        drawScope.drawLine(
            color = gridColor,
            start = Offset(axisX, topPad),
            end = Offset(axisX, chartBottom),
            strokeWidth = drawScope.run { 1.dp.toPx() }
        )

        axisValues.forEachIndexed { index, value ->
            val y = index * chartHeight / 2f + topPad
            drawScope.drawLine(
                color = gridColor,
                start = Offset(axisX, y),
                end = Offset(drawScope.size.width, y),
                strokeWidth = drawScope.run { 1.dp.toPx() }
            )
            val label = com.talrovo.fueltracker.common.calc.formatAxis(value)
            drawScope.drawContext.canvas.nativeCanvas.drawText(
                label,
                axisX - drawScope.run { 4.dp.toPx() },
                labelPx / 3f + y,
                labelPaint
            )
        }

        val chartWidth = drawScope.size.width - axisX
        // Points spread evenly from axisX to the right edge. For example, width 300, axisX 40 and
        // six points give step 52 and x 40, 92, 144, 196, 248, 300. A single point gets step 0 and
        // sits on the axis.
        val step = if (chartPoints.size > 1) chartWidth / (chartPoints.size - 1) else 0f
        val points = chartPoints.mapIndexed { index, point ->
            val x = index * step + axisX
            // Maps the value into 0..1 between minValue and maxValue, then flips it because canvas
            // y grows downward. For example, min 6, max 10 and value 8 give ratio 0.5, half way
            // up. Equal min and max make this Double division NaN or infinite.
            val ratio = ((point.fuel100km - minValue) / (maxValue - minValue)).toFloat()
            val y = chartBottom - ratio * chartHeight
            Offset(x, y)
        }

        // getOrNull turns a null or out-of-range index into no selection, which skips both the
        // guide and the tooltip.
        val selectedPoint = selectedIndex?.let { points.getOrNull(it) }
        if (selectedPoint != null) {
            drawScope.drawLine(
                color = lineColor.copy(alpha = 0.60f),
                start = Offset(axisX, selectedPoint.y),
                end = Offset(selectedPoint.x, selectedPoint.y),
                strokeWidth = drawScope.run { 1.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(drawScope.run { 4.dp.toPx() }, drawScope.run { 4.dp.toPx() }),
                    0f
                )
            )
        }

        val linePath = Path().apply {
            points.forEachIndexed { index, point ->
                if (index == 0) {
                    moveTo(point.x, point.y)
                } else {
                    lineTo(point.x, point.y)
                }
            }
        }
        drawScope.drawPath(
            path = linePath,
            color = lineColor,
            style = Stroke(
                width = drawScope.run { 2.dp.toPx() },
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        points.forEach { point ->
            drawScope.drawCircle(
                color = Color.White,
                radius = drawScope.run { 3.5.dp.toPx() },
                center = point
            )
            drawScope.drawCircle(
                color = lineColor,
                radius = drawScope.run { 3.5.dp.toPx() },
                center = point,
                style = Stroke(width = drawScope.run { 1.5.dp.toPx() })
            )
        }

        // The second check only lets Kotlin smart-cast selectedIndex for
        // chartPoints[selectedIndex]. points holds one entry per chart point, so a non-null
        // selectedPoint already means the index is valid.
        if (selectedPoint != null && selectedIndex != null) {
            drawScope.drawCircle(
                color = Color.White,
                radius = drawScope.run { 5.5.dp.toPx() },
                center = selectedPoint
            )
            drawScope.drawCircle(
                color = lineColor,
                radius = drawScope.run { 5.5.dp.toPx() },
                center = selectedPoint,
                style = Stroke(width = drawScope.run { 2.dp.toPx() })
            )

            val tooltipPaint = Paint().apply {
                color = Color.White.toArgb()
                textSize = drawScope.run { 11.sp.toPx() }
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
            }
            val tooltipText = com.talrovo.fueltracker.common.calc.formatAxis(chartPoints[selectedIndex].fuel100km)
            val tooltipHorizontalPadding = drawScope.run { 8.dp.toPx() }
            val tooltipVerticalPadding = drawScope.run { 5.dp.toPx() }
            val tooltipWidth = tooltipHorizontalPadding * 2 + tooltipPaint.measureText(tooltipText)
            val tooltipHeight = tooltipVerticalPadding * 2 + tooltipPaint.textSize
            val tooltipHalfWidth = tooltipWidth / 2
            // Centred over the point but clamped into the scope width. For example, width 300, box
            // width 60 and point x 290 give left 240 instead of 260.
            val tooltipLeft = (selectedPoint.x - tooltipHalfWidth).coerceIn(0f, drawScope.size.width - tooltipWidth)
            // Sits 8 dp above the point, but is pushed down to the top edge when there is no room
            // above.
            val tooltipTop = (selectedPoint.y - drawScope.run { 8.dp.toPx() } - tooltipHeight).coerceAtLeast(0f)

            drawScope.drawRoundRect(
                color = Color(0xE63A4250),
                topLeft = Offset(tooltipLeft, tooltipTop),
                size = Size(tooltipWidth, tooltipHeight),
                cornerRadius = CornerRadius(drawScope.run { 6.dp.toPx() })
            )
            // With CENTER alignment, x is the box centre. Adding a third of the text size to the
            // box's vertical middle lowers the baseline so the glyphs sit roughly centred.
            drawScope.drawContext.canvas.nativeCanvas.drawText(
                tooltipText,
                tooltipLeft + tooltipHalfWidth,
                tooltipPaint.textSize / 3 + (tooltipHeight / 2 + tooltipTop),
                tooltipPaint
            )
        }
        return Unit
    }
}
