/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.IDfAuditTrailManager;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit registrations are dmi_registry objects (registered_id = the dm_type object of the type,
 * event, audit_subtypes ...). Audited events of sysobjects are written as dm_audittrail objects;
 * for dm_save the changed attributes go to attribute_list / attribute_list_old ("name=value, ...").
 */
public class AuditTrailManager implements IDfAuditTrailManager {
    private final IDfSession session;

    public AuditTrailManager(IDfSession session) {
        this.session = session;
    }

    private static String typeObjectId(IDfSession s, String typeName) throws DfException {
        String id = Store.first(s, "select r_object_id from dm_type_s where lower(name) = lower(?)", typeName);
        if (id == null) throw DfException.of("DM_API_E_BADTYPE", "Type " + typeName + " does not exist.");
        return id;
    }

    private List<String> registrations(String typeName, String event, String app, IDfId policyId, String state) throws DfException {
        StringBuilder sql = new StringBuilder("select r_object_id from dmi_registry_s where registered_id = ? and is_audittrail = 1");
        List<Object> args = new ArrayList<>();
        args.add(typeObjectId(session, typeName));
        if (event != null) { sql.append(" and event = ?"); args.add(event); }
        if (app != null) { sql.append(" and controlling_app = ?"); args.add(app); }
        if (policyId != null && !policyId.isNull()) { sql.append(" and policy_id = ?"); args.add(policyId.getId()); }
        if (state != null) { sql.append(" and policy_state = ?"); args.add(state); }
        return Store.strings(session, sql.toString(), args.toArray());
    }

    public void registerEventForType(String typeName, String event, boolean auditSubtypes, String controllingApp, IDfId policyId,
            String stateName, boolean signAudit, int authentication, String eventDescription, IDfList attributeList) throws DfException {
        for (String id : registrations(typeName, event, null, null, null)) session.getObject(new DfId(id)).destroy();
        IDfPersistentObject r = session.newObject("dmi_registry");
        r.setId("registered_id", new DfId(typeObjectId(session, typeName)));
        r.setString("event", event);
        r.setString("user_name", Store.session(session).userName());
        r.setBoolean("is_audittrail", true);
        r.setBoolean("audit_subtypes", auditSubtypes);
        r.setString("controlling_app", controllingApp == null ? "" : controllingApp);
        if (policyId != null) r.setId("policy_id", policyId);
        r.setString("policy_state", stateName == null ? "" : stateName);
        r.setBoolean("sign_audit", signAudit);
        r.setInt("authentication", authentication);
        r.setString("event_description", eventDescription == null ? "" : eventDescription);
        if (attributeList != null) for (int i = 0; i < attributeList.getCount(); i++) r.appendString("audit_attr_names", attributeList.getString(i));
        r.save();
    }

    public void unregisterEventForType(String typeName, String event, String controllingApp, IDfId policyId, String stateName) throws DfException {
        for (String id : registrations(typeName, event, controllingApp, policyId, stateName)) session.getObject(new DfId(id)).destroy();
    }

    public IDfList getRegisteredEventsForType(String typeName, String controllingApp, IDfId policyId, String stateName) throws DfException {
        IDfList l = new DfList();
        for (String id : registrations(typeName, null, controllingApp, policyId, stateName))
            l.append(Store.first(session, "select event from dmi_registry_s where r_object_id = ?", id));
        return l;
    }

    // ---- writing the trail

    /** True when the event (or dm_all) is registered for the object's type, or for a supertype with its subtypes. */
    static boolean isAudited(IDfPersistentObject o, String event) throws DfException {
        IDfSession s = o.getSession();
        if (Store.first(s, "select r_object_id from dmi_registry_s where is_audittrail = 1") == null) return false;
        TypeDef t = Store.session(s).repository().types().get(o.getString("r_object_type"));
        boolean self = true;
        for (; t != null; t = t.superType(), self = false) {
            String id = Store.first(s, "select t.r_object_id from dm_type_s t, dmi_registry_s r where t.r_object_id = r.registered_id"
                    + " and lower(t.name) = lower(?) and r.is_audittrail = 1 and r.event in (?, 'dm_all')"
                    + (self ? "" : " and r.audit_subtypes = 1"), t.name(), event);
            if (id != null) return true;
        }
        return false;
    }

