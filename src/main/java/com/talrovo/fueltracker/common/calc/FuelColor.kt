package com.talrovo.fueltracker.common.calc

/** Colour of a record row, chosen by AppViewModel.refresh. */
enum class FuelColor { RED, YELLOW, GREEN, NEUTRAL }
