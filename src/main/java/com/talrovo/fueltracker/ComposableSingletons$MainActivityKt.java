package com.talrovo.fueltracker;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

/**
 * Holds the two composable lambdas as process-wide singletons. Each is built once at class load.
 */
public abstract class ComposableSingletons$MainActivityKt {
    public static final ComposableLambdaImpl lambda_1;
    public static final ComposableLambdaImpl lambda_2;

    static {
        ComposableSingletons$MainActivityKt$lambda_1$1 composableSingletons$MainActivityKt$lambda_1$1 = ComposableSingletons$MainActivityKt$lambda_1$1.INSTANCE;
        // Each body is wrapped under a fixed key with tracking turned off (the false argument).
        lambda_1 = new ComposableLambdaImpl(-605172994, false, composableSingletons$MainActivityKt$lambda_1$1);
        ComposableSingletons$MainActivityKt$lambda_1$1 composableSingletons$MainActivityKt$lambda_2$1 = ComposableSingletons$MainActivityKt$lambda_1$1.INSTANCE_LAMBDA_2;
        lambda_2 = new ComposableLambdaImpl(-1604749014, false, composableSingletons$MainActivityKt$lambda_2$1);
    }
}
