package com.talrovo.fueltracker.modules.backup

/** Context captured when a table lacks required columns. */
data class PendingTable(
      val sourceName: String,
      val rows: List<List<String>>,
      val columns: List<TableColumn>,
      val excelDates: Boolean
)
