/*
 * Draws the auto-mirrored ArrowBack icon in the primary text colour, with a fixed content
 * description, for the vehicle screens. invoke dispatches on classId to one of four private
 * methods with identical bodies. Each method skips when Compose allows it and otherwise draws the
 * icon. invoke expects a ComposerImpl and a Number; arguments of other types fail its casts.
 */
package com.talrovo.fueltracker.modules.vehicle;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.runtime.ComposerImpl;

import com.talrovo.fueltracker.common.ui.AppColors;
import com.talrovo.fueltracker.common.ui.IconKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One Function2 class serves four back-arrow icon lambdas, and each singleton below is fixed to
 * one classId.
 */
public final class BackIconLambda implements Function2 {
    public static final BackIconLambda INSTANCE = new BackIconLambda(0);
    public static final BackIconLambda INSTANCE_1 = new BackIconLambda(1);
    public static final BackIconLambda INSTANCE_2 = new BackIconLambda(2);
    public static final BackIconLambda INSTANCE_3 = new BackIconLambda(3);
    // Selects which of the merged lambdas this instance runs.
    public final int classId;

    /**
     * The public constructor accepts any id, and every id outside 0 to 2 runs the last method.
     */
    public BackIconLambda(int classId) {
        this.classId = classId;
    }

    private static final Unit editScreenBackIcon(ComposerImpl composer, int i) {
        // Skips only when the low two bits of the flags equal 2 and the composer reports it can
        // skip. For example, flags 6 give 2 and may skip, while flags 3 give 3 and always draw.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, AppColors.TextPrimary, composer, 48, 4);
        }
        // Returns Unit so the result fits Function2's Object return type.
        return Unit.INSTANCE;
    }

    private static final Unit deleteScreenBackIcon(ComposerImpl composer, int i) {
        // Same test as the edit icon: flags whose low two bits are 2, with a skipping composer,
        // leave the group unchanged.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, AppColors.TextPrimary, composer, 48, 4);
        }
        return Unit.INSTANCE;
    }

    private static final Unit manageScreenBackIcon1(ComposerImpl composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, AppColors.TextPrimary, composer, 48, 4);
        }
        return Unit.INSTANCE;
    }

    private static final Unit manageScreenBackIcon2(ComposerImpl composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, AppColors.TextPrimary, composer, 48, 4);
        }
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // obj2 is unboxed through Number.intValue, so any boxed numeric type works; a null
        // argument throws NullPointerException.
        switch (this.classId) {
            case 0:
                return editScreenBackIcon((ComposerImpl) obj, ((Number) obj2).intValue());
            case 1:
                return deleteScreenBackIcon((ComposerImpl) obj, ((Number) obj2).intValue());
            case 2:
                return manageScreenBackIcon1((ComposerImpl) obj, ((Number) obj2).intValue());
            // default handles classId 3 and also any other value passed to the public constructor.
            default:
                return manageScreenBackIcon2((ComposerImpl) obj, ((Number) obj2).intValue());
        }
    }
}