    /** The stored attribute values of the object, when the event is audited (else null). */
    public static Map<String, List<String>> snapshotIfAudited(IDfPersistentObject o, String event) throws DfException {
        return isAudited(o, event) ? stored(o) : null;
    }

    private static Map<String, List<String>> stored(IDfPersistentObject o) throws DfException {
        IDfSession s = o.getSession();
        Map<String, List<String>> m = new LinkedHashMap<>();
        String id = o.getObjectId().getId();
        for (TypeDef t = Store.session(s).repository().types().get(o.getString("r_object_type")); t != null; t = t.superType()) {
            for (AttrDef a : t.ownAttrs()) {
                String table = t.name() + (a.repeating ? "_r" : "_s");
                List<String> values = new ArrayList<>();
                String sql = "select " + a.name + " from " + table + " where r_object_id = ?" + (a.repeating ? " order by i_position desc" : "");
                for (String v : Store.strings(s, sql, id)) if (!a.repeating || v != null) values.add(v == null ? "" : v);
                m.put(a.name, values);
            }
        }
        return m;
    }

    /** Writes a dm_audittrail object when the event is audited; old = values before a dm_save. */
    public static void audit(IDfPersistentObject o, String event, Map<String, List<String>> old) throws DfException {
        // Here the trail entry is created by this client-side call after the operation; in
        // Documentum the Content Server writes dm_audittrail entries itself when an audited event
        // happens.
        if (!isAudited(o, event)) return;
        IDfSession s = o.getSession();
        IDfPersistentObject a = s.newObject("dm_audittrail");
        a.setId("audited_obj_id", o.getObjectId());
        a.setString("event_name", event);
        a.setString("event_source", "System Generated");
        a.setString("user_name", Store.session(s).userName());
        a.setTime("time_stamp", new DfTime());
        a.setString("object_type", o.getString("r_object_type"));
        if (o instanceof IDfSysObject) {
            IDfSysObject so = (IDfSysObject) o;
            a.setId("chronicle_id", so.getChronicleId());
            a.setString("object_name", so.getString("object_name"));
            a.setString("owner_name", so.getOwnerName());
            a.setString("acl_name", so.getACLName());
            a.setString("acl_domain", so.getACLDomain());
            a.setString("version_label", so.getValueCount("r_version_label") > 0 ? so.getVersionLabel(0) : "");
        }
        if (event.equals("dm_save")) {
            Map<String, List<String>> now = stored(o);
            StringBuilder nl = new StringBuilder(), ol = new StringBuilder();
            for (Map.Entry<String, List<String>> e : now.entrySet()) {
                String n = e.getKey();
                if (n.equals("i_vstamp") || n.equals("r_modify_date")) continue;
                List<String> before = old == null ? null : old.get(n);
                if (before != null && before.equals(e.getValue())) continue;
                if (before == null && e.getValue().stream().allMatch(String::isEmpty)) continue;
                append(nl, n, e.getValue());
                if (before != null) append(ol, n, before);
            }
            // The text is cut off at 2000 characters and attribute_list_id is never set, whereas
            // Content Server keeps the overflow in a dmi_audittrail_attrs object referenced by
            // attribute_list_id.
            a.setString("attribute_list", StringUtils.left(nl.toString(), 2000));
            a.setString("attribute_list_old", StringUtils.left(ol.toString(), 2000));
        }
        a.save();
    }

    private static void append(StringBuilder sb, String name, List<String> values) {
        if (values.size() == 1) {
            sb.append(sb.length() > 0 ? ", " : "").append(name).append('=').append(values.get(0));
            return;
        }
        for (int i = 0; i < values.size(); i++) sb.append(sb.length() > 0 ? ", " : "").append(name).append('[').append(i).append("]=").append(values.get(i));
    }
}
