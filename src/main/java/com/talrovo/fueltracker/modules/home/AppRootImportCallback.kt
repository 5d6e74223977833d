/*
 * Routes the outcome of preparing an import by priority. A notice text wins and is only shown.
 * Otherwise a Prepared value starts the conflict flow through startConflicts with the shared
 * states. Otherwise a pending table is stored in pendingState. When all three arguments are null,
 * no state changes.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.ImportConflict
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared

/** (Prepared?, PendingTable?, String?)->Unit：导入准备完成后的回调。 */
internal class AppRootImportCallback(
    private val model: AppViewModel,
    private val conflictState: MutableState<ImportConflict?>,
    private val pendingState: MutableState<PendingTable?>,
    private val decisionState: MutableState<ArrayList<BackupFacade.ConflictDecision>>,
    private val preparedState: MutableState<Prepared?>,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(
        prepared: Any?,
        table: Any?,
        notice: Any?,
    ): Any? {
        val p = prepared as Prepared?
        val t = table as PendingTable?
        val n = notice as String?
        if (n != null) {
            // A notice stops the routing even if prepared or table is also non-null.
            model.setNotice(n)
        } else if (p != null) {
            startConflicts(
                conflictState,
                pendingState,
                decisionState,
                preparedState,
                model,
                p,
            )
        } else if (t != null) {
            pendingState.value = t
        }
        return Unit
    }
}
