package com.emc.d2.api.utils;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers that convert dates between Date, IDfTime and String. "nulldate", "today" and
 * "now" are handled as keywords.
 */
public class DateUtils
{
    /** The ISO date format, for example 2007/12/20 */
    public static final String ISO_DATE_FORMAT = "yyyy/MM/dd";
    /** The ISO date with timestamp format, for example: 2007/12/20 12:24:37 */
    public static final String ISO_DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * This is a DQL pattern, not a SimpleDateFormat one. Here mm is the month and mi the minutes,
     * and SimpleDateFormat rejects the letter i.
     */
    public static final String ISO_DATETIME_FORMAT_DQL = "yyyy/mm/dd hh:mi:ss";

    /** The date format used in US, for example 12/20/2007 */
    public static final String US_DATE_FORMAT = "MM/dd/yyyy";
    /** The date with timestamp used in US, for example 12/20/2007 12:24:37 */
    public static final String US_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /** The date format used in EU, for example 20/12/2007 */
    public static final String EU_DATE_FORMAT = "dd/MM/yyyy";
    /** The date with timestamp used in EU, for example 20/12/2007 12:24:37 */
    public static final String EU_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    /** The keyword for the current date */
    public static final String CURRENT_DATE = "today";
    /** The keyword for the current date+time */
    public static final String CURRENT_DATETIME = "now";
    /** The default date format (= ISO) */
    public static final String DEFAULT_DATE_FORMAT = ISO_DATE_FORMAT;
    /** The default date+time format */
    public static final String DEFAULT_DATETIME_FORMAT = ISO_DATETIME_FORMAT;

    /**
     * Private Constructor (prevents creation of instances of this class).
     */
    private DateUtils()
    {
    }

    /**
     * Converts a java Date's instance into a IDfTime instance. If the Date's instance is null, returns a DF_NULLDATE constant.
     * 
     * @param p_value
     *            a date as a normal Date
     * @return a date as a IDfTime
     */
    public static IDfTime convertDateToDFCTime(Date p_value)
    {
        if (p_value == null)
        {
            return DfTime.DF_NULLDATE;
        }
        return new DfTime(p_value);
    }

    /**
     * Converts a date value (java.util.Date instance) into a string value using the {@link #DEFAULT_DATE_FORMAT} format.
     * 
     * @param p_value
     *            the java.util.Date instance to convert, could be null
     * @return a string instance representing the input Date, formatted into {@link #DEFAULT_DATE_FORMAT}; if p_value is null an empty string is returned.
     */
    public static String convertDateToString(Date p_value)
    {
        return convertDateToString(p_value, DEFAULT_DATE_FORMAT);
    }

    /**
     * Converts a date value (java.util.Date instance) into a string value using the given format.
     * 
     * @param p_value
     *            the java.util.Date instance to convert, could be null
     * @param p_format
     *            the format used to convert date to string
     * @return a string instance representing the input Date, formatted into format p_format; if p_value is null an empty string is returned.
     */
    public static String convertDateToString(Date p_value, String p_format)
    {
        if (p_value == null)
        {
            return "";
        }

        // SimpleDateFormat holds mutable state, so a new one is built per call instead of sharing
        // one across threads. It formats with the JVM's default time zone and locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(p_format);
        return dateFormatter.format(p_value);
    }

    /**
     * Converts from IDfTime instance to a java.util.Date instance.
     * 
     * @param p_value
     *            A the date value in Documentum format. Might be null, or a null date (DfValue.DF_NULLDATE)
     * @return the date value as a Date instance or null if P_value is null or null date
     */
    public static Date convertDFCTimeToDate(IDfTime p_value)
    {
        Date l_date = null;

        if (p_value != null && !p_value.isNullDate())
        {
            l_date = p_value.getDate();
        }

        return l_date;
    }

    /**
     * Converts from String to a java.util.Date instance. The input p_value is expected to correspond to the
     * {@link #DEFAULT_DATE_FORMAT} format.
     * 
     * @param p_value
     *            A the date value as a String
     * @return the date value as a Date instance, null if p_value is empty
     * @throws IllegalArgumentException
     *             if unable to parse the p_value using the {@link #DEFAULT_DATE_FORMAT} format
     */
    public static Date convertStringToDate(String p_value) throws IllegalArgumentException
    {
        return convertStringToDate(p_value, DEFAULT_DATE_FORMAT);
    }

    /**
     * Converts from String to a java.util.Date instance, where p_value corresponds to the specified format.
     * 
     * @param p_value
     *            A the date value as a String
     * @param p_format
     *            the expected date format of the input p_value
     * @return the date value as a Date instance, null if p_value is empty
     * @throws IllegalArgumentException
     *             if unable to parse the p_value using the specified format
     */
    public static Date convertStringToDate(String p_value, String p_format) throws IllegalArgumentException
    {
        // sanity checks
        if (isNullDate(p_value))
        {
            // Null, "" and "nulldate" yield null rather than an exception.
            return null;
        }

        // Keywords match regardless of case, so "NOW" and "Today" also work.
        if (p_value.equalsIgnoreCase(CURRENT_DATETIME))
        {
            // "now" means today's date + time
            return new Date();
        }

        // Formatting and parsing back drops fields missing from p_format. With the default
        // yyyy/MM/dd, a call at 15:42 returns today at 00:00:00.
        if (p_value.equalsIgnoreCase(CURRENT_DATE))
        {
            // "today" means today's date, truncated to the given format
            return convertStringToDate(convertDateToString(new Date(), p_format), p_format);    
        }

        // create a date formatter able to parse a value with the
        // specified format
        SimpleDateFormat dateFormatter = new SimpleDateFormat(p_format);

        try
        {
            // time fields missing from the format default to 00:00:00
            return dateFormatter.parse(p_value);
        }
        catch (ParseException pe)
        {
            // The checked ParseException is wrapped in an unchecked IllegalArgumentException that
            // names the value and the expected format.
            throw new IllegalArgumentException("Invalid date value: \"" + p_value + "\": format should be: \""
                    + p_format + "\". " + pe.getMessage());
        }
    }

    /**
     * Indicates if a given date is a Documentum's "null" date, or not. Documentum's "null" date is one of a null reference, an empty string, or a string equal to "nulldate" (case insensitive).
     * 
     * @param p_value
     *            the value to test
     * @return true if p_value is a Documentum's "null" date, false otherwise.
     */
    public static boolean isNullDate(String p_value)
    {
        // The "nulldate" test ignores case. Whitespace-only strings are not null dates.
        return p_value == null || p_value.length() == 0 || p_value.equalsIgnoreCase("nulldate");
    }

    /**
     * Gets the current server date time using a DQL query.
     * 
     * @param p_session
     *            the DFC session to use, not null
     * @return the current date time on the server
     * @throws DfException
     *             if unexpected error occurs
     */
    public static Date getCurrentServerDateTime(IDfSession p_session) throws DfException
    {
        // Takes the time from the repository server's clock, not from the local JVM.
        String l_query = "select date(now) from dm_docbase_config";
        return QueryUtils.execDateQuery(l_query, p_session);
    }
}
