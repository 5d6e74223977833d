/*
 * Turns backup and spreadsheet files into vehicles with their fuel records, writes them into the
 * database, and exports chosen vehicles as sectioned CSV text. parse inspects the bytes. Excel
 * workbooks go through excelTable. Text is decoded, then routed to JSON handling, to the sectioned
 * format that exportCsv writes, or to a generic delimited table. For tables, detectRoles guesses a
 * FieldRole per column, and the outcome is either Ready, built by buildFromRows, or NeedFields,
 * which carries a PendingTable for manual matching. A ParsedBackup then goes to prepare, which
 * splits vehicles into new ones and id conflicts, and apply or applyDecisions writes that Prepared
 * plan inside a database transaction.
 */
package com.talrovo.fueltracker.modules.backup

import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.db.AppDatabase.Companion.newVehicleId
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.model.HistorySnapshot
import com.talrovo.fueltracker.common.model.ModelFunction
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.modules.backup.excel.ExcelReader
import com.talrovo.fueltracker.modules.backup.excel.ExcelSheet
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The only field is db; every other piece of state lives in locals of a single call, so one
 * instance can serve several imports and exports in turn.
 */
class BackupFacade(val db: AppDatabase) {

    /** What an imported column holds; label is its name in the field-match dialog. */
    enum class FieldRole(val label: String) {
        VEHICLE("车辆"),
        TIME("加油时间"),
        ODOMETER("表显里程"),
        VOLUME("加油升数"),
        PRICE("单价"),
        AMOUNT("实付金额"),
        IS_FULL("是否加满"),
        NOTE("备注"),
        IGNORE("忽略"),
    }

    /** The answer to a vehicle of the backup whose id exists here already. */
    enum class ConflictDecision { OVERRIDE, MERGE, ABANDON }

    /**
     * Applies a prepared import in one transaction (ImportApplyTransaction); decisions are keyed by
     * vehicle id, and a conflict without one is abandoned.
     */
    fun applyDecisions(prepared: Prepared, decisions: Map<String, ConflictDecision>): ImportResult {
        // The counters are boxed in IntRef because they are handed to the ImportApplyTransaction
        // object rather than captured by a lambda; their values are read only after inTransaction
        // returns.
        val addedVehicles = Ref.IntRef()
        val addedRecords = Ref.IntRef()
        val abandonedVehicles = Ref.IntRef()
        val overriddenVehicles = Ref.IntRef()
        val mergedVehicles = Ref.IntRef()
        val mergedRecords = Ref.IntRef()
        val skippedDuplicates = Ref.IntRef()
        db.inTransaction(
            ImportApplyTransaction(
                prepared, LinkedHashSet(), this, addedVehicles, addedRecords, decisions, abandonedVehicles,
                overriddenVehicles, mergedVehicles, mergedRecords, skippedDuplicates,
            )
        )
        // The boxed counts are unwrapped here, so they reflect whatever the transaction object
        // stored in them.
        return ImportResult(
            addedVehicles.element, overriddenVehicles.element, mergedVehicles.element, mergedRecords.element,
            skippedDuplicates.element, abandonedVehicles.element, addedRecords.element,
        )
    }

    /**
     * Writes a prepared plan in one transaction: every new vehicle is inserted with its records,
     * then each conflict is resolved from choices by vehicle id. A conflict with no entry in
     * choices, or with ABANDON, is only counted as skipped.
     */
    fun apply(prepared: Prepared, choices: Map<String, ConflictDecision>): ImportResult {
        var addedVehicles = 0
        var addedRecords = 0
        var replacedVehicles = 0
        var replacedRecords = 0
        var copiedVehicles = 0
        var copiedRecords = 0
        var skippedVehicles = 0
        val usedIds = LinkedHashSet<String>()
        db.inTransaction {
            for (item in prepared.plan.newVehicles) {
                db.insertVehicle(item.vehicle)
                // A record whose id already exists in the database is inserted under a fresh
                // random UUID, so the insert cannot collide with an existing row; its vehicleId is
                // kept.
                item.records.forEach { db.insertRecord(if (db.recordExists(it.id)) it.copy(id = UUID.randomUUID().toString()) else it) }
                addedVehicles++
                addedRecords += item.records.size
            }
            // Built by vehicle id; if the parsed backup lists the same id twice, the later entry
            // wins.
            val incoming = prepared.parsed.vehicles.associateBy { it.vehicle.vehicleId }
            for (conflict in prepared.plan.conflicts) {
                // A conflict whose vehicle is missing from the parsed backup is passed over
                // without being counted anywhere.
                val item = incoming[conflict.vehicleId] ?: continue
                when (choices[conflict.vehicleId]) {
                    ConflictDecision.OVERRIDE -> {
                        // The existing vehicle is deleted before the incoming one is inserted
                        // under the same id. The records still pass the existence check because
                        // their ids may belong to rows outside the deleted vehicle.
                        db.deleteVehicle(conflict.vehicleId)
                        db.insertVehicle(item.vehicle)
                        item.records.forEach { db.insertRecord(if (db.recordExists(it.id)) it.copy(id = UUID.randomUUID().toString()) else it) }
                        replacedVehicles++
                        replacedRecords += item.records.size
                    }
                    ConflictDecision.MERGE -> {
                        // MERGE keeps the existing vehicle and imports the incoming one as a copy.
                        // The id check rejects ids already handed out in this call as well as ids
                        // present in the database.
                        val copyId = newVehicleId(System.currentTimeMillis()) { id ->
                            id in usedIds || db.getVehicle(id) != null
                        }
                        usedIds.add(copyId)
                        db.insertVehicle(item.vehicle.copy(vehicleId = copyId))
                        item.records.forEach {
                            // Every copied record gets a new UUID and the copy's id, so it can
                            // never clash with the records of the vehicle it was copied from.
                            db.insertRecord(it.copy(id = UUID.randomUUID().toString(), vehicleId = copyId))
                        }
                        copiedVehicles++
                        copiedRecords += item.records.size
                    }
                    else -> skippedVehicles++
                }
            }
        }
        return ImportResult(
            addedVehicles,
            addedRecords,
            replacedVehicles,
            replacedRecords,
            copiedVehicles,
            copiedRecords,
            skippedVehicles
        )
    }

