package com.emc.common.java.utils;

/**
 * Integer helpers.
 */
public final class IntegerUtil {

    private IntegerUtil() {
    }

    /**
     * True when the text is a whole number that fits an int, with an optional sign, e.g. "-12".
     */
    public static boolean isInteger(final String value) {
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
