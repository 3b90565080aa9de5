/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

/** A typed value; Java values are Boolean, Integer, String, IDfId, IDfTime, Double. */
public class DfValue implements IDfValue {
    private final Object value;
    private final int type;

    public DfValue(Object value) { this(value, typeOf(value)); }

    /** The value converted to the given datatype. */
    public DfValue(Object value, int type) {
        this.type = type;
        this.value = convert(value, type);
    }

    public static int typeOf(Object v) {
        if (v instanceof Boolean) return DF_BOOLEAN;
        if (v instanceof Integer || v instanceof Long || v instanceof Short) return DF_INTEGER;
        if (v instanceof Double || v instanceof Float) return DF_DOUBLE;
        if (v instanceof IDfId) return DF_ID;
        if (v instanceof IDfTime || v instanceof java.util.Date) return DF_TIME;
        return DF_STRING;
    }

    /** Converts a Java value to the Java type of a datatype; null becomes the empty value. */
    public static Object convert(Object v, int type) {
        if (v instanceof DfValue) v = ((DfValue) v).value;
        switch (type) {
        case DF_BOOLEAN:
            if (v instanceof Boolean) return v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            return v != null && DfUtil.toBoolean(v.toString());
        case DF_INTEGER:
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
            return v == null || v.toString().trim().isEmpty() ? 0 : (int) Double.parseDouble(v.toString().trim());
        case DF_DOUBLE:
            if (v instanceof Number) return ((Number) v).doubleValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1d : 0d;
            return v == null || v.toString().trim().isEmpty() ? 0d : Double.parseDouble(v.toString().trim());
        case DF_ID:
            if (v instanceof IDfId) return v;
            return new DfId(v == null ? null : v.toString());
        case DF_TIME:
            if (v instanceof IDfTime) return v;
            if (v instanceof java.util.Date) return new DfTime((java.util.Date) v);
            return v == null ? DfTime.DF_NULLDATE : new DfTime(v.toString());
        default:
            if (v == null) return "";
            if (v instanceof Boolean) return ((Boolean) v) ? "T" : "F";
            if (v instanceof IDfTime) return ((IDfTime) v).isNullDate() ? "" : ((IDfTime) v).asString(IDfTime.DF_TIME_PATTERN_DEFAULT);
            return v.toString();
        }
    }

    public Object getObject() { return value; }
    public int getDataType() { return type; }
    public boolean asBoolean() { return (Boolean) convert(value, DF_BOOLEAN); }
    public int asInteger() { return (Integer) convert(value, DF_INTEGER); }
    public double asDouble() { return (Double) convert(value, DF_DOUBLE); }
    public String asString() { return (String) convert(value, DF_STRING); }
    public IDfId asId() { return (IDfId) convert(value, DF_ID); }
    public IDfTime asTime() { return (IDfTime) convert(value, DF_TIME); }

    public boolean equals(Object o) {
        if (!(o instanceof IDfValue)) return false;
        return asString().equals(((IDfValue) o).asString());
    }
    public int hashCode() { return asString().hashCode(); }
    public String toString() { return asString(); }
}
