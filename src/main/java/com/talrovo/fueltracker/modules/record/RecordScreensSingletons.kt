/*
 * Holds fixed composable lambdas for the record screens. Each is created once as a property of
 * this object, so callers reuse the same instance rather than building a new lambda at each
 * composition.
 */
package com.talrovo.fueltracker.modules.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors

object RecordScreensSingletons {
    /**
     * The RowScope receiver lets this fit slots that take row content; statsLabel, parseLabel and
     * clearLabel share the 14 sp size.
     */
    val statsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "统计", fontSize = 14.sp)
    }

    /**
     * Adds 80 dp of blank height; the LazyItemScope receiver lets it serve as a lazy-list item's
     * content.
     */
    val listEndSpace: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(80.dp))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = AppColors.TextSecondary)
    }

    /**
     * It has no receiver, unlike the labels, so it fits a plain composable slot; its text is an
     * example input sentence.
     */
    val sentencePlaceholder: @Composable () -> Unit = {
        Text(text = "如：加了45升，372块，里程12800", fontSize = 12.sp)
    }

    val parseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "解析", fontSize = 14.sp)
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text(text = "清除", fontSize = 14.sp)
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "关闭")
    }

    val statsTitle: @Composable () -> Unit = {
        Text(text = "加油统计", fontWeight = FontWeight.Bold)
    }
}
