/*
 * Home screen widgets: a full-width row of two metric tiles, an icon wrapper, an export confirm
 * button and a trend toggle button; each takes its data and callbacks from the caller and keeps no
 * state of its own.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.talrovo.fueltracker.common.ui.ConfirmDialogButtonLambda
import com.talrovo.fueltracker.common.ui.Metric
import com.talrovo.fueltracker.common.util.Fmt

@Composable fun HomeTotalsRow(totalKm: Double?, costPerKm: Double?) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        // Both tiles get weight(1f), so they split the row width equally; distance is formatted
        // with 0 decimals and cost per km with 2, and Metric is handed currentComposer with a
        // changed flag of 0.
        Metric("总里程", Fmt.decimal(totalKm, 0), "km", Modifier.weight(1f), currentComposer, 0)
        Metric("每公里花费", Fmt.decimal(costPerKm, 2), "元/km", Modifier.weight(1f), currentComposer, 0)
    }
}
@Composable fun HomeIcon(imageVector: ImageVector, contentDescription: String) { Icon(imageVector, contentDescription) }
/**
 * The button is enabled only while set has at least one entry; the same set is also handed to the
 * label lambda.
 */
@Composable fun ConfirmDialogButton(onConfirm: () -> Unit, set: Set<String>) { TextButton(onClick = onConfirm, enabled = set.isNotEmpty(), content = confirmDialogLambda(set)) }
/**
 * remember is keyed on function and state, so the click lambda is rebuilt only when either
 * changes; it reads state.value at click time, so function receives the current value rather than
 * the value at composition.
 */
@Composable fun TrendToggleButton(function: (Boolean) -> Unit, state: MutableState<Boolean>) { val onClick = remember(function, state) { { function(state.value) } }; TextButton(onClick, content = trendToggleButtonContent) }

/** The label of ConfirmDialogButton: 导出所选, coloured by whether anything is chosen. */
@Suppress("UNCHECKED_CAST")
private fun confirmDialogLambda(set: Set<String>) = ConfirmDialogButtonLambda(2, set) as @Composable RowScope.() -> Unit

/**
 * As a top-level val, the same content lambda instance is passed to TextButton on every
 * recomposition.
 */
private val trendToggleButtonContent: @Composable RowScope.() -> Unit = { Text("趋势") }
