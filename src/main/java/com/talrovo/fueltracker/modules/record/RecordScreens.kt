/*
 * Holds the record list screen, its yearly statistics dialog and the callback that turns a submit
 * or vehicle-delete result into a notice and a route change. timeText is the shared minute
 * formatter, also used by the editor and each row. RecordListScreen keeps two pieces of state,
 * showStats and pendingDelete, which decide whether the statistics dialog or the delete
 * confirmation is drawn over the list. yearStats groups the views by calendar year and sums them
 * for the dialog. EditResultCallback takes one result value and, by classId, forwards a submit
 * outcome or reports a vehicle deletion, writing the route into the given state.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.ModelFunction
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.ComponentsRestartOrSave
import com.talrovo.fueltracker.common.ui.ConfirmDialog
import com.talrovo.fueltracker.common.ui.EmptyHint
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.common.util.Fmt
import com.talrovo.fueltracker.modules.home.EmptyHomeOrYearlyStatsRestart
import com.talrovo.fueltracker.modules.home.AppRootStateSetter
import com.talrovo.fueltracker.modules.home.AppViewModel
import com.talrovo.fueltracker.modules.home.Route
import com.talrovo.fueltracker.modules.home.SubmitOutcome
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * A new formatter per call, in the default time zone, at minute resolution.
 */
internal fun timeText(timestamp: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(timestamp))

/** The records of the vehicle, newest first; a tap edits one, the bin asks to delete it, 统计 opens the yearly figures. */
fun RecordListScreen(
    vehicle: Vehicle?, records: List<RecordView>, onEdit: (FuelRecord) -> Unit, onDelete: (FuelRecord, () -> Unit) -> Unit,
    composer: Composer, changed: Int,
) {
    // The group started here must be closed by endRestartGroup at the end of this function.
    val c = composer.startRestartGroup(-607934221)
    c.compose {
        // Typed Any? and tested with == true below, so only a Boolean true opens the statistics
        // dialog.
        val showStats = remember { mutableStateOf<Any?>(false) }
        // Set from a row's bin button and read back as FuelRecord? below, so it may hold only a
        // FuelRecord or null; any other value fails that cast.
        val pendingDelete = remember { mutableStateOf<Any?>(null) }
        Column(Modifier.fillMaxSize().background(ThemeColors.Background)) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    vehicle?.let { "${it.name} 的加油记录" } ?: "加油记录",
                    Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(AppRootStateSetter(showStats, 3), content = RecordScreensSingletons.statsLabel)
            }
            // With no records the hint replaces the whole list, statistics button still shown
            // above it.
            if (records.isEmpty()) {
                EmptyHint(Modifier, currentComposer, 0)
            } else {
                LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // asReversed is a reversed view without a copy, so records given oldest first
                    // appear newest first.
                    items(records.asReversed(), key = ModelFunction(4) as (RecordView) -> Any) { view -> RecordRow(view, onEdit, pendingDelete) }
                    // An 80 dp spacer after the last row leaves room below it.
                    item(content = RecordScreensSingletons.listEndSpace)
                }
            }
        }
        if (showStats.value == true) {
            YearlyStatsDialog(records, AppRootStateSetter(showStats, 4), currentComposer, 0)
        }
        // Cast on every composition; non-null means a delete is awaiting confirmation.
        val record = pendingDelete.value as FuelRecord?
        if (record != null) {
            // onDelete gets the record and a setter on pendingDelete to run when done; cancelling
            // uses another setter on the same state.
            ConfirmDialog(
                "删除记录", "删除 ${timeText(record.timestamp)} 的这条记录？", "删除", "取消",
                { onDelete(record, AppRootStateSetter(pendingDelete, 2)) }, AppRootStateSetter(pendingDelete, 20),
                currentComposer, 0,
            )
        }
    }
    // When a restart scope is returned, it recomposes through ComponentsRestartOrSave built from
    // the same arguments and changed.
    c.endRestartGroup()?.updateScope(ComponentsRestartOrSave(vehicle, records, onEdit, onDelete, changed))
}

