package com.talrovo.fueltracker.common.model

/**
 * 车辆编辑草稿：内存中暂存未保存的编辑状态。
 */
data class VehicleDraft(
  val vehicleId: String,
  val name: String,
  val fuelType: FuelType,
  val tankText: String,
  val photo: PendingPhoto? = null
)