    /**
     * Builds vehicles from raw rows using a column-index-to-role map. Rows are grouped by the
     * vehicle column, each valid row becomes a FuelRecord, missing times are filled in, a matching
     * JsonVehicleMeta supplies the name and type, and each group gets a freshly generated vehicle
     * id. The result counts groups that produced no records and rows that were skipped.
     */
    fun buildFromRows(
        sourceName: String,
        rows: List<List<String>>,
        roles: Map<Int, FieldRole>,
        excelDates: Boolean,
        metas: List<JsonVehicleMeta>
    ): ParsedBackup {
        // Returns the first column index mapped to a role, in the map's iteration order; if two
        // columns share a role, only the first is used.
        val columnOf = { role: FieldRole -> roles.entries.firstOrNull { it.value == role }?.key }
        val odometerIndex = columnOf(FieldRole.ODOMETER)
        val volumeIndex = columnOf(FieldRole.VOLUME)
        val priceIndex = columnOf(FieldRole.PRICE)
        val amountIndex = columnOf(FieldRole.AMOUNT)
        // && binds tighter than ||, so this throws when the odometer is missing, or when volume is
        // missing and either price or amount is missing too. For example, roles {0: ODOMETER, 2:
        // PRICE, 3: AMOUNT} pass, and the volume is derived per row.
        if (odometerIndex == null || volumeIndex == null && (priceIndex == null || amountIndex == null)) {
            throw IllegalArgumentException("\u672a\u80fd\u8bc6\u522b\u8868\u663e\u91cc\u7a0b\u6216\u52a0\u6cb9\u5347\u6570")
        }
        val timeIndex = columnOf(FieldRole.TIME)
        val fullIndex = columnOf(FieldRole.IS_FULL)
        val vehicleIndex = columnOf(FieldRole.VEHICLE)
        val noteIndex = columnOf(FieldRole.NOTE)

        // Rows are grouped by the vehicle column; without one everything belongs to a single vehicle.
        val groups: List<Pair<String, List<List<String>>>> = if (vehicleIndex != null) {
            // A missing or blank vehicle cell puts the row in the "" group. groupBy keeps groups
            // in the order their keys first appear.
            rows.groupBy { it.getOrNull(vehicleIndex)?.trim() ?: "" }.map { (key, value) -> key to value }
        } else {
            listOf("" to rows)
        }

        val now = System.currentTimeMillis()
        val usedIds = LinkedHashSet<String>()
        val vehicles = ArrayList<ImportVehicle>()
        var emptyGroups = 0
        var skippedRows = 0
        for ((groupKey, groupRows) in groups) {
            val records = ArrayList<FuelRecord>()
            for (row in groupRows) {
                // numberOf takes the first number in the cell after removing commas, so "12,345
                // km" gives 12345.0.
                val odometer = row.getOrNull(odometerIndex)?.let { numberOf(it) }
                val price = priceIndex?.let { row.getOrNull(it) }?.let { numberOf(it) }
                val amount = amountIndex?.let { row.getOrNull(it) }?.let { numberOf(it) }
                // Volume falls back to amount / price when the volume column is absent or its cell
                // holds no number. For example, amount 300 and price 7.5 give 40.0.
                val volume = volumeIndex?.let { row.getOrNull(it) }?.let { numberOf(it) }
                    ?: if (price != null && price > 0.0 && amount != null && amount > 0.0) amount / price else null
                // A row with odometer 0 is kept; only a missing or negative odometer, or a missing
                // or non-positive volume, skips it.
                if (odometer == null || volume == null || volume <= 0.0 || odometer < 0.0) {
                    skippedRows++
                    continue
                }
                // 0 marks an unknown time; real values are filled in after the group is complete.
                val time = timeIndex?.let { row.getOrNull(it) }?.let { timeOf(it, excelDates) } ?: 0L
                // Paid is the amount when present, otherwise volume × price, for example 40 × 7.5
                // = 300.0. It is null when neither is available.
                val paid = amount ?: price?.let { volume * it }
                val isFull = fullIndex?.let { row.getOrNull(it) }
                    ?.let { it.trim().lowercase(Locale.ROOT) in TRUE_WORDS } ?: true
                val note = noteIndex?.let { row.getOrNull(it)?.trim() ?: "" } ?: ""
                records.add(
                    FuelRecord(
                        id = UUID.randomUUID().toString(),
                        vehicleId = "",
                        odometer = odometer,
                        volume = volume,
                        isFull = isFull,
                        timestamp = time,
                        note = note,
                        actualPaidAmount = paid,
                        createdAt = time
                    )
                )
            }
            // A group whose rows were all skipped creates no vehicle and is counted in
            // emptyGroups.
            if (records.isEmpty()) {
                emptyGroups++
                continue
            }

            // Rows without a usable time get one minute after the previous row.
            val firstTimed = records.firstOrNull { it.timestamp > 0L }
            // Rows before the first timed one start from that time minus a minute. Trace:
            // [untimed, T] gives untimed = T and then T, and the stable sort keeps them in that
            // order. If no row is timed, the group starts n hours before now; with 3 rows that
            // gives now−3h+1m, +2m and +3m.
            var clock = firstTimed?.let { it.timestamp - 60_000L } ?: (now - records.size * 3_600_000L)
            val timed = records.map { record ->
                clock = if (record.timestamp > 0L) record.timestamp else clock + 60_000L
                record.copy(timestamp = clock, createdAt = clock)
            }.sortedBy { it.timestamp }

            // With no metas there is none. With several groups, a meta is matched on a non-blank
            // key equal to the group key, then on name. With a single group, the first meta is
            // taken whatever its key.
            val meta = when {
                metas.isEmpty() -> null
                groups.size != 1 -> metas.firstOrNull { it.key.isNotBlank() && it.key == groupKey }
                    ?: metas.firstOrNull { it.name == groupKey }
                else -> metas.first()
            }

            // The new id is recorded in usedIds, which is handed to the check, so later groups in
            // the same call are tested against ids already given out.
            val vehicleId = newVehicleId(now, VehicleIdInUseCheck(this, usedIds))
            usedIds.add(vehicleId)

            // The name comes, in order, from the meta's name, the group key, the source file name
            // without its last extension ("trips.xlsx" gives "trips"), and finally a fixed
            // default.
            var name = groupKey
            val metaName = meta?.name?.takeIf { it.isNotBlank() }
            if (metaName != null) {
                name = metaName
            } else if (name.isBlank()) {
                name = sourceName.substringBeforeLast(".").trim()
                if (name.isBlank()) {
                    name = "\u5bfc\u5165\u8f66\u8f86"
                }
            }
            // Without a meta the vehicle gets FuelType.FUEL and tank capacity 0.0.
            val fuelType = meta?.fuelType ?: FuelType.FUEL
            val tankCapacity = meta?.tankCapacity ?: 0.0
            val vehicle = Vehicle(
                vehicleId = vehicleId,
                createTime = now,
                name = name,
                fuelType = fuelType,
                tankCapacity = tankCapacity
            )
            vehicles.add(ImportVehicle(vehicle, timed.map { it.copy(vehicleId = vehicleId) }))
        }
        // Throws when no group produced any record.
        if (vehicles.isEmpty()) {
            throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u52a0\u6cb9\u8bb0\u5f55")
        }
        return ParsedBackup(vehicles, emptyGroups, skippedRows)
    }

    /**
     * Joins the converted values with commas and ends the line with "\n". Values are passed as
     * Any?, so one call can mix strings, numbers, booleans and nulls.
     */
    fun csvLine(vararg values: Any?): String {
        // Cells are written by the CSV formatter, ModelFunction classId 3: whole numbers without a
        // fraction, booleans as 1 / 0, null empty, and quoted when they hold a separator.
        val cell = ModelFunction(this)
        // The as String cast throws ClassCastException if the formatter returns something other
        // than a String.
        return values.joinToString(",") { value -> cell(value) as String } + "\n"
    }

