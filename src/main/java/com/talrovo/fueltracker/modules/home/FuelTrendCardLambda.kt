/*
 * Builds three Compose screens by emitting layout nodes straight through a ComposerImpl instead of
 * calling layout composables. The file-wide suppression lets it reach Compose members that are
 * otherwise internal, such as ComposerImpl, materialize and maybeCachedBoxMeasurePolicy. One class
 * implements a two-argument function that takes a composer and change flags and picks a branch by
 * classId. It keeps three untyped fields that each branch casts to its own types. Each layout node
 * opens with startReusableNode, then has its measure policy, composition locals, key hash and
 * modifier set, then gets its children, and closes with endNode.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.ui.FuelLineChart
import com.talrovo.fueltracker.common.ui.PeriodChips
import com.talrovo.fueltracker.common.ui.compose
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.calc.StatsCalculator
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors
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
class FuelTrendCardLambda(
    val points: Any?,
    val selectedIndex: Any?,
    val onSelect: Any?,
    val classId: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Builds the statistics-header variant by passing classId 2, so the else branch runs. The
     * arguments are reordered on the way through: period goes to points, snapshot to selectedIndex
     * and function to onSelect, which matches the casts in that branch.
     */
    constructor(
        period: StatPeriod,
        function: (StatPeriod) -> Unit,
        snapshot: StatisticsFacade.Snapshot?,
    ) : this(period, snapshot, function, 2)

    /**
     * Expects composerArg to be a ComposerImpl and changedArg to be a Number, and throws
     * ClassCastException otherwise. The field casts inside each branch also throw if the stored
     * values do not match the types that classId implies.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        // Only 0 and 1 are matched explicitly, so every other classId, not just 2, renders the
        // statistics header.
        when (classId) {
            0 -> {
                // Each startReusableNode below must be closed by endNode() and each
                // startReplaceGroup by endReplaceGroup(). If any pair gets out of balance, the slot table
                // is corrupted for every later sibling.
                val composer = composerArg as ComposerImpl
                // When the low two bits of the change flags equal 2 and the composer allows
                // skipping, the whole card is skipped and the previously emitted nodes are kept as
                // they are.
                if (((changedArg as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // This one fillMaxWidth modifier is shared by the outer column, the
                    // placeholder box, the chart and the date-label row.
                    val fillWidth = Modifier.fillMaxWidth()
                    val chartPoints = points as List<StatsCalculator.ChartPoint>
                    // A null selection is passed through unchanged to FuelLineChart, together with
                    // the callback.
                    val selected = selectedIndex as Int?
                    val onPointSelect = onSelect as (Int?) -> Unit

                    // The measure policy, key hash, locals and materialized modifier are all read
                    // before startReusableNode, so they belong to the parent group rather than to
                    // the node being opened.
                    val columnPolicy = composer.compose { columnMeasurePolicy(Arrangement.Top, Alignment.Start) }
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalMap
                    // materialize resolves any composed modifier elements against the current
                    // composition before the modifier is stored on the node.
                    val columnModifier = composer.materialize(fillWidth)
                    val constructor = ComposeUiNode.Constructor
                    // On first composition a new layout node is created; on recomposition the node
                    // already in the slot table is reused and only updated.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    // Updater.set writes a value to the node only when it differs from the value
                    // remembered from the last pass, so unchanged policies and locals cost no node
                    // update.
                    Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // Store the composite key hash on the node when it is new or the hash changed
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(columnModifier, setModifier)

                    // The title row is opened as a child of the column, and endNode on its line
                    // closes it before the spacer below.
                    val titleRowPolicy = composer.compose { rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically) }
                    val titleRowKeyHash = composer.compoundKeyHash
                    val titleRowLocals = composer.currentCompositionLocalMap
                    val titleRowModifier = composer.materialize(Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(titleRowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(titleRowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != titleRowKeyHash) {
                        composer.updateRememberedValue(titleRowKeyHash)
                        composer.apply(titleRowKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(titleRowModifier, setModifier)
                    // The secondary text colour is read once and used for the title, the count,
                    // the placeholder and both date labels.
                    val secondaryColor = AppColors.TextSecondary
                    composer.compose { Text("油耗趋势", color = secondaryColor, fontSize = 14.sp) }
                    // A weighted spacer fills the free width, which pushes the count label to the
                    // row's right end.
                    composer.compose { Spacer(with(RowScopeInstance) { Modifier.weight(1f) }) }
                    composer.compose {
                        // With 5 points this reads "近 5 次 L/100km"; with an empty list only the
                        // unit is shown.
                        Text(if (chartPoints.isEmpty()) "L/100km" else "近 ${chartPoints.size} 次 L/100km",
                            color = secondaryColor, fontSize = 12.sp)
                    }
                    // Closes the title row, so the following spacer and chart become children of
                    // the outer column.
                    composer.endNode()
                    composer.compose { Spacer(Modifier.height(10.dp)) }
                    // Fewer than two points cannot form a line: with 1 point the title still
                    // reports a count of 1, but the placeholder box is drawn instead of the chart.
                    if (chartPoints.size < 2) {
                        // The two branches use different group keys, so switching between
                        // placeholder and chart replaces the group's nodes instead of trying to
                        // reuse nodes of the other shape.
                        composer.startReplaceGroup(-628108824)
                        // The placeholder uses the same 90.dp height as the chart, so the card
                        // keeps its height when data drops below two points.
                        val boxModifier = fillWidth.height(90.dp)
                        val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                        val boxKeyHash = composer.compoundKeyHash
                        val boxLocals = composer.currentCompositionLocalMap
                        val boxMaterialized = composer.materialize(boxModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(boxPolicy, setMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(boxLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                            composer.updateRememberedValue(boxKeyHash)
                            composer.apply(boxKeyHash, setKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(boxMaterialized, setModifier)
                        // The message is the box's only child, centred by the box measure policy
                        // built above.
                        composer.compose { Text("数据不足，暂无法绘制趋势", color = secondaryColor, fontSize = 13.sp) }
                        // The box node must be closed before endReplaceGroup; swapping these two
                        // calls unbalances the slot table.
                        composer.endNode()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-627721758)
                        // FuelLineChart is called with this composer and its own change flags, so
                        // it emits its nodes directly inside this replace group.
                        FuelLineChart(chartPoints, selected, onPointSelect, fillWidth.height(90.dp), composer,
                            3072)
                        composer.compose { Spacer(Modifier.height(6.dp)) }
                        // The date-label row is inset from the start by 34.dp while still filling
                        // the remaining width.
                        val labelsModifier = fillWidth.padding(start = 34.dp)
                        val labelsPolicy = composer.compose { rowMeasurePolicy(Arrangement.Start, Alignment.Top) }
                        val labelsKeyHash = composer.compoundKeyHash
                        val labelsLocals = composer.currentCompositionLocalMap
                        val labelsMaterialized = composer.materialize(labelsModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(labelsPolicy, setMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(labelsLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != labelsKeyHash) {
                            composer.updateRememberedValue(labelsKeyHash)
                            composer.apply(labelsKeyHash, setKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(labelsMaterialized, setModifier)
                        // This branch runs only with at least two points, so first() and last()
                        // cannot fail. The timestamp is read as epoch milliseconds and formatted
                        // as month-day in the default time zone.
                        val firstDate = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(chartPoints.first().timestamp))
                        composer.compose { Text(firstDate, color = secondaryColor, fontSize = 11.sp) }
                        // The weighted spacer places the first date at the left edge and the last
                        // date at the right edge.
                        composer.compose { Spacer(with(RowScopeInstance) { Modifier.weight(1f) }) }
                        val lastDate = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(chartPoints.last().timestamp))
                        composer.compose { Text(lastDate, color = secondaryColor, fontSize = 11.sp) }
                        // Closes the label row; the chart and spacer above were emitted straight
                        // into the outer column.
                        composer.endNode()
                        composer.endReplaceGroup()
                    }
                    // Closes the outer column opened at the start of the branch, which balances
                    // the first startReusableNode.
                    composer.endNode()
                }
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                val changed = (changedArg as Number).toInt()
                val start = Alignment.Start
                // The same skip rule as the trend card applies here: unchanged flags plus a
                // skipping composer keep the previous mapping list.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Caps the list at 400.dp tall and scrolls past that height.
                    // rememberScrollState keeps the scroll position across recompositions.
                    val scrollModifier = Modifier.heightIn(max = 400.dp)
                        .verticalScroll(composer.compose { rememberScrollState() })
                    val table = points as PendingTable
                    val preview = selectedIndex as Preview
                    // The map is keyed by column index, and any column missing from it counts as
                    // IGNORE further down.
                    val roleMap = onSelect as MutableState<Map<Int, BackupFacade.FieldRole>>

                    // Start alignment is shared by this outer column and by the text column inside
                    // each row.
                    val columnPolicy = composer.compose { columnMeasurePolicy(Arrangement.Top, start) }
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalMap
                    val columnModifier = composer.materialize(scrollModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(columnModifier, ComposeUiNode.SetModifier)
                    composer.compose {
                        Text(
                            "未能自动识别以下列，请按样例值指认字段。单位已保留，例如 45L 是加油升数、7.8元/L 是单价。",
                            color = AppColors.TextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    // The same 6-unit gap is used for the spacers around the list and for each
                    // row's vertical padding.
                    val gap = 6f
                    composer.compose { Spacer(Modifier.height(gap.dp)) }
                    // One replace group wraps the whole loop, so the number of rows may change
                    // between passes without disturbing the nodes after the loop.
                    composer.startReplaceGroup(-1453836466)
                    table.columns.forEach { item ->
                        val column = item as TableColumn
                        // Each column of the pending table gets one full-width row holding a text
                        // column and a role picker.
                        val rowModifier = Modifier.fillMaxWidth().padding(vertical = gap.dp)
                        val rowPolicy = composer.compose { rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically) }
                        val rowKeyHash = composer.compoundKeyHash
                        val rowLocals = composer.currentCompositionLocalMap
                        val rowMaterialized = composer.materialize(rowModifier)
                        val constructor = ComposeUiNode.Constructor
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                        Updater<ComposeUiNode>(composer).set(rowPolicy, setMeasurePolicy)
                        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                        Updater<ComposeUiNode>(composer).set(rowLocals, setLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            composer.updateRememberedValue(rowKeyHash)
                            composer.apply(rowKeyHash, setKeyHash)
                        }
                        val setModifier = ComposeUiNode.SetModifier
                        Updater<ComposeUiNode>(composer).set(rowMaterialized, setModifier)

                        // The weight lets the text column take all the width that the role picker
                        // leaves over.
                        val textModifier = with(RowScopeInstance) { Modifier.weight(1f) }
                        val textPolicy = composer.compose { columnMeasurePolicy(Arrangement.Top, start) }
                        val textKeyHash = composer.compoundKeyHash
                        val textLocals = composer.currentCompositionLocalMap
                        val textMaterialized = composer.materialize(textModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(textPolicy, setMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(textLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != textKeyHash) {
                            composer.updateRememberedValue(textKeyHash)
                            composer.apply(textKeyHash, setKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(textMaterialized, setModifier)
                        // A blank header falls back to a 1-based position, so a blank header on
                        // index 0 shows "第 1 列".
                        var header = column.header
                        val index = column.index
                        if (header.isBlank()) {
                            header = "第 ${index + 1} 列"
                        }
                        composer.compose { Text(header, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                        composer.compose {
                            // The samples ["45L", "50L"] show as "45L / 50L"; an empty or
                            // all-blank list joins to a blank string and shows the no-samples
                            // placeholder instead.
                            Text(column.samples.joinToString(" / ").ifBlank { "（无样例值）" },
                                color = AppColors.TextSecondary, fontSize = 12.sp)
                        }
                        // Closes the text column so that the picker becomes its sibling in the
                        // row, not its child.
                        composer.endNode()
                        // The lookup uses the column's own index, not its position in the list,
                        // and falls back to IGNORE for unmapped columns.
                        val chosen = roleMap.value[index] ?: BackupFacade.FieldRole.IGNORE
                        composer.startReplaceGroup(1610944794)
                        // The callback is rebuilt when the state object differs by equality or the
                        // column differs by identity; changedInstance compares references only.
                        val invalid = composer.changed(roleMap) or composer.changedInstance(column)
                        // On first composition the slot holds Composer.Empty, which also forces
                        // the callback to be created.
                        var onRoleSelect = composer.rememberedValue()
                        if (invalid || onRoleSelect == Composer.Empty) {
                            // The callback assigns a new map with this column's entry added or
                            // replaced instead of mutating the old one, so the MutableState
                            // registers the write and readers recompose.
                            onRoleSelect = { role: BackupFacade.FieldRole ->
                                roleMap.value = roleMap.value + (column.index to role)
                            }
                            composer.updateRememberedValue(onRoleSelect)
                        }
                        composer.endReplaceGroup()
                        // The picker shows the current role and reports a choice through the
                        // remembered callback.
                        FieldRolePicker(chosen, onRoleSelect as (BackupFacade.FieldRole) -> Unit, composer, 0)
                        // Closes this column's row and balances the startReusableNode at the top
                        // of the loop body.
                        composer.endNode()
                    }
                    composer.endReplaceGroup()
                    composer.compose { Spacer(Modifier.height(gap.dp)) }
                    // The summary under the list comes from the preview, not from the role map.
                    val recordCount = preview.recordCount
                    composer.compose {
                        Text(
                            when {
                                // A zero count shows a prompt asking for the odometer and
                                // fuel-volume fields instead of a summary.
                                recordCount == 0 -> "请先指定「表显里程」与「加油升数」"
                                else -> "将导入 $recordCount 条记录，里程 ${Fmt.decimal(preview.minOdometer, 0)} → ${Fmt.decimal(preview.maxOdometer, 0)} km，油量合计 ${Fmt.decimal(preview.totalVolume, 1)} L"
                            },
                            color = AppColors.Primary, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    // Closes the scrolling column, which balances the node opened before the hint
                    // text.
                    composer.endNode()
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                // The statistics header follows the same skip rule as the other two branches.
                if (((changedArg as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // These casts mirror the argument order that the secondary constructor stores.
                    val period = points as StatPeriod
                    val onPeriodChange = onSelect as (StatPeriod) -> Unit
                    val snapshot = selectedIndex as StatisticsFacade.Snapshot?

                    val columnPolicy = composer.compose { columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally) }
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalMap
                    val columnModifier = composer.materialize(Modifier.fillMaxWidth())
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(columnModifier, ComposeUiNode.SetModifier)
                    // Every StatPeriod entry becomes a chip, and the current period and change
                    // callback are passed through unchanged.
                    PeriodChips(StatPeriod.entries, period, onPeriodChange, null, composer, 0)
                    composer.compose { Spacer(Modifier.height(8.dp)) }
                    // An average of 7.856 becomes "7.86". A null snapshot, null stats or null
                    // avgFuel shows "--" instead.
                    AvgFuelValue(
                        snapshot?.stats?.avgFuel?.let { String.format(Locale.CHINA, "%.2f", it.toDouble()) } ?: "--",
                        composer, 48)
                    // Closes the centred column, which is the only node this branch opens.
                    composer.endNode()
                }
            }
        }
    }
}
