package com.talrovo.fueltracker.modules.backup

/** Parsed backup together with its import plan. */
data class Prepared(val parsed: ParsedBackup, val plan: ImportPlan)
