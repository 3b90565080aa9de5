/*
 * Declares the d2_documentset attribute names used to build queries and read rows, the path
 * separator, and the operations of a document set object. These cover name and title, validity
 * checks against an object, user or type, the repeating type-name and group lists, ordering,
 * application and interface filters, parent links and locking. The tree loader and the attribute
 * cache read the constants.
 */
package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

/**
 * Attribute names and operations of the d2_documentset type.
 */
public interface ID2DocumentSet extends ID2StandardMethods {
    /**
     * Used both to look up the type definition and in the FROM clause of the loading queries.
     */
    public static final String D2_DOCUMENTSET = "d2_documentset";

    public static final String DQL_WHERE = "dql_where";
    /**
     * Repeating list of type names; a non-empty list, or a non-empty DQL_WHERE, makes a bean count
     * as DQL in D2DocumentSetBean.getType.
     */
    public static final String DQL_FROM = "dql_from";
    public static final String ORDER_NO = "order_no";
    public static final String GROUP_NAMES = "group_names";
    /**
     * Repeating; the attribute cache selects rows where any value equals the current application
     * name.
     */
    public static final String APPLICATION_NAMES = "application_names";
    public static final String INSERT_BEFORE = "insert_before";
    /**
     * Stored as an interface display string and mapped by D2DocumentSetBean.INTERFACE.getByName.
     */
    public static final String USER_AGENT = "user_agent";
    public static final String PARENT_NAMES = "parent_names";

    /**
     * Strings parsed as integers by the tree loader, one per entry of PARENT_NAMES at the same
     * index, giving the child's key under that parent.
     */
    public static final String PARENT_ORDER_NO = "parent_order_no";
    /**
     * Joins names in paths from D2DocumentSetBean.getPaths and is the split token in
     * D2DocumentSetBeanList.hasPath, so a name containing it would be split into two levels.
     */
    public final static String SEPARATOR_PATH = "\u00ac";

    String getObjectName() throws DfException;

    void setObjectName(String newName) throws DfException;

    String getTitle() throws DfException;

    void setTitle(String newValue) throws DfException;

    @Override
    void save() throws DfException;

    /**
     * Destroy the document set.
     */
    public void destroy() throws DfException;

    boolean isValidForObject(IDfPersistentObject dctmObject, String userAgent) throws DfException;

    boolean isValidForUser(String userName) throws DfException;

    boolean isValidForType(String userName, String typeName) throws DfException;

    /**
     * Common set of methods allowing to operate on the repeating attribute used to
     * configure the user target types.
     */

    int getDqlCount() throws DfException;

    String getDqlFrom(int index) throws DfException;

    void setDqlFrom(List<String> lsValues) throws DfException;

    String getDqlWhere() throws DfException;

    void setDqlWhere(String sValue) throws DfException;

    String getDqlQualification(IDfPersistentObject dctmObject, int mode) throws DfException;

    String getDqlQualification(int mode) throws DfException;

    int getOrderNo() throws DfException;

    public void setAsLastOrderNo() throws DfException;

    void setOrderNo(final int orderNo) throws DfException;

    /**
     * Common set of methods allowing to operate on the repeating attribute used to
     * to store the name of the groups authorized to uses the document-set.
     * 
     */

    int getGroupCount() throws DfException;

    String getGroupName(int index) throws DfException;

    IDfGroup getGroup(int index) throws DfException;

    void setGroupNames(List<String> aclNames) throws DfException;

    List<String> getApplicationNames() throws DfException;

    void setApplicationNames(List<String> applicationNames) throws DfException;

    IDfSession getSession() throws DfException;

    String getUserAgent() throws DfException;

    void setUserAgent(final String userAgent) throws DfException;

    public void setParentNames(final List<String> parentNames) throws DfException;

    public List<String> getParentNames() throws DfException;

    boolean isLocked() throws DfException;

    public void setLocked(boolean locked) throws DfException;

    @Override
    public List<String> getParentsConfig() throws DfException;

    public void setParentsConfig(List<String> s) throws DfException;

    public String getFatherConfig() throws DfException;

    public void addParent(final String name) throws DfException;
}