    /**
     * Writes a UTF-8 BOM, "#" header lines with the export time, then vehicle, record and history
     * sections, each with its own column header row. parse's sectioned branch reads this layout
     * back by column name. Vehicles follow listVehicles order, and records follow timestamp, then
     * createdAt, then id.
     */
    fun exportCsv(vehicleIds: Set<String>, now: Long = System.currentTimeMillis()): String {
        val vehicles = db.listVehicles().filter { it.vehicleId in vehicleIds }
        // The whole fuel_records table is read and then filtered in memory by vehicle id.
        val records = db.readableDatabase
            .rawQuery("SELECT * FROM fuel_records ORDER BY timestamp ASC, createdAt ASC, id ASC", null)
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(AppDatabase.readRecord(cursor))
                    }
                }
            }
            .filter { it.vehicleId in vehicleIds }

        // The leading BOM and the "#" lines are both dropped by parse before any section is read.
        val sb = StringBuilder("\ufeff# \u7b80\u5355\u6cb9\u8017\u5907\u4efd\n# \u5bfc\u51fa\u65f6\u95f4 ")
        // The export time is formatted to the minute in the device's default time zone.
        sb.append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(now)))
        // fuelType is written as its storage string, which parse turns back with
        // FuelType.fromStorage.
        sb.append("\n\n[\u8f66\u8f86]\nvehicleId,createTime,name,fuelType,tankCapacity\n")
        for (vehicle in vehicles) {
            sb.append(
                csvLine(
                    vehicle.vehicleId,
                    vehicle.createTime,
                    vehicle.name,
                    vehicle.fuelType.storage,
                    vehicle.tankCapacity
                )
            )
        }
        // The parser looks these columns up by name, so their order can change as long as the
        // names stay the same.
        sb.append("\n[\u52a0\u6cb9\u8bb0\u5f55]\nid,vehicleId,odometer,volume,isFull,timestamp,actualPaidAmount,warnOilOver,createdAt,modifiedAt,note,station\n")
        for (record in records) {
            sb.append(
                csvLine(
                    record.id,
                    record.vehicleId,
                    record.odometer,
                    record.volume,
                    record.isFull,
                    record.timestamp,
                    record.actualPaidAmount,
                    record.warnOilOver,
                    record.createdAt,
                    record.modifiedAt,
                    record.note,
                    record.station
                )
            )
        }
        // History rows link to their record through recordId. Each snapshot is one row, and
        // records without history add nothing here.
        sb.append("\n[\u4fee\u6539\u5386\u53f2]\nrecordId,time,odometer,volume,isFull,timestamp,actualPaidAmount\n")
        for (record in records) {
            for (snapshot in record.history) {
                sb.append(
                    csvLine(
                        record.id,
                        snapshot.time,
                        snapshot.odometer,
                        snapshot.volume,
                        snapshot.isFull,
                        snapshot.timestamp,
                        snapshot.actualPaidAmount
                    )
                )
            }
        }
        return sb.toString()
    }

    /**
     * Detects Excel by content, not by file name. Excel sheets are turned into tables and either
     * merged or narrowed to one; text is decoded and sent to JSON, sectioned-backup or
     * delimited-table parsing. Every failure is an IllegalArgumentException whose message is meant
     * for display.
     */
    fun parse(bytes: ByteArray, sourceName: String): ParseOutcome {
        if (ExcelReader.looksLikeExcel(bytes)) {
            // Any reader failure becomes an IllegalArgumentException, using the reader's message
            // when it has one.
            val sheets = runCatching { ExcelReader.read(bytes) }.getOrElse {
                throw IllegalArgumentException(it.message ?: "Excel \u6587\u4ef6\u8bfb\u53d6\u5931\u8d25")
            }
            // Sheets that excelTable rejects, or that hold no non-blank cell, are dropped without
            // an error.
            val tables = sheets.mapNotNull { sheet ->
                runCatching { excelTable(sheet) }.getOrNull()
                    ?.takeIf { table -> table.rows.any { row -> row.any { it.isNotBlank() } } }
            }
            if (tables.isEmpty()) {
                throw IllegalArgumentException("Excel \u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u6570\u636e")
            }

            // Sheets sharing the same header are merged; otherwise the most record-like sheet wins.
            var table: Table? = if (tables.size == 1) {
                tables.single()
            } else {
                val first = tables.first()
                val headers = first.headers
                val normalized = headers.map { normalizeHeader(it) }
                when {
                    // Merging is refused when the first sheet has only blank headers, when the
                    // sheets differ in width, or when their normalized headers differ. Any of
                    // these leaves table null so the scoring below picks a single sheet.
                    headers.all { it.isBlank() } -> null
                    tables.any { it.headers.size != headers.size } -> null
                    tables.any { other -> other.headers.map { normalizeHeader(it) } != normalized } -> null
                    // When the shared header already names a vehicle column, rows from all sheets
                    // are simply concatenated.
                    headers.any { roleByHeader(it) == FieldRole.VEHICLE } ->
                        Table(first.sourceName, first.headers, tables.flatMap { it.rows }, excelDates = true)
                    else -> {
                        // Otherwise each row is cut or padded to the header width and given an
                        // extra cell with its sheet name, or a default when the name is blank. The
                        // appended header text equals an entry of the VEHICLE aliases, so each
                        // sheet becomes its own vehicle group.
                        val width = headers.size
                        val rows = tables.flatMap { sheet ->
                            sheet.rows.map { row ->
                                val cells = row.take(width)
                                cells + List(width - cells.size) { "" } +
                                    sheet.sourceName.ifBlank { "\u5bfc\u5165\u8f66\u8f86" }
                            }
                        }
                        Table(first.sourceName, headers + "\u8f66\u8f86", rows, excelDates = true)
                    }
                }
            }
            // Scores each sheet: up to 10 points for row count (capped at 10000 rows), 100 for a
            // header-found odometer, 100 for header-found volume or price plus amount, and 1 per
            // detected role. For example, 500 rows, both required roles and 5 roles give 0.5 + 200
            // + 5 = 205.5.
            if (table == null) {
                table = tables.maxByOrNull { candidate ->
                    val detection = detectRoles(candidate)
                    val found = detection.second
                    var score = min(candidate.rows.size, 10000) * 0.001
                    if (FieldRole.ODOMETER in found) {
                        score += 100.0
                    }
                    if (FieldRole.VOLUME in found || FieldRole.PRICE in found && FieldRole.AMOUNT in found) {
                        score += 100.0
                    }
                    score + detection.first.size
                } ?: tables.first()
            }

            // Roles are detected again on the chosen table; only header-found roles decide between
            // direct import and manual matching.
            val detection = detectRoles(table)
            return if (canDirectImport(detection)) {
                Ready(
                    buildFromRows(table.sourceName, table.rows, detection.first, table.excelDates, table.metas)
                )
            } else {
                NeedFields(pendingOf(table, detection.first))
            }
        }

        // Text files are read as UTF-8 when valid, otherwise as GB18030.
        val utf8 = runCatching {
            // With REPORT the decoder throws on malformed or unmappable bytes, and runCatching
            // turns that into null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull()
        // Text that decodes as UTF-8 but contains U+FFFD is also treated as GB18030. The String
        // constructor replaces bad input instead of throwing, so this fallback always yields text.
        val decoded = if (utf8 != null && !utf8.contains('\ufffd')) {
            utf8.removePrefix("\ufeff")
        } else {
            String(bytes, Charset.forName("GB18030")).removePrefix("\ufeff")
        }
        // The BOM is removed before trimming, so surrounding whitespace and newlines are dropped
        // as well.
        val text = decoded.trim()
        if (text.isEmpty()) {
            throw IllegalArgumentException("\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a")
        }
        // JSON is recognized only by its first character after trimming.
        if (text.startsWith("{") || text.startsWith("[")) {
            return parseJsonText(text, sourceName)
        }

        val vehicleSection = "[\u8f66\u8f86]"
        val recordSection = "[\u52a0\u6cb9\u8bb0\u5f55]"
        val historySection = "[\u4fee\u6539\u5386\u53f2]"
        val lines = text.split("\n")
        // The sectioned format is chosen only when some line is exactly the vehicle section marker
        // once trimmed.
        if (lines.any { it.trim() == vehicleSection }) {
            // Sectioned backup written by exportCsv.
            val vehicleRows = ArrayList<List<String>>()
            val recordRows = ArrayList<List<String>>()
            val historyRows = ArrayList<List<String>>()
            var vehicleColumns: Map<String, Int> = emptyMap()
            var recordColumns: Map<String, Int> = emptyMap()
            var historyColumns: Map<String, Int> = emptyMap()
            var section = ""
            var expectHeader = false
            // Each section marker sets the current section and makes the next kept line its column
            // header; later lines are data rows for that section. Lines before any marker fall
            // into section "" and are dropped.
            for (raw in text.removePrefix("\ufeff").split("\n")) {
                val line = raw.trimEnd('\r')
                val trimmed = line.trim()
                // This skips the "#" lines and blank separator lines that exportCsv writes.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                if (trimmed == vehicleSection || trimmed == recordSection || trimmed == historySection) {
                    section = trimmed
                    expectHeader = true
                    continue
                }
                val cells = splitBy(line, ',')
                if (expectHeader) {
                    // Columns are mapped by trimmed name; if a name repeats, its last index wins.
                    val columns = cells.mapIndexed { index, name -> name.trim() to index }.toMap()
                    when (section) {
                        vehicleSection -> vehicleColumns = columns
                        recordSection -> recordColumns = columns
                        historySection -> historyColumns = columns
                    }
                    expectHeader = false
                } else {
                    when (section) {
                        vehicleSection -> vehicleRows.add(cells)
                        recordSection -> recordRows.add(cells)
                        historySection -> historyRows.add(cells)
                    }
                }
            }
            // Records and history alone are not enough; without vehicle rows the file is rejected.
            if (vehicleRows.isEmpty()) {
                throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u8f66\u8f86\u6570\u636e")
            }

            // Histories are built first so each record can pick up its snapshots by id. Rows with
            // a blank recordId are dropped, and unparsable numbers become 0.
            val histories = LinkedHashMap<String, MutableList<HistorySnapshot>>()
            for (row in historyRows) {
                val recordId = cell(row, historyColumns, "recordId")
                if (recordId.isBlank()) continue
                histories.getOrPut(recordId) { ArrayList() }.add(
                    HistorySnapshot(
                        cell(row, historyColumns, "time").toLongOrNull() ?: 0L,
                        cell(row, historyColumns, "odometer").toDoubleOrNull() ?: 0.0,
                        cell(row, historyColumns, "volume").toDoubleOrNull() ?: 0.0,
                        isTruthy(cell(row, historyColumns, "isFull")),
                        cell(row, historyColumns, "timestamp").toLongOrNull() ?: 0L,
                        cell(row, historyColumns, "actualPaidAmount").toDoubleOrNull()
                    )
                )
            }

            val recordsByVehicle = LinkedHashMap<String, MutableList<FuelRecord>>()
            var skippedRecords = 0
            // Records are grouped by the vehicleId text in the file; those without one count as
            // skipped.
            for (row in recordRows) {
                val vehicleId = cell(row, recordColumns, "vehicleId")
                if (vehicleId.isBlank()) {
                    skippedRecords++
                    continue
                }
                // A record with a blank id gets a random UUID, so it cannot pick up any history,
                // since histories are keyed by the ids in the file.
                val id = cell(row, recordColumns, "id").ifBlank { UUID.randomUUID().toString() }
                val timestamp = cell(row, recordColumns, "timestamp").toLongOrNull() ?: 0L
                recordsByVehicle.getOrPut(vehicleId) { ArrayList() }.add(
                    FuelRecord(
                        id = id,
                        vehicleId = vehicleId,
                        odometer = cell(row, recordColumns, "odometer").toDoubleOrNull() ?: 0.0,
                        volume = cell(row, recordColumns, "volume").toDoubleOrNull() ?: 0.0,
                        isFull = isTruthy(cell(row, recordColumns, "isFull")),
                        timestamp = timestamp,
                        note = cell(row, recordColumns, "note"),
                        station = cell(row, recordColumns, "station"),
                        actualPaidAmount = cell(row, recordColumns, "actualPaidAmount").toDoubleOrNull(),
                        warnOilOver = isTruthy(cell(row, recordColumns, "warnOilOver")),
                        createdAt = cell(row, recordColumns, "createdAt").toLongOrNull() ?: timestamp,
                        modifiedAt = cell(row, recordColumns, "modifiedAt").toLongOrNull(),
                        history = histories[id] ?: emptyList()
                    )
                )
            }

            val vehicles = ArrayList<ImportVehicle>()
            var skippedVehicles = 0
            // Vehicles keep the ids from the file, which lets prepare detect vehicles that already
            // exist. Records whose vehicleId matches no vehicle row are dropped without being
            // counted.
            for (row in vehicleRows) {
                val vehicleId = cell(row, vehicleColumns, "vehicleId")
                if (vehicleId.isBlank()) {
                    skippedVehicles++
                    continue
                }
                // A missing or non-numeric createTime defaults to the current time.
                val createTime = cell(row, vehicleColumns, "createTime").toLongOrNull() ?: System.currentTimeMillis()
                val name = cell(row, vehicleColumns, "name").ifBlank { "\u672a\u547d\u540d\u8f66\u8f86" }
                val fuelType = FuelType.fromStorage(cell(row, vehicleColumns, "fuelType"))
                val tankCapacity = cell(row, vehicleColumns, "tankCapacity").toDoubleOrNull() ?: 0.0
                val vehicle = Vehicle(
                    vehicleId = vehicleId,
                    createTime = createTime,
                    name = name,
                    fuelType = fuelType,
                    tankCapacity = tankCapacity
                )
                vehicles.add(ImportVehicle(vehicle, recordsByVehicle[vehicleId] ?: emptyList()))
            }
            return Ready(ParsedBackup(vehicles, skippedVehicles, skippedRecords))
        }

        // Generic delimited text: blank lines and lines starting with "#" are removed before the
        // separator and header are guessed.
        val dataLines = text.split("\n")
            .map { it.trimEnd('\r') }
            .filter { it.isNotBlank() && !it.trim().startsWith("#") }
        if (dataLines.isEmpty()) {
            throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u8bc6\u522b\u7684\u6570\u636e")
        }

        // Pick the separator that yields the most consistent column count in the first lines.
        var separator = ','
        var bestScore = -1.0
        for (candidate in listOf(',', ';', '\t', '|')) {
            val widths = dataLines.take(20).map { splitBy(it, candidate).size }
            val common = widths.groupingBy { it }.eachCount().maxByOrNull { it.value } ?: continue
            if (common.key < 2) continue
            // Score example: commas giving width 5 on all 20 sampled lines score 0.05 + 10 =
            // 10.05. Candidates whose most common width is below 2 are ignored. Ties keep the
            // earlier candidate, and if none qualifies the separator stays ','.
            val score = common.key * 0.01 + common.value.toDouble() / widths.size * 10
            if (score > bestScore) {
                separator = candidate
                bestScore = score
            }
        }

        val split = dataLines.map { splitBy(it, separator) }
        val width = split.maxOf { it.size }
        // Throws when even the widest line has a single cell.
        if (width < 2) {
            throw IllegalArgumentException("\u6587\u4ef6\u53ea\u6709\u4e00\u5217\uff0c\u65e0\u6cd5\u8bc6\u522b\u52a0\u6cb9\u8bb0\u5f55")
        }
        // Short rows are padded with empty cells so every row has the same width.
        var body: List<List<String>> = split.map { it + List(width - it.size) { "" } }
        val firstRow = body.first()
        // A header is assumed only when the first row has no numeric cell and the second row has
        // one. Without a header all headers are blank, no role is found by header, and the result
        // is always NeedFields.
        val hasHeader = firstRow.none { isNumericCell(it) } && body.getOrNull(1)?.any { isNumericCell(it) } == true
        val headers = if (hasHeader) firstRow.map { it.trim() } else List(width) { "" }
        if (hasHeader) {
            body = body.drop(1)
        }
        if (body.isEmpty()) {
            throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u8bc6\u522b\u7684\u52a0\u6cb9\u8bb0\u5f55")
        }
        // A separate clock column is joined into the date column before roles are detected, so the
        // time detection sees whole date-and-time texts.
        val (mergedHeaders, mergedRows) = mergeDateAndTime(headers, body)
        val table = Table(sourceName, mergedHeaders, mergedRows)
        val detection = detectRoles(table)
        return if (canDirectImport(detection)) {
            Ready(buildFromRows(sourceName, mergedRows, detection.first, table.excelDates, table.metas))
        } else {
            NeedFields(pendingOf(table, detection.first))
        }
    }

    /**
     * Handles two JSON shapes. An object with a "vehicles" array is read as a vehicle-and-record
     * backup. Anything else is searched for the array of objects that looks most like fuel
     * records, which is flattened into a table and goes through the same role detection as text
     * files.
     */
    fun parseJsonText(text: String, sourceName: String): ParseOutcome {
        val root = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            ?: throw IllegalArgumentException("JSON \u89e3\u6790\u5931\u8d25\uff0c\u6587\u4ef6\u53ef\u80fd\u5df2\u635f\u574f")

        if (root is JSONObject && root.optJSONArray("vehicles") != null) {
            val vehicleArray = root.optJSONArray("vehicles")
                ?: throw IllegalArgumentException("JSON \u6587\u4ef6\u4e2d\u6ca1\u6709\u8f66\u8f86\u6570\u636e")
            val recordArray = root.optJSONArray("fuelRecords")
            val recordsByVehicle = LinkedHashMap<String, MutableList<FuelRecord>>()
            if (recordArray != null) {
                for (i in 0 until recordArray.length()) {
                    val item = recordArray.optJSONObject(i) ?: continue
                    val vehicleId = item.optString("vehicleId")
                    if (vehicleId.isBlank()) continue
                    val volume = item.optDouble("volume", 0.0)
                    val timestamp = item.optLong("timestamp", 0L)
                    // Records flagged isInitialRecord, and those with a non-positive volume or
                    // timestamp, are skipped without being counted. Kept records get new random
                    // ids.
                    if (item.optBoolean("isInitialRecord", false) || volume <= 0.0 || timestamp <= 0L) continue
                    recordsByVehicle.getOrPut(vehicleId) { ArrayList() }.add(
                        FuelRecord(
                            id = UUID.randomUUID().toString(),
                            vehicleId = vehicleId,
                            odometer = item.optDouble("odometer", 0.0),
                            volume = volume,
                            isFull = item.optBoolean("isFull", false),
                            timestamp = timestamp,
                            actualPaidAmount = if (item.isNull("actualPaidAmount")) null
                            else item.optDouble("actualPaidAmount", 0.0),
                            createdAt = timestamp
                        )
                    )
                }
            }

            val now = System.currentTimeMillis()
            val usedIds = LinkedHashSet<String>()
            val vehicles = ArrayList<ImportVehicle>()
            var skippedVehicles = 0
            for (i in 0 until vehicleArray.length()) {
                val item = vehicleArray.optJSONObject(i) ?: continue
                // The JSON "id" only links records to their vehicle. Each vehicle is stored under
                // a newly generated id, and records pointing at an unknown id are dropped.
                val jsonId = item.optString("id")
                if (jsonId.isBlank()) {
                    skippedVehicles++
                    continue
                }
                val records = recordsByVehicle[jsonId] ?: emptyList()
                val vehicleId = newVehicleId(now, VehicleIdInUseCheck(this, usedIds))
                usedIds.add(vehicleId)
                // Brand, series and model are joined with single spaces, skipping blanks; brand
                // "A" with model "B" gives "A B". A fixed default is used when all are blank.
                val name = listOf(item.optString("brand"), item.optString("series"), item.optString("model"))
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { "\u672a\u547d\u540d\u8f66\u8f86" }
                val fuelType = item.optString("fuelType")
                // The fuel type text is checked for one marker character first (PHEV), then for
                // another (HEV); everything else is FUEL.
                val type = when {
                    fuelType.contains("\u63d2") -> FuelType.PHEV
                    fuelType.contains("\u6df7") -> FuelType.HEV
                    else -> FuelType.FUEL
                }
                val vehicle = Vehicle(
                    vehicleId = vehicleId,
                    createTime = now,
                    name = name,
                    fuelType = type,
                    tankCapacity = item.optDouble("tankCapacity", 0.0)
                )
                vehicles.add(ImportVehicle(vehicle, records.map { it.copy(vehicleId = vehicleId) }))
            }
            // Records are not counted as skipped in this shape, so the last count is 0.
            return Ready(ParsedBackup(vehicles, skippedVehicles, 0))
        }

        // Generic JSON: use the array of objects that looks most like fuel records.
        val arrays = ArrayList<JSONArray>()
        // Arrays are collected outer-first, so when scores tie the outer array found first is
        // kept.
        collectArrays(root, arrays, 0)
        var bestScore = -1.0
        var bestRows: List<JSONObject>? = null
        for (array in arrays) {
            val objects = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            if (objects.size < 2) continue
            // An object looks like a record when one key, lowercased, exactly matches a
            // TIME_KEYWORDS entry and any value is a number or a string containing digits.
            val recordLike = objects.count { item ->
                val keys = item.keys().asSequence().toList()
                val hasTime = keys.any { it.lowercase(Locale.ROOT) in TIME_KEYWORDS }
                val hasNumber = keys.any { key ->
                    when (val value = item.opt(key)) {
                        is Number -> value.toDouble()
                        is String -> numberOf(value)
                        else -> null
                    } != null
                }
                hasTime && hasNumber
            }
            // Score example: 8 of 10 objects record-like gives 80 + 0.1 = 80.1. The size term only
            // breaks near ties. Arrays with fewer than two objects, or with no record-like object,
            // are never chosen.
            val score = recordLike.toDouble() / objects.size * 100 + objects.size * 0.01
            if (recordLike > 0 && score > bestScore) {
                bestRows = objects
                bestScore = score
            }
        }

        val sourceRows = bestRows
            ?: throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u52a0\u6cb9\u8bb0\u5f55")
        // Headers are the union of keys in first-seen order; an object lacking a key gets "" in
        // that column.
        val headerSet = LinkedHashSet<String>()
        for (item in sourceRows) {
            item.keys().forEach { headerSet.add(it) }
        }
        val headers = headerSet.toList()
        val rows = sourceRows.map { item ->
            headers.map { key ->
                val value = item.opt(key)
                when {
                    value == null || value == JSONObject.NULL -> ""
                    value is String -> value
                    // Whole numbers lose the fractional part, so 40.0 becomes 40 and a millisecond
                    // time held as a double stays plain digits instead of exponent form. Booleans
                    // become true / false; objects and arrays become empty cells.
                    value is Number ->
                        if (value.toDouble() % 1.0 == 0.0) value.toLong().toString() else value.toString()
                    value is Boolean -> value.toString()
                    else -> ""
                }
            }
        }
        // Vehicle descriptions are collected from the whole document, not just from the chosen
        // array, and buildFromRows uses them to name and type the vehicles.
        val metas = ArrayList<JsonVehicleMeta>()
        collectMetas(root, metas, 0)
        val table = Table(sourceName, headers, rows, metas)

        val detection = detectRoles(table)
        if (canDirectImport(detection)) {
            return Ready(
                buildFromRows(table.sourceName, table.rows, detection.first, table.excelDates, table.metas)
            )
        }
        return NeedFields(pendingOf(table, detection.first))
    }

    /**
     * Splits parsed vehicles by whether the database already has a vehicle with the same id. Each
     * conflict records both vehicles and their record counts for the decision dialog; new vehicles
     * go straight into the plan. Throws when there is nothing to import.
     */
    fun prepare(backup: ParsedBackup): Prepared {
        val vehicles = backup.vehicles
        if (vehicles.isEmpty()) {
            throw IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u8f66\u8f86\u6570\u636e")
        }
        val fresh = ArrayList<ImportVehicle>()
        val conflicts = ArrayList<ImportConflict>()
        for (item in vehicles) {
            val existing = db.getVehicle(item.vehicle.vehicleId)
            if (existing == null) {
                fresh.add(item)
                continue
            }
            conflicts.add(
                ImportConflict(
                    item.vehicle.vehicleId,
                    item.vehicle,
                    item.records.size,
                    existing,
                    db.countRecords(existing.vehicleId)
                )
            )
        }
        return Prepared(backup, ImportPlan(fresh, conflicts))
    }

    // Direct import needs header-identified odometer and either volume or price plus amount.
    private fun canDirectImport(detection: Pair<LinkedHashMap<Int, FieldRole>, Set<FieldRole>>): Boolean {
        val found = detection.second
        return FieldRole.ODOMETER in found &&
            (FieldRole.VOLUME in found || FieldRole.PRICE in found && FieldRole.AMOUNT in found)
    }

    /**
     * A column name missing from the header map yields "", so callers fall back to their defaults.
     */
    private fun cell(row: List<String>, columns: Map<String, Int>, name: String): String {
        val index = columns[name] ?: return ""
        return row.getOrNull(index)?.trim() ?: ""
    }

    /**
     * Recurses through objects and arrays to a depth of 6 and gathers every array, including
     * nested ones, with each array added before its children.
     */
    private fun collectArrays(node: Any?, out: ArrayList<JSONArray>, depth: Int) {
        if (depth > 6) return
        when (node) {
            is JSONArray -> {
                out.add(node)
                for (i in 0 until node.length()) {
                    collectArrays(node.opt(i), out, depth + 1)
                }
            }
            is JSONObject -> {
                for (key in node.keys().asSequence()) {
                    collectArrays(node.opt(key), out, depth + 1)
                }
            }
        }
    }

    /**
     * Walks arrays for objects that describe a vehicle: no key matches RECORD_KEYWORDS and a name
     * can be built. A match becomes a JsonVehicleMeta keyed by "id", or "vehicleId" when "id" is
     * blank; objects that do not match are searched further. Objects are only tested as metas when
     * they sit inside an array, and the depth is capped at 6.
     */
    private fun collectMetas(node: Any?, out: ArrayList<JsonVehicleMeta>, depth: Int) {
        if (depth > 6) return
        when (node) {
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    val item = node.optJSONObject(i)
                    if (item == null) {
                        collectMetas(node.opt(i), out, depth + 1)
                        continue
                    }
                    val keys = item.keys().asSequence().map { it.lowercase(Locale.ROOT) }.toSet()
                    var meta: JsonVehicleMeta? = null
                    // Objects carrying record fields are not vehicle descriptions.
                    if (keys.none { it in RECORD_KEYWORDS }) {
                        // Brand, series and model are tried first; "name" is used only when all
                        // three are blank.
                        val name = listOf("brand", "series", "model")
                            .mapNotNull { key -> item.optString(key).ifBlank { null } }
                            .joinToString(" ")
                            .ifBlank { item.optString("name") }
                        if (name.isNotBlank()) {
                            val key = item.optString("id").ifBlank { item.optString("vehicleId") }
                            val fuelType = item.optString("fuelType")
                            val type = when {
                                fuelType.contains("\u63d2") -> FuelType.PHEV
                                fuelType.contains("\u6df7") -> FuelType.HEV
                                else -> FuelType.FUEL
                            }
                            meta = JsonVehicleMeta(key, name, type, item.optDouble("tankCapacity", 0.0))
                        }
                    }
                    if (meta != null) {
                        out.add(meta)
                    } else {
                        collectMetas(item, out, depth + 1)
                    }
                }
            }
            is JSONObject -> {
                for (key in node.keys().asSequence()) {
                    collectMetas(node.opt(key), out, depth + 1)
                }
            }
        }
    }

    /**
     * Returns the trimmed, non-empty cells of one column in row order; rows too short to reach the
     * column are left out.
     */
    private fun columnValues(table: Table, index: Int): List<String> {
        return table.rows
            .mapNotNull { it.getOrNull(index)?.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Guesses column roles: first from header names, then from the column contents.
     * Returns the role per column and the roles that were found by header.
     */
    private fun detectRoles(table: Table): Pair<LinkedHashMap<Int, FieldRole>, Set<FieldRole>> {
        val roles = LinkedHashMap<Int, FieldRole>()
        val headerRoles = LinkedHashSet<FieldRole>()
        // Each role goes to at most one column: the first header matching a role claims it, and
        // later headers with the same role stay free for content detection.
        table.headers.forEachIndexed { index, header ->
            val role = roleByHeader(header)
            if (role != null && !roles.containsValue(role)) {
                roles[index] = role
                headerRoles.add(role)
            }
        }

        var hasTime = FieldRole.TIME in roles.values
        var hasFull = FieldRole.IS_FULL in roles.values
        // The list is copied first because roles grows inside the loop. A column can become TIME
        // or IS_FULL from its content, each at most once.
        for (index in freeIndexes(table, roles).toList()) {
            val values = columnValues(table, index)
            if (values.isEmpty()) continue
            if (!hasTime) {
                // Excel serials are not accepted here, so only epoch-like numbers of 1e9 or more
                // and date texts count. Example: 8 parsable cells out of 10 meet 8 >= 8.0.
                val timeCount = values.count { timeOf(it, false) != null }
                if (timeCount >= values.size * 0.8) {
                    roles[index] = FieldRole.TIME
                    hasTime = true
                    continue
                }
            }
            if (!hasFull) {
                val lowered = values.map { it.trim().lowercase(Locale.ROOT) }
                if (lowered.isEmpty()) continue
                if (lowered.count { it.isEmpty() } > lowered.size / 3) continue
                val distinct = lowered.filter { it.isNotEmpty() }.toSet()
                // At most three distinct values, at least one in TRUE_WORDS and all in TRUE_WORDS
                // or FALSE_WORDS. A column of "1" and "0" cells therefore qualifies.
                if (distinct.isNotEmpty() && distinct.size <= 3 &&
                    distinct.any { it in TRUE_WORDS } &&
                    distinct.all { it in TRUE_WORDS || it in FALSE_WORDS }
                ) {
                    roles[index] = FieldRole.IS_FULL
                    hasFull = true
                }
            }
        }

        // Odometer: large, mostly increasing numbers.
        if (FieldRole.ODOMETER !in roles.values) {
            // Needs at least 80% numeric cells, at least two numbers, a maximum of 100 or more,
            // and at least 80% non-decreasing neighbours in row order. [12000, 12400, 12350,
            // 12800, 13100] has 3 of 4 rising pairs (0.75) and is rejected. A fully rising column
            // with maximum 13100 scores log10(13101) + 1000 ≈ 1004.1.
            val best = freeIndexes(table, roles)
                .filter { numericRatio(table, it) >= 0.8 }
                .mapNotNull { index ->
                    val numbers = columnValues(table, index).mapNotNull { numberOf(it) }
                    val score = if (numbers.size >= 2) {
                        val max = numbers.max()
                        if (max < 100.0) {
                            null
                        } else {
                            val increasing = numbers.zipWithNext().count { (a, b) -> b >= a }.toDouble() /
                                (numbers.size - 1)
                            if (increasing < 0.8) null else log10(max + 1) + increasing * 1000
                        }
                    } else {
                        null
                    }
                    score?.let { index to it }
                }
                .maxByOrNull { it.second }
            if (best != null) {
                roles[best.first] = FieldRole.ODOMETER
            }
        }

        // Volume: positive values up to 200, preferring columns with a litre unit.
        if (FieldRole.VOLUME !in roles.values) {
            // Every number must lie in (0, 200], and the column needs a maximum above 20 or a unit
            // marker. Cells "35.2L" and "40L" score 37.6 + 500 = 537.6, so columns with a unit win
            // over plain ones.
            val best = freeIndexes(table, roles)
                .mapNotNull { index ->
                    val score: Double? = if (numericRatio(table, index) < 0.8) {
                        null
                    } else {
                        val values = columnValues(table, index)
                        val numbers = values.mapNotNull { numberOf(it) }
                        if (numbers.size >= 2 && numbers.all { it > 0.0 && it <= 200.0 }) {
                            // The ignoreCase test matches any cell containing the letter l or L.
                            val hasUnit = values.any { it.contains("\u5347") || it.contains("L", ignoreCase = true) }
                            if (numbers.max() > 20.0 || hasUnit) {
                                numbers.average() + (if (hasUnit) 500.0 else 0.0)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    score?.let { index to it }
                }
                .maxByOrNull { it.second }
            if (best != null) {
                roles[best.first] = FieldRole.VOLUME
            }
        }

        // Amount: numeric column with a currency sign but no per-litre unit.
        if (FieldRole.AMOUNT !in roles.values) {
            // The first free column that is mostly numeric, has a currency marker and no per-litre
            // marker is taken. This runs before the price check, so a price column with a currency
            // marker but no per-litre marker is claimed as AMOUNT.
            val index = freeIndexes(table, roles).firstOrNull { index ->
                val values = columnValues(table, index)
                numericRatio(table, index) >= 0.8 &&
                    values.any { it.contains("\u5143") || it.contains("\uffe5") || it.contains("\u00a5") } &&
                    values.none { it.contains("/L", ignoreCase = true) || it.contains("/\u5347") }
            }
            if (index != null) {
                roles[index] = FieldRole.AMOUNT
            }
        }

        // Price: small positive values with a currency or per-litre unit.
        if (FieldRole.PRICE !in roles.values) {
            // Price does not require a numeric ratio: all parsed numbers must lie in (0, 20] and
            // some cell must carry a currency or per-litre marker.
            val index = freeIndexes(table, roles).firstOrNull { index ->
                val values = columnValues(table, index)
                val numbers = values.mapNotNull { numberOf(it) }
                numbers.isNotEmpty() &&
                    numbers.all { it > 0.0 && it <= 20.0 } &&
                    values.any {
                        it.contains("\u5143") || it.contains("/l", ignoreCase = true) || it.contains("/\u5347")
                    }
            }
            if (index != null) {
                roles[index] = FieldRole.PRICE
            }
        }

        // Amount again: a column whose average is close to average price times average volume.
        if (FieldRole.AMOUNT !in roles.values) {
            // This fallback can only run when both VOLUME and PRICE were found.
            val volumeIndex = roles.entries.firstOrNull { it.value == FieldRole.VOLUME }?.key
            val priceIndex = roles.entries.firstOrNull { it.value == FieldRole.PRICE }?.key
            if (volumeIndex != null && priceIndex != null) {
                val index = freeIndexes(table, roles).firstOrNull { index ->
                    val prices = columnValues(table, priceIndex).mapNotNull { numberOf(it) }
                    val volumes = columnValues(table, volumeIndex).mapNotNull { numberOf(it) }
                    val amounts = columnValues(table, index).mapNotNull { numberOf(it) }
                    if (prices.isEmpty() || volumes.isEmpty() || amounts.isEmpty()) {
                        false
                    } else {
                        // Column averages are compared, not row products. Average price 7.5 and
                        // average volume 40 expect 300; an average amount of 310 is off by 10 /
                        // 300 ≈ 0.033, below 0.08, so the column is accepted.
                        val expected = prices.average() * volumes.average()
                        expected > 0.0 && abs(amounts.average() - expected) / expected < 0.08
                    }
                }
                if (index != null) {
                    roles[index] = FieldRole.AMOUNT
                }
            }
        }
        return roles to headerRoles
    }

    // Converts an Excel serial date number to text.
    private fun excelDateText(text: String): String? {
        // Non-numbers and values outside 1 to 2958465 give null, so the caller leaves the cell
        // unchanged.
        val value = text.toDoubleOrNull() ?: return null
        if (value < 1.0 || value > 2958465.0) return null
        val days = value.toLong()
        // The fraction of the day becomes seconds; 45000.5 gives 45000 days plus 43200 seconds,
        // formatted with HH:mm. A serial without a fraction is formatted as a date only.
        val seconds = ((value - days) * 86400.0).roundToLong()
        val time = LocalDateTime.of(1899, 12, 30, 0, 0).plusDays(days).plusSeconds(seconds)
        if (seconds == 0L) {
            return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }

    /**
     * Drops blank rows, pads every row to the widest, picks a header row, rewrites Excel date and
     * time serials in date- and time-named columns as text, and joins a separate clock column into
     * the date. The table is marked excelDates so timeOf accepts any serials left over.
     */
    private fun excelTable(sheet: ExcelSheet): Table {
        val rows = sheet.rows.filter { row -> row.any { it.isNotBlank() } }
        if (rows.isEmpty()) {
            throw IllegalArgumentException("\u5de5\u4f5c\u8868\u4e3a\u7a7a")
        }
        val width = rows.maxOf { it.size }
        val padded: List<List<String>> = rows.map { it + List(width - it.size) { "" } }

        // The header is the row among the first 12 with the most recognised column names.
        var headerIndex = -1
        var bestIndex = -1
        var bestScore = -1
        padded.take(12).forEachIndexed { index, row ->
            if (row.count { it.isNotBlank() } >= 2) {
                val matched = row.count { roleByHeader(it) != null }
                if (matched >= 2) {
                    val numericBelow = padded.getOrNull(index + 1)?.count { isNumericCell(it) } ?: 0
                    // Score example: 4 recognized names with 5 numeric cells in the next row give
                    // 40 + 3 = 43. Ties keep the earlier row.
                    val score = matched * 10 + min(numericBelow, 3)
                    if (score > bestScore) {
                        bestIndex = index
                        bestScore = score
                    }
                }
            }
        }
        // Without a recognized header row, row 0 becomes the header only when it has no numeric
        // cell and row 1 has one; otherwise the headers are blank and every row is data.
        if (bestIndex >= 0) {
            headerIndex = bestIndex
        } else if (padded.first().none { isNumericCell(it) } &&
            padded.getOrNull(1)?.any { isNumericCell(it) } == true
        ) {
            headerIndex = 0
        }

        val headers = if (headerIndex >= 0) padded[headerIndex].map { it.trim() } else List(width) { "" }
        val body = if (headerIndex >= 0) padded.drop(headerIndex + 1) else padded

        // A header containing one of the date markers but none of the time markers is a date
        // column, and the reverse makes a time column. Headers with both kinds are in neither list
        // and stay untouched.
        val dateColumns = headers.indices.filter { index ->
            val header = normalizeHeader(headers[index])
            (header.contains("\u65e5\u671f") || header.contains("date")) &&
                !header.contains("\u65f6\u95f4") && !header.contains("time")
        }
        val timeColumns = headers.indices.filter { index ->
            val header = normalizeHeader(headers[index])
            (header.contains("\u65f6\u95f4") || header.contains("time")) &&
                !header.contains("\u65e5\u671f") && !header.contains("date")
        }

        val converted: Pair<List<String>, List<List<String>>> = if (dateColumns.isEmpty() && timeColumns.isEmpty()) {
            headers to body
        } else {
            // A time column holding values of 1 or more carries full date serials, not day fractions.
            val serialDates = timeColumns.associateWith { index ->
                body.mapNotNull { it.getOrNull(index)?.trim() }
                    .filter { it.isNotEmpty() }
                    .any { (it.toDoubleOrNull() ?: 0.0) >= 1.0 }
            }
            val rowsOut = body.map { row ->
                val cells = row.toMutableList()
                for (index in dateColumns) {
                    val text = cells.getOrNull(index)?.trim() ?: ""
                    excelDateText(text)?.let { cells[index] = it }
                }
                for (index in timeColumns) {
                    val text = cells.getOrNull(index)?.trim() ?: ""
                    val value = text.toDoubleOrNull() ?: continue
                    if (serialDates[index] == true) {
                        excelDateText(text)?.let { cells[index] = it }
                    } else if (value in 0.0..0.999999) {
                        val seconds = (value * 86400.0).roundToLong().coerceIn(0L, 86399L)
                        cells[index] = String.format(
                            Locale.CHINA,
                            "%02d:%02d:%02d",
                            seconds / 3600,
                            seconds % 3600 / 60,
                            seconds % 60
                        )
                    }
                }
                cells
            }
            headers to rowsOut
        }
        val (finalHeaders, finalRows) = mergeDateAndTime(converted.first, converted.second)
        return Table(sheet.name, finalHeaders, finalRows, excelDates = true)
    }

    /**
     * Recomputed on every call because roles keeps growing during detection.
     */
    private fun freeIndexes(table: Table, roles: LinkedHashMap<Int, FieldRole>): List<Int> {
        return table.headers.indices.filter { !roles.containsKey(it) }
    }

    // A cell is numeric when, after removing one number, only units and punctuation remain.
    private fun isNumericCell(text: String): Boolean {
        val value = text.trim()
        if (value.isEmpty()) return false
        val match = NUMBER_REGEX.find(value) ?: return false
        val rest = value.removeRange(match.range).replace(" ", "")
        // Only units and punctuation may remain. "35.5L" passes. "12,000 km" fails because the
        // regex takes "12" and ",000km" still holds digits, and a hyphenated date fails on its "-"
        // and remaining digits.
        return rest.all { it in "lLkmKM\u5347\u5143\uffe5\u00a5/.,%()\uff08\uff09 " }
    }

    /**
     * Only "1" and "true" in any case count as true; the wider TRUE_WORDS set is not used here.
     */
    private fun isTruthy(text: String): Boolean {
        return text == "1" || text.equals("true", ignoreCase = true)
    }

    // Joins a separate clock column into the date column.
    private fun mergeDateAndTime(
        headers: List<String>,
        rows: List<List<String>>
    ): Pair<List<String>, List<List<String>>> {
        // Needs a date-only column, a distinct time-only column, and at least 80% of the non-empty
        // time cells matching CLOCK_REGEX in full; otherwise headers and rows come back unchanged.
        if (headers.isEmpty() || rows.isEmpty()) return headers to rows
        val dateIndex = headers.indexOfFirst {
            val header = normalizeHeader(it)
            (header.contains("\u65e5\u671f") || header.contains("date")) &&
                !header.contains("\u65f6\u95f4") && !header.contains("time")
        }
        if (dateIndex < 0) return headers to rows
        val timeIndex = headers.indexOfFirst {
            val header = normalizeHeader(it)
            (header.contains("\u65f6\u95f4") || header.contains("time")) &&
                !header.contains("\u65e5\u671f") && !header.contains("date")
        }
        if (timeIndex < 0 || timeIndex == dateIndex) return headers to rows
        val clocks = rows.mapNotNull { it.getOrNull(timeIndex)?.trim() }.filter { it.isNotEmpty() }
        if (clocks.isEmpty()) return headers to rows
        if (clocks.count { CLOCK_REGEX.matches(it) } < clocks.size * 0.8) return headers to rows

        val joined = rows.map { row ->
            val date = row.getOrNull(dateIndex)?.trim() ?: ""
            val clock = row.getOrNull(timeIndex)?.trim() ?: ""
            val cells = row.toMutableList()
            // Empty parts are dropped, so a blank clock leaves the date as it was and a blank date
            // leaves just the clock.
            cells[dateIndex] = listOf(date, clock).filter { it.isNotEmpty() }.joinToString(" ")
            cells
        }
        // The time column is removed from both headers and rows, so later indexes refer to the
        // narrower table.
        val kept = headers.indices.filter { it != timeIndex }
        return kept.map { headers[it] } to joined.map { row -> kept.map { row.getOrNull(it) ?: "" } }
    }

    /**
     * Measured over non-empty cells only; a column with none scores 0.0.
     */
    private fun numericRatio(table: Table, index: Int): Double {
        val values = columnValues(table, index)
        if (values.isEmpty()) return 0.0
        return values.count { isNumericCell(it) }.toDouble() / values.size
    }

    /**
     * Creates one TableColumn per header, with up to two distinct sample values and the guessed
     * role, or IGNORE when none was found. The full row list goes along with the columns.
     */
    private fun pendingOf(table: Table, roles: LinkedHashMap<Int, FieldRole>): PendingTable {
        val headers = table.headers
        val columns = headers.indices.map { index ->
            TableColumn(
                index,
                headers[index],
                columnValues(table, index).distinct().take(2),
                roles[index] ?: FieldRole.IGNORE
            )
        }
        return PendingTable(table.sourceName, table.rows, columns, table.excelDates)
    }

    private fun roleByHeader(header: String): FieldRole? {
        val key = normalizeHeader(header)
        // Headers containing either of two excluded markers never get a role, whatever else they
        // contain.
        if (key.isEmpty() || key.contains("\u6cb9\u8017") || key.contains("\u767e\u516c\u91cc")) return null
        for ((role, aliases) in ROLE_ALIASES) {
            // Roles are tried in ROLE_ALIASES order, by exact match or by containment of an alias
            // of two or more characters. "Total_Mileage" normalizes to "totalmileage" and becomes
            // ODOMETER, while "odometer date" contains "date" and becomes TIME because TIME comes
            // first. One-letter aliases such as "l" only match exactly.
            if (aliases.any { alias -> key == alias || alias.length >= 2 && key.contains(alias) }) {
                return role
            }
        }
        return null
    }

    // Splits one line, honouring double quotes and doubled quotes inside them.
    private fun splitBy(line: String, separator: Char): ArrayList<String> {
        val cells = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            if (ch == '"') {
                // Inside quotes a doubled quote adds one literal quote. Trace: `""""` opens,
                // appends one quote from the pair, then closes, giving a single `"` cell.
                if (quoted && i + 1 < line.length && line[i + 1] == '"') {
                    current.append('"')
                    i += 2
                    continue
                }
                // Quote characters are never copied into the cell, and one in mid-field also
                // toggles quoting; `a,"b,c"` gives ["a", "b,c"].
                quoted = !quoted
            } else if (ch == separator && !quoted) {
                cells.add(current.toString())
                current.setLength(0)
            } else {
                current.append(ch)
            }
            i++
        }
        // The last cell is always added, so an empty line yields [""] and a trailing separator
        // yields a final empty cell.
        cells.add(current.toString())
        return cells
    }

    companion object {
        /**
         * Compared with lowercased JSON keys by exact equality only.
         */
        private val TIME_KEYWORDS = setOf(
            "timestamp", "time", "date", "datetime", "createdat",
            "\u52a0\u6cb9\u65f6\u95f4", "\u65e5\u671f", "\u65f6\u95f4"
        )
        /**
         * Used by collectMetas: an object with any of these lowercased keys is treated as a
         * record, not a vehicle description.
         */
        private val RECORD_KEYWORDS = setOf(
            "odometer", "volume", "timestamp", "isfull",
            "\u91cc\u7a0b", "\u6cb9\u91cf", "\u52a0\u6cb9\u91cf"
        )
        /**
         * Entries must be lowercase because callers compare them with trimmed, lowercased cells.
         */
        private val TRUE_WORDS = setOf(
            "1", "true", "\u662f", "\u52a0\u6ee1", "\u6ee1", "y", "yes", "\u221a"
        )
        private val FALSE_WORDS = setOf(
            "0", "false", "\u5426", "\u672a\u52a0\u6ee1", "\u4e0d\u6ee1", "n", "no", "\u00d7"
        )
        /**
         * Aliases must already be in normalizeHeader's form (lowercase, with no whitespace, "_" or
         * "-") to match. The entry order decides which role wins when a header contains aliases of
         * several roles.
         */
        private val ROLE_ALIASES: LinkedHashMap<FieldRole, List<String>> = linkedMapOf(
            FieldRole.VEHICLE to listOf(
                "vehicleid", "carid", "vehiclename", "carname", "\u8f66\u8f86",
                "\u8f66\u8f86\u540d\u79f0", "\u8f66\u578b", "\u8f66\u724c", "\u8f66\u724c\u53f7", "\u8f66\u53f7"
            ),
            FieldRole.TIME to listOf(
                "timestamp", "datetime", "date", "time", "\u65e5\u671f",
                "\u65f6\u95f4", "\u52a0\u6cb9\u65f6\u95f4", "\u52a0\u6cb9\u65e5\u671f"
            ),
            FieldRole.ODOMETER to listOf(
                "odometer", "mileage", "totalmileage", "\u91cc\u7a0b",
                "\u8868\u663e\u91cc\u7a0b", "\u603b\u91cc\u7a0b", "\u884c\u9a76\u91cc\u7a0b",
                "\u5f53\u524d\u91cc\u7a0b", "\u516c\u91cc\u6570", "\u603b\u516c\u91cc\u6570", "km"
            ),
            FieldRole.VOLUME to listOf(
                "volume", "liter", "litre", "fuelvolume", "oilvolume", "\u5347\u6570",
                "\u52a0\u6cb9\u91cf", "\u6cb9\u91cf", "\u52a0\u6cb9\u5347\u6570", "\u5347", "l"
            ),
            FieldRole.PRICE to listOf(
                "price", "unitprice", "priceperliter", "\u5355\u4ef7", "\u6cb9\u4ef7",
                "\u5143/l", "\u5143\u6bcf\u5347"
            ),
            FieldRole.AMOUNT to listOf(
                "amount", "cost", "paid", "totalprice", "\u91d1\u989d",
                "\u5b9e\u4ed8", "\u5b9e\u4ed8\u91d1\u989d", "\u603b\u4ef7", "\u8d39\u7528", "\u82b1\u8d39",
                "\u6d88\u8d39"
            ),
            FieldRole.IS_FULL to listOf("isfull", "\u662f\u5426\u52a0\u6ee1", "\u52a0\u6ee1", "full"),
            FieldRole.NOTE to listOf("note", "remark", "memo", "comment", "\u5907\u6ce8", "\u8bf4\u660e")
        )
        /**
         * Optional sign, digits and an optional fraction; there is no exponent form, and ".5"
         * matches only "5".
         */
        internal val NUMBER_REGEX = Regex("[-+]?\\d+(?:\\.\\d+)?")
        /**
         * Used with matches, so the whole cell must be H:MM or H:MM:SS, with one or two hour
         * digits.
         */
        private val CLOCK_REGEX = Regex("\\d{1,2}:\\d{2}(:\\d{2})?")

        fun numberOf(text: String): Double? {
            // All commas are removed first, so "1,234.5" gives 1234.5 but "7,5" gives 75.0. The
            // first number in the text is taken: "ca 40 L" gives 40.0.
            return NUMBER_REGEX.find(text.replace(",", ""))?.value?.toDoubleOrNull()
        }

        // Parses epoch values, Excel serials (when allowed) and common date texts.
        fun timeOf(text: String, excelDates: Boolean): Long? {
            val value = text.trim()
            if (value.isEmpty()) return null
            val number = value.toDoubleOrNull()
            if (number != null) {
                return when {
                    // Numbers of 1e11 or more are taken as milliseconds and those of 1e9 or more
                    // as seconds; 1.7e9 becomes 1.7e12 ms. Excel serials are converted in the
                    // system default zone and only when excelDates is set. Any other number gives
                    // null and is never tried as a date text.
                    number >= 1e11 -> number.toLong()
                    number >= 1e9 -> (number * 1000).toLong()
                    excelDates && number >= 1.0 && number <= 2958465.0 ->
                        LocalDateTime.of(1899, 12, 30, 0, 0)
                            .plusSeconds((number * 86400.0).roundToLong())
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    else -> null
                }
            }
            // Slashes and dots become hyphens and "T" becomes a space, so slashed, dotted and
            // ISO-style texts fit the hyphen patterns.
            val normalized = value.replace('/', '-').replace('.', '-').replace('T', ' ')
            for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
                // Non-lenient parsing plus the full-length position check rejects impossible dates
                // and trailing text. Patterns are tried longest first, in the default time zone.
                val format = SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }
                val position = ParsePosition(0)
                val date = format.parse(normalized, position)
                if (date != null && position.index == normalized.length) {
                    return date.time
                }
            }
            return null
        }

        /**
         * " Fuel_Volume " becomes "fuelvolume", which equals a VOLUME alias exactly.
         */
        private fun normalizeHeader(header: String): String {
            return header.trim().lowercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '_' || it == '-' }
        }
    }
}
