/*
 * Keeps a static, process-wide map from object id to a snapshot of all attribute values of that
 * object. add fills the map, and DfAuditTrailEx reads the snapshot through get when it writes an
 * audit entry. An entry stays until remove is called for the same id. Every map access holds the
 * map's own lock, and the shared date format is locked while it formats, since SimpleDateFormat is
 * not thread-safe.
 */
package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attribute values of objects taken before they are changed, so that the audit entry of the
 * change can give the old values next to the new ones. Values are kept as text, dates in
 * AUDIT_DATE_FORMAT.
 */
public final class DfAuditDump {
    /**
     * Public, shared and mutable; other code that formats with it must also lock it.
     */
    public static final DateFormat AUDIT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final Map<String, Map<String, List<String>>> s_dumps = new HashMap<>();

    private DfAuditDump() {
    }

    public static void add(IDfPersistentObject object) throws DfException {
        // A linked map keeps the attributes in the order the object reports them.
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (int i = 0; i < object.getAttrCount(); i++) {
            String name = object.getAttr(i).getName();
            values.put(name, getValues(object, name));
        }
        synchronized (s_dumps) {
            // Keyed by the id string, so a second add for the same object replaces the earlier
            // snapshot.
            s_dumps.put(object.getObjectId().getId(), values);
        }
    }

    public static boolean contains(IDfPersistentObject object) throws DfException {
        synchronized (s_dumps) {
            return s_dumps.containsKey(object.getObjectId().getId());
        }
    }

    public static void remove(IDfPersistentObject object) throws DfException {
        synchronized (s_dumps) {
            s_dumps.remove(object.getObjectId().getId());
        }
    }

    /**
     * The values kept for the object, or null.
     */
    static Map<String, List<String>> get(IDfPersistentObject object) throws DfException {
        synchronized (s_dumps) {
            return s_dumps.get(object.getObjectId().getId());
        }
    }

    static List<String> getValues(IDfPersistentObject object, String name) throws DfException {
        List<String> result = new ArrayList<>();
        // Other types use the repository's string form. Times use AUDIT_DATE_FORMAT, and a null
        // date gives "". An attribute with no values gives an empty list.
        boolean isTime = object.getAttrDataType(name) == IDfAttr.DM_TIME;
        for (int i = 0; i < object.getValueCount(name); i++) {
            if (!isTime) result.add(object.getRepeatingString(name, i));
            else if (object.getRepeatingTime(name, i).isNullDate()) result.add("");
            else synchronized (AUDIT_DATE_FORMAT) {
                result.add(AUDIT_DATE_FORMAT.format(object.getRepeatingTime(name, i).getDate()));
            }
        }
        return result;
    }
}
