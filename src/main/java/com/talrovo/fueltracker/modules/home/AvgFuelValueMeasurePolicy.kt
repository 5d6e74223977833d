/*
 * Places exactly two children side by side: the first at the left edge, the second 6 dp after it.
 * Both are centred vertically in a box as tall as the taller child.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

object AvgFuelValueMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children are measured with empty Constraints, so the parent's limits never shrink them,
        // and at least two measurables are required.
        val numPlaceable = measurables[0].measure(Constraints())
        val unitPlaceable = measurables[1].measure(Constraints())
        val gap = 6.dp.roundToPx()
        // With unbounded width the box hugs both children plus the gap; otherwise it takes the
        // full max width and leaves the spare space on the right.
        val width = if (constraints.maxWidth == Constraints.Infinity) {
            numPlaceable.width + unitPlaceable.width + gap
        } else constraints.maxWidth
        val height = maxOf(numPlaceable.height, unitPlaceable.height)
        return layout(width, height) {
            numPlaceable.placeRelative(
                x = 0,
                y = (height - numPlaceable.height) / 2,
            )
            unitPlaceable.placeRelative(
                x = numPlaceable.width + gap,
                y = (height - unitPlaceable.height) / 2,
            )
        }
    }
}
