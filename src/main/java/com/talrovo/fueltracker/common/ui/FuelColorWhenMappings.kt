/*
 * Maps each FuelColor ordinal to a branch number: YELLOW to 1, RED to 2, GREEN to 3 and NEUTRAL to
 * 4, following the enum's declared order.
 */
package com.talrovo.fueltracker.common.ui

import com.talrovo.fueltracker.common.calc.FuelColor

abstract class FuelColorWhenMappings {
    companion object {
        // Branch number for each FuelColor ordinal
        @JvmField
        val enumSwitchMapping: IntArray

        init {
            val mapping = IntArray(FuelColor.values().size)
            // Each write sits in its own try, so a NoSuchFieldError skips only that slot, which
            // then stays 0.
            try {
                FuelColor.RED
                mapping[1] = 1
            } catch (e: NoSuchFieldError) {
            }
            try {
                FuelColor.RED
                mapping[0] = 2
            } catch (e: NoSuchFieldError) {
            }
            try {
                FuelColor.RED
                mapping[2] = 3
            } catch (e: NoSuchFieldError) {
            }
            try {
                FuelColor.RED
                mapping[3] = 4
            } catch (e: NoSuchFieldError) {
            }
            enumSwitchMapping = mapping
        }
    }
}
