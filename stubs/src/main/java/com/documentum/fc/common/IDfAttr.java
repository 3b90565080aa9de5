/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfAttr {
    int DM_BOOLEAN = 0, DM_INTEGER = 1, DM_STRING = 2, DM_ID = 3, DM_TIME = 4, DM_DOUBLE = 5;
    String getName();
    int getDataType();
    boolean isRepeating();
    int getLength();
}
