package com.talrovo.fueltracker.modules.backup

import com.talrovo.fueltracker.common.model.Vehicle

/** 某辆车当前本地已有的数据与备份数据的一致性比较 */
data class ImportConflict(
    val vehicleId: String,
    val incoming: Vehicle,
    val incomingCount: Int,
    val local: Vehicle,
    val localCount: Int,
)
