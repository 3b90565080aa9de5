/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

import java.util.ArrayList;
import java.util.List;

/**
 * dm_acl: parallel repeating attributes r_accessor_name, r_accessor_permit, r_accessor_xpermit
 * (bit set of extended permits), r_is_group, r_permit_type, r_application_permit; owner_name is the domain.
 */
public class DfACL extends DfPersistentObject implements IDfACL {
    /** Extended permit names; bit i of r_accessor_xpermit stands for XPERMITS[i]. */
    static final String[] XPERMITS = {"EXECUTE_PROC", "CHANGE_LOCATION", "CHANGE_STATE", "CHANGE_PERMIT",
            "CHANGE_OWNER", "DELETE_OBJECT", "CHANGE_FOLDER_LINKS"};
    static final int ALL_XPERMITS = (1 << XPERMITS.length) - 1;
    private static final String[] PERMITS = {"", "NONE", "BROWSE", "READ", "RELATE", "VERSION", "WRITE", "DELETE"};

    static IDfACL byName(IDfSession s, String name, String domain) throws DfException {
        if (name == null || name.length() == 0) return null;
        String owner = Store.session(s).repository().installOwner();
        String id = domain == null || domain.length() == 0
                ? Store.first(s, "select r_object_id from dm_acl_s where object_name = ?", name)
                : Store.first(s, "select r_object_id from dm_acl_s where object_name = ? and owner_name = ?", name, domain);
        // dm_dbo stands for the repository owner
        if (id == null && ("dm_dbo".equals(domain) || owner.equals(domain)))
            id = Store.first(s, "select r_object_id from dm_acl_s where object_name = ? and owner_name = ?", name,
                    "dm_dbo".equals(domain) ? owner : "dm_dbo");
        return id == null ? null : (IDfACL) s.getObject(new DfId(id));
    }

    static int permitValue(String name) {
        if (name == null) return 0;
        String n = name.trim().toUpperCase();
        if (n.matches("\\d+")) return Integer.parseInt(n);
        if (n.startsWith("DF_PERMIT_")) n = n.substring(10);
        for (int i = 1; i < PERMITS.length; i++) if (PERMITS[i].equals(n)) return i;
        return 0;
    }

    static int xpermitBits(String names) {
        int bits = 0;
        if (names == null) return 0;
        for (String n : names.split(",")) {
            String t = n.trim().toUpperCase();
            if (t.matches("\\d+")) bits |= Integer.parseInt(t);
            for (int i = 0; i < XPERMITS.length; i++) if (XPERMITS[i].equals(t)) bits |= 1 << i;
        }
        return bits;
    }

