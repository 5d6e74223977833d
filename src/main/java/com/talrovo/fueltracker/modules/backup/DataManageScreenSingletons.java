/*
 * Keeps one composable lambda wrapping DataManageBackIcon, created once when the class loads.
 */
package com.talrovo.fueltracker.modules.backup;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class DataManageScreenSingletons {
    public static final ComposableLambdaImpl backIcon = new ComposableLambdaImpl(1414205368, false, DataManageBackIcon.INSTANCE);
}
