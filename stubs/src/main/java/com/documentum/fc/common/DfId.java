/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

/** An object id: 2 hex digits type tag, 6 hex digits repository id, 8 hex digits sequence. */
public class DfId implements IDfId, java.io.Serializable {
    public static final String NULL_ID = "0000000000000000";
    public static final IDfId DF_NULLID = new DfId(NULL_ID);
    private final String id;

    public DfId(String id) {
        this.id = id == null || id.isEmpty() ? NULL_ID : id.trim();
    }

    public String getId() { return id; }
    public String toString() { return id; }
    public boolean isNull() { return !isObjectId(); }
    public boolean isObjectId() { return isObjectId(id); }

    public int getTypePart() {
        return isObjectId(id) ? Integer.parseInt(id.substring(0, 2), 16) : 0;
    }

    public String getDocbaseId() { return isObjectId(id) ? id.substring(2, 8) : "000000"; }

    public static boolean isObjectId(String s) {
        return s != null && s.matches("[0-9a-fA-F]{16}") && !s.equals(NULL_ID);
    }

    public boolean equals(Object o) {
        return o instanceof IDfId && ((IDfId) o).getId().equalsIgnoreCase(id);
    }
    public int hashCode() { return id.toLowerCase().hashCode(); }
}
