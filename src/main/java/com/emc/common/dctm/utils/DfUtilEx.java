/*
 * Converts between text and dates in two fixed forms: month first for English locales, and day
 * first for any other locale or none. Each format is built fresh, with an optional time zone. It
 * also expands template items: getItems collects the names between a marker and the next ")".
 * replaceDollarValue fills $value and $repeatingvalue items from a typed object, a map or a plain
 * object. replaceDollarDqlValue runs each embedded query after filling its $value items with
 * quotes escaped, and replaceDollarAlias reads values from alias sets.
 */
package com.emc.common.dctm.utils;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfAliasSet;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.java.utils.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Dates in the English (month first) and French (day first) forms, and the "$value(attr)",
 * "$repeatingvalue(attr)", "$dqlvalue("dql")" and "$alias(set.alias)" items of templates.
 */
public final class DfUtilEx {
    private static final String ENGLISH_DATE_PATTERN = "MM/dd/yyyy";
    private static final String ENGLISH_DATETIME_PATTERN = "MM/dd/yyyy HH:mm:ss";
    private static final String FRENCH_DATE_PATTERN = "dd/MM/yyyy";
    private static final String FRENCH_DATETIME_PATTERN = "dd/MM/yyyy HH:mm:ss";

    /**
     * These shared formats keep the JVM's default time zone, unlike the ones getFormat builds,
     * which can take a zone.
     */
    public static final DateFormat DATE_FORMAT_ENGLISH = new SimpleDateFormat(ENGLISH_DATE_PATTERN);
    public static final DateFormat DATETIME_FORMAT_ENGLISH = new SimpleDateFormat(ENGLISH_DATETIME_PATTERN);
    public static final DateFormat DATE_FORMAT_FRENCH = new SimpleDateFormat(FRENCH_DATE_PATTERN);
    public static final DateFormat DATETIME_FORMAT_FRENCH = new SimpleDateFormat(FRENCH_DATETIME_PATTERN);

    private static final String DOLLAR_VALUE = "$value(";
    private static final String DOLLAR_REPEATING_VALUE = "$repeatingvalue(";
    private static final String DOLLAR_DQL_VALUE = "$dqlvalue(";
    private static final String DOLLAR_ALIAS = "$alias(";
    /**
     * Marker lengths used to skip from a marker's start to the name or query that follows it.
     */
    public static final int DOLLAR_VALUE_LENGTH = DOLLAR_VALUE.length();
    public static final int DOLLAR_DQL_VALUE_LENGTH = DOLLAR_DQL_VALUE.length();

    private DfUtilEx() {
    }

    public static String getDFCVersion() {
        return DfClient.getDFCVersion();
    }

    /**
     * Builds a new instance on each call; a null or empty zone id leaves the default time zone.
     */
    private static DateFormat getFormat(String pattern, String timeZoneId) {
        SimpleDateFormat result = new SimpleDateFormat(pattern);
        if (timeZoneId != null && timeZoneId.length() != 0) result.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return result;
    }

    public static DateFormat getEnglishDateFormat(String timeZoneId) {
        return getFormat(ENGLISH_DATE_PATTERN, timeZoneId);
    }

    public static DateFormat getEnglishDateTimeFormat(String timeZoneId) {
        return getFormat(ENGLISH_DATETIME_PATTERN, timeZoneId);
    }

    public static DateFormat getFrenchDateFormat(String timeZoneId) {
        return getFormat(FRENCH_DATE_PATTERN, timeZoneId);
    }

    public static DateFormat getFrenchDateTimeFormat(String timeZoneId) {
        return getFormat(FRENCH_DATETIME_PATTERN, timeZoneId);
    }

    private static boolean isEnglish(Locale locale) {
        // Only the language is compared, so en_US and en_GB both count as English; null or any
        // other language selects the French patterns.
        return locale != null && locale.getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    private static DateFormat getFormat(Locale locale, boolean withTime, String timeZoneId) {
        if (isEnglish(locale)) return withTime ? getEnglishDateTimeFormat(timeZoneId) : getEnglishDateFormat(timeZoneId);
        return withTime ? getFrenchDateTimeFormat(timeZoneId) : getFrenchDateFormat(timeZoneId);
    }

    /**
     * Reads a date ("dd/MM/yyyy", or "MM/dd/yyyy" for English) with a time when the text holds a
     * space. Text that does not parse gives the null date.
     */
    public static IDfTime getDfTime(String text, Locale locale, String timeZoneId) {
        // A space inside the trimmed text selects the pattern with time ("dd/MM/yyyy HH:mm:ss"),
        // otherwise the date-only one; the cast holds because getFormat always builds a
        // SimpleDateFormat.
        return getDfTime(text, (SimpleDateFormat) getFormat(locale, text != null && text.trim().indexOf(' ') != -1, timeZoneId));
    }

    public static IDfTime getDfTime(String text, SimpleDateFormat format) {
        // Null or blank text gives the null date; other text is parsed after trimming, and a
        // ParseException also gives the null date.
        if (text == null || text.trim().length() == 0) return DfTime.DF_NULLDATE;
        try {
            return new DfTime(format.parse(text.trim()));
        } catch (ParseException e) {
            return DfTime.DF_NULLDATE;
        }
    }

    public static String getDateString(IDfTime time, String pattern, Locale locale) {
        if (time == null || time.isNullDate()) return "";
        // A null locale falls back to the default locale; the pattern is the caller's, and the
        // default time zone applies.
        return new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault()).format(time.getDate());
    }

