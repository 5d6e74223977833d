/*
 * Defines fixed text and button faces used by AppRoot's dialogs and main screen, each built once
 * as a composable lambda with its own constant key: the import conflict dialog title and its three
 * choices, the export vehicle dialog title with select-all and select-none, start and cancel
 * labels, an empty body and the large refuel button. None captures local values, so one instance
 * serves every composition. Every lambda that takes a RowScope ignores it.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import com.talrovo.fueltracker.common.ui.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors

/**
 * AppRoot 用的 composable lambda 单例缓存，
 * 避免重组时重新分配 lambda 对象。
 */
@Suppress("ktlint", "detekt")
internal object AppRootSingletons {
    /**
     * Emits no UI; usable wherever a composable slot must be supplied.
     */
    @JvmField
    val emptyButton: ComposableLambda = composableLambdaInstance(
        1623679739, false,
        @Composable { }
    )

    /**
     * Title 'data already exists'; Color.Unspecified lets the surrounding content colour apply, at
     * 17sp semibold.
     */
    @JvmField
    val conflictTitle: ComposableLambda = composableLambdaInstance(
        -1981631233, false,
        @Composable {
            Text(
                text = "数据已存在", color = Color.Unspecified,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
        })

    /**
     * Choice 'overwrite this vehicle' at 13sp in the primary colour, like 'merge records' below.
     */
    @JvmField
    val overrideLabel: ComposableLambda = composableLambdaInstance(
        -22636905, false,
        @Composable { _: RowScope ->
            Text(
                text = "覆盖本车", color = AppColors.Primary,
                fontSize = 13.sp
            )
        })

    @JvmField
    val mergeLabel: ComposableLambda = composableLambdaInstance(
        316064782, false,
        @Composable { _: RowScope ->
            Text(
                text = "合并记录", color = AppColors.Primary,
                fontSize = 13.sp
            )
        })

    /**
     * 'Abandon this vehicle' is the one choice drawn in RedText.
     */
    @JvmField
    val abandonLabel: ComposableLambda = composableLambdaInstance(
        1359852751, false,
        @Composable { _: RowScope ->
            Text(
                text = "放弃本车", color = AppColors.RedText,
                fontSize = 13.sp
            )
        })

    /**
     * 'Start import' keeps the default font size, unlike the 13sp choices above.
     */
    @JvmField
    val startImportLabel: ComposableLambda = composableLambdaInstance(
        584141232, false,
        @Composable { _: RowScope ->
            Text(
                text = "开始导入", color = AppColors.Primary
            )
        })

    /**
     * exportCancelLabel and cancelLabel draw the same text but have separate keys, so each call site keeps its
     * own slot.
     */
    @JvmField
    val exportCancelLabel: ComposableLambda = composableLambdaInstance(
        1010695730, false,
        @Composable { _: RowScope ->
            Text(
                text = "取消", color = AppColors.TextSecondary
            )
        })

    @JvmField
    val cancelLabel: ComposableLambda = composableLambdaInstance(
        305379521, false,
        @Composable { _: RowScope ->
            Text(
                text = "取消", color = AppColors.TextSecondary
            )
        })

    /**
     * Export dialog title 'choose vehicles to export', styled the same as conflictTitle.
     */
    @JvmField
    val exportTitle: ComposableLambda = composableLambdaInstance(
        1906180316, false,
        @Composable {
            Text(
                text = "选择要导出的车辆", color = Color.Unspecified,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
        })

    /**
     * 'Select all' in the primary colour; selectNoneLabel below uses the secondary text colour,
     * both at 12sp.
     */
    @JvmField
    val selectAllLabel: ComposableLambda = composableLambdaInstance(
        -169287904, false,
        @Composable { _: RowScope ->
            Text(
                text = "全选", color = AppColors.Primary,
                fontSize = 12.sp
            )
        })

    @JvmField
    val selectNoneLabel: ComposableLambda = composableLambdaInstance(
        -1232382903, false,
        @Composable { _: RowScope ->
            Text(
                text = "全不选", color = AppColors.TextSecondary,
                fontSize = 12.sp
            )
        })

    /**
     * Face of the refuel button: a fixed 220 by 48 dp box centring white bold 20sp 'refuel' text.
     */
    @JvmField
    val fuelButtonLabel: ComposableLambda = composableLambdaInstance(
        1503988133, false,
        @Composable {
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(48.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加油", color = Color.White,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
        })
}
