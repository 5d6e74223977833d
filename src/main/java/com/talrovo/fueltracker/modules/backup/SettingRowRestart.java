/*
 * Replays a row composable with the title, subtitle, click handler and flags captured at
 * construction, letting Compose redraw just that row when its scope restarts.
 */
package com.talrovo.fueltracker.modules.backup;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback shared by two row composables taking title, subtitle and onClick. classId 0
 * redraws SettingRow and any other value redraws DataRow.
 */
public final class SettingRowRestart implements Function2 {
    public final int classId;
    public final int flags;
    public final Function0 onClick;
    public final String subtitle;
    public final String title;

    /**
     * Arguments arrive in row order with classId last; classId only picks which composable invoke
     * calls.
     */
    public SettingRowRestart(String title, String subtitle, Function0 onClick, int flags, int classId) {
        this.classId = classId;
        this.title = title;
        this.subtitle = subtitle;
        this.onClick = onClick;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        int i = this.classId;
        ComposerImpl composerImpl = (ComposerImpl) composer;
        ((Integer) changed).intValue();
        switch (i) {
            case 0: {
                // Setting bit 0 of the captured flags before updateChangedFlags marks the
                // restarted call as forced, so the row recomposes rather than skipping; both
                // branches do the same.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                SettingsScreenKt.SettingRow(this.title, this.subtitle, this.onClick, composerImpl, updateChangedFlags);
                break;
            }
            default: {
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                DataManageScreenKt.DataRow(this.title, this.subtitle, this.onClick, composerImpl, updateChangedFlags);
                break;
            }
        }
        // Unit is returned because Function2's invoke must yield an Object.
        return Unit.INSTANCE;
    }
}
