/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attributes with values kept as Map<String, List<Object>> (Boolean, Integer, String, IDfId,
 * IDfTime, Double). An object with no attribute definitions (a value holder) takes any attribute
 * that is set; otherwise unknown names raise DM_API_E_BADATTRNAME.
 */
public class DfTypedObject implements IDfTypedObject {
    protected IDfSession session;
    private final Map<String, IDfAttr> attrs = new LinkedHashMap<String, IDfAttr>();
    protected Map<String, List<Object>> values = new HashMap<String, List<Object>>();
    protected boolean dirty;
    protected boolean openAttrs = true;

    public DfTypedObject() {}

    public DfTypedObject(IDfSession session) { this.session = session; }

    /** Adds an attribute with its values (converted to its datatype). */
    public void addAttr(IDfAttr attr, List<Object> vals) {
        String n = attr.getName().toLowerCase();
        attrs.put(n, attr);
        List<Object> l = new ArrayList<Object>();
        if (vals != null) for (Object o : vals) l.add(DfValue.convert(o, attr.getDataType()));
        if (!attr.isRepeating() && l.isEmpty()) l.add(DfValue.convert(null, attr.getDataType()));
        values.put(n, l);
    }

    protected void clearAttrs() {
        attrs.clear();
        values = new HashMap<String, List<Object>>();
    }

    public IDfSession getSession() { return session; }

    public IDfId getObjectId() throws DfException {
        return attrs.containsKey("r_object_id") ? getId("r_object_id") : DfId.DF_NULLID;
    }

    protected IDfAttr attrOf(String name) throws DfException {
        IDfAttr a = name == null ? null : attrs.get(name.toLowerCase());
        if (a == null) throw DfException.of("DM_API_E_BADATTRNAME", "Bad attribute name '" + name + "' for the object.");
        return a;
    }

    /** The values of an attribute (the stored list). */
    protected List<Object> list(String name) throws DfException {
        return values.get(attrOf(name).getName().toLowerCase());
    }

    private IDfAttr forWrite(String name, int type, boolean repeating) throws DfException {
        IDfAttr a = name == null ? null : attrs.get(name.toLowerCase());
        if (a == null && openAttrs && name != null) {
            a = new DfAttr(name.toLowerCase(), type, repeating, 0);
            addAttr(a, null);
        }
        if (a == null) attrOf(name);
        return a;
    }

    public int getAttrCount() throws DfException { return attrs.size(); }

    public IDfAttr getAttr(int index) throws DfException {
        if (index < 0 || index >= attrs.size()) throw DfException.of("DM_API_E_BADATTRINDX", "Bad attribute index " + index + ".");
        return new ArrayList<IDfAttr>(attrs.values()).get(index);
    }

    public int findAttrIndex(String name) throws DfException {
        int i = 0;
        for (String n : attrs.keySet()) {
            if (n.equalsIgnoreCase(name)) return i;
            i++;
        }
        return -1;
    }

    public boolean hasAttr(String name) throws DfException { return name != null && attrs.containsKey(name.toLowerCase()); }
    public boolean isAttrRepeating(String name) throws DfException { return attrOf(name).isRepeating(); }
    public int getAttrDataType(String name) throws DfException { return attrOf(name).getDataType(); }
    public int getValueCount(String name) throws DfException { return list(name).size(); }

    private Object single(String name) throws DfException {
        IDfAttr a = attrOf(name);
        List<Object> l = list(name);
        return l.isEmpty() ? DfValue.convert(null, a.getDataType()) : l.get(0);
    }

    private Object at(String name, int index) throws DfException {
        List<Object> l = list(name);
        if (index < 0 || index >= l.size())
            throw DfException.of("DM_API_E_BADINDEX", "Bad index " + index + " for attribute " + name + ".");
        return l.get(index);
    }

    public String getString(String name) throws DfException { return (String) DfValue.convert(single(name), IDfValue.DF_STRING); }
    public int getInt(String name) throws DfException { return (Integer) DfValue.convert(single(name), IDfValue.DF_INTEGER); }
    public long getLong(String name) throws DfException {
        Object o = single(name);
        return o instanceof Number ? ((Number) o).longValue() : (long) (double) (Double) DfValue.convert(o, IDfValue.DF_DOUBLE);
    }
    public boolean getBoolean(String name) throws DfException { return (Boolean) DfValue.convert(single(name), IDfValue.DF_BOOLEAN); }
    public double getDouble(String name) throws DfException { return (Double) DfValue.convert(single(name), IDfValue.DF_DOUBLE); }
    public IDfId getId(String name) throws DfException { return (IDfId) DfValue.convert(single(name), IDfValue.DF_ID); }
    public IDfTime getTime(String name) throws DfException { return (IDfTime) DfValue.convert(single(name), IDfValue.DF_TIME); }
    public IDfValue getValue(String name) throws DfException { return new DfValue(single(name), attrOf(name).getDataType()); }
    public IDfValue getValueAt(int index) throws DfException { return getValue(getAttr(index).getName()); }

