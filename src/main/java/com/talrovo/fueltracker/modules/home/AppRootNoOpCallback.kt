/*
 * Returns Unit on every call without reading or changing any state.
 */
package com.talrovo.fueltracker.modules.home

/** ()->Unit：空操作回调。 */
internal class AppRootNoOpCallback : () -> Any? {
    override fun invoke(): Any? = Unit
}