    public static String getLocalizedDate(Date date, Locale locale, String timeZoneId) {
        return getLocalizedDate(date, locale, timeZoneId, false);
    }

    /**
     * With includeTZPattern the time zone name follows the date.
     */
    public static String getLocalizedDate(Date date, Locale locale, String timeZoneId, boolean includeTZPattern) {
        return format(getFormat(locale, false, timeZoneId), date, includeTZPattern);
    }

    public static String getLocalizedDateTime(Date date, Locale locale, String timeZoneId) {
        return getLocalizedDateTime(date, locale, timeZoneId, false);
    }

    public static String getLocalizedDateTime(Date date, Locale locale, String timeZoneId, boolean includeTZPattern) {
        return format(getFormat(locale, true, timeZoneId), date, includeTZPattern);
    }

    private static String format(DateFormat format, Date date, boolean includeTZPattern) {
        String result = format.format(date);
        // Appends the zone id of the format, which is the default zone's id when no zone id was
        // given.
        if (includeTZPattern) result += " " + format.getTimeZone().getID();
        return result;
    }

    public static String getLocalizedDfTime(IDfTime time, boolean withTime, Locale locale) {
        return getLocalizedDfTime(time, withTime, locale, null);
    }

    public static String getLocalizedDfTime(IDfTime time, boolean withTime, Locale locale, String timeZoneId) {
        // A null time or the null date gives "" rather than a formatted value.
        if (time == null || time.isNullDate()) return "";
        return getFormat(locale, withTime, timeZoneId).format(time.getDate());
    }

