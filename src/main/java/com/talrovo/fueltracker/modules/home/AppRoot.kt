/*
 * Hosts the whole app in one restart group: AppRoot resolves the AppViewModel, and AppRootBody
 * keeps the route, the snackbar and the export and import progress in remembered states. An import
 * uses four states: pending for the table shown in FieldMatchDialog, prepared for the plan,
 * conflict for the one being asked, and decisions for the answers so far. startConflicts either
 * applies a plan at once or asks its first conflict, and answerConflict collects one decision per
 * conflict before handing them to applyImport. resetImport clears all four states, which closes
 * every import dialog. Deletion and import work run on Dispatchers.IO, and the model is refreshed
 * afterwards.
 */
@file:Suppress("UNCHECKED_CAST")

package com.talrovo.fueltracker.modules.home

import android.app.Application
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.ui.ComponentsCallback
import com.talrovo.fueltracker.common.ui.ThemeColors
import com.talrovo.fueltracker.common.ui.asAny
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.modules.backup.BackupFacade.ConflictDecision
import com.talrovo.fueltracker.modules.backup.BackupFacade.FieldRole
import com.talrovo.fueltracker.modules.backup.ImportConflict
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared
import com.talrovo.fueltracker.modules.backup.Preview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app: the screen of the route with the bottom bar of the three tabs, the snackbar of the view
 * model's notices, and the import and export launchers with their dialogs. viewModel null takes the
 * activity's AppViewModel.
 */
fun AppRoot(viewModel: AppViewModel?, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1207368466)
    // A factory of the activity's own application: the shared one keeps the first application it saw.
    val vm = c.compose {
        // A model passed in wins. Otherwise viewModel() returns the one already stored for this
        // owner and uses the factory only when it first creates it.
        viewModel ?: viewModel<AppViewModel>(factory = AndroidViewModelFactory(LocalContext.current.applicationContext as Application))
    }
    c.compose { AppRootBody(vm) }
    // The restart callback gets the resolved vm, not the possibly null parameter.
    c.endRestartGroup()?.updateScope(AppRootRestartOrRecordDelete(vm, 0) as (Composer, Int) -> Unit)
}

@Composable
private fun AppRootBody(vm: AppViewModel) {
    // remember keeps the route across recompositions but not across a recreated activity, so the
    // app then starts again at Home.
    val route = remember { mutableStateOf<Route>(Route.Home) }
    val snackbar = remember { SnackbarHostState() }
    // A non-null option list opens ExportVehicleDialog below; null keeps the dialog closed.
    val exportOptions = remember { mutableStateOf<List<AppViewModel.ExportOption>?>(null) }
    val exportSelected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // lastSelected goes to the export launcher's callback, separately from exportSelected, which
    // the dialog edits live.
    val lastSelected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The import: the table whose fields are asked for, and the conflicts answered one by one.
    val conflict = remember { mutableStateOf<ImportConflict?>(null) }
    val pending = remember { mutableStateOf<PendingTable?>(null) }
    // Holds one answer per conflict already asked, in the order of plan.conflicts; its size also
    // numbers the current conflict.
    val decisions = remember { mutableStateOf(ArrayList<ConflictDecision>()) }
    val prepared = remember { mutableStateOf<Prepared?>(null) }
    // The picked Uri goes to ImportOrVehicleSaveCallback together with the four import states.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        ImportOrVehicleSaveCallback(vm, conflict.asAny(), pending, decisions, prepared) as (Uri?) -> Unit,
    )
    // CreateDocument asks the user for a new text/csv file; the chosen Uri goes to
    // AppRootExportCallback with lastSelected.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
        AppRootExportCallback(vm, lastSelected) as (Uri?) -> Unit,
    )
    val notice = vm.notice
    // Keyed on the notice, the effect restarts for each new message. Clearing the notice once the
    // snackbar returns lets the same text show again later. A new notice cancels the running
    // effect together with its snackbar.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbar.showSnackbar(notice)
            vm.setNotice(null)
        }
    }
    // Away from Home, system back goes to AppRootStateSetter with the route state; on Home, back
    // is left to the activity.
    BackHandler(route.value != Route.Home, AppRootStateSetter(route.asAny(), 1))
    // True only for the three tab routes; it is passed to the bottom bar content.
    val onTab = route.value == Route.Home || route.value == Route.Records || route.value == Route.Settings
    Scaffold(
        bottomBar = BottomBarAndChipContent(onTab, route) as @Composable () -> Unit,
        snackbarHost = { AppRootSlotContent(0, snackbar)() },
        containerColor = ThemeColors.Background,
    ) { padding -> AppRootContent(padding, vm, importLauncher, route, exportOptions, exportSelected) }

    // Each dialog is composed exactly while its state holds a value, so setting that state to null
    // closes it.
    exportOptions.value?.let { options ->
        ExportVehicleDialog(
            options, exportSelected.value, AppRootStateCallback(exportSelected.asAny(), 0) as (String) -> Unit,
            AppRootActionCallback(options, exportLauncher, exportSelected, lastSelected, exportOptions.asAny() as MutableState<PendingTable?>)
                as () -> Unit,
            AppRootClickCallback(exportOptions.asAny(), exportSelected.asAny()) as () -> Unit,
            AppRootClickCallback(options, 0, exportSelected) as () -> Unit,
            AppRootStateSetter(exportSelected.asAny(), 0),
            currentComposer, 0,
        )
    }
    // Gets the roles callback that continues the import, an AppRootActionCallback built from the
    // import states, and a preview callback that turns the chosen field roles into a Preview.
    pending.value?.let { table ->
        FieldMatchDialog(
            table,
            AppRootRolesCallback(vm, table, conflict, pending, decisions, prepared) as (Map<Int, FieldRole>) -> Unit,
            AppRootActionCallback(
                vm, conflict.asAny() as MutableState<Set<String>>, pending.asAny() as MutableState<Set<String>>,
                decisions.asAny() as MutableState<PendingTable?>, prepared.asAny() as MutableState<ConflictDecision?>,
            ) as () -> Unit,
            AppRootPreviewCallback(vm, table) as (Map<Int, FieldRole>) -> Preview,
            currentComposer, 0,
        )
    }
    conflict.value?.let { current ->
        // AppRootActionCallback keeps its states in the slots of the export; they are the import's here.
        val answer = { classId: Int ->
            AppRootActionCallback(
                conflict.asAny() as MutableState<Set<String>>, pending.asAny() as MutableState<Set<String>>,
                decisions.asAny() as MutableState<PendingTable?>, vm, prepared.asAny() as MutableState<ConflictDecision?>, classId,
            ) as () -> Unit
        }
        // Without a stored plan the total falls back to 1. For example, with 3 conflicts and 1
        // answer given, the dialog gets 2 and 3.
        val count = prepared.value?.plan?.conflicts?.size ?: 1
        ImportConflictDialog(current, decisions.value.size + 1, count, answer(0), answer(2), answer(3), currentComposer, 0)
    }
}

