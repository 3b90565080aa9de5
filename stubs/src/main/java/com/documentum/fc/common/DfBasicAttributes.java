/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values (an IDfList for the values of a repeating attribute). */
public class DfBasicAttributes implements IDfProperties {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Object get(String name) { return values.get(name); }
    public IDfList getProperties() {
        IDfList l = new DfList();
        for (String n : values.keySet()) l.appendString(n);
        return l;
    }
    public void putString(String name, String value) { values.put(name, value); }
    public void putInt(String name, int value) { values.put(name, value); }
    public void putBoolean(String name, boolean value) { values.put(name, value); }
    public void putDouble(String name, double value) { values.put(name, value); }
    public void putTime(String name, IDfTime value) { values.put(name, value); }
    public void setRepeatingValues(String name, IDfList values) { this.values.put(name, values); }
}
