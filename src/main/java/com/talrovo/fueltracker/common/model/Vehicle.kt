package com.talrovo.fueltracker.common.model

// —— 车辆配置 ——

data class Vehicle(
    val vehicleId: String,
    val createTime: Long,
    val name: String,
    val brand: String = "",
    val model: String = "",
    val fuelType: FuelType = FuelType.FUEL,
    val tankCapacity: Double = 0.0,
    val minDeltaKm: Double = 1.0,
    val lastValidFuel: Double? = null,

    val photoRef: String? = null,
)
