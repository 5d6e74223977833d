/*
 * Applies a prepared import plan as a database callback, in three passes. It inserts vehicles
 * missing locally with their records, then resolves each conflicting vehicle by its decision, then
 * rebuilds fuel intervals for every vehicle id in set. Reads and writes go through facade.db.
 * Counts go into caller-owned Ref.IntRef holders. The set collects touched vehicle ids and keeps
 * any ids it held beforehand, and all of them are rebuilt.
 */
package com.talrovo.fueltracker.modules.backup

import android.database.sqlite.SQLiteDatabase
import com.talrovo.fueltracker.common.calc.IntervalEngine
import com.talrovo.fueltracker.common.db.AppDatabase
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Each Ref.IntRef is incremented in place, so the caller reads the final totals after invoke
 * returns.
 */
class ImportApplyTransaction(
    private val prepared: Prepared,
    private val set: LinkedHashSet<String>,
    private val facade: BackupFacade,
    private val addedVehicles: Ref.IntRef,
    private val addedRecords: Ref.IntRef,
    private val decisions: Map<String, BackupFacade.ConflictDecision>,
    private val abandonedVehicles: Ref.IntRef,
    private val overriddenVehicles: Ref.IntRef,
    private val mergedVehicles: Ref.IntRef,
    private val mergedRecords: Ref.IntRef,
    private val skippedDuplicates: Ref.IntRef,
) : Function1<android.database.sqlite.SQLiteDatabase, Unit> { 

    override fun invoke(database: SQLiteDatabase) {
        val db = facade.db
        val parsed = prepared.parsed
        val plan = prepared.plan
        
        // 1. 先补入完全没有的车辆和记录
        for (iv in plan.newVehicles) {
            db.writableDatabase.insertOrThrow("vehicles", null, AppDatabase.vehicleValues(iv.vehicle))
            addedVehicles.element++
            for (rec in iv.records) {
                // recordExists runs after earlier inserts, so an id that clashes with any stored
                // record gets a fresh UUID, even one just inserted from the same backup.
                val newRec = if (db.recordExists(rec.id)) rec.copy(id = UUID.randomUUID().toString()) else rec
                db.insertRecord(newRec)
                addedRecords.element++
            }
            // Recorded so pass three rebuilds this vehicle's intervals.
            set.add(iv.vehicle.vehicleId)
        }

        // 2. 再根据对每辆冲突车辆的抉择分别执行 覆盖/并入/放弃
        for (conflict in prepared.plan.conflicts) {
            val vehicleId = conflict.vehicleId
            when (decisions[vehicleId]) {
                // A conflict without a decision counts as abandoned and leaves local data
                // untouched.
                null, BackupFacade.ConflictDecision.ABANDON -> {
                    abandonedVehicles.element++
                }
                BackupFacade.ConflictDecision.OVERRIDE -> {
                    // If the plan names a vehicle absent from the parsed data, it is counted as
                    // abandoned instead.
                    val iv = parsed.vehicles.firstOrNull { it.vehicle.vehicleId == vehicleId }
                    if (iv == null) {
                        abandonedVehicles.element++
                    } else {
                        val targetVid = iv.vehicle.vehicleId
                        // Read before the deletes and the update so the local minDeltaKm and photo
                        // survive the overwrite. lastValidFuel is cleared here and recomputed in
                        // pass three.
                        val local = db.getVehicle(iv.vehicle.vehicleId)
                        db.writableDatabase.delete("fuel_interval", "vehicleId = ?", arrayOf(targetVid))
                        db.writableDatabase.delete("fuel_records", "vehicleId = ?", arrayOf(targetVid))

                        // 更新车辆，保留本地的 minDeltaKm 与图片
                        val finalVehicle = iv.vehicle.copy(
                            minDeltaKm = local?.minDeltaKm ?: iv.vehicle.minDeltaKm,
                            lastValidFuel = null,
                            photoRef = local?.photoRef // 保留本地图片
                        )
                        db.writableDatabase.update(
                            "vehicles",
                            AppDatabase.vehicleValues(finalVehicle),
                            "vehicleId = ?",
                            arrayOf(finalVehicle.vehicleId)
                        )

                        for (rec in iv.records) {
                            // The vehicle's own records are already deleted, so only ids held by
                            // other vehicles or inserted earlier in this loop get a new UUID.
                            val newRec = if (db.recordExists(rec.id)) rec.copy(id = UUID.randomUUID().toString()) else rec
                            db.insertRecord(newRec)
                        }
                        overriddenVehicles.element++
                        addedRecords.element += iv.records.size
                        set.add(iv.vehicle.vehicleId)
                    }
                }
                BackupFacade.ConflictDecision.MERGE -> {
                    val iv = parsed.vehicles.firstOrNull { it.vehicle.vehicleId == vehicleId }
                    if (iv == null) {
                        abandonedVehicles.element++
                    } else {
                        val vid = iv.vehicle.vehicleId
                        val localRecs = db.listRecords(vid)
                        
                        // Ids find version matches, and dedupe keys catch logical duplicates
                        // stored under a different id.
                        val existingIds = localRecs.associateBy { it.id }
                        val existingKeys = localRecs.mapTo(HashSet()) { AppDatabase.dedupeKey(it) }
                        
                        var addedC = 0
                        var updateC = 0
                        var skipC = 0
                        
                        for (incomingRec in iv.records) {
                            val localRec = existingIds[incomingRec.id]
                            if (localRec != null) {
                                // 纯粹的 id 相同，进行版本合并更新
                                if ((incomingRec.modifiedAt ?: incomingRec.createdAt) > (localRec.modifiedAt ?: localRec.createdAt)) {
                                    val rec = incomingRec.copy(vehicleId = vid)
                                    db.writableDatabase.update("fuel_records", AppDatabase.recordValues(rec), "id = ?", arrayOf(rec.id))
                                    // Adding the incoming key lets later backup rows with that key
                                    // be skipped. The replaced local key stays in the set.
                                    existingKeys.add(AppDatabase.dedupeKey(incomingRec))
                                    updateC++
                                } else {
                                    skipC++
                                }
                            } else {
                                // 按去重键判断是否为逻辑重复
                                if (existingKeys.add(AppDatabase.dedupeKey(incomingRec))) { // 首次遇到不重复的
                                    // An id that another vehicle's record holds gets a fresh UUID.
                                    val id = if (db.recordExists(incomingRec.id)) UUID.randomUUID().toString() else incomingRec.id
                                    db.insertRecord(incomingRec.copy(id = id, vehicleId = vid))
                                    addedC++
                                } else {
                                    skipC++
                                }
                            }
                        }
                        // mergedRecords counts updates plus inserts. skippedDuplicates counts both
                        // older id matches and key duplicates.
                        mergedVehicles.element++
                        mergedRecords.element += updateC + addedC
                        skippedDuplicates.element += skipC
                        
                        set.add(vid)
                    }
                }
            }
        }
        
        // 3. 对受影响的车辆重算区间
        for (vid in set) {
            // Rebuilds from the records now stored, so the intervals and lastValidFuel reflect
            // every insert, delete and update above.
            val result = IntervalEngine.rebuild(vid, db.listRecords(vid))
            db.replaceIntervals(vid, result.intervals)
            db.updateLastValidFuel(vid, result.lastValidFuel)
        }
    }
}
