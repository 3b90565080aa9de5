/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.IDfAuditData;
import com.documentum.fc.client.IDfAuditTrail;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** dm_audittrail; attribute_list and attribute_list_old hold "name=value, name[1]=value, ...". */
public class DfAuditTrail extends DfPersistentObject implements IDfAuditTrail {
    private static final Pattern NAME = Pattern.compile("(?:^|, )([A-Za-z_][A-Za-z0-9_]*)(?:\\[\\d+\\])?=");

    public IDfList getAuditData() throws DfException {
        Map<String, List<String>> now = parse(full("attribute_list"));
        Map<String, List<String>> old = parse(full("attribute_list_old"));
        List<String> names = new ArrayList<>(now.keySet());
        for (String n : old.keySet()) if (!names.contains(n)) names.add(n);
        IDfList l = new DfList();
        for (String n : names) l.append(new AuditData(n, list(old.get(n)), list(now.get(n))));
        return l;
    }

    /** The list with its continuation in the dmi_audittrail_attrs object, if any. */
    private String full(String attr) throws DfException {
        StringBuilder sb = new StringBuilder(getString(attr));
        if (!getId("attribute_list_id").isNull()) {
            IDfPersistentObject more = getSession().getObject(getId("attribute_list_id"));
            for (int i = 0; i < more.getValueCount(attr); i++) sb.append(more.getRepeatingString(attr, i));
        }
        return sb.toString();
    }

    private static Map<String, List<String>> parse(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        Matcher x = NAME.matcher(s);
        String name = null;
        int start = 0;
        while (x.find()) {
            if (name != null) m.computeIfAbsent(name, k -> new ArrayList<>()).add(s.substring(start, x.start()));
            name = x.group(1);
            start = x.end();
        }
        if (name != null) m.computeIfAbsent(name, k -> new ArrayList<>()).add(s.substring(start));
        return m;
    }

    private static IDfList list(List<String> values) throws DfException {
        IDfList l = new DfList();
        if (values != null) for (String v : values) l.append(v);
        return l;
    }

    private static final class AuditData implements IDfAuditData {
        private final String name;
        private final IDfList oldValues;
        private final IDfList newValues;

        AuditData(String name, IDfList oldValues, IDfList newValues) {
            this.name = name;
            this.oldValues = oldValues;
            this.newValues = newValues;
        }

        public String getAttributeName() { return name; }
        public IDfList getOldValues() { return oldValues; }
        public IDfList getNewValues() { return newValues; }
    }
}
