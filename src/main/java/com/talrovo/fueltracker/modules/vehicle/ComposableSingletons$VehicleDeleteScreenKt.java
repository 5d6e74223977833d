package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$VehicleDeleteScreenKt {

    /**
     * Binds INSTANCE_1, the delete-screen back icon, as a stable lambda.
     */
    public static final ComposableLambdaImpl lambda_1 = new ComposableLambdaImpl(416664155, false, ComposableSingletons$VehicleEditScreenKt$lambda_1$1.INSTANCE_1);
}
