/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

/** An attribute description (name, datatype, repeating, length). */
public class DfAttr implements IDfAttr {
    private final String name;
    private final int dataType;
    private final boolean repeating;
    private final int length;

    public DfAttr(String name, int dataType, boolean repeating, int length) {
        this.name = name; this.dataType = dataType; this.repeating = repeating; this.length = length;
    }
    public String getName() { return name; }
    public int getDataType() { return dataType; }
    public boolean isRepeating() { return repeating; }
    public int getLength() { return length; }
    public String toString() { return name; }
}
