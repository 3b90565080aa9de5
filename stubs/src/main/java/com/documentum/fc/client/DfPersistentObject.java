/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfRuntimeException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A stored object: its values are read from the rows of its type chain and written back by save().
 * Subclasses override save()/destroy() and call super.
 */
public class DfPersistentObject extends DfTypedObject implements IDfPersistentObject {
    private TypeDef typeDef;
    private String objectId;
    private boolean isNew;
    private boolean destroyed;

    public DfPersistentObject() {}

    /** Binds the object to a session, its type and its values (called by the session). */
    public void attach(Session session, TypeDef type, String id, Map<String, List<Object>> stored, boolean isNew) {
        this.session = session;
        this.typeDef = type;
        this.objectId = id;
        this.isNew = isNew;
        this.destroyed = false;
        this.openAttrs = false;
        load(stored);
        if (isNew && type.attr("r_object_type") != null) values.put("r_object_type", new ArrayList<Object>(Collections.singletonList(type.name())));
        this.dirty = isNew;
    }

    private void load(Map<String, List<Object>> stored) {
        clearAttrs();
        addAttr(new DfAttr("r_object_id", IDfValue.DF_ID, false, 16), Collections.<Object>singletonList(new DfId(objectId)));
        for (AttrDef a : typeDef.allAttrs())
            addAttr(new DfAttr(a.name, a.dataType, a.repeating, a.length), stored == null ? null : stored.get(a.name));
    }

    protected Session boundSession() throws DfException {
        if (!(session instanceof Session)) throw new DfException("The object is not bound to a session.");
        return (Session) session;
    }

    /** The type definition of the object (null for a value holder). */
    public TypeDef storedType() { return typeDef; }

    protected void changing(String name) throws DfException {
        if (destroyed) throw DfException.of("DM_API_E_NO_SUCH_OBJECT", "The object " + objectId + " was destroyed.");
        if ("r_object_id".equalsIgnoreCase(name) && typeDef != null) throw DfException.of("DM_API_E_READONLY", "r_object_id cannot be changed.");
        dirty = true;
        if (!isNew && typeDef != null && session instanceof Session) ((Session) session).holdUnsaved(objectId, this);
    }

    public IDfId getObjectId() throws DfException {
        return objectId != null ? new DfId(objectId) : super.getObjectId();
    }

    public IDfType getType() throws DfException { return typeDef == null ? null : boundSession().getType(typeDef.name()); }
    public String getTypeName() throws DfException { return typeDef == null ? "" : typeDef.name(); }
    public boolean isInstanceOf(String typeName) throws DfException { return typeDef != null && typeDef.isSubtypeOf(typeName); }
    public IDfSessionManager getSessionManager() { return session == null ? null : session.getSessionManager(); }
    /** Binds the object to the session of the manager on its repository (DfRuntimeException if none). */
    public void setSessionManager(IDfSessionManager sessionManager) {
        try {
            session = Session.of(sessionManager.getSession(boundSession().getDocbaseName()));
        } catch (DfException e) {
            throw new DfRuntimeException(e.getMessage(), e);
        }
    }

    public int getVStamp() throws DfException { return hasAttr("i_vstamp") ? getInt("i_vstamp") : 0; }
    public boolean isNew() throws DfException { return isNew; }
    public boolean isDirty() throws DfException { return dirty; }
    /**
     * Always false in this stub, whereas DFC reports true for an object that is a replica of an
     * object held in another repository.
     */
    public boolean isReplica() throws DfException { return false; }

    /** Writes the object; raises DM_OBJ_MGR_E_VERSION_MISMATCH when another save came in between. */
    public void save() throws DfException {
        Session s = boundSession();
        if (destroyed) throw DfException.of("DM_API_E_NO_SUCH_OBJECT", "The object " + objectId + " was destroyed.");
        Repository repo = s.repository();
        DfTime now = new DfTime();
        if (typeDef.attr("r_modify_date") != null) {
            if (isNew && hasAttr("r_creation_date") && getTime("r_creation_date").isNullDate()) super.setTime("r_creation_date", now);
            if (isNew && hasAttr("r_creator_name") && getString("r_creator_name").isEmpty()) super.setString("r_creator_name", s.userName());
            if (isNew && hasAttr("owner_name") && getString("owner_name").isEmpty()) super.setString("owner_name", s.userName());
            super.setTime("r_modify_date", now);
            if (hasAttr("r_modifier")) super.setString("r_modifier", s.userName());
        }
        if (hasAttr("r_object_type")) super.setString("r_object_type", typeDef.name());
        synchronized (repo) {
            if (isNew) {
                super.setInt("i_vstamp", 0);
                repo.store().insert(objectId, typeDef, values);
            } else {
                checkVstamp(repo);
                super.setInt("i_vstamp", getVStamp() + 1);
                repo.store().update(objectId, typeDef, values);
            }
        }
        isNew = false;
        dirty = false;
    }

