/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfList {
    int getCount();
    Object get(int index) throws DfException;
    String getString(int index);
    IDfId getId(int index);
    IDfValue getValue(int index);
    int getElementType();
    void append(Object value);
    void appendString(String value);
    void appendInt(int value);
    void appendId(IDfId value);
    void appendValue(IDfValue value);
    int findValueIndex(IDfValue value);
}
