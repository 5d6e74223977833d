package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$VehicleEditScreenKt {

    /**
     * Edit screen's back icon, backed by INSTANCE, which runs $classId 0.
     */
    public static final ComposableLambdaImpl lambda_1 = new ComposableLambdaImpl(-1547856802, false, ComposableSingletons$VehicleEditScreenKt$lambda_1$1.INSTANCE);
}
