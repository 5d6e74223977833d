/*
 * Handles the result of preparing an import. A non-null message means failure: all four import
 * states are reset and the message is shown as a notice. Otherwise, a non-null Prepared starts
 * conflict handling with the same states.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.ImportConflict
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared

internal class ImportPreparedCallback(
    private val model: AppViewModel,
    private val conflictState: MutableState<ImportConflict?>,
    private val pendingState: MutableState<PendingTable?>,
    private val decisionState: MutableState<ArrayList<BackupFacade.ConflictDecision>>,
    private val preparedState: MutableState<Prepared?>,
) : Function2<Prepared?, String?, Unit> {
    override fun invoke(prepared: Prepared?, message: String?) {
        // message is checked first, so it wins even when prepared is also non-null; when both are
        // null, nothing happens.
        if (message != null) {
            resetImport(conflictState, pendingState, decisionState, preparedState)
            model.setNotice(message)
            return
        }
        prepared?.let {
            startConflicts(conflictState, pendingState, decisionState, preparedState, model, it)
        }
    }
}
