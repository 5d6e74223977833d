/*
 * Click handler that calls onMove with index and its neighbour: index - 1 for direction 0,
 * otherwise index + 1.
 */
package com.talrovo.fueltracker.modules.vehicle

internal class VehicleOrderMove(
  private val onMove: (Int, Int) -> Unit,
  private val index: Int,
  // 0 表示上移一位，其他值表示下移一位
  private val direction: Int
) : () -> Unit {
  override fun invoke() {
    when (direction) {
      0 -> onMove(index, index - 1)
      else -> onMove(index, index + 1)
    }
  }
}