/** Deletes the ticked vehicles off the main thread; ComponentsCallback classId 2 reports it. */
internal fun launchVehicleDeletion(vm: AppViewModel, vehicles: List<Vehicle>, route: MutableState<Route>) {
    // Runs in viewModelScope, so it ends if the model is cleared. The deletion runs on IO, and
    // refresh runs back on the scope's main dispatcher whether or not an error was returned.
    vm.viewModelScope.launch {
        val error = withContext(Dispatchers.IO) { vm.deleteVehicles(vehicles) }
        vm.refresh()
        ComponentsCallback(vm, vehicles, route)(error)
    }
}

/** A prepared import: applied at once without conflicts, else the first conflict is asked. */
internal fun startConflicts(
    conflictState: MutableState<ImportConflict?>,
    pendingState: MutableState<PendingTable?>,
    decisionState: MutableState<ArrayList<ConflictDecision>>,
    preparedState: MutableState<Prepared?>,
    model: AppViewModel,
    prepared: Prepared,
) {
    // The field dialog closes first in both branches.
    pendingState.value = null
    val conflicts = prepared.plan.conflicts
    if (conflicts.isEmpty()) {
        // With no conflicts, every import state is cleared and the plan is applied with an empty
        // decision map.
        resetImport(conflictState, pendingState, decisionState, preparedState)
        applyImport(model, prepared, emptyMap())
    } else {
        // The plan and an empty answer list are stored before the first conflict is shown, so
        // answerConflict finds them.
        preparedState.value = prepared
        decisionState.value = ArrayList()
        conflictState.value = conflicts.first()
    }
}

/** Records the answer to the current conflict; after the last one the import is applied. */
internal fun answerConflict(
    conflictState: MutableState<*>,
    pendingState: MutableState<*>,
    decisionState: MutableState<*>,
    model: AppViewModel,
    preparedState: MutableState<*>,
    decision: ConflictDecision,
) {
    // Returns quietly when no plan is stored, as after resetImport.
    val prepared = preparedState.value as Prepared? ?: return
    // A new list is built and assigned, not added to in place: the state compares values
    // structurally, so writing back the same mutated list would not count as a change.
    val decisions = ArrayList(decisionState.value as List<ConflictDecision>).apply { add(decision) }
    val conflicts = prepared.plan.conflicts
    // With 3 conflicts, the first two answers store the list and ask conflicts[1] and then
    // conflicts[2]; the third answer takes the else branch.
    if (decisions.size < conflicts.size) {
        decisionState.asAny().value = decisions
        conflictState.asAny().value = conflicts[decisions.size]
    } else {
        resetImport(conflictState, pendingState, decisionState, preparedState)
        // zip pairs the answers with the conflicts by position. They are keyed by vehicleId, and
        // when two conflicts share an id, the later answer wins.
        applyImport(model, prepared, conflicts.zip(decisions).associate { (conflict, answer) -> conflict.vehicleId to answer })
    }
}

/** Closes the import dialogs and forgets the import. */
internal fun resetImport(
    conflictState: MutableState<*>,
    pendingState: MutableState<*>,
    decisionState: MutableState<*>,
    preparedState: MutableState<*>,
) {
    conflictState.asAny().value = null
    pendingState.asAny().value = null
    // Gets an empty list, not null, because answerConflict copies this value as a list.
    decisionState.asAny().value = ArrayList<ConflictDecision>()
    preparedState.asAny().value = null
}

/**
 * Builds the summary on IO, refreshes the model, then sets the summary as the notice, which
 * AppRootBody's effect shows as a snackbar.
 */
private fun applyImport(model: AppViewModel, prepared: Prepared, decisions: Map<String, ConflictDecision>) {
    model.viewModelScope.launch {
        val summary = withContext(Dispatchers.IO) { importSummary(model, prepared, decisions) }
        model.refresh()
        model.setNotice(summary)
    }
}
