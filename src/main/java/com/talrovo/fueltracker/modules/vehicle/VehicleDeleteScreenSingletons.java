/*
 * Holds the delete screen's back icon as one shared ComposableLambdaImpl backed by the classId 1
 * instance of BackIconLambda.
 */
package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class VehicleDeleteScreenSingletons {

    public static final ComposableLambdaImpl backIcon = new ComposableLambdaImpl(416664155, false, BackIconLambda.INSTANCE_1);
}
