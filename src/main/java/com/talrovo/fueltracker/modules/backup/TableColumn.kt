/*
 * One column of a table: position, header, sample values and FieldRole.
 */
package com.talrovo.fueltracker.modules.backup

import com.talrovo.fueltracker.modules.backup.BackupFacade.FieldRole

data class TableColumn(val index: Int, val header: String, val samples: List<Any>, val role: FieldRole)
