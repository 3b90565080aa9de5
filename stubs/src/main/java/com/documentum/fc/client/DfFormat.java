/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

public class DfFormat extends DfPersistentObject implements IDfFormat {
    public static IDfFormat byName(IDfSession s, String name) throws DfException {
        if (name == null || name.length() == 0) return null;
        String id = Store.first(s, "select r_object_id from dm_format_s where name = ?", name);
        return id == null ? null : (IDfFormat) s.getObject(new DfId(id));
    }

    public static IDfFormat byExtension(IDfSession s, String extension) throws DfException {
        String id = Store.first(s, "select r_object_id from dm_format_s where lower(dos_extension) = lower(?) order by name", extension);
        return id == null ? null : (IDfFormat) s.getObject(new DfId(id));
    }

    public String getName() throws DfException { return getString("name"); }
    public String getDOSExtension() throws DfException { return getString("dos_extension"); }
}
