package com.talrovo.fueltracker.modules.backup;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$DataManageScreenKt {
    /**
     * Built once at class load under a fixed key, so every use refers to the same lambda.
     */
    public static final ComposableLambdaImpl lambda_1 = new ComposableLambdaImpl(1414205368, false, ComposableSingletons$DataManageScreenKt$lambda_1$1.INSTANCE);
}
