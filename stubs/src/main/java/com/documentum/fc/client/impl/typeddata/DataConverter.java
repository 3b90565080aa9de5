/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.typeddata;

import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfTime;

/** Converts the text of an argument to the value of a datatype. */
public final class DataConverter {
    private DataConverter() {}
    public static String convertToString(String value) { return value; }
    public static int convertToInt(String value) { return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim()); }
    public static boolean convertToBoolean(String value) {
        String v = value == null ? "" : value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("T") || v.equals("1");
    }
    public static double convertToDouble(String value) { return value == null || value.trim().isEmpty() ? 0 : Double.parseDouble(value.trim()); }
    public static IDfTime convertToTime(String value) { return value == null || value.trim().isEmpty() ? DfTime.DF_NULLDATE : new DfTime(value.trim()); }
}
