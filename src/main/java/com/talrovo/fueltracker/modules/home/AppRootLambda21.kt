package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import com.talrovo.fueltracker.modules.backup.BackupFacade
import kotlin.jvm.functions.Function2

/**
 * Handles an import result. A message means failure and clears all four import states before the
 * notice appears, so no stale preview or dialog stays open.
 */
internal class AppRootLambda21(
    private val model: AppViewModel,
    private val importState: MutableState<BackupFacade.Prepared?>,
    private val conflictState: MutableState<ConflictPreviewItem?>,
    private val pendingState: MutableState<PendingImport?>,
    private val dialogState: MutableState<ConflictDialogDraft?>,
) : Function2<BackupFacade.Prepared?, String?, Unit> {
    override fun invoke(prepared: BackupFacade.Prepared?, message: String?) {
        if (message != null) {
            resetImport(importState, conflictState, pendingState, dialogState)
            model.setNotice(message)
            return
        }
        // When both arguments are null, nothing happens and the current import state is kept.
        prepared?.let {
            startConflicts(conflictState, importState, pendingState, dialogState, model, it)
        }
    }
}
