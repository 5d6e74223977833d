/*
 * Places two measured children: the first is centred horizontally at the top, and the second sits
 * to its right after a 6dp gap with its bottom on the container's bottom.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp

internal class AvgFuelValuePlacement(
    private val containerWidth: Int,
    private val first: Placeable,
    private val second: Placeable,
    private val measureScope: MeasureScope,
    private val containerHeight: Int
) : Function1<Placeable.PlacementScope, Unit> {

    override fun invoke(scope: Placeable.PlacementScope) {
        val firstX = (containerWidth - first.width) / 2
        with(scope) { first.placeRelative(x = firstX, y = 0) }
        // Example: with a container 200 wide and a first child 80 wide, firstX is 60 and the
        // second child starts at 140 plus 6dp in pixels.
        val secondX = firstX + first.width + measureScope.run { 6.dp.roundToPx() }
        val secondY = containerHeight - second.height
        with(scope) { second.placeRelative(x = secondX, y = secondY) }
    }
}
