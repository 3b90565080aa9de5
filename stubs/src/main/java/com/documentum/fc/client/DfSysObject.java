/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.aspect.IDfAspects;
import com.documentum.fc.client.content.impl.ContentManager;
import com.documentum.fc.client.impl.ISysObject;
import com.documentum.fc.client.content.IDfContentAvailability;
import com.documentum.fc.client.impl.objects.AuditTrailManager;
import com.documentum.fc.client.impl.objects.Contents;
import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.client.impl.objects.Validator;
import com.documentum.fc.client.impl.objects.VirtualDocument;
import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DfSysObject extends DfPersistentObject implements IDfSysObject, IDfAspects, ISysObject {
    private static final List<String> NOT_COPIED = Arrays.asList("r_object_id", "r_object_type", "i_vstamp",
            "i_chronicle_id", "i_antecedent_id", "r_version_label", "r_lock_owner", "r_lock_date", "r_lock_machine",
            "i_contents_id", "r_immutable_flag", "r_frozen_flag", "r_creation_date", "r_creator_name");

    /** Content set on this object and written when it is saved. */
    private final List<Contents.Pending> pending = new ArrayList<>();

    // ---- basic attributes

    public String getObjectName() throws DfException { return getString("object_name"); }
    public void setObjectName(String name) throws DfException { setString("object_name", name); }
    public String getTitle() throws DfException { return getString("title"); }
    public void setTitle(String title) throws DfException { setString("title", title); }
    public String getSubject() throws DfException { return getString("subject"); }
    public void setSubject(String subject) throws DfException { setString("subject", subject); }
    public String getOwnerName() throws DfException { return getString("owner_name"); }
    public void setOwnerName(String owner) throws DfException { setString("owner_name", owner); }
    public String getCreatorName() throws DfException { return getString("r_creator_name"); }
    public IDfTime getModifyDate() throws DfException { return getTime("r_modify_date"); }
    public IDfTime getCreationDate() throws DfException { return getTime("r_creation_date"); }
    public String getStatus() throws DfException { return getString("a_status"); }
    public void setStatus(String status) throws DfException { setString("a_status", status); }
    public String getSpecialApp() throws DfException { return getString("a_special_app"); }
    public void setLogEntry(String entry) throws DfException { setString("log_entry", entry); }
    public IDfId getRemoteId() throws DfException { return getObjectId(); }
    /**
     * Always false in this stub, whereas DFC returns true for a reference object that points to an
     * object in another repository.
     */
    public boolean isReference() { return false; }
    public IDfValidator getValidator() { return new Validator(this); }

    public IDfList getAspects() throws DfException {
        IDfList l = new DfList();
        if (hasAttr("r_aspect_name")) for (int i = 0; i < getValueCount("r_aspect_name"); i++) l.append(getRepeatingString("r_aspect_name", i));
        return l;
    }

    String user() {
        return Store.session(getSession()).userName();
    }

    // ---- saving

    public void save() throws DfException {
        doSave(false);
    }

    public void saveLock() throws DfException {
        doSave(true);
    }

    private void doSave(boolean keepLock) throws DfException {
        boolean isNew = isNew();
        Map<String, List<String>> old = isNew ? null : AuditTrailManager.snapshotIfAudited(this, "dm_save");
        prepareSave(isNew);
        if (!keepLock && isCheckedOut()) setLock(false);
        persist();
        AuditTrailManager.audit(this, "dm_save", old);
    }

    /** Defaults of a new object, pending content; overridden by folders for their paths. */
    void prepareSave(boolean isNew) throws DfException {
        if (isNew) {
            if (getChronicleId().isNull()) setId("i_chronicle_id", getObjectId());
            if (getValueCount("r_version_label") == 0 || !Character.isDigit(getRepeatingString("r_version_label", 0).charAt(0))) {
                insertString("r_version_label", 0, "1.0");
                if (!hasLabel("CURRENT")) appendString("r_version_label", "CURRENT");
            }
            setBoolean("i_has_folder", hasLabel("CURRENT"));
            if (getOwnerName().length() == 0) setOwnerName(user());
            if (getACLName().length() == 0) useACL("USER");
        }
        for (Contents.Pending p : pending) Contents.write(this, p);
        pending.clear();
    }

    /** Writes the rows as they are, without the save logic of subclasses. */
    void persist() throws DfException {
        super.save();
    }

    /** Locks the object for the session user on this host, or unlocks it. */
    private void setLock(boolean on) throws DfException {
        setString("r_lock_owner", on ? user() : "");
        setTime("r_lock_date", on ? new DfTime() : DfTime.DF_NULLDATE);
        setString("r_lock_machine", on ? host() : "");
    }

    public void destroy() throws DfException {
        String id = getObjectId().getId();
        boolean current = hasLabel("CURRENT");
        IDfId antecedent = getId("i_antecedent_id");
        AuditTrailManager.audit(this, "dm_destroy", null);
        super.destroy();
        Contents.detachAll(getSession(), id);
        for (String c : Store.strings(getSession(), "select r_object_id from dmr_containment_s where parent_id = ?", id))
            getSession().getObject(new DfId(c)).destroy();
        if (current && !antecedent.isNull() && Store.session(getSession()).repository().typeOf(antecedent.getId()) != null) {
            DfSysObject prev = (DfSysObject) getSession().getObject(antecedent);
            prev.addLabel("CURRENT");
            prev.setBoolean("i_has_folder", true);
            prev.persist();
        }
    }

    // ---- folders

    public void link(String folderSpec) throws DfException {
        String id = folderIdOf(getSession(), folderSpec);
        if (Store.first(getSession(), "select r_object_id from dm_folder_s where r_object_id = ?", id.toLowerCase()) == null)
            throw new DfIdNotFoundException("[DM_API_E_EXIST] The folder " + id + " does not exist.");
        if (findId("i_folder_id", new DfId(id)) < 0) appendId("i_folder_id", new DfId(id));
        AuditTrailManager.audit(this, "dm_link", null);
    }

    public void unlink(String folderSpec) throws DfException {
        String id = folderIdOf(getSession(), folderSpec);
        List<IDfId> keep = new ArrayList<>();
        for (int i = 0; i < getFolderIdCount(); i++) if (!getFolderId(i).getId().equals(id)) keep.add(getFolderId(i));
        removeAll("i_folder_id");
        for (IDfId k : keep) appendId("i_folder_id", k);
        AuditTrailManager.audit(this, "dm_unlink", null);
    }

    /** The folder id for an id string or a folder path. */
    public static String folderIdOf(IDfSession s, String spec) throws DfException {
        if (Store.isId(spec)) return spec;
        String path = spec.length() > 1 && spec.endsWith("/") ? spec.substring(0, spec.length() - 1) : spec;
        String id = Store.first(s, "select r_object_id from dm_folder_r where r_folder_path = ?", path);
        if (id == null) throw DfException.of("DM_API_E_EXIST", "Folder specified by " + spec + " does not exist.");
        return id;
    }

    public IDfId getFolderId(int index) throws DfException { return getRepeatingId("i_folder_id", index); }
    public int getFolderIdCount() throws DfException { return getValueCount("i_folder_id"); }

    public int getLinkCount() throws DfException { return getInt("r_link_cnt"); }

    // ---- versions

    public IDfId getChronicleId() throws DfException { return getId("i_chronicle_id"); }
    public String getVersionLabel(int index) throws DfException { return getRepeatingString("r_version_label", index); }

    public IDfVersionLabels getVersionLabels() throws DfException {
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < getValueCount("r_version_label"); i++) labels.add(getVersionLabel(i));
        return new IDfVersionLabels() {
            public String getImplicitVersionLabel() { return labels.isEmpty() ? "" : labels.get(0); }
            public int getVersionLabelCount() { return labels.size(); }
            public String getVersionLabel(int index) { return labels.get(index); }
        };
    }

    public IDfVersionPolicy getVersionPolicy() throws DfException {
        final String implicit = getValueCount("r_version_label") > 0 ? getVersionLabel(0) : "0.0";
        return () -> (Integer.parseInt(implicit.split("\\.")[0]) + 1) + ".0";
    }

    boolean hasLabel(String label) throws DfException {
        return findString("r_version_label", label) >= 0;
    }

    void addLabel(String label) throws DfException {
        if (!hasLabel(label)) appendString("r_version_label", label);
    }

    void removeLabel(String label) throws DfException {
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < getValueCount("r_version_label"); i++) {
            String l = getVersionLabel(i);
            if (i == 0 || !l.equals(label)) keep.add(l);
        }
        removeAll("r_version_label");
        for (String l : keep) appendString("r_version_label", l);
    }

    /** Ids of the other versions of this object's version tree that carry the label. */
    private List<String> othersWithLabel(String label) throws DfException {
        List<String> ids = Store.strings(getSession(), "select s.r_object_id from dm_sysobject_s s, dm_sysobject_r r"
                + " where s.r_object_id = r.r_object_id and s.i_chronicle_id = ? and r.r_version_label = ?",
                getChronicleId().getId(), label);
        ids.remove(getObjectId().getId());
        return ids;
    }

    private void takeLabelFromOthers(String label) throws DfException {
        for (String id : othersWithLabel(label)) {
            DfSysObject o = (DfSysObject) getSession().getObject(new DfId(id));
            o.removeLabel(label);
            if (label.equals("CURRENT")) o.setBoolean("i_has_folder", false);
            o.persist();
        }
    }

    public void mark(String labels) throws DfException {
        for (String l : labels.split(",")) {
            l = l.trim();
            if (l.length() == 0) continue;
            if (!isNew()) takeLabelFromOthers(l);
            addLabel(l);
            if (l.equals("CURRENT")) setBoolean("i_has_folder", true);
        }
    }

    public void unmark(String labels) throws DfException {
        for (String l : labels.split(",")) {
            removeLabel(l.trim());
            if (l.trim().equals("CURRENT")) setBoolean("i_has_folder", false);
        }
    }

    public void checkout() throws DfException {
        checkoutEx(null, null, null);
    }

    public IDfId checkoutEx(String versionLabel, String compoundArchValue, String specialAppName) throws DfException {
        if (isCheckedOut() && !isCheckedOutBy(null))
            throw DfException.of("DM_SYSOBJECT_E_LOCKED", "The operation on " + getObjectName()
                    + " is not allowed: the object is locked by " + getLockOwner() + ".");
        setLock(true);
        if (specialAppName != null) setString("a_special_app", specialAppName);
        persist();
        AuditTrailManager.audit(this, "dm_checkout", null);
        return getObjectId();
    }

    private static String host() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public IDfId checkin(boolean keepLock, String versionLabels) throws DfException {
        if (!isCheckedOut()) throw DfException.of("DM_SYSOBJECT_E_NOT_LOCKED", "The object " + getObjectName() + " is not checked out.");
        String implicit = null;
        List<String> symbolic = new ArrayList<>();
        if (versionLabels == null || versionLabels.trim().length() == 0) symbolic.add("CURRENT");
        else for (String l : versionLabels.split(",")) {
            l = l.trim();
            if (l.matches("\\d+(\\.\\d+)+") && implicit == null) implicit = l;
            else if (l.length() > 0) symbolic.add(l);
        }
        if (implicit == null) implicit = nextMinor(getVersionLabel(0));
        DfSysObject nv = copyTo(getTypeName());
        nv.setId("i_chronicle_id", getChronicleId());
        nv.setId("i_antecedent_id", getObjectId());
        nv.appendString("r_version_label", implicit);
        for (String l : symbolic) nv.addLabel(l);
        nv.setBoolean("i_has_folder", symbolic.contains("CURRENT"));
        if (keepLock) nv.setLock(true);
        nv.pending.addAll(pending);
        pending.clear();
        nv.prepareSave(true);
        Contents.copyMissing(this, nv, true);
        for (String l : symbolic) nv.takeLabelFromOthers(l);
        nv.persist();
        VirtualDocument.copyComponents(getSession(), getObjectId(), nv.getObjectId());
        // this object keeps its stored values, without the lock and the moved labels
        revert();
        for (String l : symbolic) removeLabel(l);
        if (symbolic.contains("CURRENT")) setBoolean("i_has_folder", false);
        setBoolean("r_immutable_flag", true);
        setLock(false);
        persist();
        AuditTrailManager.audit(nv, "dm_checkin", null);
        return nv.getObjectId();
    }

    static String nextMinor(String label) {
        int dot = label.lastIndexOf('.');
        if (dot < 0) return label + ".1";
        return label.substring(0, dot + 1) + (Integer.parseInt(label.substring(dot + 1)) + 1);
    }

    /** A new unsaved object of the type with this object's attribute values (links, ACL, content type ...). */
    private DfSysObject copyTo(String type) throws DfException {
        DfSysObject nv = (DfSysObject) getSession().newObject(type);
        for (AttrDef a : storedType().allAttrs()) {
            if (NOT_COPIED.contains(a.name)) continue;
            if (a.repeating) {
                nv.removeAll(a.name);
                for (int i = 0; i < getValueCount(a.name); i++) nv.appendValue(a.name, getRepeatingValue(a.name, i));
            } else if (getValueCount(a.name) > 0) {
                nv.setValue(a.name, getValue(a.name));
            }
        }
        return nv;
    }

    public void cancelCheckout() throws DfException {
        if (!isNew()) revert();
        pending.clear();
        if (!isCheckedOut()) return;
        setLock(false);
        persist();
        AuditTrailManager.audit(this, "dm_unlock", null);
    }

    public boolean isCheckedOut() throws DfException { return getLockOwner().length() > 0; }

    public boolean isCheckedOutBy(String userName) throws DfException {
        return getLockOwner().equals(userName == null ? user() : userName);
    }

    public String getLockOwner() throws DfException { return getString("r_lock_owner"); }
    public IDfTime getLockDate() throws DfException { return getTime("r_lock_date"); }

    public IDfId saveAsNew(boolean shareContent) throws DfException {
        DfSysObject nv = copyTo(getTypeName());
        nv.setId("i_chronicle_id", nv.getObjectId());
        nv.pending.addAll(pending);
        nv.prepareSave(true);
        if (!isNew()) Contents.copyMissing(this, nv, shareContent);
        nv.persist();
        if (!isNew()) VirtualDocument.copyComponents(getSession(), getObjectId(), nv.getObjectId());
        AuditTrailManager.audit(nv, "dm_save", null);
        return nv.getObjectId();
    }

    public boolean isFrozen() throws DfException { return getBoolean("r_frozen_flag"); }
    public boolean isImmutable() throws DfException { return getBoolean("r_immutable_flag"); }

    /**
     * freezeComponents is ignored in this stub, so only this object is frozen; in DFC a true value
     * also freezes the object's assembly.
     */
    public void freeze(boolean freezeComponents) throws DfException {
        setBoolean("r_frozen_flag", true);
        setBoolean("r_immutable_flag", true);
        persist();
    }

    /**
     * thawComponents is ignored in this stub, so only this object is unfrozen; in DFC a true value
     * also unfreezes the object's assembly.
     */
    public void unfreeze(boolean thawComponents) throws DfException {
        setBoolean("r_frozen_flag", false);
        setBoolean("r_immutable_flag", false);
        persist();
    }

    public IDfId getPolicyId() throws DfException { return getId("r_policy_id"); }

    /** Attaches the lifecycle (dm_policy) in the given state (by name; the first state when null). */
    public void attachPolicy(IDfId policyId, String state, String scope) throws DfException {
        int index = 0;
        if (state != null && state.length() > 0) {
            String pos = Store.first(getSession(), "select i_position from dm_policy_r where r_object_id = ? and state_name = ?", policyId.getId(), state);
            if (pos == null) throw DfException.of("DM_POLICY_E_BAD_STATE", "State " + state + " is not a state of policy " + policyId.getId() + ".");
            index = -1 - Integer.parseInt(pos);
        }
        setId("r_policy_id", policyId);
        setInt("r_current_state", index);
        setInt("r_resume_state", index);
        if (isNew()) return;
        persist();
        AuditTrailManager.audit(this, "dm_bp_attach", null);
    }

    public String getCurrentStateName() throws DfException {
        if (getPolicyId().isNull()) return "";
        return Store.first(getSession(), "select state_name from dm_policy_r where r_object_id = ? and i_position = ?",
                getPolicyId().getId(), -1 - getInt("r_current_state"));
    }

    // ---- content

    public void setFile(String fileName) throws DfException {
        pending.add(Contents.Pending.ofFile(new File(fileName), null, 0));
    }

    public boolean setContent(ByteArrayOutputStream content) throws DfException {
        pending.add(Contents.Pending.ofBytes(content.toByteArray(), null, 0));
        return true;
    }

    public boolean setContentEx(ByteArrayOutputStream content, String format, int pageNumber) throws DfException {
        if (format != null && format.length() > 0) setContentType(format);
        pending.add(Contents.Pending.ofBytes(content.toByteArray(), format, pageNumber));
        return true;
    }

    public void setContentType(String formatName) throws DfException { setString("a_content_type", formatName); }
    public String getContentType() throws DfException { return getString("a_content_type"); }
    public long getContentSize() throws DfException { return getInt("r_content_size"); }
    public int getPageCount() throws DfException { return getInt("r_page_cnt"); }
    public IDfId getContentsId() throws DfException { return getId("i_contents_id"); }

    public IDfFormat getFormat() throws DfException {
        return DfFormat.byName(getSession(), getContentType());
    }

    public String getFile(String fileName) throws DfException {
        return getFileEx2(fileName, null, 0, null, false);
    }

    public String getFileEx(String fileName, String formatName, int pageNumber, boolean other) throws DfException {
        return getFileEx2(fileName, formatName, pageNumber, null, other);
    }

    /**
     * The other flag is ignored in this stub; in DFC it selects the resource fork of Macintosh
     * content instead of the data fork.
     */
    public String getFileEx2(String fileName, String formatName, int pageNumber, String pageModifier, boolean other) throws DfException {
        String path = Contents.export(this, fileName, formatName, pageNumber, pageModifier);
        AuditTrailManager.audit(this, "dm_getfile", null);
        return path;
    }

    public void addRendition(String fileName, String formatName) throws DfException {
        addRenditionEx(fileName, formatName, 0, null, false);
    }

    public void addRenditionEx(String fileName, String formatName, int pageNumber, String pageModifier, boolean keepLock) throws DfException {
        Contents.addRendition(this, new File(fileName), formatName, pageNumber, pageModifier);
    }

    public void removeRendition(String formatName) throws DfException {
        Contents.removeRendition(this, formatName);
    }

    public void removeContent(int index) throws DfException {
        Contents.removePrimaryPage(this, index);
    }

    public IDfCollection getRenditions(String attrNames) throws DfException {
        return Store.query(getSession(), "select " + (attrNames == null || attrNames.isEmpty() ? "r_object_id" : attrNames)
                + " from dmr_content where any parent_id = '" + getObjectId().getId() + "' order by rendition, full_format");
    }

    /** No content transfer service here: the callers fall back to getFileEx2. */
    public IDfEnumeration getAcsRequests(String formatName, int pageNumber, String pageModifier, IDfAcsTransferPreferences prefs) {
        return new IDfEnumeration() {
            public boolean hasMoreElements() { return false; }
            public Object nextElement() { throw new java.util.NoSuchElementException(); }
        };
    }

    /**
     * networkLocationId is ignored in this stub, and isContentAcsAvailable always gives false,
     * unlike DFC, where it tells whether an ACS server can deliver the content.
     */
    public IDfContentAvailability getContentAvailability(String formatName, int pageNumber, String pageModifier, String networkLocationId) throws DfException {
        final boolean here = Contents.find(this, formatName, pageNumber, pageModifier) != null;
        return new IDfContentAvailability() {
            public boolean isContentAvailable() { return here; }
            public boolean isContentAcsAvailable() { return false; }
        };
    }

    // ---- security

    public IDfACL getACL() throws DfException {
        return DfACL.byName(getSession(), getACLName(), getACLDomain());
    }

    public void setACL(IDfACL acl) throws DfException {
        setACLName(acl.getObjectName());
        setACLDomain(acl.getDomain());
    }

    public String getACLName() throws DfException { return getString("acl_name"); }
    public String getACLDomain() throws DfException { return getString("acl_domain"); }
    public void setACLName(String name) throws DfException { setString("acl_name", name == null ? "" : name); }
    public void setACLDomain(String domain) throws DfException { setString("acl_domain", domain == null ? "" : domain); }

    public void useACL(String aclType) throws DfException {
        String kind = aclType == null ? "" : aclType.toUpperCase();
        List<String> row; // acl_name, acl_domain
        if (kind.equals("FOLDER")) {
            if (getFolderIdCount() == 0) return;
            row = Store.row(getSession(), "select acl_name, acl_domain from dm_sysobject_s where r_object_id = ?", getFolderId(0).getId());
        } else if (kind.equals("USER")) {
            row = Store.row(getSession(), "select acl_name, acl_domain from dm_user_s where user_name = ?", user());
        } else if (kind.equals("NONE")) {
            row = Arrays.asList("", "");
        } else {
            return; // TYPE: types carry no default ACL here
        }
        if (row == null || row.get(0) == null || row.get(0).length() == 0 && !kind.equals("NONE")) return;
        setACLName(row.get(0));
        setACLDomain(row.get(1));
    }

    /** The object's own ACL (a private copy of its current one), created on first change. */
    private DfACL ownACL() throws DfException {
        String custom = "dm_" + getObjectId().getId();
        DfACL current = (DfACL) getACL();
        if (current != null && current.getObjectName().equals(custom)) return current;
        DfACL acl = (DfACL) getSession().newObject("dm_acl");
        acl.setObjectName(custom);
        acl.setDomain(getOwnerName().length() > 0 ? getOwnerName() : user());
        acl.setBoolean("r_is_internal", true);
        if (current != null) acl.copyEntries(current);
        else acl.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, null);
        setACL(acl);
        return acl;
    }

    public void grant(String accessorName, int accessorPermit, String extendedPermission) throws DfException {
        DfACL acl = ownACL();
        acl.grant(accessorName, accessorPermit, extendedPermission);
        acl.save();
    }

    public void revoke(String accessorName, String extendedPermission) throws DfException {
        DfACL acl = ownACL();
        acl.revoke(accessorName, extendedPermission);
        acl.save();
    }

    public int getAccessorCount() throws DfException {
        IDfACL acl = getACL();
        return acl == null ? 0 : acl.getAccessorCount();
    }

    public String getAccessorName(int index) throws DfException {
        return getACL().getAccessorName(index);
    }

    public int getPermit() throws DfException {
        return getPermitEx(user());
    }

    public int getPermitEx(String accessorName) throws DfException {
        if (Store.isSuperUser(getSession(), accessorName)) return IDfACL.DF_PERMIT_DELETE;
        DfACL acl = (DfACL) getACL();
        return acl == null ? IDfACL.DF_PERMIT_DELETE : acl.permitOf(accessorName, getOwnerName());
    }

    public int getXPermit(String accessorName) throws DfException {
        String who = accessorName == null ? user() : accessorName;
        if (Store.isSuperUser(getSession(), who)) return DfACL.ALL_XPERMITS;
        DfACL acl = (DfACL) getACL();
        return acl == null ? DfACL.ALL_XPERMITS : acl.xpermitOf(who, getOwnerName());
    }

    public String getXPermitNames(String accessorName) throws DfException {
        return DfACL.xpermitNames(getXPermit(accessorName));
    }

    /** True when dm_world may read the object. */
    public boolean isPublic() throws DfException {
        return getPermitEx("dm_world") >= IDfACL.DF_PERMIT_READ;
    }

    public boolean hasPermission(String permission, String accessorName) throws DfException {
        return getPermitEx(accessorName == null ? user() : accessorName) >= DfACL.permitValue(permission);
    }

    // ---- virtual documents

    public boolean isVirtualDocument() throws DfException { return getBoolean("r_is_virtual_doc"); }
    public void setIsVirtualDocument(boolean flag) throws DfException { setBoolean("r_is_virtual_doc", flag); }

    public IDfVirtualDocument asVirtualDocument(String lateBindingValue, boolean followRootAssembly) throws DfException {
        return new VirtualDocument(this, lateBindingValue);
    }

    /**
     * interruptFreq and nodesortList are ignored in this stub, so the rows come back in order_no
     * order only; in DFC nodesortList sets the order of the assembled nodes.
     */
    public IDfCollection assemble(IDfId virtualDocId, int interruptFreq, String qualification, String nodesortList) throws DfException {
        VirtualDocument.assemble(this, virtualDocId, qualification);
        setId("r_assembled_from_id", virtualDocId);
        return Store.query(getSession(), "select r_object_id, parent_id, component_id, depth_no, order_no from dm_assembly"
                + " where book_id = '" + getObjectId().getId() + "' order by order_no");
    }

    public IDfId getAssembledFromId() throws DfException { return getId("r_assembled_from_id"); }

    // ---- queues

    public IDfId queue(String queueOwner, String event, int priority, boolean sendMail, IDfTime dueDate, String message) throws DfException {
        return DfQueueItem.queue(this, queueOwner, event, priority, sendMail, dueDate, message);
    }

    public ContentManager getContentManager() { return new ContentManager(this); }
}
