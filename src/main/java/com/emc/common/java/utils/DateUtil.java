package com.emc.common.java.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date arithmetic as used by the $DATEADD and $DATEFLOOR functions.
 */
public final class DateUtil {

    /** Field names accepted by add, mapped to Calendar fields. */
    public static final Map<String, Integer> ADD_FIELDS_ALLOWED;
    /** Field names accepted by floor. */
    public static final Map<String, Integer> FLOOR_FIELDS_ALLOWED;

    static {
        final Map<String, Integer> fields = new HashMap<String, Integer>();
        fields.put("year", Calendar.YEAR);
        fields.put("month", Calendar.MONTH);
        fields.put("week", Calendar.WEEK_OF_YEAR);
        fields.put("day", Calendar.DAY_OF_MONTH);
        fields.put("hour", Calendar.HOUR_OF_DAY);
        fields.put("minute", Calendar.MINUTE);
        fields.put("second", Calendar.SECOND);
        ADD_FIELDS_ALLOWED = Collections.unmodifiableMap(fields);
        FLOOR_FIELDS_ALLOWED = ADD_FIELDS_ALLOWED;
    }

    private DateUtil() {
    }

    public static Date add(final Date date, final int field, final int amount, final TimeZone timeZone) {
        final Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Truncates the date to the start of the field: floor of 2024-05-17 10:30 to month gives
     * 2024-05-01 00:00. A week starts on the calendar's first day of the week.
     */
    public static Date floor(final Date date, final int field, final TimeZone timeZone) {
        final Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (field) {
        case Calendar.YEAR:
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            // fall through
        case Calendar.MONTH:
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // fall through
        case Calendar.DAY_OF_MONTH:
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // fall through
        case Calendar.HOUR_OF_DAY:
            calendar.set(Calendar.MINUTE, 0);
            // fall through
        case Calendar.MINUTE:
            calendar.set(Calendar.SECOND, 0);
            break;
        case Calendar.WEEK_OF_YEAR:
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            break;
        default:
            break;
        }
        return calendar.getTime();
    }

    /**
     * Formats the date, or gives "" for null.
     */
    public static String toString(final Date date, final DateFormat format) {
        return date == null ? "" : format.format(date);
    }
}
