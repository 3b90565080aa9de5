/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.util.Date;

public interface IDfTime {
    String DF_TIME_PATTERN_DEFAULT = "MM/dd/yyyy HH:mm:ss";
    String asString(String pattern);
    Date getDate();
    int getDay();
    int getMonth();
    int getYear();
    boolean isNullDate();
    int compareTo(IDfTime other);
}
