/*
 * Two behaviours share this class, chosen by the constructor that was used. The table constructor
 * gives a preview estimator. Given a role map, it finds the odometer, volume, price and amount
 * columns, reads every row, and returns a Preview: the usable row count, the lowest and highest
 * odometer readings, and the total volume. The map constructor gives a lookup that returns the
 * column holding a given role, or null.
 */
package com.talrovo.fueltracker.modules.home

import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Preview

/**
 * [AppRoot] 内字段映射相关的单参回调，由 [classId] 区分：
 * 0 按列角色估算待导入表的预览；其他值按角色反查所在列号。
 */
internal class AppRootPreviewCallback private constructor(
    private val classId: Int,
    private val payload: Any,
) : (Any?) -> Any? {
    /** 捕获待导入表，用于估算预览。 */
    constructor(model: AppViewModel, table: PendingTable) : this(0, table)

    /** 捕获角色映射，用于反查列号。 */
    constructor(map: Map<Int, BackupFacade.FieldRole>) : this(1, map)

    override fun invoke(arg: Any?): Any? = when (classId) {
        0 -> {
            val table = payload as PendingTable
            val roles = arg as Map<Int, BackupFacade.FieldRole>
            // This returns the key of the first entry, in the map's iteration order, whose role
            // matches. If one role sits on several columns, only the first counts; null means no
            // column has the role.
            fun column(role: BackupFacade.FieldRole) =
                roles.entries.firstOrNull { it.value == role }?.key
            val odometerColumn = column(BackupFacade.FieldRole.ODOMETER)
            val volumeColumn = column(BackupFacade.FieldRole.VOLUME)
            val priceColumn = column(BackupFacade.FieldRole.PRICE)
            val amountColumn = column(BackupFacade.FieldRole.AMOUNT)
            // A preview needs an odometer column plus either a volume column or both price and
            // amount columns. Without them, a zero preview is returned and no row is read.
            if (odometerColumn == null || (volumeColumn == null && (priceColumn == null || amountColumn == null))) {
                Preview(0, 0.0, 0.0, 0.0)
            } else {
                var records = 0
                // Both bounds start at the opposite extreme, so the first accepted reading sets
                // both of them.
                var absoluteMin = Double.MAX_VALUE
                var absoluteMax = -Double.MAX_VALUE
                var powerSum = 0.0
                for (row in table.rows) {
                    val odometer = row.getOrNull(odometerColumn)?.let { BackupFacade.numberOf(it) }
                    val unitPrice = priceColumn?.let { row.getOrNull(it)?.let { s -> BackupFacade.numberOf(s) } }
                    val amount = amountColumn?.let { row.getOrNull(it)?.let { s -> BackupFacade.numberOf(s) } }
                    // 没有可用的加油量列时，用金额 / 单价推算
                    val volume = volumeColumn?.let { row.getOrNull(it)?.let { s -> BackupFacade.numberOf(s) } }
                        ?: if (unitPrice != null && unitPrice > 0 && amount != null && amount > 0) amount / unitPrice else null
                    // Volume is taken from amount divided by price only when the volume column is
                    // absent or gives null for this row. For example, an amount of 300 at a price
                    // of 7.5 gives 40. Rows shorter than a needed column yield null through
                    // getOrNull and are skipped.
                    if (odometer != null && volume != null && !(volume <= 0.0)) {
                        records++
                        powerSum += volume
                        absoluteMin = minOf(absoluteMin, odometer)
                        absoluteMax = maxOf(absoluteMax, odometer)
                    }
                }
                // When no row is accepted the bounds still hold their start values, so plain zeros
                // are returned instead.
                if (records == 0) Preview(0, 0.0, 0.0, 0.0)
                else Preview(records, absoluteMin, absoluteMax, powerSum)
            }
        }
        else -> {
            @Suppress("UNCHECKED_CAST")
            val mapping = payload as Map<Int, BackupFacade.FieldRole>
            val role = arg as BackupFacade.FieldRole
            // This is the same first-match rule as in the preview branch, applied to the captured
            // mapping.
            mapping.entries.firstOrNull { it.value == role }?.key
        }
    }
}
