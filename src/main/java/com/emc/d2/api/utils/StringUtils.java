/*
 * Static text helpers. They turn byte counts, durations and counts into readable strings with
 * pluralised units, quote text by doubling embedded quote characters, and format lists and maps.
 * Two small state-machine parsers handle "-name value" argument lines and comma-separated values
 * with quoted fields. Overloads delegate down to one worker; for example, countToString(int,
 * String) ends in the four-argument long form. Most methods return a fixed value for null input
 * rather than throwing, and the converters at the end turn strings into booleans and integers,
 * falling back to a default.
 */
package com.emc.d2.api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtils
{
    /**
     * Binary units: 1 KB is 1,024 bytes, 1 MB is 1,048,576 and 1 GB is 1,073,741,824.
     */
    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = KILOBYTE * KILOBYTE;
    public static final long GIGABYTE = MEGABYTE * KILOBYTE;

    /**
     * Used by convertTimeIntervalToString: 60 seconds per minute and 3,600 per hour.
     */
    public static final long SECONDS_IN_MINUTE = 60;
    public static final long SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;

    private StringUtils()
    {
    }

    /**
     * Shared zero-length array passed to toArray so that a String[] comes back.
     */
    public static String[] EMPTY_STRING_ARRAY = new String[] {};

    /**
     * Picks the largest unit the value reaches and truncates by integer division; for example,
     * 1536 gives "1 KB" and 1023 gives "1023 bytes".
     */
    public static String convertByteSizeToString(long bytes)
    {
        if (bytes < KILOBYTE)
            return countToString(bytes, "byte");
        else if (bytes < MEGABYTE)
            return Long.toString(bytes / KILOBYTE) + " KB";
        else if (bytes < GIGABYTE)
            return Long.toString(bytes / MEGABYTE) + " MB";
        else
            return Long.toString(bytes / GIGABYTE) + " GB";
    }

    /**
     * Same unit choice, but with dp decimals from String.format in the default locale; for
     * example, 1536 with dp 2 gives "1.50 KB". A dp of zero or less falls back to truncated
     * output, and sizes under 1 KB stay whole bytes.
     */
    public static String convertByteSizeToString(long bytes, int dp)
    {
        if (dp <= 0)
            return convertByteSizeToString(bytes);

        if (bytes < KILOBYTE)
            return countToString(bytes, "byte");

        String format = "%." + Integer.toString(dp) + "f";

        if (bytes < MEGABYTE)
            return String.format(format, bytes / (double) KILOBYTE) + " KB";
        else if (bytes < GIGABYTE)
            return String.format(format, bytes / (double) MEGABYTE) + " MB";
        else
            return String.format(format, bytes / (double) GIGABYTE) + " GB";
    }

    /**
     * Forces a unit, matched without regard to case; for example, 512 bytes with "MB" and dp 3 is
     * 0.000488 MB, shown as "0.000 MB". An empty or unknown unit falls back to automatic unit
     * choice.
     */
    public static String convertByteSizeToString(long bytes, int dp, String units)
    {
        if (units == null || units.length() == 0)
            return convertByteSizeToString(bytes, dp);

        if (units.equalsIgnoreCase("B"))
            return countToString(bytes, "byte");

        String format = "%." + Integer.toString(dp) + "f";

        if (units.equalsIgnoreCase("KB"))
            return String.format(format, bytes / (double) KILOBYTE) + " KB";
        else if (units.equalsIgnoreCase("MB"))
            return String.format(format, bytes / (double) MEGABYTE) + " MB";
        else if (units.equalsIgnoreCase("GB"))
            return String.format(format, bytes / (double) GIGABYTE) + " GB";
        else
            return convertByteSizeToString(bytes, dp);
    }

    /**
     * Splits seconds into hours, minutes and seconds without zero-padding; for example, 3725 gives
     * "1h 2m 5s" (3725/3600 = 1, 125/60 = 2, 3725%60 = 5) and 125 gives "2m 5s".
     */
    public static String convertTimeIntervalToString(long seconds)
    {
        if (seconds < SECONDS_IN_MINUTE)
            return Long.toString(seconds) + "s";
        else if (seconds < SECONDS_IN_HOUR)
            return Long.toString(seconds / SECONDS_IN_MINUTE) + "m " + Long.toString(seconds % SECONDS_IN_MINUTE) + "s";
        else
            return Long.toString(seconds / SECONDS_IN_HOUR) + "h "
                    + Long.toString((seconds % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE)
                    + "m "
                    + Long.toString(seconds % SECONDS_IN_MINUTE)
                    + "s";
    }

    /**
     * Builds a plural with simple English endings: a final y becomes ies ("entry" gives
     * "entries"), endings s, x, z, ch or sh add es ("box" gives "boxes"), and anything else adds
     * s. A null or empty unit returns only the number.
     */
    public static String countToString(long count, String unit)
    {
        if (isNullOrEmpty(unit))
            return Long.toString(count);

        String plural = unit;
        int lp = unit.length() - 1;

        if (unit.charAt(lp) == 'y')
            plural = unit.substring(0, lp) + "ies";
        else
        {
            // For a one-character unit, the whole unit stands in for the last two characters, so
            // it can never equal "ch" or "sh".
            String last2Chars = unit.length() >= 2 ? unit.substring(unit.length() - 2) : unit;
            if (unit.charAt(lp) == 's' ||
                unit.charAt(lp) == 'x' ||
                unit.charAt(lp) == 'z' ||
                last2Chars.equals("ch") ||
                last2Chars.equals("sh"))
            {
                plural = unit + "es";
            }
            else
                plural = unit + "s";
        }

        return countToString(count, unit, plural);
    }

    public static String countToString(int count, String unit)
    {
        return countToString((long) count, unit);
    }

    public static String countToString(int count, String singularForm, String pluralForm)
    {
        return countToString((long) count, singularForm, pluralForm);
    }

    /**
     * Only exactly 1 takes the singular form, so 0 and -1 both use the plural, as in "0 errors".
     */
    public static String countToString(long count, String singularForm, String pluralForm)
    {
        if (count == 1)
            return Long.toString(count) + " " + singularForm;
        else
            return Long.toString(count) + " " + pluralForm;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return isNullOrEmpty(s, false);
    }

    /**
     * With isDateValue set, the test is left to DateUtils.isNullDate. Otherwise only null and zero
     * length count as empty, so " " is not empty.
     */
    public static boolean isNullOrEmpty(String s, boolean isDateValue)
    {
        if (isDateValue)
            return DateUtils.isNullDate(s);
        else
            return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String[] s)
    {
        boolean result = (s == null || s.length == 0);

        return result;
    }

    /**
     * Wraps the value in double quotes and doubles any inner ones, so a"b becomes "a""b"; null and
     * empty both give a pair of double quotes.
     */
    public static String doubleQuote(String value)
    {
        if (isNullOrEmpty(value))
            return "\"\"";

        StringBuffer sb = new StringBuffer();
        sb.append("\"");

        for (int i = 0; i < value.length(); i++)
        {
            if (value.charAt(i) == '"')
                sb.append("\"\"");
            else
                sb.append(value.charAt(i));
        }

        sb.append("\"");

        return sb.toString();
    }

    public static String listToString(List<?> list, boolean includeBraceDelimiters)
    {
        // Uses ", " between items and always single-quotes them.
        return listToString(list, ", ", includeBraceDelimiters, true);
    }

    /**
     * A null list prints "null". Items are rendered with toString, optionally passed through
     * quote, and null items print a bare null; for example, [x, null] with braces gives {'x',
     * null}.
     */
    public static String listToString(List<?> list, String separator, boolean includeBraceDelimiters, boolean quoteItems)
    {
        if (list == null)
            return "null";

        StringBuffer sb = new StringBuffer();

        if (includeBraceDelimiters)
            sb.append("{");

        for (int i = 0; i < list.size(); i++)
        {
            if (i > 0)
                sb.append(separator);

            if (list.get(i) == null)
                sb.append("null");
            else
            {
                String value = list.get(i).toString();
                if (quoteItems)
                    value = quote(value);

                sb.append(value);
            }
        }

        if (includeBraceDelimiters)
            sb.append("}");

        return sb.toString();
    }

    /**
     * Single-quotes the value and doubles embedded single quotes, so it's becomes 'it''s'; null
     * gives ''.
     */
    public static String quote(String value)
    {
        if (value == null)
            return "''";

        StringBuffer sb = new StringBuffer();
        sb.append("'");

        for (int i = 0; i < value.length(); i++)
        {
            if (value.charAt(i) == '\'')
                sb.append("''");
            else
                sb.append(value.charAt(i));
        }

        sb.append("'");

        return sb.toString();
    }

    /**
     * Turns a comma list into quoted items by closing and reopening the quote at every comma, so
     * a,b becomes 'a','b'. Spaces are kept, so "a, b" gives 'a',' b'.
     */
    public static String quoteList(String list)
    {
        if (list == null || list.length() == 0)
            return "''";

        StringBuffer sb = new StringBuffer();
        sb.append("'");

        for (int i = 0; i < list.length(); i++)
        {
            if (list.charAt(i) == '\'')
                sb.append("''");
            else if (list.charAt(i) == ',')
                sb.append("','");
            else
                sb.append(list.charAt(i));
        }

        sb.append("'");

        return sb.toString();
    }

    /**
     * Compares the lists as unordered collections: null and empty are equal, sizes must match, and
     * each element of list1 must be somewhere in list2, so [a,b] matches [b,a]. Only membership is
     * checked, not how often each element occurs.
     */
    public static boolean reconcile(List<String> list1, List<String> list2)
    {
        if (list1 == null || list1.isEmpty())
            return (list2 == null || list2.isEmpty());
        else if (list2 == null || list2.isEmpty())
            return false;
        else if (list1.size() != list2.size())
            return false;

        for (String value : list1)
        {
            if (!list2.contains(value))
                return false;
        }

        return true;
    }

    /**
     * Maps match when they have the same size and each key of map1 leads in map2 to a list that
     * reconciles. A key missing from map2 yields null, which matches only a null or empty list.
     */
    public static boolean reconcile(Map<String, List<String>> map1, Map<String, List<String>> map2)
    {
        if (map1 == null || map1.isEmpty())
            return (map2 == null || map2.isEmpty());
        else if (map2 == null || map2.isEmpty())
            return false;
        else if (map1.size() != map2.size())
            return false;

        for (String key : map1.keySet())
        {
            if (!reconcile(map1.get(key), map2.get(key)))
                return false;
        }

        return true;
    }

    /**
     * Strips quoting when the first character is ' or ". The opening quote is skipped, a later
     * quote character is kept only when it follows the same quote or a backslash, and other
     * characters are copied. For example, 'it''s' gives it's, and 'a\'b' gives a\'b, with the
     * backslash kept.
     */
    public static String unquote(String value)
    {
        if (isNullOrEmpty(value))
            return value;

        char quote = value.charAt(0);
        if (quote != '\'' && quote != '"')
            return value;

        StringBuffer sb = new StringBuffer();

        for (int i = 1; i < value.length(); i++)
        {
            if (value.charAt(i) == quote)
            {
                if (value.charAt(i - 1) == quote || value.charAt(i - 1) == '\\')
                    sb.append(quote);
            }
            else
                sb.append(value.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Each entry is written as key, separator and value, with null values printing null, in the
     * map's iteration order. Single-line output joins entries with ", ", while multiline output
     * puts each on a new tab-indented line and ends with a newline.
     */
    public static String mapToString(Map<String, ?> map, boolean includeBraceDelimiters, String separator, boolean multiline)
    {
        if (map == null)
            return "null";

        StringBuffer sb = new StringBuffer();

        if (includeBraceDelimiters)
            sb.append("{");

        int items = 0;

        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); )
        {
            String key = it.next();
            Object value = map.get(key);

            items++;

            if (multiline)
                sb.append("\n\t");
            else if (items > 1)
                sb.append(", ");

            sb.append(key);

            sb.append(separator);

            sb.append(value);
        }

        if (multiline)
            sb.append("\n");

        if (includeBraceDelimiters)
            sb.append("}");

        return sb.toString();
    }

    /**
     * Parses "-name value" pairs with a state machine. State 0 waits for '-', state 1 reads a name
     * of letters, digits, _ or $, and state 2 reads a bare value. States 3/4 read a double-quoted
     * value and 5/6 a single-quoted one, where a doubled quote stands for one quote. For example,
     * -a 1 -b "x y" gives {a=1, b=x y}.
     */
    public static Map<String, String> parseArguments(String line) throws IllegalArgumentException
    {
        Map<String, String> values = new HashMap<String, String>();
        StringBuffer argName = new StringBuffer();
        StringBuffer argValue = new StringBuffer();
        char c;
        int state = 0;
        int len = (line == null ? 0 : line.length());

        for (int i = 0; i < len; i++)
        {
            c = line.charAt(i);

            switch (state)
            {
                case 0: // idle -> expecting argument name
                {
                    // Anything other than spaces between arguments is rejected with its one-based
                    // position.
                    if (c == '-')
                        state = 1;
                    else if (c != ' ')
                        throw new IllegalArgumentException("Invalid arguments list: \"" + line + "\": invalid character \"" + c +
                                                           "\" at position " + Integer.toString(i + 1) + " - space or \"-\" expected.");
                    break;
                }
                case 1: // reading argument name
                {
                    // A space ends the name only once it holds at least one character, so "- a"
                    // throws at the space.
                    if (c == ' ' && argName.length() > 0) // done parsing the name
                        state = 2;
                    else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                             (c >= '0' && c <= '9') || c == '_' || c == '$')
                        argName.append(c);
                    else
                        throw new IllegalArgumentException("Invalid arguments list: \"" + line + "\": invalid character \"" + c +
                                                           "\" at position " + Integer.toString(i + 1) + " - argument name expected.");
                    break;
                }
                case 2: // reading argument value
                {
                    if (c == ' ') // the value is done
                    {
                        // Spaces before a bare value are skipped, and a space after it stores the
                        // pair; a repeated name overwrites the earlier value.
                        if (argValue.length() > 0)
                        {
                            values.put(argName.toString(), argValue.toString());
                            argName.setLength(0);
                            argValue.setLength(0);
                            state = 0; // want the next argument
                        }
                    }
                    else if (c == '"')
                        state = 3;
                    else if (c == '\'')
                        state = 5;
                    else
                        argValue.append(c);
                    break;
                }
                // argument's value in double quotes
                case 3:
                {
                    if (c == '"')
                        state = 4;
                    else
                        argValue.append(c);
                    break;
                }
                case 4: // double quoted value, reading last quote
                {
                    // A second quote here is an escaped quote. Any other character closes the
                    // value and is consumed, so a space normally follows the closing quote.
                    if (c == '"') // no, it was not the end of the value
                    {
                        argValue.append(c);
                        state = 3;
                    }
                    else
                    // yes, it was the end of the value
                    {
                        values.put(argName.toString(), argValue.toString());
                        argName.setLength(0);
                        argValue.setLength(0);
                        state = 0; // want the next argument
                    }
                    break;
                }
                // argument's value in single quotes
                case 5:
                {
                    if (c == '\'')
                        state = 6;
                    else
                        argValue.append(c);
                    break;
                }
                case 6: // single quoted value, reading last quote
                {
                    if (c == '\'') // no, it was not the end of the value
                    {
                        argValue.append(c);
                        state = 5;
                    }
                    else
                    // yes, it was the end of the value
                    {
                        values.put(argName.toString(), argValue.toString());
                        argName.setLength(0);
                        argValue.setLength(0);
                        state = 0; // want the next argument
                    }
                    break;
                }
            }
        }

        // A pending name at end of input is stored with whatever value was read, so a trailing
        // "-v" maps v to an empty string.
        if (argName.length() > 0)
            values.put(argName.toString(), argValue.toString());

        return values;
    }

    /**
     * Replaces the chosen delimiter with commas, reuses parseCSValues and parses each field as an
     * int, using defaultValue for empty fields. For example, "1;;3" with ';' and default -1 gives
     * [1, -1, 3]; a non-numeric field throws NumberFormatException.
     */
    public static int[] parseCSIndexValues(String indexValues, char delimiter, int defaultValue) throws NumberFormatException
    {
        if (indexValues == null)
            return null;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < indexValues.length(); i++)
        {
            if (indexValues.charAt(i) == delimiter)
                sb.append(',');
            else
                sb.append(indexValues.charAt(i));
        }

        String[] values = parseCSValues(sb.toString());

        int[] indexes = new int[values.length];

        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null && values[i].length() > 0)
                indexes[i] = Integer.parseInt(values[i]);
            else
                indexes[i] = defaultValue;
        }

        return indexes;
    }

    /**
     * Splits on commas with a state machine: state 0 is the start of a field, state 1 a bare
     * field, states 2/3 a double-quoted field and 4/5 a single-quoted one, where a doubled quote
     * stands for one. A field that starts with a quote loses its quotes. A quote met in the middle
     * of a field keeps the opening quote and also gets a closing one, so a"b,c" stays one field,
     * a"b,c".
     */
    public static String[] parseCSValues(String line)
    {
        ArrayList<String> values = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();

        char c;
        int state = 0;
        int len = (line == null ? 0 : line.length());
        // Holds the quote character that opened a quote in the middle of a field, so the same
        // character is put back when that quoted part ends.
        char includeEndQuoteDelimiter = 0;

        for (int i = 0; i < len; i++)
        {
            c = line.charAt(i);

            switch (state)
            {
                case 0: // initial state: idle
                {
                    // A comma at the start of a field emits what has been collected, so two commas
                    // in a row give an empty field.
                    if (c == ',')
                    {
                        values.add(sb.toString());
                        sb.setLength(0);
                    }
                    else if (c == '"')
                        state = 2;
                    else if (c == '\'')
                        state = 4;
                    else
                    {
                        sb.append(c);
                        state = 1;
                    }
                    break;
                }
                case 1: // reading value
                {
                    if (c == ',')
                    {
                        values.add(sb.toString());
                        sb.setLength(0);
                        state = 0;
                    }
                    else if (c == '"')
                    {
                        sb.append(c);
                        state = 2;
                        includeEndQuoteDelimiter = c;
                    }
                    else if (c == '\'')
                    {
                        sb.append(c);
                        state = 4;
                        includeEndQuoteDelimiter = c;
                    }
                    else
                        sb.append(c);
                    break;
                }
                // double quoted value
                case 2:
                {
                    if (c == '"')
                        state = 3;
                    else
                        sb.append(c);
                    break;
                }
                case 3: // double quoted value, reading last quote
                {
                    if (c == '"') // no, it was not the end of the value
                    {
                        sb.append(c);
                        state = 2;
                    }
                    else
                    // yes, it was the end of the value
                    {
                        // The character that ends a quoted field is consumed, which is how the
                        // comma after a closing quote is absorbed; for example, "x","y" gives [x,
                        // y].
                        if (includeEndQuoteDelimiter != 0)
                        {
                            sb.append(includeEndQuoteDelimiter);
                            includeEndQuoteDelimiter = 0;
                        }
                        values.add(sb.toString());
                        sb.setLength(0);
                        state = 0;
                    }
                    break;
                }
                // single quoted value
                case 4:
                {
                    if (c == '\'')
                        state = 5;
                    else
                        sb.append(c);
                    break;
                }
                case 5: // single quoted value, reading last quote
                {
                    if (c == '\'') // no, it was not the end of the value
                    {
                        sb.append(c);
                        state = 4;
                    }
                    else
                    // yes, it was the end of the value
                    {
                        if (includeEndQuoteDelimiter != 0)
                        {
                            sb.append(includeEndQuoteDelimiter);
                            includeEndQuoteDelimiter = 0;
                        }
                        values.add(sb.toString());
                        sb.setLength(0);
                        state = 0;
                    }
                    break;
                }
            }
        }

        // A field still open at end of input is emitted. Input that ends right after a comma adds
        // no trailing field, so "a," gives [a], and empty or null input gives an empty array.
        if (state != 0)
        {
            if (includeEndQuoteDelimiter != 0)
                sb.append(includeEndQuoteDelimiter);
            values.add(sb.toString());
        }

        return values.toArray(EMPTY_STRING_ARRAY);
    }

    public static boolean getBooleanValue(String str)
    {
        return getBooleanValue(str, false);
    }

    /**
     * Accepts TRUE, T, YES and Y in any case, or any string whose integer part is non-zero, so
     * "2.7" is true and "0.5" is false. Other text, such as "no", is false, and null or empty
     * returns defaultValue.
     */
    public static boolean getBooleanValue(String str, boolean defaultValue)
    {
        if (str == null || str.length() <= 0)
            return defaultValue;

        return (str.equalsIgnoreCase("TRUE")) ||
               (str.equalsIgnoreCase("T")) ||
               (str.equalsIgnoreCase("YES")) ||
               (str.equalsIgnoreCase("Y")) ||
               getIntegerValue(str, 0) != 0;
    }

    /**
     * Cuts the string at the first '.', so "12.9" gives 12, while ".5" recurses with an empty
     * string and returns defaultValue. Unparsable text also returns defaultValue instead of
     * throwing.
     */
    public static int getIntegerValue(String str, int defaultValue)
    {
        if (!isNullOrEmpty(str))
        {
            int dp = str.indexOf('.');
            if (dp >= 0)
                return getIntegerValue(str.substring(0, dp), defaultValue);

            try
            {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException nfe)
            {}
        }

        return defaultValue;
    }

    public static String getStringValue(String str, String defaultValue)
    {
        // Only null and zero length fall back to the default, so " " is returned as is.
        if (!isNullOrEmpty(str))
            return str;

        return defaultValue;
    }
}
