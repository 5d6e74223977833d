/*
 * Draws one record as a tappable card coloured by view.color, with the fuel figure in the accent
 * colour of the same pair. The card's tap goes through PeriodChipSelectAction built from onEdit
 * and the view, and the bin button through one built from the view and pendingDelete, the state
 * RecordListScreen reads to show its delete confirmation.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.record

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.ui.FuelColorWhenMappings
import com.talrovo.fueltracker.common.ui.ConfirmDialogTitleLambda
import com.talrovo.fueltracker.common.ui.PeriodChipSelectAction
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.util.Fmt
import com.talrovo.fueltracker.modules.home.HomeIcon

/** One record: time, odometer and litres, the distance, price and amount, its L/100km in its colour. */
@Composable
internal fun RecordRow(view: RecordView, onEdit: (FuelRecord) -> Unit, pendingDelete: MutableState<Any?>) {
    val record = view.record
    // FuelColorWhenMappings numbers the FuelColor branches: 1 yellow, 2 red, 3 green, 4 neutral.
    val (background, accent) = when (FuelColorWhenMappings.enumSwitchMapping[view.color.ordinal]) {
        // Only these three mapped values get a tinted pair; any other value, including neutral,
        // falls back to the plain card and primary text.
        1 -> ThemeColors.YellowBg to ThemeColors.YellowText
        2 -> ThemeColors.RedBg to ThemeColors.RedText
        3 -> ThemeColors.GreenBg to ThemeColors.GreenText
        else -> ThemeColors.Card to ThemeColors.TextPrimary
    }
    // The whole Surface is the edit target, while the delete IconButton inside it has its own
    // action.
    Surface(PeriodChipSelectAction(onEdit, 1, view), Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = background) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(timeText(record.timestamp), fontSize = 13.sp)
                // Odometer is shown with no decimals and litres with two; 未加满 is appended only
                // when the fill was not full.
                Text(
                    "${Fmt.decimal(record.odometer, 0)} km · ${Fmt.decimal(record.volume, 2)} L" + if (record.isFull) "" else " · 未加满",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Missing parts are dropped, so a row with no distance, price or amount shows only
                // the parts it has, and with none the joined line is empty.
                val details = listOfNotNull(
                    view.deltaKm?.let { "+${Fmt.decimal(it, 0)} km" },
                    view.unitPrice?.let { "${Fmt.decimal(it, 2)} 元/L" },
                    record.actualPaidAmount?.let { "${Fmt.decimal(it, 2)} 元" },
                )
                (ConfirmDialogTitleLambda(details.joinToString(" · "), 3) as @Composable () -> Unit)()
            }
            // The L/100km column appears only when the view has a fuel figure, so the row then has
            // just the text column and the bin.
            if (view.displayFuel != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(Fmt.decimal(view.displayFuel, 2), color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    (ConfirmDialogTitleLambda("L/100km", 2) as @Composable () -> Unit)()
                }
            }
            // The bin does not delete directly; it goes through the pendingDelete state to the
            // list screen's confirmation.
            IconButton(PeriodChipSelectAction(view, 2, pendingDelete)) { HomeIcon(Icons.Filled.Delete, "删除") }
        }
    }
}

