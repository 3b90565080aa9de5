package com.emc.common.java.utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.length() == 0;
    }

    /**
     * true/t/yes/1 and false/f/no/0 in any case, around spaces; the default for null or anything
     * else.
     */
    public static boolean toBoolean(final String value, final boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        final String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("f") || v.equals("no") || v.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Doubles single quotes for a DQL literal: "l'eau" gives "l''eau". Null gives "".
     */
    public static String escapeQuote(final String value) {
        if (value == null) {
            return "";
        }
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Quotes a CSV field when it holds the separator, a quote or a line break; inner quotes are
     * doubled.
     */
    public static String toCsvField(final String value, final char separator) {
        if (value != null && (value.indexOf(separator) != -1 || value.indexOf('"') != -1
                || value.indexOf('\r') != -1 || value.indexOf('\n') != -1)) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }

    /**
     * Compares dotted version strings part by part as numbers, so "16.4" is above "5.3". A part
     * counts by its leading digits ("0214  Linux64" is 214), and a missing part counts as 0.
     */
    public static int compareVersions(final String v1, final String v2) {
        final String[] p1 = v1.split("\\.");
        final String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            final long n1 = versionPart(p1, i);
            final long n2 = versionPart(p2, i);
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(final String[] parts, final int i) {
        if (i >= parts.length) {
            return 0;
        }
        final String digits = parts[i].trim().replaceFirst("\\D.*$", "");
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }

    /**
     * Replaces every occurrence of the literal text. Null text gives null.
     */
    public static String replaceAll(final String value, final String search, final String replacement) {
        return StringUtils.replace(value, search, replacement == null ? "" : replacement);
    }

    /**
     * Splits on the literal separator and keeps empty parts: split("a,,b", ",") gives [a, , b].
     * Null or empty text gives an empty list. The list may be changed by the caller.
     */
    public static List<String> split(final String value, final String separator) {
        final List<String> result = new ArrayList<String>();
        if (isNullOrEmpty(value)) {
            return result;
        }
        if (isNullOrEmpty(separator)) {
            result.add(value);
            return result;
        }
        int start = 0;
        int pos;
        while ((pos = value.indexOf(separator, start)) != -1) {
            result.add(value.substring(start, pos));
            start = pos + separator.length();
        }
        result.add(value.substring(start));
        return result;
    }

    public static List<String> split(final String value, final char separator) {
        return split(value, String.valueOf(separator));
    }

    /**
     * The longest start of the text whose UTF-8 form has at most maxBytes bytes, without cutting
     * a character in two. Null gives null.
     */
    public static String truncateUTF8String(final String value, final int maxBytes) {
        if (value == null) {
            return null;
        }
        int bytes = 0;
        int i = 0;
        while (i < value.length()) {
            final int codePoint = value.codePointAt(i);
            final int size = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes + size > maxBytes) {
                break;
            }
            bytes += size;
            i += Character.charCount(codePoint);
        }
        return value.substring(0, i);
    }

    /**
     * The text before the first match of the regular expression, or the whole text when there is
     * none. Null gives null.
     */
    public static String splitGetFirst(final String value, final String regex) {
        if (value == null) {
            return null;
        }
        return value.split(regex, 2)[0];
    }

    /**
     * Removes carriage returns and line feeds. Null gives null.
     */
    public static String removeCRLF(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Removes accents: "Référence" gives "Reference". Null gives "".
     */
    public static String toNormalize(final String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Camel-cases a name on its non-alphanumeric characters: "d2_change_state" gives
     * "D2ChangeState".
     */
    public static String getJavaName(final String name) {
        final StringBuilder result = new StringBuilder();
        if (name == null) {
            return "";
        }
        boolean upper = true;
        for (final char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            } else {
                upper = true;
            }
        }
        return result.toString();
    }

    /**
     * Lines of before missing from after, prefixed "- ", then lines of after missing from before,
     * prefixed "+ ".
     */
    public static String[] dumpDiff(final String[] before, final String[] after) {
        final Set<String> beforeSet = new LinkedHashSet<String>(before == null ? new ArrayList<String>() : Arrays.asList(before));
        final Set<String> afterSet = new LinkedHashSet<String>(after == null ? new ArrayList<String>() : Arrays.asList(after));
        final List<String> result = new ArrayList<String>();
        for (final String line : beforeSet) {
            if (!afterSet.contains(line)) {
                result.add("- " + line);
            }
        }
        for (final String line : afterSet) {
            if (!beforeSet.contains(line)) {
                result.add("+ " + line);
            }
        }
        return result.toArray(new String[0]);
    }
}
