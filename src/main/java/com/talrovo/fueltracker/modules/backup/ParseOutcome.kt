package com.talrovo.fueltracker.modules.backup

/** Outcome of parsing a Table: either a finished backup, or missing fields that must be resolved first. */
sealed interface ParseOutcome
