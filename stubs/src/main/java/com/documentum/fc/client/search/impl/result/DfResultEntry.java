/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search.impl.result;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.impl.ops.ListEnumeration;
import com.documentum.fc.client.impl.typeddata.Attribute;
import com.documentum.fc.client.search.IDfModifiableResultEntry;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A result entry keyed by an object id (or another key); attributes in the order they were added. */
public class DfResultEntry implements IDfModifiableResultEntry {
    private final String key;
    private final List<IDfAttr> attrs = new ArrayList<IDfAttr>();
    private final List<List<IDfValue>> values = new ArrayList<List<IDfValue>>();
    private List<String> matchingTerms = Collections.emptyList();

    public DfResultEntry(String key) { this.key = key; }

    public String getKey() { return key; }

    /** Adds (or replaces) a single-valued attribute. */
    public void addAttribute(IDfAttr attr, IDfValue value) {
        put(attr, Collections.singletonList(value));
    }

    public void addAttribute(String name, int dataType, String value) {
        put(new Attribute(name, false, dataType), Collections.<IDfValue>singletonList(new DfValue(value, dataType)));
    }

    /** Adds (or replaces) a repeating attribute (values: IDfValue or plain values). */
    public void addRepeatingAttributeValue(String name, int dataType, List<?> list) {
        List<IDfValue> l = new ArrayList<IDfValue>();
        for (Object o : list)
            l.add(o instanceof IDfValue ? (IDfValue) o : new DfValue(o, dataType));
        put(new Attribute(name, true, dataType), l);
    }

    private void put(IDfAttr attr, List<IDfValue> v) {
        int i = findAttrIndex(attr.getName());
        if (i >= 0) {
            attrs.set(i, attr);
            values.set(i, new ArrayList<IDfValue>(v));
        } else {
            attrs.add(attr);
            values.add(new ArrayList<IDfValue>(v));
        }
    }

    public void setMatchingTerms(List<String> terms) { matchingTerms = new ArrayList<String>(terms); }
    public IDfEnumeration getMatchingTerms() { return new ListEnumeration(matchingTerms); }

    public int getAttrCount() { return attrs.size(); }
    public IDfAttr getAttr(int index) { return attrs.get(index); }
    public int findAttrIndex(String attrName) {
        for (int i = 0; i < attrs.size(); i++)
            if (attrs.get(i).getName().equalsIgnoreCase(attrName)) return i;
        return -1;
    }
    public boolean hasAttr(String attrName) { return findAttrIndex(attrName) >= 0; }
    public boolean isAttrRepeating(String attrName) {
        int i = findAttrIndex(attrName);
        return i >= 0 && attrs.get(i).isRepeating();
    }
    public int getValueCount(String attrName) {
        int i = findAttrIndex(attrName);
        return i < 0 ? 0 : values.get(i).size();
    }
    public IDfValue getValue(String attrName) { return getRepeatingValue(attrName, 0); }
    public IDfValue getValueAt(int index) { return values.get(index).isEmpty() ? new DfValue("") : values.get(index).get(0); }
    public IDfValue getRepeatingValue(String attrName, int index) {
        int i = findAttrIndex(attrName);
        if (i < 0 || index >= values.get(i).size())
            return new DfValue("", i < 0 ? IDfValue.DF_STRING : attrs.get(i).getDataType());
        return values.get(i).get(index);
    }
    public String getString(String attrName) { return getValue(attrName).asString(); }
    public IDfId getId(String attrName) { return getValue(attrName).asId(); }
    public String getRepeatingString(String attrName, int index) { return getRepeatingValue(attrName, index).asString(); }
    public int getRepeatingInt(String attrName, int index) { return getRepeatingValue(attrName, index).asInteger(); }
    public boolean getRepeatingBoolean(String attrName, int index) { return getRepeatingValue(attrName, index).asBoolean(); }
    public double getRepeatingDouble(String attrName, int index) { return getRepeatingValue(attrName, index).asDouble(); }
    public IDfId getRepeatingId(String attrName, int index) { return getRepeatingValue(attrName, index).asId(); }
    public IDfTime getRepeatingTime(String attrName, int index) { return getRepeatingValue(attrName, index).asTime(); }
}
