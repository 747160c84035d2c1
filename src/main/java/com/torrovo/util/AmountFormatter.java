/*
 * Formats a Float amount as a US-style decimal string with exactly two fraction digits, no
 * grouping separators and at least one integer digit. For example, 1234.5f gives "1234.50" and
 * 0.5f gives "0.50". A null input or a formatting exception returns null.
 */
package com.torrovo.util;

import java.text.NumberFormat;
import java.util.Locale;

public class AmountFormatter {

    private static final NumberFormat formatter;

    static {
        formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setGroupingUsed(false);
        formatter.setParseIntegerOnly(false);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);
    }

    public static String format(Float amount) {
        if (amount == null) {
            return null;
        }

        try {
            return formatter.format(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
