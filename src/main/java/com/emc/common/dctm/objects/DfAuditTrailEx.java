/*
 * Every public create overload packs its five strings into an array and delegates to the private
 * create. That method makes a dm_audittrail object, copies the audited object's identity (plus
 * name, owner, ACL and first version label for sysobjects), sets event, user, time, strings and
 * optional id, and saves it. With an attribute list, current values come from
 * DfAuditDump.getValues and old values from the snapshot DfAuditDump.add took. Each list is joined
 * into one text and cut to MAX_LIST_LENGTH characters.
 */
package com.emc.common.dctm.objects;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Audit entries (dm_audittrail) of the application's own events: the user, five strings
 * (string_1 to string_5), the event source, an id (id_1) and, for the listed attributes, their
 * values in attribute_list ("name=value, name[1]=value, ...") and the values kept by DfAuditDump
 * in attribute_list_old.
 */
public final class DfAuditTrailEx {
    /**
     * Both attribute lists are cut to this many characters; a longer list loses its end without
     * any marker.
     */
    private static final int MAX_LIST_LENGTH = 2000;

    private DfAuditTrailEx() {
    }

    public static IDfPersistentObject create(IDfPersistentObject object, String event, String userName, String string1, String string2, String string3,
            String string4, String string5) throws DfException {
        // Overloads without an attribute list leave attribute_list and attribute_list_old unset.
        // Those without an event source store it as an empty string.
        return create(object, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, null, null, null);
    }

    public static IDfPersistentObject create(IDfPersistentObject object, String event, String userName, String string1, String string2, String string3,
            String string4, String string5, String eventSource) throws DfException {
        return create(object, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, null, eventSource, null);
    }

    public static IDfPersistentObject create(IDfPersistentObject object, String event, String userName, String string1, String string2, String string3,
            String string4, String string5, List<String> attributes, String eventSource) throws DfException {
        return create(object, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, attributes, eventSource, null);
    }

    public static IDfPersistentObject create(IDfPersistentObject object, String event, String userName, String string1, String string2, String string3,
            String string4, String string5, String eventSource, IDfId id) throws DfException {
        return create(object, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, null, eventSource, id);
    }

    public static IDfPersistentObject create(IDfPersistentObject object, String event, String userName, String string1, String string2, String string3,
            String string4, String string5, List<String> attributes, String eventSource, IDfId id) throws DfException {
        return create(object, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, attributes, eventSource, id);
    }

    /**
     * The entry is written through the given session when there is one.
     */
    public static IDfPersistentObject create(IDfPersistentObject object, IDfSession session, String event, String userName, String string1, String string2,
            String string3, String string4, String string5, List<String> attributes) throws DfException {
        return create(object, session, event, userName, new String[] { string1, string2, string3, string4, string5 }, attributes, null, null);
    }

    /**
     * Audits the version of the object that carries the version label.
     */
    public static IDfPersistentObject createOnVersion(IDfPersistentObject object, String event, String userName, String string1, String string2,
            String string3, String string4, String string5, List<String> attributes, String version) throws DfException {
        IDfPersistentObject audited = object;
        // Only a sysobject with a non-empty version label is looked up; any other object is
        // audited as given.
        if (object instanceof IDfSysObject && version != null && version.length() != 0) {
            // The (all) qualifier searches every version of the chronicle, not only the current
            // one. The label goes through StringUtil.escapeQuote before it is placed inside the
            // quoted literal.
            IDfPersistentObject versionObject = object.getSession().getObjectByQualification("dm_sysobject(all) where i_chronicle_id = '"
                    + ((IDfSysObject) object).getChronicleId().getId() + "' and any r_version_label = '" + StringUtil.escapeQuote(version) + "'");
            // When no version carries the label, the entry falls back to the given object instead
            // of failing.
            if (versionObject != null) audited = versionObject;
        }
        return create(audited, null, event, userName, new String[] { string1, string2, string3, string4, string5 }, attributes, null, null);
    }

    private static IDfPersistentObject create(IDfPersistentObject object, IDfSession session, String event, String userName, String[] strings,
            List<String> attributes, String eventSource, IDfId id) throws DfException {
        // Without a session argument, the entry is created and saved in the audited object's own
        // session.
        IDfSession auditSession = session != null ? session : object.getSession();
        IDfPersistentObject result = auditSession.newObject("dm_audittrail");
        result.setId("audited_obj_id", object.getObjectId());
        result.setString("object_type", object.getTypeName());
        if (object instanceof IDfSysObject) {
            IDfSysObject sysObject = (IDfSysObject) object;
            result.setId("chronicle_id", sysObject.getChronicleId());
            result.setString("object_name", sysObject.getObjectName());
            result.setString("owner_name", sysObject.getOwnerName());
            result.setString("acl_name", sysObject.getACLName());
            result.setString("acl_domain", sysObject.getACLDomain());
            // An object with no version labels leaves version_label unset; otherwise only the
            // label at index 0 is stored.
            if (sysObject.getValueCount("r_version_label") != 0) result.setString("version_label", sysObject.getVersionLabel(0));
        }
        result.setString("event_name", event);
        result.setString("event_source", eventSource == null ? "" : eventSource);
        result.setString("user_name", DfSessionUtil.getLoginUserName(userName, object));
        // The time stamp is taken when the entry is built on this JVM, before the save.
        result.setTime("time_stamp", new DfTime());
        for (int i = 0; i < strings.length; i++) {
            // Null strings are left unset rather than written empty; strings[0] fills string_1 and
            // strings[4] fills string_5.
            if (strings[i] != null) result.setString("string_" + (i + 1), strings[i]);
        }
        if (id != null) result.setId("id_1", id);
        if (attributes != null) {
            // Null when DfAuditDump has no snapshot for this id. In that case attribute_list_old
            // is set to an empty string while attribute_list is still filled.
            Map<String, List<String>> oldValues = DfAuditDump.get(object);
            StringBuilder newList = new StringBuilder();
            StringBuilder oldList = new StringBuilder();
            for (String name : attributes) {
                // Names the object lacks are skipped in both lists, so an unknown name does not
                // make the entry fail.
                if (!object.hasAttr(name)) continue;
                append(newList, name, DfAuditDump.getValues(object, name));
                // An attribute missing from the snapshot is left out of the old list only, so the
                // two lists can name different attributes.
                if (oldValues != null && oldValues.containsKey(name)) append(oldList, name, oldValues.get(name));
            }
            // StringUtils.left keeps the first 2000 characters, so a 2500-character list is cut
            // and may end inside a value.
            result.setString("attribute_list", StringUtils.left(newList.toString(), MAX_LIST_LENGTH));
            result.setString("attribute_list_old", StringUtils.left(oldList.toString(), MAX_LIST_LENGTH));
        }
        result.save();
        return result;
    }

    private static void append(StringBuilder list, String name, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (list.length() != 0) list.append(", ");
            list.append(name);
            // An attribute with exactly one value is written bare, and any other count is indexed:
            // keywords a, b gives "keywords[0]=a, keywords[1]=b", title x gives "title=x", and an
            // attribute with no values adds nothing.
            if (values.size() != 1) list.append('[').append(i).append(']');
            list.append('=').append(values.get(i));
        }
    }
}
