/*
 * Three check outcomes; the warning and blocking ones carry a message.
 */
package com.talrovo.fueltracker.common.calc

sealed class Validation {
    data object Ok : Validation()
    data class WarnTank(val message: String) : Validation()
    data class Blocked(val message: String) : Validation()
}
