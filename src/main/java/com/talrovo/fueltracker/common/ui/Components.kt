/*
 * Builds shared screen pieces by driving the Compose runtime's restart groups directly. Each
 * function opens a group under a fixed key and emits its content. When the group ends, it
 * registers a restart object that calls the same function again with the captured arguments.
 * Children and callbacks come from classId-selected helper classes such as ComponentsCallback and
 * ComponentsRestartOrSave rather than inline lambdas, and are cast to the function types Compose
 * expects. TitleBar is the one plain composable, and the file's suppressions permit the internal
 * types and unchecked casts.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package com.talrovo.fueltracker.common.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.calc.formatAxis
import com.talrovo.fueltracker.modules.home.FuelLineChartDraw
import com.talrovo.fueltracker.modules.home.AvgFuelValueMeasurePolicy
import com.talrovo.fueltracker.modules.home.fuelLineChartTapHandler

/** A row of chips, one a period; the items are ComponentsCallback classId 0. */
fun PeriodChips(
    items: List<StatPeriod>, selected: StatPeriod?, onSelect: (StatPeriod) -> Unit, modifier: Modifier?,
    composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-1826313180)
    c.compose {
        // Chips sit 8 dp apart, and a null modifier falls back to Modifier.
        LazyRow(
            modifier ?: Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = ComponentsCallback(items, selected, onSelect, 0) as LazyListScope.() -> Unit,
        )
    }
    // endRestartGroup gives null when the group needs no restart, and then nothing is registered.
    // Otherwise branch 0 calls PeriodChips again with fixed flags 1, and since a null modifier is
    // stored as Modifier, a restart never passes null.
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(items, selected, onSelect, modifier ?: Modifier, changed, 0))
}

/** A figure with its title above and its unit beside it. */
fun Metric(title: String, value: String, detail: String, modifier: Modifier, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1140226561)
    c.compose {
        Column(modifier) {
            Text(title, color = ThemeColors.TextSecondary, fontSize = 12.sp)
            // Layout hands its children to AvgFuelValueMeasurePolicy in emission order, value
            // first and detail second.
            Layout(
                content = {
                    Text(value, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(detail, color = ThemeColors.TextSecondary, fontSize = 12.sp)
                },
                measurePolicy = AvgFuelValueMeasurePolicy,
            )
        }
    }
    // Restart goes through branch 2 with fixed flags 391.
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(title, value, detail, modifier, changed, 2))
}

/** The consumption line of the given points; a tap selects the nearest one (onSelect gets its index). */
fun FuelLineChart(
    points: List<StatsCalculator.ChartPoint>, selectedIndex: Int?, onSelect: (Int) -> Unit, modifier: Modifier,
    composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-380412530)
    c.compose {
        // The remembered state is set to the latest onSelect on every composition. The
        // pointerInput block restarts only when points or axisX change, so this lets it still call
        // the newest callback.
        val currentOnSelect = remember { mutableStateOf(onSelect) }.apply { value = onSelect }
        // This is 34 dp in pixels at the current density, for example 68 px at density 2, and the
        // same value goes to both the tap handler and the drawing.
        val axisX = with(LocalDensity.current) { 34.dp.toPx() }
        // points must not be empty, because max() and min() below throw NoSuchElementException on
        // an empty list.
        val values = points.map { it.fuel100km }
        // A flat line gets a band of ±0.5 so that it is drawn in the middle.
        val flat = values.max() - values.min() < 0.1
        // Values 8.0 and 8.0 are flat and give the range 7.5 to 8.5. Values spanning 6.0 to 9.0
        // keep their own range, and the axis labels become 9.0, 7.5 and 6.0.
        val maxValue = values.max() + if (flat) 0.5 else 0.0
        val minValue = values.min() - if (flat) 0.5 else 0.0
        // The description says what the tooltip shows, for accessibility.
        val description = selectedIndex?.let { points.getOrNull(it) }?.let { "油耗趋势图，选中 ${formatAxis(it.fuel100km)} L/100km" }
        // A selectedIndex outside points makes getOrNull yield null, so the plain description is
        // used.
        Canvas(
            modifier.pointerInput(points, axisX) { fuelLineChartTapHandler(axisX, points, currentOnSelect) },
            description ?: "油耗趋势图",
            onDraw = FuelLineChartDraw(
                ThemeColors.Divider, axisX, listOf(maxValue, (maxValue + minValue) / 2, minValue), points, selectedIndex,
                ThemeColors.Primary, minValue, maxValue,
            ) as DrawScope.() -> Unit,
        )
    }
    // Restart goes through branch 3 with fixed flags 3073.
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(points, selectedIndex, onSelect, modifier, changed, 3))
}

