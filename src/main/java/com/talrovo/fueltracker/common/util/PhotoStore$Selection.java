package com.talrovo.fueltracker.common.util;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.animation.core.AnimationEndReason$EnumUnboxingLocalUtility;

/**
 * Immutable value of a scale, two offsets and a box size. Equality, hashing and toString all cover
 * all five fields.
 */
public final class PhotoStore$Selection {
    public final int boxHeight;
    public final int boxWidth;
    public final float offsetX;
    public final float offsetY;
    public final float scale;

    public PhotoStore$Selection(float scale, float offsetX, float offsetY, int boxWidth, int boxHeight) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoStore$Selection)) {
            return false;
        }
        PhotoStore$Selection photoStore$Selection = (PhotoStore$Selection) obj;
        // Float.compare rather than == makes NaN equal to NaN and tells 0.0 from -0.0. This
        // matches Float.hashCode, so equal selections hash alike.
        if (Float.compare(this.scale, photoStore$Selection.scale) != 0 || Float.compare(this.offsetX, photoStore$Selection.offsetX) != 0 || Float.compare(this.offsetY, photoStore$Selection.offsetY) != 0 || this.boxWidth != photoStore$Selection.boxWidth || this.boxHeight != photoStore$Selection.boxHeight) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Every field compared in equals feeds this hash, starting from scale times 31.
        return Integer.hashCode(this.boxHeight) + AnimationEndReason$EnumUnboxingLocalUtility.m(this.boxWidth, BackEventCompat$$ExternalSyntheticOutline0.m(this.offsetY, BackEventCompat$$ExternalSyntheticOutline0.m(this.offsetX, Float.hashCode(this.scale) * 31, 31), 31), 31);
    }

    public final String toString() {
        return "Selection(scale=" + this.scale + ", offsetX=" + this.offsetX + ", offsetY=" + this.offsetY + ", boxWidth=" + this.boxWidth + ", boxHeight=" + this.boxHeight + ")";
    }
}
