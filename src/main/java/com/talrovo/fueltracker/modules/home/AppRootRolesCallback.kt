/*
 * Starts an import once a role has been assigned to each column. The role map is paired with an
 * ImportPreparedCallback (the conflict callback) built over the shared conflict, pending-table, decision
 * and prepared-import states. The model, the captured table, the roles and that callback then go to a coroutine
 * launched on the view model's scope. Nothing is returned to the caller; results reach the UI only
 * through the callback.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.ImportConflict
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** (Map<Int, FieldRole>)->Unit：确认列角色后开始导入。 */
internal class AppRootRolesCallback(
    private val model: AppViewModel,
    private val table: PendingTable,
    private val conflictState: MutableState<ImportConflict?>,
    private val pendingState: MutableState<PendingTable?>,
    private val decisionState: MutableState<ArrayList<BackupFacade.ConflictDecision>>,
    private val preparedState: MutableState<Prepared?>,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        // Keys are column indexes into each table row, and values are the role assigned to that
        // column.
        val roles = arg as Map<Int, BackupFacade.FieldRole>
        val lambda = ImportPreparedCallback(
            model,
            conflictState,
            pendingState,
            decisionState,
            preparedState,
        )
        model.viewModelScope.launch {
            val prepared = withContext(Dispatchers.IO) { preparePendingImport(model, table, roles) }
            lambda(prepared.getOrNull(), prepared.exceptionOrNull()?.let { it.message ?: "导入失败" })
        }
        return Unit
    }
}