/** A white rounded card; defaults bit 0 leaves the modifier, bit 1 the padding (16) at their defaults. */
fun SectionCard(
    modifier: Modifier, contentPadding: Float, content: ComposableLambdaImpl, composer: Composer, changed: Int,
    defaults: Int,
) {
    val c = composer.startRestartGroup(-1300357512)
    c.compose {
        // defaults 3 gives Modifier with padding 16, defaults 2 keeps the given modifier with
        // padding 16, and defaults 0 uses both arguments. fillMaxWidth is applied after the
        // choice, so the card spans the full width either way.
        Surface(
            (if (defaults and 1 != 0) Modifier else modifier).fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = ThemeColors.Card,
            content = SectionCardContent(if (defaults and 2 != 0) 16f else contentPadding, content) as @Composable () -> Unit,
        )
    }
    c.endRestartGroup()?.updateScope(SectionCardRestart(modifier, contentPadding, content, changed, defaults))
}

fun EmptyHint(modifier: Modifier, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1978437271)
    c.compose {
        // There are 32 dp above and below, with the text centred across the full width.
        Box(modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
            Text("还没有加油记录", color = ThemeColors.TextSecondary, fontSize = 14.sp)
        }
    }
    // EmptyHint and SecondaryButton share one restart class, told apart by classId 0 here and 1
    // below.
    c.endRestartGroup()?.updateScope(EmptyHintOrSecondaryButtonRestart(changed, 0, modifier))
}

fun SecondaryButton(onClick: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(574962338)
    c.compose {
        OutlinedButton(onClick, shape = RoundedCornerShape(24.dp)) { Text("导入数据", color = ThemeColors.Primary) }
    }
    c.endRestartGroup()?.updateScope(EmptyHintOrSecondaryButtonRestart(changed, 1, onClick))
}

/** A confirmation: title and text by ConfirmDialogTitleLambda, buttons by ConfirmDialogButtonWrapper. */
fun ConfirmDialog(
    title: String, text: String, confirmText: String, cancelText: String, onConfirm: () -> Unit,
    onDismiss: () -> Unit, composer: Composer, changed: Int,
) {
    val c = composer.startRestartGroup(-1071224539)
    c.compose {
        // The cancel button and any dismiss request both call onDismiss, while only the confirm
        // button calls onConfirm.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = ConfirmDialogButtonWrapper(onConfirm, confirmText, 0) as @Composable () -> Unit,
            dismissButton = ConfirmDialogButtonWrapper(onDismiss, cancelText, 1) as @Composable () -> Unit,
            title = ConfirmDialogTitleLambda(title, 0) as @Composable () -> Unit,
            text = ConfirmDialogTitleLambda(text, 1) as @Composable () -> Unit,
            containerColor = ThemeColors.Card,
        )
    }
    c.endRestartGroup()?.updateScope(ConfirmDialogRestart(title, text, confirmText, cancelText, onConfirm, onDismiss, changed))
}

/** A screen's title row, with the back arrow (one of the ComposableSingletons icons) when onBack is given. */
@Composable
fun TitleBar(title: String, onBack: (() -> Unit)? = null, backIcon: Any? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without onBack no button is drawn, and backIcon is then ignored.
        if (onBack != null) {
            // A null backIcon falls back to the standard back arrow with its content description.
            IconButton(onBack, content = backIcon as (@Composable () -> Unit)? ?: { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") })
        }
        Text(title, Modifier.padding(horizontal = 12.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The state as the callback classes take it: they write Any?. */
fun <T> MutableState<T>.asAny(): MutableState<Any?> = this as MutableState<Any?>

/**
 * A button's label. The lambda captures its text, so that the files of screens whose own singletons
 * exist as ComposableSingletons$...Kt get no second one from the compiler.
 */
fun label(text: String, color: Color = Color.Unspecified): @Composable RowScope.() -> Unit = { Text(text, color = color) }
