/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DfList implements IDfList {
    private final List<Object> items = new ArrayList<Object>();
    private int elementType = IDfValue.DF_UNDEFINED;

    public DfList() {}
    public DfList(Object[] values) { items.addAll(Arrays.asList(values)); }

    public int getCount() { return items.size(); }
    public Object get(int index) throws DfException { return items.get(index); }
    public String getString(int index) {
        return (String) DfValue.convert(items.get(index), IDfValue.DF_STRING);
    }
    public IDfId getId(int index) {
        return (IDfId) DfValue.convert(items.get(index), IDfValue.DF_ID);
    }
    public IDfValue getValue(int index) {
        Object o = items.get(index);
        return o instanceof IDfValue ? (IDfValue) o : new DfValue(o);
    }
    public int getElementType() { return elementType; }
    private void add(Object value, int type) {
        if (items.isEmpty()) elementType = type;
        items.add(value);
    }
    public void append(Object value) { add(value, value instanceof IDfValue ? ((IDfValue) value).getDataType() : DfValue.typeOf(value)); }
    public void appendString(String value) { add(value, IDfValue.DF_STRING); }
    public void appendInt(int value) { add(value, IDfValue.DF_INTEGER); }
    public void appendId(IDfId value) { add(value, IDfValue.DF_ID); }
    public void appendValue(IDfValue value) { add(value, value.getDataType()); }

    public int findValueIndex(IDfValue value) {
        for (int i = 0; i < items.size(); i++)
            if (getValue(i).equals(value)) return i;
        return -1;
    }
    public String toString() { return items.toString(); }
}