    private void checkVstamp(Repository repo) throws DfException {
        int stored = repo.store().vstamp(objectId);
        if (stored < 0) throw DfException.of("DM_API_E_EXIST", "The object " + objectId + " does not exist.");
        if (stored != getVStamp())
            throw DfException.of("DM_OBJ_MGR_E_VERSION_MISMATCH", "save of object " + objectId + " of type " + typeDef.name()
                + " failed because of version mismatch: old version was " + getVStamp());
    }

    /** Reads the stored values again; an object that nobody saved since it was read keeps its unsaved values. */
    public boolean fetch(String typeNameIgnored) throws DfException {
        if (isNew) return false;
        if (isChangedAndCurrent()) return true;
        return reload();
    }

    /** True while the object holds unsaved changes and nobody has saved it since it was read. */
    public boolean isChangedAndCurrent() throws DfException {
        return dirty && boundSession().repository().store().vstamp(objectId) == getVStamp();
    }

    private boolean reload() throws DfException {
        Map<String, List<Object>> stored = boundSession().repository().store().load(objectId);
        if (stored == null) throw new DfIdNotFoundException("[DM_API_E_EXIST] The object " + objectId + " does not exist.");
        load(stored);
        dirty = false;
        return true;
    }

    public void revert() throws DfException { if (!isNew) reload(); }

    public void destroy() throws DfException {
        Repository repo = boundSession().repository();
        if (!isNew)
            synchronized (repo) {
                checkVstamp(repo);
                repo.store().delete(objectId);
            }
        destroyed = true;
    }

    /** Checks the user's credentials and records a dm_signoff audit entry. */
    public void signoff(String user, String password, String reason) throws DfException {
        Session s = boundSession();
        s.checkCredentials(user, password);
        if (s.repository().types().get("dm_audittrail") == null) return;
        IDfPersistentObject a = s.newObject("dm_audittrail");
        Session.setIf(a, "event_name", "dm_signoff");
        Session.setIf(a, "user_name", user);
        Session.setIf(a, "audited_obj_id", objectId);
        Session.setIf(a, "string_1", reason);
        Session.setIf(a, "object_name", hasAttr("object_name") ? getString("object_name") : "");
        Session.setIf(a, "object_type", typeDef.name());
        if (a.hasAttr("time_stamp")) a.setTime("time_stamp", new DfTime());
        a.save();
    }

    public IDfRelation addChildRelative(String relationTypeName, IDfId childId, String childLabel, boolean isPermanent, String description) throws DfException {
        IDfPersistentObject r = boundSession().newObject("dm_relation");
        r.setString("relation_name", relationTypeName);
        r.setId("parent_id", getObjectId());
        r.setId("child_id", childId);
        if (childLabel != null) Session.setIf(r, "child_label", childLabel);
        if (r.hasAttr("permanent_link")) r.setBoolean("permanent_link", isPermanent);
        if (description != null) Session.setIf(r, "description", description);
        r.save();
        return (IDfRelation) r;
    }

    public void removeChildRelative(String relationTypeName, IDfId childId, String childLabel) throws DfException {
        String q = "dm_relation where parent_id = '" + objectId + "' and child_id = '" + childId.getId() + "' and relation_name = '"
            + relationTypeName.replace("'", "''") + "'" + (childLabel == null || childLabel.isEmpty() ? "" : " and child_label = '" + childLabel.replace("'", "''") + "'");
        IDfPersistentObject r = boundSession().getObjectByQualification(q);
        if (r == null) throw DfException.of("DM_RELATION_E_NOT_FOUND", "No relation " + relationTypeName + " from " + objectId + " to " + childId + ".");
        r.destroy();
    }

    public IDfCollection getChildRelatives(String relationTypeName) throws DfException { return relatives("parent_id", relationTypeName); }
    public IDfCollection getParentRelatives(String relationTypeName) throws DfException { return relatives("child_id", relationTypeName); }

    private IDfCollection relatives(String side, String relationTypeName) throws DfException {
        String dql = "select * from dm_relation where " + side + " = '" + objectId + "'"
            + (relationTypeName == null || relationTypeName.isEmpty() ? "" : " and relation_name = '" + relationTypeName.replace("'", "''") + "'");
        return boundSession().query(dql);
    }

    public String toString() { return objectId != null ? objectId : super.toString(); }
}
