/*
 * Holds the screen state for vehicles, the selected vehicle, its fuel records and their
 * statistics, all in Compose state so the UI recomposes when any of it changes. refresh() is the
 * central path: on the IO dispatcher it reads vehicles, sorts them by the saved order, picks a
 * vehicle, builds a colored RecordView per record and loads a statistics snapshot, then writes
 * everything back to state in one step. Moving a vehicle, saving a vehicle and submitting a record
 * do their database work on IO and then call refresh(). The delete methods run on the caller's
 * thread and importBackup runs in the caller's coroutine; they report failure as an error message
 * or a Result instead of throwing.
 */
package com.talrovo.fueltracker.modules.home

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.talrovo.fueltracker.common.calc.FuelColor
import com.talrovo.fueltracker.common.calc.RecordInput
import com.talrovo.fueltracker.common.calc.RecordView
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.Validation
import com.talrovo.fueltracker.common.db.AppDatabase
import com.talrovo.fueltracker.common.model.FuelRecord
import com.talrovo.fueltracker.common.model.HistorySnapshot
import com.talrovo.fueltracker.common.model.Vehicle
import com.talrovo.fueltracker.common.model.VehicleDraft
import com.talrovo.fueltracker.common.model.recordOrder
import com.talrovo.fueltracker.common.ui.ComponentsCallback
import com.talrovo.fueltracker.common.util.Fmt
import com.talrovo.fueltracker.common.util.PhotoStore.decodeSampled
import com.talrovo.fueltracker.common.util.PhotoStore.delete
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.NeedFields
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Prepared
import com.talrovo.fueltracker.modules.backup.Ready
import com.talrovo.fueltracker.modules.record.RecordFacade
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade
import com.talrovo.fueltracker.modules.vehicle.VehicleFacade

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Opens the app database file at schema version 1; the facades below all share this one
     * instance.
     */
    private val db = AppDatabase(app.applicationContext, "fueltracker.db", null, 1)
    val vehicleFacade = VehicleFacade(db, app)
    val recordFacade = RecordFacade(db)
    val statisticsFacade = StatisticsFacade(db)
    val backupFacade = BackupFacade(db)

    /**
     * Only refresh() writes the vehicle, selection, record and snapshot fields, and it does so
     * after its IO work returns, on the viewModelScope dispatcher.
     */
    private var vehiclesState by mutableStateOf<List<Vehicle>>(emptyList())
    private var currentVehicleIdState by mutableStateOf<String?>(null)
    private var recordViewsState by mutableStateOf<List<RecordView>>(emptyList())
    private var snapshotState by mutableStateOf<StatisticsFacade.Snapshot?>(null)
    /**
     * Nullable, but the public getter turns null into ALL, so readers always get a period.
     */
    private var periodState by mutableStateOf<StatPeriod?>(StatPeriod.ALL)
    /**
     * Starts true and is set to false by the first completed refresh().
     */
    private var loadingState by mutableStateOf(true)
    private var noticeState by mutableStateOf<String?>(null)

    init {
        refresh()
    }

    val vehicles: List<Vehicle> get() = vehiclesState
    /**
     * Looked up on every read, so it is null when the selected id is not in the current list.
     */
    val currentVehicle: Vehicle? get() = vehicles.firstOrNull { it.vehicleId == currentVehicleIdState }

    val currentVehicleId: String? get() = currentVehicleIdState
    val recordViews: List<RecordView> get() = recordViewsState
    val snapshot: StatisticsFacade.Snapshot? get() = snapshotState
    val period: StatPeriod get() = periodState ?: StatPeriod.ALL
    val notice: String? get() = noticeState

    fun setNotice(value: String?) { noticeState = value }

    fun selectPeriod(period: StatPeriod) {
        // Set before refresh() so the IO block reads the new period.
        periodState = period
        refresh()
    }

    /**
     * If the id is not found, refresh() falls back to the first sorted vehicle.
     */
    fun selectVehicle(vehicleId: String) = refresh(preferredVehicleId = vehicleId)

    /** Moves the vehicle at index from to index to in the saved order. */
    fun moveVehicle(from: Int, to: Int) {
        viewModelScope.launch {
            // The order is stored first so that refresh() sorts the list by the new order.
            withContext(Dispatchers.IO) { vehicleFacade.moveVehicle(from, to) }
            refresh()
        }
    }

    /**
     * Rebuilds all screen state; preferredVehicleId overrides the current selection for this one
     * call.
     */
    fun refresh(preferredVehicleId: String? = null) {
        viewModelScope.launch {
            val data = withContext(Dispatchers.IO) {
                val target = preferredVehicleId ?: currentVehicleIdState
                val selectedPeriod = periodState
                val rows = db.listVehicles()
                val order = vehicleFacade.loadOrder()
                // Vehicles in the saved order are ranked by position; any vehicle missing from it
                // gets Int.MAX_VALUE and goes last, ties broken by createTime. Example: order [b,
                // a] with rows a, b, c gives b, a, c.
                val sorted = if (order.isEmpty()) rows else {
                    val orderIndex = order.withIndex().associate { it.value to it.index }
                    rows.sortedWith(compareBy<Vehicle> { orderIndex[it.vehicleId] ?: Int.MAX_VALUE }.thenBy { it.createTime })
                }
                // With no vehicles at all, returns early with a null id and no views or snapshot.
                val vehicle = sorted.firstOrNull { it.vehicleId == target } ?: sorted.firstOrNull()
                    ?: return@withContext Loaded(sorted, null, emptyList(), null, selectedPeriod ?: StatPeriod.ALL)
                val records = db.listRecords(vehicle.vehicleId)
                val intervals = db.listIntervals(vehicle.vehicleId)
                val period = selectedPeriod ?: StatPeriod.ALL
                // Keys each interval by the record that ends it; if two intervals share an end id,
                // associateBy keeps the last one.
                val intervalsByEnd = intervals.associateBy { it.endRecordId }
                // 所有区间油耗值，用于油耗率对比
                val allFuelValues = intervals.map { it.fuel100km }
                val latestRecordId = records.sortedWith(recordOrder).lastOrNull()?.id
                val views = records.sortedWith(recordOrder).mapIndexed { index, record ->
                    val previous = records.sortedWith(recordOrder).getOrNull(index - 1)
                    // The distance is shown only when it is positive and at least minDeltaKm.
                    // Example: 1000 then 1350 with a minimum of 50 gives 350; 1000 then 1020 gives
                    // null.
                    val delta = previous?.let { record.odometer - it.odometer }?.takeIf { it > 0 && it >= vehicle.minDeltaKm }
                    val interval = intervalsByEnd[record.id]
                    val fuel100 = interval?.fuel100km
                    // Needs a paid amount and a positive volume; 300.0 paid for 40.0 L gives 7.5
                    // per litre.
                    val unitPrice = record.actualPaidAmount?.takeIf { record.volume > 0 }?.let { it / record.volume }
                    // The branches are checked in order, so an over-tank flag wins over everything
                    // else. A record with no closing interval is neutral if it was a full fill,
                    // otherwise yellow.
                    val color = when {
                        // 红色（最优先）：超油箱标记、硬阈值越界
                        record.warnOilOver -> FuelColor.RED
                        interval == null -> if (record.isFull) FuelColor.NEUTRAL else FuelColor.YELLOW
                        interval.fuel100km < vehicle.fuelType.hardMinFuel ||
                        interval.fuel100km > vehicle.fuelType.hardMaxFuel -> FuelColor.RED
                        // 开启油耗率：平均值超出范围 → 红色；否则绿色
                        vehicle.fuelType.rateEnabled && allFuelValues.size >= 3 -> {
                            // The average includes this interval. Example: values 6, 7, 8 give avg
                            // 7; with rateLow 0.8 and rateHigh 1.2 the band is 5.6 to 8.4, so an
                            // interval of 9.0 would be red.
                            val avg = allFuelValues.average()
                            if (avg > 0.0 && (interval.fuel100km < avg * vehicle.fuelType.rateLow ||
                                    interval.fuel100km > avg * vehicle.fuelType.rateHigh)) FuelColor.RED else FuelColor.GREEN
                        }
                        // 油耗率未开启或样本不足 → 绿色
                        else -> FuelColor.GREEN
                    }
                    // Only the record that is last in recordOrder is flagged as latest.
                    RecordView(record, delta, fuel100, unitPrice, color, record.id == latestRecordId, interval)
                }
                val snapshot = statisticsFacade.snapshot(vehicle.vehicleId, period)
                Loaded(sorted, vehicle.vehicleId, views, snapshot, period)
            }
            // All fields are assigned together after the IO block, so the UI never mixes a new
            // vehicle list with old records.
            vehiclesState = data.vehicles
            currentVehicleIdState = data.vehicleId
            recordViewsState = data.views
            snapshotState = data.snapshot
            periodState = data.period
            loadingState = false
        }
    }

    /**
     * 统一保存车辆（新增/编辑）。
     * 完成后刷新并回调 null。
     */
    fun saveVehicle(
        existing: Vehicle?,
        draft: VehicleDraft,
        onSaved: (String?) -> Unit,
    ) {
        val name = draft.name.trim()
        // A blank or non-numeric capacity is stored as 0.0, which turns off the over-tank check in
        // submitRecord.
        val tank = draft.tankText.trim().toDoubleOrNull() ?: 0.0
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                // The picked photo is decoded at reduced size and redrawn into a bitmap of the
                // crop box size. If decoding fails, or no photo was picked, the existing photoRef
                // is kept through the elvis below.
                val savePhotoRefs = draft.photo?.let { photo ->
                    val source = decodeSampled(context, photo.uri, 2400)
                    if (source != null) {
                        val cropped = Bitmap.createBitmap(photo.boxWidth, photo.boxHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(cropped)
                        // Cover-fit scale times the user's zoom. Example: a 4000x3000 source into
                        // an 800x600 box gives max(0.2, 0.2) = 0.2; at zoom 1.5 that is 0.3,
                        // drawing 1200x900 with left = -200 + offsetX.
                        val scale = max(photo.boxWidth.toFloat() / source.width, photo.boxHeight.toFloat() / source.height) * photo.scale
                        val width = source.width * scale
                        val height = source.height * scale
                        val left = (photo.boxWidth - width) / 2f + photo.offsetX
                        val top = (photo.boxHeight - height) / 2f + photo.offsetY
                        canvas.drawBitmap(source, null, RectF(left, top, left + width, top + height), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                        val directory = File(context.filesDir, "vehicle_photos")
                        var photoRef: String? = null
                        val reusableRef = photo.reuseRef
                        // With a reusable ref the existing file is overwritten in place. If the
                        // write fails, photoRef stays null and the old ref is kept.
                        if (reusableRef != null) {
                            runCatching {
                                FileOutputStream(File(directory, reusableRef)).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                            }.onSuccess { photoRef = reusableRef }
                        } else {
                            // A new photo gets a random UUID name. Once it is written, the
                            // uncropped source is also saved as _src.jpg at quality 95, and then
                            // the previous photoRef is passed to delete.
                            runCatching {
                                directory.mkdirs()
                                val savedName = "${UUID.randomUUID()}.jpg"
                                FileOutputStream(File(directory, savedName)).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                                savedName
                            }.getOrNull()?.let { savedName ->
                                photoRef = savedName
                                runCatching {
                                    directory.mkdirs()
                                    FileOutputStream(File(directory, "${savedName.substringBeforeLast('.')}_src.jpg")).use { source.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                                }
                                delete(context, existing?.photoRef)
                            }
                        }
                        // Writes the crop parameters next to the photo as
                        // scale|offsetX|offsetY|boxWidth|boxHeight. Writing them is best-effort: a
                        // failure is swallowed.
                        photoRef?.also { savedName ->
                            runCatching {
                                directory.mkdirs()
                                File(directory, "${savedName.substringBeforeLast('.')}_meta.txt").writeText("${photo.scale}|${photo.offsetX}|${photo.offsetY}|${photo.boxWidth}|${photo.boxHeight}", Charsets.UTF_8)
                            }
                        }
                    } else {
                        null
                    }
                } ?: existing?.photoRef

                // A null existing means insert under the draft's id; otherwise the row matching
                // existing.vehicleId is updated with the new fields.
                if (existing == null) {
                    // 新建
                    val vehicle = Vehicle(
                        vehicleId = draft.vehicleId,
                        createTime = System.currentTimeMillis(),
                        name = name,
                        fuelType = draft.fuelType,
                        tankCapacity = tank,
                        photoRef = savePhotoRefs,
                    )
                    db.writableDatabase.insertOrThrow("vehicles", null, AppDatabase.vehicleValues(vehicle))
                } else {
                    // 编辑
                    val updated = existing.copy(
                        name = name,
                        fuelType = draft.fuelType,
                        tankCapacity = tank,
                        photoRef = savePhotoRefs,
                    )
                    db.writableDatabase.update("vehicles", AppDatabase.vehicleValues(updated), "vehicleId = ?", arrayOf(updated.vehicleId))
                }
            }
            // The saved vehicle becomes the selection. onSaved always receives null once refresh()
            // has been launched.
            val targetId = existing?.vehicleId ?: draft.vehicleId
            refresh(preferredVehicleId = targetId)
            onSaved(null)
        }
    }

    /** 读取 URI 对应的显示文件名 */
    private fun displayName(uri: Uri): String = runCatching {
        // Reads the first column of the provider's DISPLAY_NAME row. On a query failure or a blank
        // result it falls back to the URI's last path segment, or to an empty string.
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull().orEmpty().ifBlank { uri.lastPathSegment.orEmpty() }

    /**
     * Delegates to the statistics facade with the vehicle's id.
     */
    private suspend fun loadSnapshot(vehicle: Vehicle, period: StatPeriod): StatisticsFacade.Snapshot = statisticsFacade.snapshot(vehicle.vehicleId, period)

    /**
     * Returns null on success, otherwise the exception's message, which itself may be null.
     */
    internal fun deleteLatestRecord(record: FuelRecord): String? = runCatching { recordFacade.deleteLatestRecord(record) }.exceptionOrNull()?.message

    /** 删除单辆车 */
    internal fun deleteVehicle(vehicle: Vehicle): String? = runCatching { vehicleFacade.deleteVehicle(vehicle.vehicleId) }.exceptionOrNull()?.message

    /** 批量删除，遇到第一个错误即停止 */
    internal fun deleteVehicles(vehicles: List<Vehicle>): String? {
        for (v in vehicles) {
            val err = runCatching { vehicleFacade.deleteVehicle(v.vehicleId) }.exceptionOrNull()?.message
            if (err != null) return err
        }
        return null
    }

    internal suspend fun importBackup(uri: Uri): Result<Triple<Prepared?, PendingTable?, String?>> = runCatching {
        val context = getApplication<Application>()
        // Reads the whole file into memory; a null stream becomes an error inside the Result.
        val bytes = context.contentResolver.openInputStream(uri)?.use { stream -> stream.readBytes() }
            ?: error("无法读取所选文件")
        // A Ready backup is prepared for import; NeedFields returns the pending table instead.
        // Both branches leave the third element null.
        when (val parsed = backupFacade.parse(bytes, displayName(uri))) {
            is Ready -> Triple(backupFacade.prepare(parsed.backup), null, null)
            is NeedFields -> Triple(null, parsed.pending, null)
        }
    }

    /**
     * 提交一条加油记录。流程：
     * 1. 校验（阻断 → 回调 Blocked）
     * 2. 超油箱容积软提醒：未确认→回调 NeedConfirm；已确认→标记 warnOilOver 入库
     * 3. 编辑只允许最新一条；新增加满记录后整车重算
     * 回调在主线程。
     */
    fun submitRecord(
        vehicle: Vehicle,
        editing: FuelRecord?,
        input: RecordInput,
        confirmedOverTank: Boolean,
        onResult: (SubmitOutcome) -> Unit,
    ) {
        viewModelScope.launch {
            // Validation and saving both run on IO; any exception becomes a Blocked outcome.
            val outcome = withContext(Dispatchers.IO) {
              // A save that save() refuses (an edit of a record that is not the latest) is blocked with its message.
              runCatching {
                // For a new record, previous is the last element of the list as returned. For an
                // edit, it is the record before the edited one in recordOrder, or null when the
                // edited record comes first.
                val previous = db.listRecords(vehicle.vehicleId).let { list ->
                    if (editing == null) list.lastOrNull()
                    else list.sortedWith(recordOrder).let { sorted ->
                        when (val id = editing.id) {
                            null -> sorted.lastOrNull()
                            else -> {
                                val index = sorted.indexOfFirst { it.id == id }
                                if (index > 0) sorted[index - 1] else null
                            }
                        }
                    }
                }
                val odometer = input.odometerText.trim().toDoubleOrNull()
                val v: Validation = when {
                    // Checks run in order and the first failure wins. The odometer must strictly
                    // exceed the previous one, so 12000 after 12000 is blocked.
                    odometer == null || odometer.isNaN() || odometer.isInfinite() || odometer < 0.0 ->
                        Validation.Blocked("请输入有效的表显里程")
                    previous != null && odometer <= previous.odometer ->
                        Validation.Blocked("本次里程 ${Fmt.decimal(odometer, 0)} km 必须大于上一条记录 ${Fmt.decimal(previous.odometer, 0)} km")
                    else -> {
                        val volume = input.volumeText.trim().toDoubleOrNull()
                        when {
                            volume == null || volume.isNaN() || volume.isInfinite() || volume <= 0.0 ->
                                Validation.Blocked("请输入大于 0 的加油升数")
                            // The amount is optional: empty passes, while non-numeric or negative
                            // text is blocked.
                            input.amountText.trim().let { amount -> amount.isNotEmpty() && amount.toDoubleOrNull() == null } ->
                                Validation.Blocked("请输入有效的实付金额")
                            input.amountText.trim().let { amount -> amount.isNotEmpty() && amount.toDoubleOrNull()?.let { it < 0.0 } == true } ->
                                Validation.Blocked("实付金额不能为负数")
                            input.timestamp <= 0L -> Validation.Blocked("请选择有效的加油时间")
                            // Applies only when a capacity is set; 55 L into a 50 L tank gives
                            // WarnTank.
                            vehicle.tankCapacity > 0.0 && volume > vehicle.tankCapacity ->
                                Validation.WarnTank("本次加油 ${Fmt.decimal(volume, 2)} L 已超过车辆油箱容积 ${Fmt.decimal(vehicle.tankCapacity, 2)} L，是否仍要保存？")
                            else -> Validation.Ok
                        }
                    }
                }
                when (v) {
                    is Validation.Blocked -> SubmitOutcome.Blocked(v.message)
                    is Validation.WarnTank -> {
                        // The caller must resubmit with confirmedOverTank = true. The record is
                        // then saved with warnOilOver, which refresh() colors red.
                        if (!confirmedOverTank) SubmitOutcome.NeedConfirm(v.message)
                        else { save(vehicle, input, editing, warnOil = true); SubmitOutcome.Saved }
                    }
                    Validation.Ok -> { save(vehicle, input, editing, warnOil = false); SubmitOutcome.Saved }
                }
              }.getOrElse { SubmitOutcome.Blocked(it.message.orEmpty()) }
            }
            // refresh() only launches a coroutine, so onResult may run before the new state is
            // written.
            if (outcome is SubmitOutcome.Saved) refresh(preferredVehicleId = vehicle.vehicleId)
            onResult(outcome)
        }
    }

    private fun save(vehicle: Vehicle, input: RecordInput, editing: FuelRecord?, warnOil: Boolean) {
        if (editing == null) {
            val record = FuelRecord(
                id = UUID.randomUUID().toString(),
                vehicleId = vehicle.vehicleId,
                odometer = input.odometerText.trim().toDoubleOrNull() ?: 0.0,
                volume = input.volumeText.trim().toDoubleOrNull() ?: 0.0,
                isFull = input.isFull,
                timestamp = input.timestamp,
                note = input.note,
                station = input.station,
                actualPaidAmount = input.amountText.trim().toDoubleOrNull(),
                warnOilOver = warnOil,
                createdAt = System.currentTimeMillis(),
                modifiedAt = null,
            )
            // The insert and the rebuild share one transaction, so a failed rebuild rolls back the
            // insert. The rebuild runs only for full fills.
            db.writableDatabase.beginTransaction()
            try {
                db.insertRecord(record)
                if (record.isFull) recordFacade.rebuild(vehicle.vehicleId)
                db.writableDatabase.setTransactionSuccessful()
            } finally {
                db.writableDatabase.endTransaction()
            }
            return
        }

        val latest = db.listRecords(editing.vehicleId).lastOrNull()
        // Throws IllegalArgumentException for any record other than the last one listed;
        // submitRecord turns this into a Blocked message.
        require(latest?.id == editing.id) { "仅最新一条记录允许编辑" }
        val now = System.currentTimeMillis()
        // Captures the values from before the edit; the new record appends this to its history.
        val historyItem = HistorySnapshot(
            time = now,
            odometer = editing.odometer,
            volume = editing.volume,
            isFull = editing.isFull,
            timestamp = editing.timestamp,
            actualPaidAmount = editing.actualPaidAmount,
        )
        // Unparsable odometer or volume text keeps the old value, while an empty amount becomes
        // null.
        val updated = editing.copy(
            odometer = input.odometerText.trim().toDoubleOrNull() ?: editing.odometer,
            volume = input.volumeText.trim().toDoubleOrNull() ?: editing.volume,
            isFull = input.isFull,
            timestamp = input.timestamp,
            note = input.note,
            station = input.station,
            actualPaidAmount = input.amountText.trim().toDoubleOrNull(),
            warnOilOver = warnOil,
            modifiedAt = now,
            history = editing.history + historyItem,
        )
        // Runs the update in a database transaction through a callback that holds the record
        // facade, the updated record and the original.
        db.inTransaction(ComponentsCallback(recordFacade, updated, editing, 3))
    }

    /**
     * Carries refresh()'s results from the IO block back to the code that writes the state.
     */
    data class Loaded(
        val vehicles: List<Vehicle>,
        val vehicleId: String?,
        val views: List<RecordView>,
        val snapshot: StatisticsFacade.Snapshot?,
        val period: StatPeriod,
    )

    /**
     * Pairs a vehicle with its record count.
     */
    data class ExportOption(val vehicle: Vehicle, val recordCount: Int)

}
