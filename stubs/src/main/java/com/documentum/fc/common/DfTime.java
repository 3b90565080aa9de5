/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A point in time; the null date has no Date. Patterns are java.text.SimpleDateFormat patterns. */
public class DfTime implements IDfTime {
    public static final IDfTime DF_NULLDATE = new DfTime((Date) null);
    private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss",
        "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "dd/MM/yyyy", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy" };
    private final Date date;

    public DfTime() { this(new Date()); }
    public DfTime(Date date) { this.date = date == null ? null : new Date(date.getTime()); }

    /** Parses with the given pattern; an unparsable text gives the null date. */
    public DfTime(String text, String pattern) { this.date = parse(text, pattern); }
    public DfTime(String text, DateFormat format) {
        Date d = null;
        if (text != null && !text.trim().isEmpty() && format != null) {
            try { d = format.parse(text.trim()); } catch (ParseException e) { d = null; }
        }
        this.date = d;
    }

    /** Parses the common patterns in turn. */
    public DfTime(String text) {
        Date d = null;
        if (text != null && !text.trim().isEmpty() && !text.trim().equalsIgnoreCase("nulldate")) {
            for (String p : PATTERNS) {
                d = parse(text, p);
                if (d != null) break;
            }
        }
        this.date = d;
    }

    /**
     * A java.text pattern for a pattern in the repository style (lower case: yyyy, yy, mm = month,
     * dd, hh = hour of day, mi = minutes, ss); Java patterns are returned as they are.
     */
    public static String toJavaPattern(String pattern) {
        if (pattern == null || !pattern.equals(pattern.toLowerCase()) || !(pattern.contains("mi") || pattern.contains("mm"))) return pattern;
        return pattern.replace("mm", "MM").replace("mi", "mm").replace("hh", "HH");
    }

    private static Date parse(String text, String pattern) {
        if (text == null || text.trim().isEmpty() || pattern == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(toJavaPattern(pattern));
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(text.trim(), pos);
            return d != null && pos.getIndex() == text.trim().length() ? d : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String asString(String pattern) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DF_TIME_PATTERN_DEFAULT : toJavaPattern(pattern)).format(date);
    }
    public Date getDate() { return date == null ? null : new Date(date.getTime()); }
    private int field(int f) {
        if (date == null) return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(f);
    }
    public int getDay() { return field(Calendar.DAY_OF_MONTH); }
    public int getMonth() { return date == null ? 0 : field(Calendar.MONTH) + 1; }
    public int getYear() { return field(Calendar.YEAR); }
    public boolean isNullDate() { return date == null; }

    public int compareTo(IDfTime other) {
        Date o = other == null ? null : other.getDate();
        if (date == null) return o == null ? 0 : -1;
        return o == null ? 1 : date.compareTo(o);
    }

    public boolean equals(Object o) { return o instanceof IDfTime && compareTo((IDfTime) o) == 0; }
    public int hashCode() { return date == null ? 0 : date.hashCode(); }
    public String toString() { return date == null ? "nulldate" : asString(DF_TIME_PATTERN_DEFAULT); }
}
