/*
 * Keeps relation settings as five parallel repeating attributes on one d2_relation_config object,
 * where each position describes one relation name. It also uses those settings to create, find and
 * destroy dm_relation objects between a parent object and a child's version tree. The lookups by
 * name find the position with findString and return a default when the name is absent.
 * appendRelation updates or appends all five attributes together so that their positions stay
 * aligned. createRelation and getRelation turn the configured child version mode into the same
 * child label, so getRelation finds what createRelation made. Setting changes are written only by
 * save.
 */
package com.emc.d2.api.config.relation;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfRelationType;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.exceptions.D2CanNotCreateRelationBadChildTypeException;
import com.emc.d2.api.exceptions.D2CanNotCreateRelationBadParentTypeException;
import com.emc.d2.api.exceptions.D2CanNotCreateRelationException;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class D2RelationConfig extends D2SysObject implements ID2RelationConfig {

    /**
     * Returns the first object matching the bare type qualification; when there is none it returns
     * a new object, which stays unsaved until save is called.
     */
    public static ID2RelationConfig getInstance(IDfSession session) throws DfException {
        ID2RelationConfig relationConfig = (ID2RelationConfig) session.getObjectByQualification("d2_relation_config");
        if (relationConfig == null) {
            relationConfig = (ID2RelationConfig) session.newObject("d2_relation_config");
        }
        return relationConfig;
    }

    public int getRelationTypeCount() throws DfException {
        return getValueCount(RELATION_TYPE);
    }

    /**
     * A relation name that is not configured counts as multiple, so createRelation skips its
     * single-relation check for it.
     */
    public boolean isMultiple(String relationName) throws DfException {
        // Value by default
        boolean result = true;

        int pos = findString(RELATION_TYPE, relationName);

        if (pos != -1) {
            result = isMultiple(pos);
        }
        return result;
    }

    /**
     * A relation name that is not configured is not a control relation.
     */
    public boolean isControl(String relationName) throws DfException {
        // Value by default
        boolean result = false;

        int pos = findString(RELATION_TYPE, relationName);

        if (pos != -1) {
            result = isControl(pos);
        }
        return result;
    }

    /**
     * A relation name that is not configured falls back to fixed, so createRelation ties the
     * relation to the child's own first version label.
     */
    public String getChildVersion(String relationName) throws DfException {
        // Value by default
        String result = ID2RelationConfig.FIXED_VERSION;

        int pos = findString(RELATION_TYPE, relationName);

        if (pos != -1) {
            result = getChildVersion(pos);
        }
        return result;
    }

    public String getChildVersionLabel(String relationName) throws DfException {
        // Value by default
        String result = "";

        int pos = findString(RELATION_TYPE, relationName);

        if (pos != -1) {
            result = getChildVersionLabel(pos);
        }
        return result;
    }

    /**
     * All five lists are read at the same index. Each flag is parsed with new Boolean(String), so
     * only "true" in any letter case gives true, and "yes" or null gives false. A size mismatch
     * throws a bare DfException before any row is written.
     */
    public void addRelations(List relationNames, List isMultiples, List isControl, List childVersions, List childVersionsLabel) throws DfException {
        if (relationNames.size() == isMultiples.size() && isMultiples.size() == isControl.size() && isControl.size() == childVersions.size() && childVersions.size() == childVersionsLabel.size()) {
            int size = relationNames.size();
            for (int i = 0; i < size; i++) {
                appendRelation((String) relationNames.get(i), new Boolean((String) isMultiples.get(i)).booleanValue(),
                        new Boolean((String) isControl.get(i)).booleanValue(), (String) childVersions.get(i),
                        (String) childVersionsLabel.get(i));
            }
        } else {
            throw new DfException();
        }

    }

    @Override
    public void appendRelation(String relationName, boolean isMultiple, boolean isControl, String childVersion, String childVersionLabel) throws DfException {

        // Positions are found by joining all values with commas and splitting them again, so an
        // index matches the attribute position only while no relation name contains a comma.
        List aAllRelationName = StringUtil.split(getAllRepeatingStrings(RELATION_TYPE, ","), ",");

        if (aAllRelationName.size() != 0 && aAllRelationName.contains(relationName)) {
            // Already exists
            // Update value of this entry
            int pos = aAllRelationName.indexOf(relationName);
            // Every column is rewritten at the found position, so an existing name keeps its row
            // and the columns stay aligned.
            setRepeatingString(RELATION_TYPE, pos, relationName);
            setRepeatingBoolean(IS_MULTIPLE, pos, isMultiple);
            setRepeatingBoolean(IS_CONTROL, pos, isControl);
            setRepeatingString(CHILD_VERSION, pos, childVersion);
            if (childVersionLabel == null)
                childVersionLabel = "";
            setRepeatingString(CHILD_VERSION_LABEL, pos, childVersionLabel);
        } else {
            // A new name gets the next position in all five columns; for example, with three rows
            // it lands at position 3.
            appendString(RELATION_TYPE, relationName);
            appendBoolean(IS_MULTIPLE, isMultiple);
            appendBoolean(IS_CONTROL, isControl);
            appendString(CHILD_VERSION, childVersion);
            if (childVersionLabel == null)
                childVersionLabel = "";
            appendString(CHILD_VERSION_LABEL, childVersionLabel);
        }
    }

    public String getRelationType(int pos) throws DfException {
        return getRepeatingString(RELATION_TYPE, pos);
    }

    public boolean isMultiple(int pos) throws DfException {
        return getRepeatingBoolean(IS_MULTIPLE, pos);
    }

    public boolean isControl(int pos) throws DfException {
        return getRepeatingBoolean(IS_CONTROL, pos);
    }

    /**
     * Returns "" when CHILD_VERSION has fewer values than the requested position. For example, pos
     * 4 with two stored values gives "", and createRelation then falls through to the "all" label.
     */
    public String getChildVersion(int pos) throws DfException {
        String result;
        if (pos < getValueCount(CHILD_VERSION)) {
            result = getRepeatingString(CHILD_VERSION, pos);
        } else {
            result = "";
        }
        return result;
    }

    public String getChildVersionLabel(int pos) throws DfException {
        String result;
        if (pos < getValueCount(CHILD_VERSION_LABEL)) {
            result = getRepeatingString(CHILD_VERSION_LABEL, pos);
        } else {
            result = "";
        }
        return result;

    }

    /**
     * Clears all five columns together so that no column keeps rows the others have lost; nothing
     * reaches the repository until save.
     */
    public void reset() throws DfException {
        removeAll(RELATION_TYPE);
        removeAll(IS_MULTIPLE);
        removeAll(IS_CONTROL);
        removeAll(CHILD_VERSION);
        removeAll(CHILD_VERSION_LABEL);
    }

    /**
     * Uses the parent's exact object id but the child's chronicle id, so the child label chosen
     * below decides which version of the child the relation follows.
     */
    public IDfId createRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject, String description) throws DfException {
        IDfId parentId = parentObject.getObjectId();

        IDfId childId = childObject.getChronicleId();

        // For a single relation, any existing relation of this name on the parent blocks creation,
        // and the exception carries the relation name.
        if (!isMultiple(relationName) && getRelationsInfos(relationName, parentId).size() > 0) {

            Map attributes = new HashMap();

            attributes.put(DfDocbaseConstants.OBJECT_NAME, relationName);
            throw new D2CanNotCreateRelationException(parentObject.getSession(), attributes);
        }
        String childLabel;

        // Mode to label: current gives CURRENT, symbolic gives the configured label, and fixed
        // gives the child's first version label. Any other value, including "" from an unaligned
        // row, gives "all".
        if (getChildVersion(relationName).equals(CURRENT_VERSION)) {
            childLabel = DfDocbaseConstants.CURRENT;
        } else if (getChildVersion(relationName).equals(SYMBOLIC_VERSION)) {
            childLabel = getChildVersionLabel(relationName);
        } else if (getChildVersion(relationName).equals(FIXED_VERSION)) {
            childLabel = childObject.getVersionLabel(0);
        } else {
            childLabel = ID2RelationConfig.ALL_VERSION;
        }

        IDfRelationType relationType = getSession().getRelationType(relationName);
        String relationParentType = relationType.getParentType();
        String relationChildType = relationType.getChildType();

        // An empty parent or child type on the relation type means no restriction; otherwise the
        // object's type must be that type or one of its subtypes.
        if (!StringUtil.isNullOrEmpty(relationParentType)) {
            if (!DfTypeUtil.isSubType(getSession(), parentObject.getType().getName(), relationParentType)) {
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put(DfDocbaseConstants.OBJECT_NAME, relationName);
                attributes.put(DfDocbaseConstants.R_OBJECT_TYPE, relationParentType);
                throw new D2CanNotCreateRelationBadParentTypeException(parentObject.getSession(), attributes);
            }
        }

        if (!StringUtil.isNullOrEmpty(relationChildType)) {
            if (!DfTypeUtil.isSubType(getSession(), childObject.getType().getName(), relationChildType)) {
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put(DfDocbaseConstants.OBJECT_NAME, relationName);
                attributes.put(DfDocbaseConstants.R_OBJECT_TYPE, relationChildType);
                throw new D2CanNotCreateRelationBadChildTypeException(parentObject.getSession(), attributes);
            }
        }

        // The permanent link flag comes from the relation type, and the audit entry is written
        // only after the relation has been added.
        IDfRelation relation = parentObject.addChildRelative(relationName, childId, childLabel, relationType.getPermanentLink(), description);
        D2AuditConfig.apply(parentObject, "d2_relation_create", relationName, childObject.getObjectName(), null, null, null);

        return relation.getObjectId();
    }

    /**
     * The relation is found with the same label rule used at creation; when it is not found,
     * nothing is destroyed and no audit entry is written.
     */
    public void destroyRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject) throws DfException {
        IDfRelation relation = getRelation(relationName, parentObject, childObject);
        if (relation != null) {
            relation.destroy();
            D2AuditConfig.apply(parentObject, "d2_relation_destroy", relationName, childObject.getObjectName(), null, null, null);
        }
    }

    /**
     * The query text comes from D2DqlManager. Rows are sorted by object name through
     * RelationInfo.compareTo, and the collection is closed in finally even when reading a row
     * fails.
     */
    public List<RelationInfo> getRelationsInfos(String relationName, IDfId parentId) throws DfException {
        List<RelationInfo> result = new ArrayList<RelationInfo>();

        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);

        String dql = dqlManager.getRelation(parentId, relationName);
        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);

                result.add(new RelationInfo(objectId, objectName));
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Returns object ids as strings in query order, without sorting.
     */
    public List getListChildIds(String relationName, IDfId parentId) throws DfException {
        List result = new ArrayList();

        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);

        String dql = dqlManager.getChildRelation(parentId, relationName);

        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

            while (col.next()) {
                String objectId = col.getString(DfDocbaseConstants.R_OBJECT_ID);

                result.add(objectId);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * The qualification mirrors createRelation's label choice. The relation name and the labels
     * are quote-escaped before they are placed inside the single-quoted values.
     */
    public IDfRelation getRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject) throws DfException {
        StringBuffer qualification = new StringBuffer();

        qualification.append("dm_relation where parent_id = '");
        qualification.append(parentObject.getObjectId());
        qualification.append("' and child_id ='");

        qualification.append(childObject.getChronicleId());

        qualification.append("' and relation_name = '");
        qualification.append(StringUtil.escapeQuote(relationName));
        qualification.append("' ");

        // Each branch calls getChildVersion again, and every call repeats the findString lookup.
        if (getChildVersion(relationName).equals(ALL_VERSION)) {
            qualification.append("and (child_label = '");
            qualification.append("all')");
        } else if (getChildVersion(relationName).equals(CURRENT_VERSION)) {
            qualification.append("and (child_label = '");
            qualification.append("CURRENT')");
        } else if (getChildVersion(relationName).equals(ID2RelationConfig.SYMBOLIC_VERSION)) {
            qualification.append("and (child_label = '" + StringUtil.escapeQuote(getChildVersionLabel(relationName)) + "')");
        } else if (getChildVersion(relationName).equals(ID2RelationConfig.FIXED_VERSION)) {
            qualification.append("and child_label = '");
            qualification.append(StringUtil.escapeQuote(childObject.getVersionLabel(0)));
            qualification.append("'");
        } else {
            qualification.append("and (child_label = '" + StringUtil.escapeQuote(ID2RelationConfig.ALL_VERSION) + "')");
        }

        return (IDfRelation) getSession().getObjectByQualification(qualification.toString());
    }

    @Override
    public XmlNode getXmlExport() throws DfException {
        return D2Config.getStandardXmlExport(this);
    }

    @Override
    public void importXml(XmlNode xmlImport) throws DfException {
        if (D2Config.isNewXmlFormat(xmlImport)) {
            D2Config.importStandardXml(this, xmlImport);
        } else {
            // The old format replaces all rows. Each child node becomes one appendRelation call,
            // and a missing is_multiple or is_control defaults to false, unlike the by-name
            // isMultiple default of true.
            reset();

            for (XmlNode xmlChild : xmlImport.getChildNodes()) {
                appendRelation(xmlChild.getStringAttribute("value"), xmlChild.getBooleanAttribute("is_multiple", false),
                        xmlChild.getBooleanAttribute("is_control", false), xmlChild.getStringAttribute("child_version"),
                        xmlChild.getStringAttribute("child_version_label"));
            }
        }
    }

    public void renameTo(String newObjectName) throws DfException {
        // Not applicable
    }

    /**
     * When the object's type has no lock_config attribute, this silently does nothing and isLocked
     * reports false.
     */
    public void setLocked(boolean locked) throws DfException {
        if (hasAttr("lock_config")) {
            setBoolean("lock_config", locked);
        }
    }

    public boolean isLocked() throws DfException {
        return hasAttr("lock_config") ? getBoolean("lock_config") : false;
    }

    /**
     * Holds one query row. A null id or name is replaced by DF_NULLID or "", so compareTo never
     * meets a null name.
     */
    public class RelationInfo implements Comparable<RelationInfo> {

        public IDfId id = DfId.DF_NULLID;
        public String name = "";

        RelationInfo(IDfId objectId, String objectName) {
            if (objectId != null) {
                id = objectId;
            }
            if (objectName != null) {
                name = objectName;
            }
        }

        public int compareTo(RelationInfo o) {
            return this.name.compareTo(o.name);
        }
    }

    @Override
    public void save() throws DfException {
        // linkIfNew is called with the config type name before the save, and the default ACL is
        // applied after the save.
        linkIfNew(ID2RelationConfig.D2_RELATION_CONFIG);
        super.save();
        D2Config.setDefaultACL(this);
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
    }

    @Override
    public List<String> getParentsConfig() throws DfException {
        // Returns null rather than an empty list.
        return null;
    }
}
