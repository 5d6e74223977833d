package com.talrovo.fueltracker.modules.backup

/** Parsing is complete. */
data class Ready(val backup: ParsedBackup) : ParseOutcome
