/*
 * One-argument callbacks that each write the captured MutableState, with classId choosing how the
 * argument is cast and turned into the new value: toggling an id in a set, toggling a month,
 * opening a record editor, storing a flag, size or text, filtering digits, or running a stored
 * action.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.talrovo.fueltracker.common.model.FuelRecord

class AppRootStateCallback(
    private val state: MutableState<Any?>,
    private val classId: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST", "UNUSED_VARIABLE")
    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> {
                val vehicleId = argument as String
                state.value =
                    if (vehicleId in (state.value as Set<String>))
                        (state.value as Set<String>) - vehicleId
                    else (state.value as Set<String>) + vehicleId
            }
            1 -> {
                val month = argument as Int
                // Picking the selected month clears it: 3 then 3 gives null, 3 then 5 gives 5.
                state.value = if ((state.value as Int?) == month) null else month
            }
            2 -> {
                val record = argument as FuelRecord
                state.value = Route.RecordEdit(record.id)
                Unit
            }
            3 -> {
                val pressPosition = argument as Offset
                state.value = null
            }
            4 -> {
                // Here state must hold a zero-argument function; it is called, not replaced.
                val pressPosition = argument as Offset
                (state.value as () -> Unit).invoke()
            }
            5 -> {
                val pressPosition = argument as Offset
                (state.value as () -> Unit).invoke()
            }
            6 -> state.value = argument as Boolean
            7 -> {
                val input = argument as String
                // Digits only, at most 7: '12a.345678' becomes '1234567'.
                state.value = input.filter { it.isDigit() }.take(7)
            }
            8 -> state.value = argument as IntSize
            9 -> state.value = argument as String?
            10 -> {
                val value = argument as String
                state.value = value
            }
            else -> {
                val input = argument as String
                // Digits only, at most 3: '9x87' becomes '987'.
                state.value = input.filter { it.isDigit() }.take(3)
            }
        }
        return Unit
    }
}
