/*
 * Holds four date formats and picks one of them by whether the time should be shown, with one pair
 * for display and one pair for input. The one-argument format decides this itself by checking
 * whether the date falls at midnight.
 */
package com.emc.common.dctm.queries;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The date formats of a user: display and input, each for dates and for dates with a time.
 */
public class D2DateFormat {
    private final DateFormat m_dateFormat;
    private final DateFormat m_dateTimeFormat;
    private final DateFormat m_dateInputFormat;
    private final DateFormat m_dateTimeInputFormat;

    public D2DateFormat(DateFormat dateFormat, DateFormat dateTimeFormat, DateFormat dateInputFormat, DateFormat dateTimeInputFormat) {
        m_dateFormat = dateFormat;
        m_dateTimeFormat = dateTimeFormat;
        m_dateInputFormat = dateInputFormat;
        m_dateTimeInputFormat = dateTimeInputFormat;
    }

    /**
     * A date at midnight is shown without its time.
     */
    public String format(Date date) {
        // Midnight is judged in the time zone of the date-time format, which is the zone the date
        // would be shown in.
        Calendar calendar = Calendar.getInstance(m_dateTimeFormat.getTimeZone());
        calendar.setTime(date);
        // Example: 00:00:00 gives the date format only, while 00:00:30 keeps the time.
        // Milliseconds are not checked.
        boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
        return format(date, !midnight);
    }

    public String format(Date date, boolean withTime) {
        return (withTime ? m_dateTimeFormat : m_dateFormat).format(date);
    }

    /**
     * Uses the input formats only; the display formats play no part here.
     */
    public String formatInput(Date date, boolean withTime) {
        return (withTime ? m_dateTimeInputFormat : m_dateInputFormat).format(date);
    }

    public DateFormat getDateInputFormat() {
        return m_dateInputFormat;
    }

    public DateFormat getDateTimeInputFormat() {
        return m_dateTimeInputFormat;
    }
}
