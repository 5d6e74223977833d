/*
 * Queries the database first and checks the set only when the database lacks the id. A hit in
 * either returns true.
 */
package com.talrovo.fueltracker.modules.backup

/** 判断车辆 id 是否已存在于本地库或给定集合中 */
class VehicleIdInUseCheck(
    private val facade: BackupFacade,
    private val set: LinkedHashSet<String>,
) : Function1<String, Boolean> {

    override fun invoke(vehicleId: String): Boolean =
        facade.db.vehicleExists(vehicleId) || set.contains(vehicleId)
}
