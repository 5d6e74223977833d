/*
 * One shared, stateless composable body that draws the back arrow icon, or skips when its changed
 * mask and the composer allow.
 */
package com.talrovo.fueltracker.modules.backup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.runtime.ComposerImpl;

import com.talrovo.fueltracker.common.ui.AppColors;
import com.talrovo.fueltracker.common.ui.IconKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DataManageBackIcon implements Function2 {
    public static final DataManageBackIcon INSTANCE = new DataManageBackIcon();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        // In the draw call, defaults mask 4 marks the modifier as left at its default, so IconKt
        // uses Modifier. Bit 8 is clear, so the given tint is used rather than LocalContentColor.
        if ((((Number) changed).intValue() & 3) == 2 && composerImpl.getSkipping()) {
            composerImpl.skipToGroupEnd();
        } else {
            // The back arrow tinted TextPrimary; the string argument is its content
            // description.
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "\u8fd4\u56de", null, AppColors.TextPrimary, composerImpl, 48, 4);
        }
        return Unit.INSTANCE;
    }
}
