/*
 * Two one-argument callbacks in one class: classId 0 handles a picked backup Uri and classId 1
 * handles the result of saving a vehicle. Each public constructor fixes classId and puts its three
 * extra values into the untyped captures in its own order. invoke casts them back by that order.
 * For an import, the work runs in the view model's scope and the result goes to an
 * AppRootImportCallback built from the conflict state and the three import states. For a save, a
 * null message means success: it sets a notice and moves the shared state to the given route.
 */
package com.talrovo.fueltracker.modules.home

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.ImportConflict
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds two callbacks in one class, chosen by classId. The three captures are untyped and are cast
 * back in invoke.
 */
class ImportOrVehicleSaveCallback private constructor(
    private val classId: Int,
    private val viewModel: AppViewModel,
    private val state: MutableState<Any?>,
    private val firstCapture: Any?,
    private val secondCapture: Any?,
    private val thirdCapture: Any?
) : (Any?) -> Any? {

    /**
     * Here state is the import-conflict state, and the pending, decision and prepared states fill
     * the captures in that order.
     */
    constructor(
        viewModel: AppViewModel,
        state: MutableState<Any?>,
        pendingState: MutableState<*>,
        decisionState: MutableState<*>,
        preparedState: MutableState<*>
    ) : this(0, viewModel, state, pendingState, decisionState, preparedState)

    /**
     * Here state comes last but is still stored as state, and vehicle, route and function become
     * the first, second and third captures.
     */
    constructor(
        viewModel: AppViewModel,
        vehicle: Vehicle?,
        route: Route,
        function: (String?) -> Unit,
        state: MutableState<Any?>
    ) : this(1, viewModel, state, vehicle, route, function)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> {
                // Because of generic erasure these casts only check for MutableState, not the
                // element type. A mismatch would fail later, when a value is read.
                val pendingState = firstCapture as MutableState<PendingTable?>
                val decisionState = secondCapture as MutableState<ArrayList<BackupFacade.ConflictDecision>>
                val preparedState = thirdCapture as MutableState<Prepared?>
                // A null Uri starts no work.
                val uri = argument as Uri?
                if (uri != null) {
                    // The result callback is built before launching, so the coroutine holds the
                    // same four state objects.
                    val lambda = AppRootImportCallback(
                        viewModel,
                        state as MutableState<ImportConflict?>,
                        pendingState,
                        decisionState,
                        preparedState
                    )
                    // viewModelScope runs on the main dispatcher, so after the IO step the result
                    // is handed to the callback on the main thread. The scope is cancelled when
                    // the view model is cleared.
                    viewModel.viewModelScope.launch {
                        // importBackup's Result is unpacked into three values on success. A
                        // failure sends two nulls and the exception message, or a fixed text when
                        // the message is null.
                        withContext(Dispatchers.IO) { viewModel.importBackup(uri) }
                            .onSuccess { (prepared, table, notice) -> lambda(prepared, table, notice) }
                            .onFailure { lambda(null, null, it.message ?: "导入失败") }
                    }
                }
            }
            else -> {
                // Captures are cast back in the order the vehicle constructor stored them.
                val editing = firstCapture as Vehicle?
                val vehicleSaveSuccessRoute = secondCapture as Route
                val setNotice = thirdCapture as (String?) -> Unit
                val msg = argument as String?
                if (msg == null) {
                    // A null editing vehicle selects the created notice, and a non-null one
                    // selects the updated notice.
                    viewModel.setNotice(if (editing == null) "车辆已创建" else "车辆已更新")
                    state.value = vehicleSaveSuccessRoute
                }
                // setNotice is called on both paths, null included.
                setNotice(msg)
            }
        }
        // Always Unit, to satisfy the (Any?) -> Any? type.
        return Unit
    }
}
