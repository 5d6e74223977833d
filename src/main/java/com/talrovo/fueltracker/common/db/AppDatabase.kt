/*
 * Keeps vehicles, their fuel records and the fuel intervals computed from them in three SQLite
 * tables, which are linked only by the vehicleId text column and have no foreign keys. The
 * instance methods run queries and writes through readableDatabase and writableDatabase. The
 * companion functions convert between cursor rows or ContentValues and the model objects, so reads
 * and the vehicle and record inserts share one column mapping. Each record keeps its edit history
 * as a JSON array in one text column. inTransaction groups several writes, and deleteVehicle uses
 * it to clear a vehicle from all three tables at once.
 */
package com.talrovo.fueltracker.common.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talrovo.fueltracker.common.model.FuelInterval
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.HistorySnapshot
import com.talrovo.fueltracker.common.model.Vehicle
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLite storage for vehicles, fuel records and fuel intervals.
 */
class AppDatabase(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Runs only when the database file is first created. No table refers to another through a
     * constraint, so deleteVehicle must remove a vehicle's dependent rows itself.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE vehicles (
              vehicleId     TEXT PRIMARY KEY NOT NULL,
              createTime    INTEGER NOT NULL,
              name          TEXT NOT NULL,
              brand         TEXT NOT NULL DEFAULT '',
              model         TEXT NOT NULL DEFAULT '',
              fuelType      TEXT NOT NULL,
              tankCapacity  REAL NOT NULL DEFAULT 0,
              minDeltaKm    REAL NOT NULL DEFAULT 1.0,
              lastValidFuel REAL,
              photoRef      TEXT
            )
            """.trimIndent(),
        )
        // isFull and warnOilOver hold 1 or 0 for booleans. historyJson defaults to an empty JSON
        // array, so a row inserted without it still parses in readRecord.
        db.execSQL(
            """
            CREATE TABLE fuel_records (
              id               TEXT PRIMARY KEY NOT NULL,
              vehicleId        TEXT NOT NULL,
              odometer         REAL NOT NULL,
              volume           REAL NOT NULL,
              isFull           INTEGER NOT NULL DEFAULT 0,
              timestamp        INTEGER NOT NULL,
              note             TEXT NOT NULL DEFAULT '',
              station          TEXT NOT NULL DEFAULT '',
              actualPaidAmount REAL,
              warnOilOver      INTEGER NOT NULL DEFAULT 0,
              createdAt        INTEGER NOT NULL,
              modifiedAt       INTEGER,
              historyJson      TEXT NOT NULL DEFAULT '[]'
            )
            """.trimIndent(),
        )
        // Each row describes the span between two fuel_records ids. The ids are plain text, and
        // nothing ties them to existing records.
        db.execSQL(
            """
            CREATE TABLE fuel_interval (
              id            TEXT PRIMARY KEY NOT NULL,
              vehicleId     TEXT NOT NULL,
              startRecordId TEXT NOT NULL,
              endRecordId   TEXT NOT NULL,
              deltaKm       REAL NOT NULL,
              sumLiter      REAL NOT NULL,
              fuel100km     REAL NOT NULL,
              calcTime      INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Matches the WHERE clause and most of the ORDER BY in listRecords, so one vehicle's
        // records can be read from the index largely in sorted order.
        db.execSQL("CREATE INDEX idx_records_vehicle_time ON fuel_records(vehicleId, timestamp, createdAt)")
        // Serves the per-vehicle lookups and deletes on fuel_interval in listIntervals,
        // replaceIntervals and deleteVehicle.
        db.execSQL("CREATE INDEX idx_interval_vehicle ON fuel_interval(vehicleId)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No schema migrations.
    }

    /**
     * True when at least one row matches. use closes the cursor whether or not a row is found.
     */
    fun vehicleExists(vehicleId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM vehicles WHERE vehicleId = ?",
            arrayOf(vehicleId),
        ).use { it.moveToFirst() }

    /**
     * Commits only when block returns normally. If block throws, setTransactionSuccessful is
     * skipped, endTransaction in finally rolls everything back, and the exception still
     * propagates. writableDatabase hands back the same connection, so helper methods called inside
     * block, such as replaceIntervals, join this transaction.
     */
    fun inTransaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun insertRecord(record: FuelRecord) {
        // insertOrThrow throws an SQLException instead of returning -1, for example when the id
        // already exists; recordExists lets a caller check first.
        writableDatabase.insertOrThrow("fuel_records", null, recordValues(record))
    }

    fun recordExists(id: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM fuel_records WHERE id = ?", arrayOf(id)).use {
            it.moveToFirst()
        }

    /**
     * Ties on timestamp fall back to createdAt and then id, so records with equal times come back
     * in the same order on every call.
     */
    fun listRecords(vehicleId: String): List<FuelRecord> =
        readableDatabase.rawQuery(
            "SELECT * FROM fuel_records WHERE vehicleId = ? ORDER BY timestamp ASC, createdAt ASC, id ASC",
            arrayOf(vehicleId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(readRecord(cursor)) } }

    /**
     * Deletes every stored interval for the vehicle and inserts the given list in order, so
     * afterwards the table holds exactly that list; an empty list just clears them. The steps are
     * not wrapped here. If an insert throws, for example on a duplicate id, the delete and earlier
     * inserts stay unless the call runs inside inTransaction.
     */
    fun replaceIntervals(vehicleId: String, intervals: List<FuelInterval>) {
        val db = writableDatabase
        db.delete("fuel_interval", "vehicleId = ?", arrayOf(vehicleId))
        intervals.forEach { interval ->
            val values = ContentValues().apply {
                put("id", interval.id)
                put("vehicleId", interval.vehicleId)
                put("startRecordId", interval.startRecordId)
                put("endRecordId", interval.endRecordId)
                put("deltaKm", interval.deltaKm)
                put("sumLiter", interval.sumLiter)
                put("fuel100km", interval.fuel100km)
                put("calcTime", interval.calcTime)
            }
            db.insertOrThrow("fuel_interval", null, values)
        }
    }

    fun countRecords(vehicleId: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM fuel_records WHERE vehicleId = ?", arrayOf(vehicleId)).use {
            // COUNT(*) yields one row, so the 0 fallback only covers an empty cursor.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /**
     * Returns null when no vehicle has this id.
     */
    fun getVehicle(vehicleId: String): Vehicle? =
        readableDatabase.rawQuery("SELECT * FROM vehicles WHERE vehicleId = ?", arrayOf(vehicleId)).use { cursor ->
            if (cursor.moveToFirst()) readVehicle(cursor) else null
        }

    /**
     * Ordering by rowid returns intervals in the order they were inserted. replaceIntervals
     * rewrites the whole set for a vehicle at once, so this is the order of the list it was given.
     */
    fun listIntervals(vehicleId: String): List<FuelInterval> =
        readableDatabase.rawQuery(
            "SELECT * FROM fuel_interval WHERE vehicleId = ? ORDER BY rowid ASC",
            arrayOf(vehicleId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(readInterval(cursor)) } }

    /**
     * A null value writes SQL NULL, which readVehicle maps back to null. If no vehicle has this
     * id, the update changes no rows and reports no error.
     */
    fun updateLastValidFuel(vehicleId: String, value: Double?) {
        val values = ContentValues().apply {
            if (value == null) putNull("lastValidFuel") else put("lastValidFuel", value)
        }
        writableDatabase.update("vehicles", values, "vehicleId = ?", arrayOf(vehicleId))
    }

    fun insertVehicle(vehicle: Vehicle) {
        // Throws on a duplicate vehicleId, like insertRecord.
        writableDatabase.insertOrThrow("vehicles", null, vehicleValues(vehicle))
    }

    /** Removes the vehicle with its records and intervals, in one transaction. */
    fun deleteVehicle(vehicleId: String) = inTransaction { db ->
        db.delete("fuel_interval", "vehicleId = ?", arrayOf(vehicleId))
        // Child rows go first and the vehicle row last. Inside inTransaction, a failure in any
        // delete rolls back all three.
        db.delete("fuel_records", "vehicleId = ?", arrayOf(vehicleId))
        db.delete("vehicles", "vehicleId = ?", arrayOf(vehicleId))
    }

    fun listVehicles(): List<Vehicle> =
        readableDatabase.rawQuery("SELECT * FROM vehicles ORDER BY createTime ASC", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(readVehicle(cursor)) }
        }

    companion object {
        /**
         * A vehicle id from the time, such as "V20240315093000"; while isTaken says the id is in use,
         * "-2", "-3" ... is appended.
         */
        @JvmStatic
        fun newVehicleId(now: Long, isTaken: (String) -> Boolean): String {
            // The base has one-second precision, so two ids made in the same second share it and
            // the loop below tells them apart.
            val base = "V" + java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.CHINA).format(java.util.Date(now))
            var id = base
            var n = 1
            // n starts at 1 and is pre-incremented, so the first suffix is -2: if base and base-2
            // are taken, the result is base-3. The loop ends only once isTaken returns false.
            while (isTaken(id)) id = "$base-${++n}"
            return id
        }

        /**
         * Joins the timestamp divided by 60000 (whole minutes when it is in milliseconds) with the
         * odometer rounded to hundredths. Example: timestamp 125000 and odometer 12345.678 give
         * 125000 / 60000 = 2 and round(1234567.8) = 1234568, so the key is "2-1234568".
         */
        @JvmStatic
        fun dedupeKey(record: FuelRecord): String =
            "${record.timestamp / 60000}-${kotlin.math.round(record.odometer * 100).toLong()}"

        /**
         * Expects a cursor already positioned on a row that has every vehicles column;
         * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and the
         * callers select *. Nullable columns are checked with isNull first, so a NULL becomes null
         * rather than a number.
         */
        @JvmStatic
        fun readVehicle(cursor: Cursor): Vehicle = with(cursor) {
            Vehicle(
                vehicleId = getString(getColumnIndexOrThrow("vehicleId")),
                createTime = getLong(getColumnIndexOrThrow("createTime")),
                name = getString(getColumnIndexOrThrow("name")),
                brand = getString(getColumnIndexOrThrow("brand")),
                model = getString(getColumnIndexOrThrow("model")),
                fuelType = FuelType.fromStorage(getString(getColumnIndexOrThrow("fuelType"))),
                tankCapacity = getDouble(getColumnIndexOrThrow("tankCapacity")),
                minDeltaKm = getDouble(getColumnIndexOrThrow("minDeltaKm")),
                lastValidFuel = if (isNull(getColumnIndexOrThrow("lastValidFuel"))) null else getDouble(getColumnIndexOrThrow("lastValidFuel")),
                photoRef = if (isNull(getColumnIndexOrThrow("photoRef"))) null else getString(getColumnIndexOrThrow("photoRef")),
            )
        }

        /**
         * Like readVehicle, this needs every fuel_interval column on the current row.
         */
        @JvmStatic
        fun readInterval(cursor: Cursor): FuelInterval = with(cursor) {
            FuelInterval(
                id = getString(getColumnIndexOrThrow("id")),
                vehicleId = getString(getColumnIndexOrThrow("vehicleId")),
                startRecordId = getString(getColumnIndexOrThrow("startRecordId")),
                endRecordId = getString(getColumnIndexOrThrow("endRecordId")),
                deltaKm = getDouble(getColumnIndexOrThrow("deltaKm")),
                sumLiter = getDouble(getColumnIndexOrThrow("sumLiter")),
                fuel100km = getDouble(getColumnIndexOrThrow("fuel100km")),
                calcTime = getLong(getColumnIndexOrThrow("calcTime")),
            )
        }

        @JvmStatic
        fun readRecord(cursor: Cursor): FuelRecord = with(cursor) {
            val historyRaw = getString(getColumnIndexOrThrow("historyJson"))
            // Unparseable history falls back to an empty list.
            val history = if (historyRaw.isNullOrBlank()) {
                emptyList()
            } else {
                // Any failure inside, such as malformed JSON or an element that is not an object,
                // discards the whole history rather than keeping the entries parsed before it.
                runCatching {
                    val arr = JSONArray(historyRaw)
                    buildList {
                        for (index in 0 until arr.length()) {
                            val item = arr.getJSONObject(index)
                            // Missing fields default to 0, 0.0 or false. actualPaidAmount stays
                            // null when it is absent or JSON null, matching how recordValues
                            // writes it.
                            add(
                                HistorySnapshot(
                                    time = item.optLong("time"),
                                    odometer = item.optDouble("odometer", 0.0),
                                    volume = item.optDouble("volume", 0.0),
                                    isFull = item.optBoolean("isFull", false),
                                    timestamp = item.optLong("timestamp"),
                                    actualPaidAmount = if (item.has("actualPaidAmount") && !item.isNull("actualPaidAmount")) item.optDouble("actualPaidAmount") else null,
                                ),
                            )
                        }
                    }
                }.getOrElse { emptyList() }
            }
            // isFull and warnOilOver read true only for the stored value 1; any other integer
            // reads false.
            FuelRecord(
                id = getString(getColumnIndexOrThrow("id")),
                vehicleId = getString(getColumnIndexOrThrow("vehicleId")),
                odometer = getDouble(getColumnIndexOrThrow("odometer")),
                volume = getDouble(getColumnIndexOrThrow("volume")),
                isFull = getInt(getColumnIndexOrThrow("isFull")) == 1,
                timestamp = getLong(getColumnIndexOrThrow("timestamp")),
                note = getString(getColumnIndexOrThrow("note")),
                station = getString(getColumnIndexOrThrow("station")),
                actualPaidAmount = if (isNull(getColumnIndexOrThrow("actualPaidAmount"))) null else getDouble(getColumnIndexOrThrow("actualPaidAmount")),
                warnOilOver = getInt(getColumnIndexOrThrow("warnOilOver")) == 1,
                createdAt = getLong(getColumnIndexOrThrow("createdAt")),
                modifiedAt = if (isNull(getColumnIndexOrThrow("modifiedAt"))) null else getLong(getColumnIndexOrThrow("modifiedAt")),
                history = history,
            )
        }

        @JvmStatic
        fun vehicleValues(vehicle: Vehicle): ContentValues = with(vehicle) {
            ContentValues().apply {
                put("vehicleId", vehicleId)
                put("createTime", createTime)
                put("name", name)
                put("brand", brand)
                put("model", model)
                put("fuelType", fuelType.storage)
                put("tankCapacity", tankCapacity)
                put("minDeltaKm", minDeltaKm)
                if (lastValidFuel == null) putNull("lastValidFuel") else put("lastValidFuel", lastValidFuel)
                if (photoRef == null) putNull("photoRef") else put("photoRef", photoRef)
            }
        }

        @JvmStatic
        fun recordValues(record: FuelRecord): ContentValues = with(record) {
            // Mirrors readRecord column by column: booleans become 1 or 0, and history becomes a
            // JSON array of objects with the keys readRecord reads.
            ContentValues().apply {
                put("id", id)
                put("vehicleId", vehicleId)
                put("odometer", odometer)
                put("volume", volume)
                put("isFull", if (isFull) 1 else 0)
                put("timestamp", timestamp)
                put("note", note)
                put("station", station)
                if (actualPaidAmount == null) putNull("actualPaidAmount") else put("actualPaidAmount", actualPaidAmount)
                put("warnOilOver", if (warnOilOver) 1 else 0)
                put("createdAt", createdAt)
                if (modifiedAt == null) putNull("modifiedAt") else put("modifiedAt", modifiedAt)
                put(
                    "historyJson",
                    JSONArray().apply {
                        // An empty history serializes to "[]", the same text as the column
                        // default.
                        history.forEach { snapshot ->
                            put(
                                JSONObject().apply {
                                    put("time", snapshot.time)
                                    put("odometer", snapshot.odometer)
                                    put("volume", snapshot.volume)
                                    put("isFull", snapshot.isFull)
                                    put("timestamp", snapshot.timestamp)
                                    // A null amount is written as JSON null, so the key is
                                    // present; the has and isNull check in readRecord turns it
                                    // back into null.
                                    if (snapshot.actualPaidAmount == null) put("actualPaidAmount", JSONObject.NULL) else put("actualPaidAmount", snapshot.actualPaidAmount)
                                },
                            )
                        }
                    }.toString(),
                )
            }
        }
    }
}
