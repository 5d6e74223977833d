/*
 * Holds two-argument bodies that keep four captured values and pick their work by classId. All but
 * branch 4 call one composable again with its captured arguments, taking the composer from the
 * first argument and ignoring the second. Branch 4 instead checks a vehicle draft and hands it to
 * AppViewModel.saveVehicle. The secondary constructors fix the slot order and classId each branch
 * relies on.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.model.VehicleDraft
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.home.ImportOrVehicleSaveCallback
import com.talrovo.fueltracker.modules.home.AppViewModel
import com.talrovo.fueltracker.modules.home.Route
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Preview
import com.talrovo.fueltracker.modules.home.FieldMatchDialog
import com.talrovo.fueltracker.modules.record.RecordListScreen
import com.talrovo.fueltracker.modules.vehicle.VehicleEditScreen

class ComponentsRestartOrSave(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    changed: Int,
    val classId: Int,
) : (Any?, Any?) -> Unit {
    /**
     * Stores the list first and the vehicle second, the order branch 5 reads, with classId 5.
     */
    constructor(
        vehicle: Vehicle?,
        list: List<*>,
        onEdit: Function1<*, *>,
        onDelete: Function2<*, *, *>,
        changed: Int,
    ) : this(list, vehicle, onEdit, onDelete, changed, 5)

    /**
     * onCancel goes into second and onImport into third. Branch 1 reads them back as onClear and
     * as the import callback.
     */
    constructor(
        table: PendingTable,
        onImport: Function1<*, *>,
        onCancel: Function0<*>,
        onPreview: Function1<*, *>,
        changed: Int,
    ) : this(table, onCancel, onImport, onPreview, changed, 1)

    /**
     * Builds the vehicle-save body, classId 4, with the route third and the route state fourth.
     */
    constructor(
        model: AppViewModel,
        vehicle: Vehicle?,
        route: Route,
        state: MutableState<*>,
    ) : this(model, vehicle, route, state, 0, 4)

    // classId selects which captured lambda body runs
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        // Every mask passed to updateChangedFlags below is odd, so its lowest bit, which Compose
        // reads as a force flag, is set and the called composable does not skip.
        when (classId) {
            0 -> {
                val list = first as List<StatPeriod>
                val statPeriod = second as StatPeriod?
                val onSelect = third as (StatPeriod) -> Unit
                val modifier = fourth as Modifier
                val composer = p1 as ComposerImpl
                PeriodChips(
                    list,
                    statPeriod,
                    onSelect,
                    modifier,
                    composer,
                    updateChangedFlags(1),
                )
            }
            1 -> {
                val pendingTable = first as PendingTable
                val onImport = third as (Map<Int, BackupFacade.FieldRole>) -> Unit
                val onClear = second as () -> Unit
                val onMap = fourth as (Map<Int, BackupFacade.FieldRole>) -> Preview
                val composer = p1 as ComposerImpl
                FieldMatchDialog(
                    pendingTable,
                    onImport,
                    onClear,
                    onMap,
                    composer,
                    updateChangedFlags(1),
                )
            }
            2 -> {
                val title = first as String
                val value = second as String
                val detail = third as String
                val modifier = fourth as Modifier
                val composer = p1 as ComposerImpl
                Metric(
                    title,
                    value,
                    detail,
                    modifier,
                    composer,
                    updateChangedFlags(391),
                )
            }
            3 -> {
                val list = first as List<StatsCalculator.ChartPoint>
                val currentId = second as Int?
                val onSelect = third as (Int) -> Unit
                val modifier = fourth as Modifier
                val composer = p1 as ComposerImpl
                FuelLineChart(
                    list,
                    currentId,
                    onSelect,
                    modifier,
                    composer,
                    updateChangedFlags(3073),
                )
            }
            4 -> {
                val appViewModel = first as AppViewModel
                val vehicle = second as Vehicle?
                val route = third as Route
                val routeState = fourth as MutableState<Any?>
                val draft = p1 as VehicleDraft
                val result = p2 as (String?) -> Unit
                // onResult wraps the caller's result callback with the model, vehicle, route and
                // route state; every message from this branch goes through it.
                val onResult = ImportOrVehicleSaveCallback(appViewModel, vehicle, route, result, routeState)
                val name = draft.name.trim()
                // Because the name is trimmed first, a name of only spaces is reported like an
                // empty one; the message goes to onResult and nothing is saved.
                if (name.isEmpty()) {
                    onResult.invoke("\u8BF7\u586B\u5199\u8F66\u8F86\u540D\u79F0")
                    return
                }
                // Tank text that is blank or not a number counts as 0.0, which fails the next
                // check.
                val tank = draft.tankText.trim().toDoubleOrNull() ?: 0.0
                // Zero and negative capacities fail: "45" passes as 45.0, while "0", "-5" or "abc"
                // report the second message.
                if (tank <= 0) {
                    onResult.invoke("\u8BF7\u586B\u5199\u6709\u6548\u7684\u6CB9\u7BB1\u5BB9\u79EF")
                    return
                }
                // Only a draft that passes both checks reaches saveVehicle, whose result is passed
                // on to onResult.
                appViewModel.saveVehicle(vehicle, draft) { onResult(it) }
            }
            5 -> {
                val vehicle = second as Vehicle?
                val list = first as List<RecordView>
                val onEdit = third as (FuelRecord) -> Unit
                val onDelete = fourth as (FuelRecord, () -> Unit) -> Unit
                val composer = p1 as ComposerImpl
                RecordListScreen(
                    vehicle,
                    list,
                    onEdit,
                    onDelete,
                    composer,
                    updateChangedFlags(385),
                )
            }
            else -> {
                // Reached for any classId outside 0 to 5, which only the primary constructor can
                // set.
                val vehicle = first as Vehicle?
                val onDismiss = second as () -> Unit
                val onConfirm = third as () -> Unit
                val onSave = fourth as (VehicleDraft, (String?) -> Unit) -> Unit
                val composer = p1 as ComposerImpl
                VehicleEditScreen(
                    vehicle,
                    onDismiss,
                    onConfirm,
                    onSave,
                    composer,
                    updateChangedFlags(1),
                )
            }
        }
    }
}
