@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Arrangement
import com.talrovo.fueltracker.common.ui.FillWholeMaxWidth
import androidx.compose.foundation.layout.RowScopeInstance
import com.talrovo.fueltracker.common.ui.Spacer
import com.talrovo.fueltracker.common.ui.columnMeasurePolicy
import com.talrovo.fueltracker.common.ui.height_3ABfNKs
import com.talrovo.fueltracker.common.ui.heightIn_VpY3zN4
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import com.talrovo.fueltracker.common.ui.padding_VpY3zN4
import com.talrovo.fueltracker.common.ui.padding_qDBjuR0
import com.talrovo.fueltracker.common.ui.rowMeasurePolicy
import com.talrovo.fueltracker.common.ui.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.talrovo.fueltracker.common.ui.Text__4IGK_g
import com.talrovo.fueltracker.common.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import com.talrovo.fueltracker.common.ui.ComposerImpl
import com.talrovo.fueltracker.common.ui.currentCompositionLocalScope
import com.talrovo.fueltracker.common.ui.end
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talrovo.fueltracker.common.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import com.talrovo.fueltracker.common.ui.FuelLineChart
import com.talrovo.fueltracker.common.ui.PeriodChips
import com.talrovo.fueltracker.common.ui.Trace
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.ui.AppColors
import com.talrovo.fueltracker.common.util.Fmt
import com.talrovo.fueltracker.modules.backup.BackupFacade
import com.talrovo.fueltracker.modules.backup.PendingTable
import com.talrovo.fueltracker.modules.backup.Preview
import com.talrovo.fueltracker.modules.backup.TableColumn
import com.talrovo.fueltracker.modules.statistics.StatisticsFacade
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Composable lambda bodies selected by [classId]:
 * 0 draws the fuel trend card, 1 the column mapping list of a backup import,
 * anything else the statistics header with period chips and average consumption.
 */
