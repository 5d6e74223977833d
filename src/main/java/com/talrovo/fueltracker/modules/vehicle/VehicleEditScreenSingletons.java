package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class VehicleEditScreenSingletons {

    /**
     * Edit screen's back icon, backed by INSTANCE, which runs classId 0.
     */
    public static final ComposableLambdaImpl backIcon = new ComposableLambdaImpl(-1547856802, false, BackIconLambda.INSTANCE);
}
