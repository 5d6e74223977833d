/*
 * Holds the app's fixed palette as Compose colors stored in static long constants, which are set
 * once when the class first loads. Each constant is built by ColorKt.Color from a packed ARGB
 * number. Getters are provided for only two of the colors.
 */
package com.talrovo.fueltracker.common.ui;

import androidx.compose.ui.graphics.ColorKt;

public abstract class AppColors {
    public static final int $stable = 0;
    public static final long Background;
    public static final long Card;
    public static final long Divider;
    public static final long GreenBg;
    public static final long GreenText;
    public static final long Primary;
    public static final long PrimarySoft;
    public static final long RedBg;
    public static final long RedText;
    public static final long TextPrimary;
    public static final long TextSecondary;
    public static final long YellowBg;
    public static final long YellowText;

    static {
        // The constants are final and are assigned only in this static block, so any getter call
        // or field read sees them already set.
        Background = ColorKt.Color(4294112245L);
        Card = ColorKt.Color(4294967295L);
        Primary = ColorKt.Color(4281297919L);
        PrimarySoft = ColorKt.Color(4293521663L);
        TextPrimary = ColorKt.Color(4279703578L);
        TextSecondary = ColorKt.Color(4287270809L);
        Divider = ColorKt.Color(4293783539L);
        GreenBg = ColorKt.Color(4293392362L);
        GreenText = ColorKt.Color(4280261949L);
        RedBg = ColorKt.Color(4294831340L);
        RedText = ColorKt.Color(4292426303L);
        YellowBg = ColorKt.Color(4294964960L);
        YellowText = ColorKt.Color(4290083328L);
    }

    /**
     * Returns the same value as reading Primary directly.
     */
    public static long getPrimary() {
        return Primary;
    }

    public static long getTextSecondary() {
        return TextSecondary;
    }
}
