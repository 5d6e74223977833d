/*
 * Sorts fuel records by timestamp, breaking ties by createdAt and then by id.
 */
package com.talrovo.fueltracker.common.model

val recordOrder: Comparator<FuelRecord> =
    compareBy(FuelRecord::timestamp)
        .thenBy(FuelRecord::createdAt)
        .thenBy(FuelRecord::id)
