/*
 * Turns a nullable number into display text with a fixed count of decimals.
 */
package com.talrovo.fueltracker.common.util;

import java.util.Locale;

public final class Fmt {
    public static String decimal(Double value, int digits) {
        if (value != null) {
            // Builds a pattern such as %.2f, so 3.14159 becomes 3.14.
            return String.format(Locale.CHINA, "%." + digits + "f", Double.valueOf(value.doubleValue()));
        }
        // A null value is shown as a placeholder rather than a number.
        return "--";
    }
}