    public String getAllRepeatingStrings(String name, String separator) throws DfException {
        StringBuilder b = new StringBuilder();
        List<Object> l = list(name);
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) b.append(separator == null ? "," : separator);
            b.append((String) DfValue.convert(l.get(i), IDfValue.DF_STRING));
        }
        return b.toString();
    }

    public String getRepeatingString(String name, int index) throws DfException { return (String) DfValue.convert(at(name, index), IDfValue.DF_STRING); }
    public int getRepeatingInt(String name, int index) throws DfException { return (Integer) DfValue.convert(at(name, index), IDfValue.DF_INTEGER); }
    public boolean getRepeatingBoolean(String name, int index) throws DfException { return (Boolean) DfValue.convert(at(name, index), IDfValue.DF_BOOLEAN); }
    public double getRepeatingDouble(String name, int index) throws DfException { return (Double) DfValue.convert(at(name, index), IDfValue.DF_DOUBLE); }
    public IDfId getRepeatingId(String name, int index) throws DfException { return (IDfId) DfValue.convert(at(name, index), IDfValue.DF_ID); }
    public IDfTime getRepeatingTime(String name, int index) throws DfException { return (IDfTime) DfValue.convert(at(name, index), IDfValue.DF_TIME); }
    public IDfValue getRepeatingValue(String name, int index) throws DfException { return new DfValue(at(name, index), attrOf(name).getDataType()); }

    /** Called before every change; persistent objects mark themselves dirty. */
    protected void changing(String name) throws DfException { dirty = true; }

    private void set(String name, int type, Object value) throws DfException {
        IDfAttr a = forWrite(name, type, false);
        changing(name);
        List<Object> l = values.get(a.getName().toLowerCase());
        Object v = DfValue.convert(value, a.getDataType());
        if (a.isRepeating()) {
            if (l.isEmpty()) l.add(v); else l.set(0, v);
        } else {
            l.clear();
            l.add(v);
        }
    }

    private void setAt(String name, int type, int index, Object value) throws DfException {
        IDfAttr a = forWrite(name, type, true);
        changing(name);
        List<Object> l = values.get(a.getName().toLowerCase());
        Object v = DfValue.convert(value, a.getDataType());
        if (index < 0) throw DfException.of("DM_API_E_BADINDEX", "Bad index " + index + " for attribute " + name + ".");
        while (l.size() < index) l.add(DfValue.convert(null, a.getDataType()));
        if (index == l.size()) l.add(v); else l.set(index, v);
    }

    private void insertAt(String name, int type, int index, Object value) throws DfException {
        IDfAttr a = forWrite(name, type, true);
        changing(name);
        List<Object> l = values.get(a.getName().toLowerCase());
        if (!a.isRepeating()) l.clear();
        l.add(Math.max(0, Math.min(index, l.size())), DfValue.convert(value, a.getDataType()));
    }

    private void append(String name, int type, Object value) throws DfException {
        IDfAttr a = forWrite(name, type, true);
        if (!a.isRepeating()) { set(name, type, value); return; }
        changing(name);
        values.get(a.getName().toLowerCase()).add(DfValue.convert(value, a.getDataType()));
    }

    public void setString(String name, String value) throws DfException { set(name, IDfValue.DF_STRING, value); }
    public void setInt(String name, int value) throws DfException { set(name, IDfValue.DF_INTEGER, value); }
    public void setBoolean(String name, boolean value) throws DfException { set(name, IDfValue.DF_BOOLEAN, value); }
    public void setDouble(String name, double value) throws DfException { set(name, IDfValue.DF_DOUBLE, value); }
    public void setId(String name, IDfId value) throws DfException { set(name, IDfValue.DF_ID, value); }
    public void setTime(String name, IDfTime value) throws DfException { set(name, IDfValue.DF_TIME, value); }
    public void setValue(String name, IDfValue value) throws DfException { set(name, value == null ? IDfValue.DF_STRING : value.getDataType(), value); }

    public void setRepeatingString(String name, int index, String value) throws DfException { setAt(name, IDfValue.DF_STRING, index, value); }
    public void setRepeatingInt(String name, int index, int value) throws DfException { setAt(name, IDfValue.DF_INTEGER, index, value); }
    public void setRepeatingBoolean(String name, int index, boolean value) throws DfException { setAt(name, IDfValue.DF_BOOLEAN, index, value); }
    public void setRepeatingTime(String name, int index, IDfTime value) throws DfException { setAt(name, IDfValue.DF_TIME, index, value); }
    public void setRepeatingValue(String name, int index, IDfValue value) throws DfException { setAt(name, value == null ? IDfValue.DF_STRING : value.getDataType(), index, value); }

    public void appendString(String name, String value) throws DfException { append(name, IDfValue.DF_STRING, value); }
    public void appendInt(String name, int value) throws DfException { append(name, IDfValue.DF_INTEGER, value); }
    public void appendBoolean(String name, boolean value) throws DfException { append(name, IDfValue.DF_BOOLEAN, value); }
    public void appendDouble(String name, double value) throws DfException { append(name, IDfValue.DF_DOUBLE, value); }
    public void appendId(String name, IDfId value) throws DfException { append(name, IDfValue.DF_ID, value); }
    public void appendTime(String name, IDfTime value) throws DfException { append(name, IDfValue.DF_TIME, value); }
    public void appendValue(String name, IDfValue value) throws DfException { append(name, value == null ? IDfValue.DF_STRING : value.getDataType(), value); }

    public void insertString(String name, int index, String value) throws DfException { insertAt(name, IDfValue.DF_STRING, index, value); }
    public void insertTime(String name, int index, IDfTime value) throws DfException { insertAt(name, IDfValue.DF_TIME, index, value); }

    public void remove(String name, int index) throws DfException {
        List<Object> l = list(name);
        changing(name);
        if (index >= 0 && index < l.size()) l.remove(index);
    }

    public void removeAll(String name) throws DfException {
        IDfAttr a = attrOf(name);
        changing(name);
        List<Object> l = list(name);
        l.clear();
        if (!a.isRepeating()) l.add(DfValue.convert(null, a.getDataType()));
    }

    public void truncate(String name, int index) throws DfException {
        List<Object> l = list(name);
        changing(name);
        while (l.size() > Math.max(index, 0)) l.remove(l.size() - 1);
    }

    private int find(String name, Object value) throws DfException {
        IDfAttr a = attrOf(name);
        Object v = DfValue.convert(value, a.getDataType());
        List<Object> l = list(name);
        for (int i = 0; i < l.size(); i++)
            if (l.get(i).equals(v)) return i;
        return -1;
    }

    public int findString(String name, String value) throws DfException { return find(name, value); }
    public int findInt(String name, int value) throws DfException { return find(name, value); }
    public int findBoolean(String name, boolean value) throws DfException { return find(name, value); }
    public int findDouble(String name, double value) throws DfException { return find(name, value); }
    public int findId(String name, IDfId value) throws DfException { return find(name, value); }
    public int findTime(String name, IDfTime value) throws DfException { return find(name, value); }
    public int findValue(String name, IDfValue value) throws DfException { return find(name, value); }

    /**
     * Lists every attribute in definition order under no section headings, unlike the library's
     * dump, which groups them under user, system, application and internal headings.
     */
    public String dump() throws DfException {
        StringBuilder b = new StringBuilder();
        for (IDfAttr a : attrs.values()) {
            List<Object> l = values.get(a.getName().toLowerCase());
            if (a.isRepeating()) {
                for (int i = 0; i < l.size(); i++)
                    b.append("  ").append(a.getName()).append('[').append(i).append("] : ").append(DfValue.convert(l.get(i), IDfValue.DF_STRING)).append('\n');
                if (l.isEmpty()) b.append("  ").append(a.getName()).append(" []\n");
            } else {
                b.append("  ").append(a.getName()).append(" : ").append(DfValue.convert(l.isEmpty() ? null : l.get(0), IDfValue.DF_STRING)).append('\n');
            }
        }
        return b.toString();
    }

    public String toString() {
        try {
            return dump();
        } catch (DfException e) {
            return super.toString();
        }
    }
}
