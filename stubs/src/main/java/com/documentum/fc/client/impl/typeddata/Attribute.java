/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.typeddata;

import com.documentum.fc.common.IDfAttr;

/** A named attribute with a datatype (IDfAttr constants). */
public class Attribute implements IDfAttr {
    private final String name;
    private final boolean repeating;
    private final int dataType;

    public Attribute(String name, boolean repeating, int dataType) {
        this.name = name;
        this.repeating = repeating;
        this.dataType = dataType;
    }

    public String getName() { return name; }
    public int getDataType() { return dataType; }
    public boolean isRepeating() { return repeating; }
    public int getLength() { return 0; }
}
