package com.emc.common.java.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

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
        return values == null ? "" : StringUtils.join(values, separator);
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
