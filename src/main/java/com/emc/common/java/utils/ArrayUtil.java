package com.emc.common.java.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List and array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Joins the elements' strings with the separator: [a, b] and "¬" give "a¬b". Null elements
     * give empty parts; a null list gives "".
     */
    public static String join(final List<?> values, final String separator) {
        final StringBuilder result = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                result.append(separator);
            }
            final Object value = values.get(i);
            result.append(value == null ? "" : value.toString());
        }
        return result.toString();
    }

    public static String join(final List<?> values, final char separator) {
        return join(values, String.valueOf(separator));
    }

    public static String join(final String[] values, final String separator) {
        return join(values == null ? null : Arrays.asList(values), separator);
    }

    /**
     * A new list with the elements of values that are not in toRemove, in order.
     */
    public static <T> List<T> removeAll(final List<T> values, final List<?> toRemove) {
        final List<T> result = new ArrayList<T>();
        if (values != null) {
            result.addAll(values);
        }
        if (toRemove != null) {
            result.removeAll(toRemove);
        }
        return result;
    }
}
