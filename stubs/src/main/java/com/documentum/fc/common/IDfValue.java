/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfValue {
    int DF_BOOLEAN = 0, DF_INTEGER = 1, DF_STRING = 2, DF_ID = 3, DF_TIME = 4, DF_DOUBLE = 5, DF_UNDEFINED = 6;
    int getDataType();
    boolean asBoolean();
    int asInteger();
    double asDouble();
    String asString();
    IDfId asId();
    IDfTime asTime();
}
