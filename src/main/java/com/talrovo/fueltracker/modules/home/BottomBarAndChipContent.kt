/*
 * Composable bodies for the app root's bottom bar surface and its selectable chips, run as a
 * Function2 that receives the composer and changed flags. classId 0 wraps AppRootSlotContent's
 * navigation row in a card-coloured Surface, but only while selected is true; 1 draws a statistics
 * period chip, and any other id a fuel type chip. Chips use white semibold text when selected and
 * secondary-coloured normal text otherwise.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.ComposerImpl
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import com.talrovo.fueltracker.common.ui.compose
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talrovo.fueltracker.common.calc.StatPeriod
import com.talrovo.fueltracker.common.model.FuelType
import com.talrovo.fueltracker.common.ui.ThemeColors as AppColors

// Composable content for the AppRoot chrome bar and the period / fuel type chips; classId selects which.
class BottomBarAndChipContent : Function2<Any?, Any?, Unit> {
    val classId: Int
    val delegate: Any
    val selected: Boolean

    /**
     * Chip constructor: item must match classId, a StatPeriod for 1 and a FuelType for other ids,
     * or the cast in invoke throws.
     */
    constructor(item: Enum<*>, selected: Boolean, classId: Int) {
        this.classId = classId
        this.delegate = item
        this.selected = selected
    }

    /**
     * Bar constructor: classId is always 0 and the route state goes on to AppRootSlotContent.
     */
    constructor(selected: Boolean, state: MutableState<*>) {
        this.classId = 0
        this.selected = selected
        this.delegate = state
    }

    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                    val composer = p1 as ComposerImpl
                    val `$changed` = p2 as Int
                    // Skips only when the low two bits of $changed are 2 and the composer allows
                    // skipping, keeping the previous output; e.g. 2 may skip, while 1, which marks
                    // a forced call, always redraws.
                    if (`$changed` and 3 == 2 && composer.skipping == true) {
                        composer.skipToGroupEnd()
                    } else if (selected) {
                        composer.compose {
                        Surface(
                            color = AppColors.Card,
                            content = { AppRootSlotContent(1, delegate as MutableState<*>)() }
                        )
                        }
                    }
                }

            1 -> {
                    val composer = p1 as ComposerImpl
                    val `$changed` = p2 as Int
                    if (`$changed` and 3 == 2 && composer.skipping == true) {
                        composer.skipToGroupEnd()
                    } else {
                        composer.compose {
                        // Period chip: 14 by 7 dp padding at 13sp, slightly smaller than the fuel
                        // type chip's 16 by 8 dp at 14sp.
                        Text(
                text = (delegate as StatPeriod).label,
                modifier = Modifier
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (selected) Color.White else AppColors.TextSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
                        }
                    }
                }

            else -> {
                    val composer = p1 as ComposerImpl
                    val `$changed` = p2 as Int
                    if (`$changed` and 3 == 2 && composer.skipping == true) {
                        composer.skipToGroupEnd()
                    } else {
                        composer.compose {
                        Text(
                text = (delegate as FuelType).label,
                modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (selected) Color.White else AppColors.TextSecondary,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
                        }
                    }
                }

        }
    }
}
