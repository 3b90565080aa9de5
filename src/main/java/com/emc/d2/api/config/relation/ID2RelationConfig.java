/*
 * Defines the contract of the relation configuration: the names of its five parallel repeating
 * attributes, the child version modes, and the operations that edit rows and create, find or
 * destroy relations. D2RelationConfig is the implementation shown, and getRelationsInfos returns
 * its nested RelationInfo type.
 */
package com.emc.d2.api.config.relation;

import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

public interface ID2RelationConfig extends ID2StandardMethods {

    String D2_RELATION_CONFIG = "d2_relation_config";

    /**
     * RELATION_TYPE and the four names below are repeating attributes whose values at one position
     * together describe one relation.
     */
    String RELATION_TYPE = "relation_type";

    String IS_MULTIPLE = "is_multiple";
    String IS_CONTROL = "is_control";
    String CHILD_VERSION = "child_version";
    String CHILD_VERSION_LABEL = "child_version_label";

    /**
     * Values stored in CHILD_VERSION; ALL_VERSION is also written as the child label "all"
     * whenever the mode is not one of the other three.
     */
    public static final String ALL_VERSION = "all";
    public static final String CURRENT_VERSION = "current";

    public static final String FIXED_VERSION = "fixed";
    public static final String SYMBOLIC_VERSION = "symbolic";

    public static final String D2_COPY_OF = "D2_COPY_OF";

    public static final String D2_HAS_MESSAGE_ATTACHMENT = "D2_HAS_MESSAGE_ATTACHMENT";

    public boolean isMultiple(String relationName) throws DfException;

    public boolean isControl(String relationName) throws DfException;

    /**
     * The flag lists hold strings that are parsed as booleans, and all five lists must be the same
     * size.
     */
    public void addRelations(List relationNames, List isMultiples, List isControls, List childVersions, List childVersionLabels) throws DfException;

    public void appendRelation(String relationName, boolean isMultiple, boolean isControl, String childVersion, String childVersionLabel) throws DfException;

    public int getRelationTypeCount() throws DfException;

    public IDfId createRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject, String description) throws DfException;

    public void destroyRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject) throws DfException;

    /**
     * Returned rows are sorted by object name.
     */
    public List<D2RelationConfig.RelationInfo> getRelationsInfos(String relationName, IDfId id) throws DfException;

    public List getListChildIds(String relationName, IDfId parent) throws DfException;

    public String getRelationType(int pos) throws DfException;

    public IDfRelation getRelation(String relationName, IDfSysObject parentObject, IDfSysObject childObject) throws DfException;

    public boolean isMultiple(int pos) throws DfException;

    public boolean isControl(int pos) throws DfException;

    public String getChildVersion(String relationName) throws DfException;

    public String getChildVersion(int pos) throws DfException;

    public String getChildVersionLabel(int pos) throws DfException;

    public void destroy() throws DfException;

    public void reset() throws DfException;

    public void save() throws DfException;

    public boolean isLocked() throws DfException;

    public void setLocked(boolean locked) throws DfException;
}
