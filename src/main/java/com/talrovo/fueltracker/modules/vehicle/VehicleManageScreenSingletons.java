/*
 * Holds two shared back-icon lambdas for the vehicle management and ordering screens, backed by
 * BackIconLambda classIds 2 and 3; both draw the same icon.
 */
package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class VehicleManageScreenSingletons {

    public static final ComposableLambdaImpl manageBackIcon = new ComposableLambdaImpl(-998402677, false, BackIconLambda.INSTANCE_2);

    public static final ComposableLambdaImpl orderBackIcon = new ComposableLambdaImpl(1174284393, false, BackIconLambda.INSTANCE_3);
}
