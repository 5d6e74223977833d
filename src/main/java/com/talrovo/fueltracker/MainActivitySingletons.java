/*
 * Wraps the two MainActivityContent bodies as untracked composable lambdas with fixed keys.
 * themedAppRoot runs classId 1, which themes appRoot, which runs classId 0.
 */
package com.talrovo.fueltracker;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class MainActivitySingletons {
    public static final ComposableLambdaImpl appRoot;
    public static final ComposableLambdaImpl themedAppRoot;

    static {
        appRoot = new ComposableLambdaImpl(-605172994, false, MainActivityContent.INSTANCE);
        themedAppRoot = new ComposableLambdaImpl(-1604749014, false, MainActivityContent.INSTANCE_LAMBDA_2);
    }
}
