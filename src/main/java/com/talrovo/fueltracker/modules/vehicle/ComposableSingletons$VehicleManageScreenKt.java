package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$VehicleManageScreenKt {

    /**
     * Each lambda keeps its own instance and key, even though both draw the same back arrow.
     */
    public static final ComposableLambdaImpl lambda_1 = new ComposableLambdaImpl(-998402677, false, ComposableSingletons$VehicleEditScreenKt$lambda_1$1.INSTANCE_2);

    public static final ComposableLambdaImpl lambda_2 = new ComposableLambdaImpl(1174284393, false, ComposableSingletons$VehicleEditScreenKt$lambda_1$1.INSTANCE_3);
}
