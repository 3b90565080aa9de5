/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

public interface IDfProperties {
    Object get(String name);
    IDfList getProperties();
    void putString(String name, String value);
    void putInt(String name, int value);
    void putBoolean(String name, boolean value);
    void putDouble(String name, double value);
    void putTime(String name, IDfTime value);
}
