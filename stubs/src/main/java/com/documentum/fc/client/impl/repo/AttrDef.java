/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.repo;

import com.documentum.fc.common.IDfAttr;

/** An attribute of a type; dataType is an IDfAttr.DM_* constant. */
public final class AttrDef {
    public final String name;
    public final int dataType;
    public final boolean repeating;
    public final int length;
    TypeDef declaringType;

    public AttrDef(String name, int dataType, boolean repeating, int length) {
        this.name = name.toLowerCase();
        this.dataType = dataType;
        this.repeating = repeating;
        this.length = length;
    }

    public TypeDef declaringType() { return declaringType; }

    /** The SQL column type of the datatype. */
    public String sqlType() {
        switch (dataType) {
        case IDfAttr.DM_BOOLEAN: case IDfAttr.DM_INTEGER: return "INT";
        case IDfAttr.DM_ID: return "VARCHAR(16)";
        case IDfAttr.DM_TIME: return "TIMESTAMP";
        case IDfAttr.DM_DOUBLE: return "DOUBLE";
        default: return "VARCHAR";
        }
    }

    /** The SQL column name (upper case, quoted). */
    public String column() { return Repository.col(name); }

    public String toString() { return name; }
}
