package com.talrovo.fueltracker.common.model

import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.modules.backup.BackupFacade

// Shared function object; classId selects which body runs.
class ModelFunction : (Any?) -> Any? {
  val classId: Int

  constructor(id: Int) {
    this.classId = id
  }

  /**
   * Ignores the facade and always selects the CSV formatter, id 3.
   */
  constructor(facade: BackupFacade) : this(3)

  override fun invoke(value: Any?): Any? {
    when (this.classId) {
      0 -> {
        return (value as FuelRecord).timestamp
      }
      1 -> {
        return (value as FuelRecord).createdAt
      }
      2 -> {
        return (value as FuelRecord).id
      }
      3 -> {
        // Formats a value as a CSV cell, quoting it when it holds separators, quotes or line breaks
        var s = when (value) {
          // Null writes an empty cell; whole doubles drop the fraction, so 12.0 gives "12" while
          // 12.5 stays "12.5".
          null -> ""
          is Boolean -> if (value) "1" else "0"
          is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
          else -> value.toString()
        }
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
          // Inner quotes are doubled inside the wrapper: a"b becomes "a""b".
          s = "\"" + s.replace("\"", "\"\"") + "\""
        }
        return s
      }
      4 -> {
        return (value as RecordView).record.id
      }
      5 -> {
        value as String
        return false
      }
      else -> {
        value as String
        return Unit
      }
    }
  }
}