    static String xpermitNames(int bits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < XPERMITS.length; i++)
            if ((bits & (1 << i)) != 0) sb.append(sb.length() > 0 ? "," : "").append(XPERMITS[i]);
        return sb.toString();
    }

    public String getObjectName() throws DfException { return getString("object_name"); }
    public void setObjectName(String name) throws DfException { setString("object_name", name); }
    public String getDomain() throws DfException { return getString("owner_name"); }
    public void setDomain(String domain) throws DfException { setString("owner_name", domain); }
    public String getDescription() throws DfException { return getString("description"); }
    public void setDescription(String description) throws DfException { setString("description", description); }
    public void setACLClass(int aclClass) throws DfException { setInt("acl_class", aclClass); }
    public boolean isInternal() throws DfException { return getBoolean("r_is_internal"); }

    public void save() throws DfException {
        if (getDomain().length() == 0) setDomain(Store.session(getSession()).userName());
        super.save();
    }

    // ---- entries

    private static final class Entry {
        String name;
        int permit;
        int xpermit;
        boolean group;
        int type;
        String app;
    }

    private List<Entry> entries() throws DfException {
        List<Entry> l = new ArrayList<>();
        for (int i = 0; i < getValueCount("r_accessor_name"); i++) {
            Entry e = new Entry();
            e.name = getRepeatingString("r_accessor_name", i);
            e.permit = i < getValueCount("r_accessor_permit") ? getRepeatingInt("r_accessor_permit", i) : 0;
            e.xpermit = i < getValueCount("r_accessor_xpermit") ? getRepeatingInt("r_accessor_xpermit", i) : 0;
            e.group = i < getValueCount("r_is_group") && getRepeatingBoolean("r_is_group", i);
            e.type = i < getValueCount("r_permit_type") ? getRepeatingInt("r_permit_type", i) : 0;
            e.app = i < getValueCount("r_application_permit") ? getRepeatingString("r_application_permit", i) : "";
            l.add(e);
        }
        return l;
    }

    private void store(List<Entry> l) throws DfException {
        for (String a : new String[] {"r_accessor_name", "r_accessor_permit", "r_accessor_xpermit", "r_is_group",
                "r_permit_type", "r_application_permit"}) removeAll(a);
        for (Entry e : l) {
            appendString("r_accessor_name", e.name);
            appendInt("r_accessor_permit", e.permit);
            appendInt("r_accessor_xpermit", e.xpermit);
            appendBoolean("r_is_group", e.group);
            appendInt("r_permit_type", e.type);
            appendString("r_application_permit", e.app == null ? "" : e.app);
        }
    }

    private Entry entry(List<Entry> l, String name, int type, boolean create) throws DfException {
        for (Entry e : l) if (e.name.equals(name) && e.type == type) return e;
        if (!create) return null;
        Entry e = new Entry();
        e.name = name;
        e.type = type;
        e.app = "";
        e.group = Store.first(getSession(), "select r_object_id from dm_group_s where group_name = ?", name) != null;
        l.add(e);
        return e;
    }

    void copyEntries(DfACL from) throws DfException {
        store(from.entries());
    }

    public void grant(String accessorName, int accessorPermit, String extendedPermission) throws DfException {
        List<Entry> l = entries();
        Entry e = entry(l, accessorName, 0, true);
        if (accessorPermit > 0) e.permit = accessorPermit;
        e.xpermit |= xpermitBits(extendedPermission);
        store(l);
    }

    public void revoke(String accessorName, String extendedPermission) throws DfException {
        List<Entry> l = entries();
        Entry e = entry(l, accessorName, 0, false);
        if (e == null) return;
        if (extendedPermission == null || extendedPermission.length() == 0) l.remove(e);
        else e.xpermit &= ~xpermitBits(extendedPermission);
        store(l);
    }

    public void grantPermit(IDfPermit permit) throws DfException {
        if (permit.getPermitType() == 0) {
            grant(permit.getAccessorName(), permit.getPermitValueInt(), null);
            return;
        }
        List<Entry> l = entries();
        Entry e = entry(l, permit.getAccessorName(), permit.getPermitType(), true);
        // Every permit type above 1, restrictions and required groups included, keeps only its
        // value string in r_application_permit in this stub; the numeric level of an access
        // restriction, which DFC keeps, is not stored.
        if (permit.getPermitType() == 1) e.xpermit |= permit.getPermitValueInt();
        else e.app = permit.getPermitValueString();
        store(l);
    }

    public void revokePermit(IDfPermit permit) throws DfException {
        List<Entry> l = entries();
        Entry e = entry(l, permit.getAccessorName(), permit.getPermitType(), false);
        if (e != null) l.remove(e);
        store(l);
    }

    public int getAccessorCount() throws DfException { return getValueCount("r_accessor_name"); }
    public String getAccessorName(int index) throws DfException { return getRepeatingString("r_accessor_name", index); }
    public int getAccessorPermitType(int index) throws DfException { return entries().get(index).type; }
    public String getAccessorApplicationPermit(int index) throws DfException { return entries().get(index).app; }

    public int getPermit(String accessorName) throws DfException {
        Entry e = entry(entries(), accessorName, 0, false);
        return e == null ? 0 : e.permit;
    }

    public int getXPermit(String accessorName) throws DfException {
        Entry e = entry(entries(), accessorName, 0, false);
        return e == null ? 0 : e.xpermit;
    }

    /** The entries that apply to a user (or group) on an object of the given owner. */
    private List<Entry> applying(String who, String owner) throws DfException {
        List<String> groups = Store.groupsOf(getSession(), who);
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries()) {
            // Only plain access entries count in this stub; restriction and required-group
            // entries, which Documentum uses to lower or deny access, are ignored.
            if (e.type != 0) continue;
            if (e.name.equals(who) || e.name.equals("dm_world") || groups.contains(e.name)
                    || e.name.equals("dm_owner") && (who.equals(owner) || who.equals("dm_owner"))) out.add(e);
        }
        return out;
    }

    int permitOf(String who, String owner) throws DfException {
        int p = 0;
        for (Entry e : applying(who, owner)) p = Math.max(p, e.permit);
        return p == 0 ? DF_PERMIT_NONE : p;
    }

    int xpermitOf(String who, String owner) throws DfException {
        int x = 0;
        for (Entry e : applying(who, owner)) x |= e.xpermit;
        return x;
    }
}
