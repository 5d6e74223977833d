/*
 * Switches the current route by writing a fixed Route into shared Compose state.
 */
package com.talrovo.fueltracker.modules.home

import androidx.compose.runtime.MutableState

internal class SetRouteAction(
    private val route: Route,
    private val state: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        state.value = route
    }
}
