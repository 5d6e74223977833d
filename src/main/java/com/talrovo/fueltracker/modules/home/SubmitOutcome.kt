package com.talrovo.fueltracker.modules.home

/** Result of AppViewModel.submitRecord. */
sealed interface SubmitOutcome {
    /** A check failed; nothing was saved. */
    data class Blocked(val message: String) : SubmitOutcome

    /** Over the tank: saved only when submitted again with the confirmation. */
    data class NeedConfirm(val message: String) : SubmitOutcome

    data object Saved : SubmitOutcome
}
