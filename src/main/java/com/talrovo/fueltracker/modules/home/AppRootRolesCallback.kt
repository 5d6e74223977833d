/*
 * Starts an import once a role has been assigned to each column. The role map is paired with an
 * AppRootConflictCallback built over the shared conflict, pending-table, decision and status
 * states. The model, the captured table, the roles and that callback then go to a coroutine
 * launched on the view model's scope. Nothing is returned to the caller; results reach the UI only
 * through the callback.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.talrovo.fueltracker.modules.backup.BackupFacade
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1`
import kotlinx.coroutines.launch

/** (Map<Int, FieldRole>)->Unit：确认列角色后开始导入。 */
internal class AppRootRolesCallback(
    private val model: AppViewModel,
    private val table: BackupFacade.PendingTable,
    private val conflictState: MutableState<BackupFacade.ImportConflict?>,
    private val pendingState: MutableState<BackupFacade.PendingTable?>,
    private val decisionState: MutableState<ArrayList<BackupFacade.ConflictDecision>>,
    private val statusState: MutableState<String?>,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        // Keys are column indexes into each table row, and values are the role assigned to that
        // column.
        val roles = arg as Map<Int, BackupFacade.FieldRole>
        val lambda = AppRootConflictCallback(
            model,
            conflictState,
            pendingState,
            decisionState,
            statusState,
        )
        model.viewModelScope.launch(
            block = `FlowKt__ShareKt$launchSharing$1`(
                model,
                table,
                roles,
                lambda,
                null,
                7,
            ),
        )
        return Unit
    }
}
