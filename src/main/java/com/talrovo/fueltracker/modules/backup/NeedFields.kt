package com.talrovo.fueltracker.modules.backup

/** Some required columns are missing and have to be mapped before parsing can finish. */
data class NeedFields(val pending: PendingTable) : ParseOutcome