/** Per year, newest first: the records, the distance between them, the litres and the amount paid. */
fun yearStats(records: List<RecordView>): List<YearStat> {
    // Years follow the device's zone, so a record near midnight on a year's last day can count in
    // either year depending on the zone.
    val zone = ZoneId.systemDefault()
    // Sorted by reverseOrder, so the newest year comes first. Missing distances and amounts add 0:
    // three records with deltaKm null, 400 and 520 give count 3 and km 920.
    return records.groupBy { Instant.ofEpochMilli(it.record.timestamp).atZone(zone).year }
        .toSortedMap(reverseOrder())
        .map { (year, views) ->
            YearStat(
                year, views.size, views.sumOf { it.deltaKm ?: 0.0 }, views.sumOf { it.record.volume },
                views.sumOf { it.record.actualPaidAmount ?: 0.0 },
            )
        }
}

/**
 * Follows the same start, compose, end pattern as RecordListScreen, restarting through
 * EmptyHomeOrYearlyStatsRestart.
 */
fun YearlyStatsDialog(records: List<RecordView>, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1267513830)
    c.compose {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss, content = RecordScreensSingletons.closeLabel) },
            title = RecordScreensSingletons.statsTitle,
            text = {
                val stats = yearStats(records)
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // With no records forEach draws nothing, so this line is the only content.
                    if (stats.isEmpty()) Text("暂无记录", color = ThemeColors.TextSecondary)
                    stats.forEach { stat ->
                        Column {
                            Text("${stat.year} 年", fontWeight = FontWeight.SemiBold)
                            // Distance is shown with no decimals, litres and cost with two.
                            Text(
                                "${stat.count} 次 · ${Fmt.decimal(stat.km, 0)} km · ${Fmt.decimal(stat.liters, 2)} L · ${Fmt.decimal(stat.cost, 2)} 元",
                                color = ThemeColors.TextSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            },
            containerColor = ThemeColors.Card,
        )
    }
    // The dialog recomposes through EmptyHomeOrYearlyStatsRestart built from the same records,
    // onDismiss and changed.
    c.endRestartGroup()?.updateScope(EmptyHomeOrYearlyStatsRestart(records, onDismiss, changed))
}

/**
 * The result of a record submit (classId 0): handed to result, a saved record leaves for the list; or
 * of deleting a vehicle from its editor (classId 1): null goes to route with 车辆已删除, else the error.
 */
class EditResultCallback private constructor(
    private val classId: Int,
    private val model: AppViewModel,
    private val subject: Any?,
    private val next: Any?,
    private val state: MutableState<*>,
) : (Any?) -> Unit {
    /**
     * Fixes classId 0: the record goes into subject, so null marks a new record, and result goes
     * into next.
     */
    constructor(model: AppViewModel, record: FuelRecord?, result: (SubmitOutcome) -> Unit, state: MutableState<*>) :
        this(0, model, record, result, state)

    /**
     * Takes the caller's classId; any value other than 0 selects the vehicle branch of invoke.
     */
    constructor(model: AppViewModel, vehicle: Vehicle, route: Route, state: MutableState<*>, classId: Int) :
        this(classId, model, vehicle, route, state)

    /**
     * p1 must match the branch: a SubmitOutcome for 0, a String or null otherwise, or the cast
     * throws.
     */
    override fun invoke(p1: Any?) {
        // state is treated as the route state written below.
        val routeState = state.asAny()
        when (classId) {
            0 -> {
                // result gets every outcome first; only Saved goes on to the notice and the move
                // to the list.
                val outcome = p1 as SubmitOutcome
                (next as (SubmitOutcome) -> Unit)(outcome)
                if (outcome is SubmitOutcome.Saved) {
                    // A null subject means the record was new, hence 已保存 rather than 已更新.
                    model.setNotice(if (subject == null) "记录已保存" else "记录已更新")
                    routeState.value = Route.Records
                }
            }
            else -> {
                // null means the deletion succeeded; a string is the error to show, and then the
                // route stays as it was.
                val error = p1 as String?
                if (error == null) {
                    model.setNotice("车辆已删除")
                    // next holds the Route given to the second constructor.
                    routeState.value = next
                } else {
                    model.setNotice(error)
                }
            }
        }
    }
}
