/*
 * Holds the two composable bodies behind MainActivitySingletons, chosen by classId. Body 1 wraps
 * the app in FuelTrackerTheme and passes appRoot as its content. Body 0 runs inside that as
 * appRoot and draws AppRoot. Each body returns Unit.
 */
package com.talrovo.fueltracker;

import androidx.compose.runtime.ComposerImpl;

import com.talrovo.fueltracker.common.ui.ThemeKt;
import com.talrovo.fueltracker.modules.home.AppRootKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainActivityContent implements Function2 {
    public static final MainActivityContent INSTANCE = new MainActivityContent(0);
    public static final MainActivityContent INSTANCE_LAMBDA_2 = new MainActivityContent(1);
    public final int classId;

    public MainActivityContent(int i) {
        this.classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // When the low two bits of the changed mask equal 2 and the composer is skipping,
                // nothing forces a redraw, so the group keeps its previous output.
                if ((((Number) changed).intValue() & 3) == 2 && composerImpl.getSkipping()) {
                    composerImpl.skipToGroupEnd();
                } else {
                    AppRootKt.AppRoot(null, composerImpl, 0);
                }
                return unit;
            }
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if ((((Number) changed).intValue() & 3) == 2 && composerImpl.getSkipping()) {
                    composerImpl.skipToGroupEnd();
                } else {
                    // The theme's content is the appRoot singleton, whose body is classId 0 of
                    // this class.
                    ThemeKt.FuelTrackerTheme((Function2) MainActivitySingletons.appRoot, composerImpl, 6);
                }
                return unit;
            }
        }
    }
}
