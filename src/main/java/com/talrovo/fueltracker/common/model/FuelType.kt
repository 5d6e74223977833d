/*
 * Three fuel types, each with a label, min/max fuel bounds, a low/high rate pair and a flag
 * enabling those rates.
 */
package com.talrovo.fueltracker.common.model

enum class FuelType(
    val label: String,
    val hardMinFuel: Double,
    val hardMaxFuel: Double,
    val rateLow: Double,
    val rateHigh: Double,
    val rateEnabled: Boolean
) {
    FUEL("燃油", 2.0, 20.0, 0.75, 3.0, true),
    HEV("轻混", 1.5, 12.0, 0.6, 3.0, true),
    /**
     * PHEV disables rates, so both rate values are zero.
     */
    PHEV("插混", 0.5, 15.0, 0.0, 0.0, false);

    val storage: String
        get() = name.lowercase()

    companion object {
        // Lowercases the input before matching lowercase names, so "Hev" yields HEV; null or
        // unknown input falls back to FUEL.
        fun fromStorage(value: String?): FuelType =
            FuelType.entries.firstOrNull { it.storage == value?.lowercase() } ?: FUEL
    }
}
