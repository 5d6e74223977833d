/*
 * Renders one rounded chip for each index of a lazy list of stat periods and highlights the chip
 * whose period equals selectedPeriod. invoke reads the item scope, index, composer and changed
 * mask, folds in whether scope and index changed, and then either skips or emits a Surface. The
 * click handler is a PeriodChipSelectAction kept in the composer's remembered slot. It is rebuilt
 * only when onSelect or the period changes, so an unchanged chip keeps the same handler instance
 * across recompositions.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.common.ui

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.modules.home.BottomBarAndChipContent

/**
 * index must be valid for items. ComponentsCallback sizes the interval with list.size, so indices
 * stay in range.
 */
class PeriodChipsItemContent(
    val items: List<StatPeriod>,
    val selectedPeriod: StatPeriod?,
    val onSelect: (StatPeriod) -> Unit,
) : (Any?, Any?, Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        p4: Any?,
    ) {
        val scope = p1 as LazyItemScopeImpl
        val index = (p2 as Number).toInt()
        val composer = p3 as ComposerImpl
        val changed = (p4 as Number).toInt()
        // Record whether the item scope and index changed, so the chip can be skipped
        val scopeDirty =
            if ((changed and 6) == 0)
                (if (composer.changed(scope)) 4 else 2) or changed
            else changed
        val dirty =
            if ((changed and 48) == 0)
                scopeDirty or (if (composer.changed(index)) 32 else 16)
            else scopeDirty
        // Trace with p4 of 0 and neither scope nor index changed: dirty is 2 or 16 = 18, and 18
        // and 147 = 18, not 146. The chip is therefore recomposed, and skipping also needs bit 128
        // from the caller.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val period = items[index]
            composer.startReplaceGroup(-314047148)
            // A null selectedPeriod equals no item, so no chip is highlighted.
            val selected = period == selectedPeriod
            val cornerSize = CornerSize(50)
            val shape = RoundedCornerShape(cornerSize, cornerSize, cornerSize, cornerSize)
            val color =
                if (selected)
                    ThemeColors.Primary
                else
                    ThemeColors.Background
            composer.startReplaceGroup(266970154)
            val invalid = composer.changed(onSelect) or composer.changed(period)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been written, so the first composition
            // always creates the action.
            if (invalid || onClick === Composer.Empty) {
                onClick = PeriodChipSelectAction(onSelect, 0, period)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            composer.compose {
                Surface(
                    onClick as () -> Unit,
                    shape = shape,
                    color = color,
                    content = rememberComposableLambda(-519730054, true, BottomBarAndChipContent(period, selected, 1))
                        .asComposable(),
                )
            }
            composer.endReplaceGroup()
        }
    }
}
