package com.talrovo.fueltracker.modules.backup

/** Generic tabular data read from a backup source. */
data class Table(
      val sourceName: String,
      val headers: List<String>,
      val rows: List<List<String>>,
      val metas: List<JsonVehicleMeta> = emptyList(),
      val excelDates: Boolean = false
)