class `AppRootKt$FuelTrendCard$1`(
    val points: Any?,
    val selectedIndex: Any?,
    val onSelect: Any?,
    val classId: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Packs the statistics header arguments into the shared fields as classId 2. The period goes
     * into points, the snapshot into selectedIndex and the callback into onSelect, and the else
     * branch of invoke casts them back in that same order.
     */
    constructor(
        period: StatPeriod,
        function: (StatPeriod) -> Unit,
        snapshot: StatisticsFacade.Snapshot?,
    ) : this(period, snapshot, function, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        when (classId) {
            0 -> {
                // Each startReusableNode below must be closed by end(true) and each
                // startReplaceGroup by end(false). If any pair gets out of balance, the slot table
                // is corrupted for every later sibling.
                val composer = composerArg as ComposerImpl
                if (((changedArg as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val fillWidth = FillWholeMaxWidth
                    val chartPoints = points as List<StatsCalculator.ChartPoint>
                    // A null selection means no point is highlighted.
                    val selected = selectedIndex as Int?
                    val onPointSelect = onSelect as (Int?) -> Unit

                    val columnPolicy = columnMeasurePolicy(Alignment.Start, composer, 0)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnModifier = materializeModifier(composer, fillWidth)
                    val constructor = ComposeUiNode.Constructor
                    // On first composition the node is created; on recomposition the node already
                    // at this slot is reused.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // Store the composite key hash on the node when it is new or the hash changed
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)

                    val titleRowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, composer, 48)
                    val titleRowKeyHash = composer.compoundKeyHash
                    val titleRowLocals = composer.currentCompositionLocalScope()
                    val titleRowModifier = materializeModifier(composer, Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, titleRowPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, titleRowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != titleRowKeyHash) {
                        composer.updateRememberedValue(titleRowKeyHash)
                        composer.apply(titleRowKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, titleRowModifier, setModifier)
                    val secondaryColor = AppColors.TextSecondary
                    Text__4IGK_g("油耗趋势", null, secondaryColor, Trace.getSp(14), null, 0L, null, 0L, 0, false, 0, 0,
                        null, composer, 3078, 0, 131058)
                    // A weighted spacer takes up the leftover width, which pushes the next label
                    // to the far end of the row.
                    Spacer(composer, with(RowScopeInstance) { Modifier.weight(1f) })
                    // The plain unit is shown for an empty list. Otherwise the size is included,
                    // e.g. 8 points gives "近 8 次 L/100km".
                    Text__4IGK_g(if (chartPoints.isEmpty()) "L/100km" else "近 ${chartPoints.size} 次 L/100km", null,
                        secondaryColor, Trace.getSp(12), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0,
                        131058)
                    // Closes the title row, so the following children go back into the outer
                    // column.
                    composer.end(true)
                    Spacer(composer, Modifier.height_3ABfNKs(10f))
                    // With zero or one point there is no segment to draw, so a 90-high placeholder
                    // box takes the same space as the chart.
                    if (chartPoints.size < 2) {
                        // The two branches use distinct replace group keys so switching between
                        // placeholder and chart does not reuse the other branch's slots.
                        composer.startReplaceGroup(-628108824)
                        val boxModifier = fillWidth.height_3ABfNKs(90f)
                        val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                        val boxKeyHash = composer.compoundKeyHash
                        val boxLocals = composer.currentCompositionLocalScope()
                        val boxMaterialized = materializeModifier(composer, boxModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, boxPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, boxLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                            composer.updateRememberedValue(boxKeyHash)
                            composer.apply(boxKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, boxMaterialized, setModifier)
                        Text__4IGK_g("数据不足，暂无法绘制趋势", null, secondaryColor, Trace.getSp(13), null, 0L, null,
                            0L, 0, false, 0, 0, null, composer, 3078, 0, 131058)
                        // The first end closes the box node, the second closes the replace group.
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-627721758)
                        FuelLineChart(chartPoints, selected, onPointSelect, fillWidth.height_3ABfNKs(90f), composer,
                            3072)
                        Spacer(composer, Modifier.height_3ABfNKs(6f))
                        val labelsModifier = fillWidth.padding_qDBjuR0(start = 34f)
                        val labelsPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
                        val labelsKeyHash = composer.compoundKeyHash
                        val labelsLocals = composer.currentCompositionLocalScope()
                        val labelsMaterialized = materializeModifier(composer, labelsModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, labelsPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, labelsLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != labelsKeyHash) {
                            composer.updateRememberedValue(labelsKeyHash)
                            composer.apply(labelsKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, labelsMaterialized, setModifier)
                        // The list has at least two points here, so first() and last() cannot
                        // throw. The formatter is built on every recomposition and prints
                        // month-day only, e.g. "03-07".
                        val firstDate = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(chartPoints.first().timestamp))
                        Text__4IGK_g(firstDate, null, secondaryColor, Trace.getSp(11), null, 0L, null, 0L, 0, false, 0,
                            0, null, composer, 3072, 0, 131058)
                        Spacer(composer, with(RowScopeInstance) { Modifier.weight(1f) })
                        val lastDate = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(chartPoints.last().timestamp))
                        Text__4IGK_g(lastDate, null, secondaryColor, Trace.getSp(11), null, 0L, null, 0L, 0, false, 0,
                            0, null, composer, 3072, 0, 131058)
                        composer.end(true)
                        composer.end(false)
                    }
                    // Closes the outer column opened at the top of this branch.
                    composer.end(true)
                }
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                val start = Alignment.Start
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The max height of 400 gives the scroll container a bounded height, so long
                    // column lists scroll instead of growing the dialog.
                    val scrollModifier = Modifier.heightIn_VpY3zN4(max = 400f)
                        .verticalScroll(rememberScrollState(composer))
                    val table = points as PendingTable
                    val preview = selectedIndex as Preview
                    // Maps column index to chosen role. Columns with no entry count as IGNORE.
                    val roleMap = onSelect as MutableState<Map<Int, BackupFacade.FieldRole>>

                    val columnPolicy = columnMeasurePolicy(start, composer, 0)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnModifier = materializeModifier(composer, scrollModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, columnModifier, ComposeUiNode.SetModifier)
                    Text__4IGK_g(
                        "未能自动识别以下列，请按样例值指认字段。单位已保留，例如 45L 是加油升数、7.8元/L 是单价。",
                        null, AppColors.TextSecondary, Trace.getSp(12), null, 0L, null, Trace.getSp(18), 0, false, 0,
                        0, null, composer, 3078, 6, 130034)
                    val gap = 6f
                    Spacer(composer, Modifier.height_3ABfNKs(gap))
                    // One replace group wraps the loop, so the number of rows can change between
                    // compositions without shifting the groups that follow.
                    composer.startReplaceGroup(-1453836466)
                    table.columns.forEach { item ->
                        val column = item as TableColumn
                        val rowModifier = FillWholeMaxWidth.padding_VpY3zN4(vertical = gap)
                        val rowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, composer, 48)
                        val rowKeyHash = composer.compoundKeyHash
                        val rowLocals = composer.currentCompositionLocalScope()
                        val rowMaterialized = materializeModifier(composer, rowModifier)
                        val constructor = ComposeUiNode.Constructor
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                        AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                        AnchoredGroupPath.set_impl(composer, rowLocals, setLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            composer.updateRememberedValue(rowKeyHash)
                            composer.apply(rowKeyHash, setKeyHash)
                        }
                        val setModifier = ComposeUiNode.SetModifier
                        AnchoredGroupPath.set_impl(composer, rowMaterialized, setModifier)

                        val textModifier = with(RowScopeInstance) { Modifier.weight(1f) }
                        val textPolicy = columnMeasurePolicy(start, composer, 0)
                        val textKeyHash = composer.compoundKeyHash
                        val textLocals = composer.currentCompositionLocalScope()
                        val textMaterialized = materializeModifier(composer, textModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, textPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, textLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != textKeyHash) {
                            composer.updateRememberedValue(textKeyHash)
                            composer.apply(textKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, textMaterialized, setModifier)
                        var header = column.header
                        val index = column.index
                        // A blank header is replaced by a 1-based position, e.g. index 0 shows "第
                        // 1 列".
                        if (header.isBlank()) {
                            header = "第 ${index + 1} 列"
                        }
                        Text__4IGK_g(header, null, 0L, Trace.getSp(13), FontWeight.Medium, 0L, null, 0L, 0, false, 0,
                            0, null, composer, 199680, 0, 131030)
                        // An empty samples list, or samples that are all blank, join to a blank
                        // string and show the placeholder instead.
                        Text__4IGK_g(column.samples.joinToString(" / ").ifBlank { "（无样例值）" }, null,
                            AppColors.TextSecondary, Trace.getSp(12), null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 3072, 0, 131058)
                        composer.end(true)
                        val chosen = roleMap.value[index] ?: BackupFacade.FieldRole.IGNORE
                        composer.startReplaceGroup(1610944794)
                        // The remembered callback is rebuilt when the state holder or the column
                        // instance changes. Otherwise it would keep writing for a stale column.
                        val invalid = composer.changed(roleMap) or composer.changedInstance(column)
                        var onRoleSelect = composer.rememberedValue()
                        if (invalid || onRoleSelect == Composer.Empty) {
                            // Assigns a new map instead of mutating the old one, so the state sees
                            // a new value and recomposes. Picking a role again for the same index
                            // replaces the earlier entry.
                            onRoleSelect = { role: BackupFacade.FieldRole ->
                                roleMap.value = roleMap.value + (column.index to role)
                            }
                            composer.updateRememberedValue(onRoleSelect)
                        }
                        composer.end(false)
                        // Closes the row for this column after the role picker has been placed at
                        // its end.
                        FieldRolePicker(chosen, onRoleSelect as (BackupFacade.FieldRole) -> Unit, composer, 0)
                        composer.end(true)
                    }
                    // Matches the replace group opened before the loop. It must run even when
                    // there are no columns.
                    composer.end(false)
                    Spacer(composer, Modifier.height_3ABfNKs(gap))
                    val recordCount = preview.recordCount
                    Text__4IGK_g(
                        when {
                            // A record count of zero is taken to mean the required fields are not
                            // mapped yet, so a prompt is shown instead of the summary.
                            recordCount == 0 -> "请先指定「表显里程」与「加油升数」"
                            else -> "将导入 $recordCount 条记录，里程 ${Fmt.decimal(preview.minOdometer, 0)} → ${Fmt.decimal(preview.maxOdometer, 0)} km，油量合计 ${Fmt.decimal(preview.totalVolume, 1)} L"
                        },
                        null, AppColors.Primary, Trace.getSp(12), null, 0L, null, Trace.getSp(18), 0, false, 0, 0,
                        null, composer, 3072, 6, 130034)
                    composer.end(true)
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                if (((changedArg as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val period = points as StatPeriod
                    val onPeriodChange = onSelect as (StatPeriod) -> Unit
                    val snapshot = selectedIndex as StatisticsFacade.Snapshot?

                    val columnPolicy = columnMeasurePolicy(Alignment.CenterHorizontally, composer, 48)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnModifier = materializeModifier(composer, FillWholeMaxWidth)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, columnModifier, ComposeUiNode.SetModifier)
                    // All StatPeriod entries are offered as chips, in declaration order.
                    PeriodChips(StatPeriod.entries, period, onPeriodChange, null, composer, 0)
                    Spacer(composer, Modifier.height_3ABfNKs(8f))
                    AvgFuelValue(
                        snapshot?.stats?.avgFuel?.let { String.format(Locale.CHINA, "%.2f", it.toDouble()) } ?: "--",
                        composer, 48)
                    // Closes the header column.
                    composer.end(true)
                }
            }
        }
    }
}