    public static boolean isValidDateFormat(String pattern) {
        try {
            // The pattern is judged valid when the constructor accepts it; it is never used to
            // format anything.
            new SimpleDateFormat(pattern);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A sheet name: at most 31 characters, without : \ / ? * [ ].
     */
    public static String getExcelSheetName(String name) {
        // A null or empty name becomes "Sheet1"; the cut to 31 characters comes after the
        // replacement, so a 40-character name keeps its first 31.
        String result = name == null || name.length() == 0 ? "Sheet1" : name.replaceAll("[:\\\\/?*\\[\\]]", "_");
        return result.length() > 31 ? result.substring(0, 31) : result;
    }

    /**
     * The arguments of an API call: the values joined with commas.
     */
    public static String buildArgs(Object... args) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i != 0) result.append(',');
            // A null argument leaves an empty slot, so ("a", null, 3) gives "a,,3"; an IDfId is
            // written as its id string.
            if (args[i] != null) result.append(args[i] instanceof IDfId ? ((IDfId) args[i]).getId() : args[i].toString());
        }
        return result.toString();
    }

    /**
     * Each name runs from the marker to the next ")" and is trimmed; duplicates are dropped in
     * first-seen order, so "$value(a) $value(b) $value(a)" gives [a, b]. A marker with no ")"
     * after it ends the scan, and the next search starts at that ")".
     */
    private static List<String> getItems(String text, String start) {
        List<String> result = new ArrayList<>();
        int pos = text == null ? -1 : text.indexOf(start);
        while (pos != -1) {
            int end = text.indexOf(')', pos + start.length());
            if (end == -1) break;
            String name = text.substring(pos + start.length(), end).trim();
            if (!result.contains(name)) result.add(name);
            pos = text.indexOf(start, end);
        }
        return result;
    }

    public static List<String> getDollarValueAttributes(String text) {
        return getItems(text, DOLLAR_VALUE);
    }

    public static List<String> getDollarRepeatingValueAttributes(String text) {
        return getItems(text, DOLLAR_REPEATING_VALUE);
    }

    public static void addEmptyValueForDollarValueAndDollarRepeatingValue(String text, Map<String, Object> values) {
        // Puts "" under each name found, replacing any value the map already holds for it.
        for (String name : getDollarValueAttributes(text)) values.put(name, "");
        for (String name : getDollarRepeatingValueAttributes(text)) values.put(name, "");
    }

    /**
     * Replaces "$value(name)" and "$repeatingvalue(name)" by the values of the source: a typed
     * object or collection row (repeating values joined with commas), a Map, or any other object
     * for every name. Names the source lacks give "". With escapeQuotes the quotes of the values
     * are doubled, for values put in DQL literals.
     */
    public static String replaceDollarValue(String text, Object source, boolean escapeQuotes) throws DfException {
        if (text == null) return null;
        String result = text;
        // $value items are replaced first, then $repeatingvalue items; both read the source the
        // same way, so the two forms give the same text.
        for (String start : new String[] { DOLLAR_VALUE, DOLLAR_REPEATING_VALUE }) {
            for (String name : getItems(result, start)) {
                String value = getSourceValue(source, name);
                if (escapeQuotes) value = StringUtil.escapeQuote(value);
                // replace changes every occurrence, which is why getItems keeps each name only
                // once.
                result = result.replace(start + name + ")", value);
            }
        }
        return result;
    }

    private static String getSourceValue(Object source, String name) throws DfException {
        Object value;
        if (source instanceof IDfTypedObject) {
            IDfTypedObject object = (IDfTypedObject) source;
            // Repeating values are joined with commas; a name the object lacks gives null and so
            // "".
            value = object.hasAttr(name) ? object.getAllRepeatingStrings(name, ",") : null;
        } else if (source instanceof Map) {
            value = ((Map<?, ?>) source).get(name);
        } else {
            value = source;
        }
        // A collection value, whether from a map or given directly, is joined with commas, so a
        // list of 1 and 2 gives "1,2".
        if (value instanceof Collection) {
            StringBuilder buffer = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (buffer.length() != 0) buffer.append(',');
                buffer.append(item);
            }
            value = buffer;
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Replaces each "$dqlvalue("dql")" by the first column of the rows of its query, joined with
     * the separator (a comma when null), or by the default value (null gives "") when no row
     * comes back. The "$value" items of the query are filled from the source first.
     */
    public static String replaceDollarDqlValue(String text, Object source, IDfSession session, String separator, String defaultValue) throws DfException {
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int start;
        // A query starts at the marker followed by a double quote and ends at the next
        // quote-parenthesis pair; if that end is missing, the loop stops and the rest of the text
        // is copied unchanged.
        while ((start = text.indexOf(DOLLAR_DQL_VALUE + "\"", pos)) != -1) {
            int end = text.indexOf("\")", start + DOLLAR_DQL_VALUE_LENGTH + 1);
            if (end == -1) break;
            // $value items inside the query have their quotes escaped, since they usually sit
            // inside DQL string literals.
            String dql = replaceDollarValue(text.substring(start + DOLLAR_DQL_VALUE_LENGTH + 1, end), source, true);
            result.append(text, pos, start).append(getFirstColumnValues(session, dql, separator != null ? separator : ",", defaultValue != null ? defaultValue : ""));
            // Skips the two closing characters, the quote and the parenthesis.
            pos = end + 2;
        }
        return result.append(text.substring(pos)).toString();
    }

    private static String getFirstColumnValues(IDfSession session, String dql, String separator, String defaultValue) throws DfException {
        StringBuilder result = new StringBuilder();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                if (result.length() != 0) result.append(separator);
                // Only the first column is read, each value taken as a string.
                result.append(col.getValueAt(0).asString());
            }
        } finally {
            // col stays null when setDQL or execute throws, so only an opened collection is
            // closed.
            if (col != null) col.close();
        }
        // When every row's value is empty, the result is still empty, so the default value is
        // returned just as when no row comes back.
        return result.length() == 0 ? defaultValue : result.toString();
    }

    /**
     * Replaces each "$alias(set.alias)" by the value of the alias in the dm_alias_set of that
     * name. An alias not found is kept as written when keepUnknown is true, else it gives "".
     */
    public static String replaceDollarAlias(String text, IDfSession session, boolean keepUnknown) throws DfException {
        if (text == null) return null;
        String result = text;
        for (String name : getItems(text, DOLLAR_ALIAS)) {
            String value = null;
            // The name splits at its first dot: the part before is the alias set's object_name,
            // the part after is the alias; a name with no dot finds no value.
            int dot = name.indexOf('.');
            if (dot != -1) {
                IDfAliasSet aliasSet = (IDfAliasSet) session.getObjectByQualification("dm_alias_set where object_name = '"
                        + StringUtil.escapeQuote(name.substring(0, dot)) + "'");
                if (aliasSet != null) {
                    for (int i = 0; i < aliasSet.getAliasCount(); i++) {
                        // Alias names are compared exactly, case included, and the first match
                        // wins.
                        if (aliasSet.getAliasName(i).equals(name.substring(dot + 1))) {
                            value = aliasSet.getAliasValue(i);
                            break;
                        }
                    }
                }
            }
            // Every occurrence of the item is replaced; when keepUnknown is true and nothing was
            // found, the text is left as it is.
            if (value != null || !keepUnknown) result = result.replace(DOLLAR_ALIAS + name + ")", value != null ? value : "");
        }
        return result;
    }
}
