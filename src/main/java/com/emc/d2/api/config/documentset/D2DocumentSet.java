/*
 * Manages d2_documentset configuration objects in a Documentum repository: each set selects
 * objects by a list of types (dql_from), an optional DQL predicate (dql_where) and a list of
 * groups, and is ordered globally by order_no and, within each parent, by the parallel
 * parent_names and parent_order_no lists. Membership tests build a qualification with
 * getDqlQualificationEx, run it through getIdByQualification, and then confirm the result, or fall
 * back, by group membership. Every write ends in save, which checks each qualification, rejects a
 * duplicate name on a new object, persists, refreshes the document set and switch caches and
 * applies the default ACL. Imports and renames set fields in a fixed order before saving; renameTo
 * then carries the new name into child sets, switch paths and the options forbidden-copy list.
 */
package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.ID2Options;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2DocumentSetCycleException;
import com.emc.d2.api.exceptions.D2DocumentSetNotEmptyException;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.exceptions.D2MatrixDependenciesException;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Persistent wrapper for one d2_documentset; its getters and setters read and write repository
 * attributes directly. The static helpers take their inputs as arguments, so callers can run the
 * same checks without loading an object.
 */
public final class D2DocumentSet extends D2SysObject implements ID2DocumentSet {
    /** logger */
    private final static Logger LOG = C6Logger.getAPILogger(D2DocumentSet.class.getName());
    /**
     * Splits a predicate that ends in an enable(...) hint. Group 1 is everything up to and
     * including the last blank, ')' or quote before the hint. Group 2 is "enable", its
     * parenthesised text (which holds no '('), and any trailing blanks. Because matches() is used,
     * the hint must run to the end of the string. Example: "a = 1 enable(return_top 1)" gives
     * group 1 "a = 1 " and group 2 "enable(return_top 1)".
     */
    private final static Pattern REGEX_ENABLE = Pattern.compile("(.+[\\s)'])(enable\\s*\\([^(]+?\\)\\s*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Alias given to the queried type in every built qualification, so that predicates can name
     * attributes as c6_type_alias.attr whatever type is queried.
     */
    private final static String C6_TYPE_ALIAS = "c6_type_alias";

    /**
     * Accepts either a plain name or a ¬-separated matrix path and looks up only the last segment.
     * For example, "Root¬Sub¬Leaf" loads the set named "Leaf". Lookup failures are logged and
     * rethrown unchanged.
     */
    public static ID2DocumentSet getInstanceByName(IDfSession session, String objectName) throws DfException {
        List<String> list = StringUtil.split(objectName, "\u00ac");
        String tmpObjectName = list.get(list.size() - 1);
        ID2DocumentSet documentSet = null;
        try {
            documentSet = (ID2DocumentSet)DfSessionUtil.getObjectByName(session, "d2_documentset", tmpObjectName);
        } catch (DfException e) {
            LOG.error("Failed to get Object " + tmpObjectName + " of type " + "d2_documentset", e);
            throw e;
        }
        return documentSet;
    }

    /**
     * Creates an unsaved d2_documentset with only its name set; the caller must fill in the other
     * attributes and call save.
     */
    public static ID2DocumentSet newObject(IDfSession session, String objectName) throws DfException {
        ID2DocumentSet result = (ID2DocumentSet)session.newObject("d2_documentset");
        result.setObjectName(objectName);
        return result;
    }

    /**
     * Changes the order number through the DQL statement that D2DqlManager builds for the name,
     * without loading the object. next() is called once so the statement's result row is read
     * before the collection is closed in finally.
     */
    public static void setOrderNo(IDfSession session, String objectName, int orderNo) throws DfException {
        D2DqlManager dqlManager = (D2DqlManager)DqlManager.getInstance(D2DqlManager.class);
        String dql = dqlManager.getUpdateDocumentsetOrderNo(objectName, orderNo);
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
            col.next();
        } finally {
            if (col != null) col.close();
        }

    }

    /**
     * Sets the per-parent order, not the global order_no. The parent is the last segment of
     * matrixPath, and every index of parent_names that holds that parent gets orderNo in
     * parent_order_no. The two repeating attributes are parallel lists, so the same index is used
     * in both. The object is saved even when no parent matched.
     */
    public static void setOrderNo(IDfSession session, String matrixPath, String objectName, int orderNo) throws DfException {
        List<String> names = StringUtil.split(matrixPath, "\u00ac");
        String lastName = names.get(names.size() - 1);
        IDfPersistentObject documentSet = (IDfPersistentObject)getInstanceByName(session, objectName);
        for (int i = 0; i < documentSet.getValueCount("parent_names"); i++) {
            if (documentSet.getRepeatingString("parent_names", i).equals(lastName))
                documentSet.setRepeatingInt("parent_order_no", i, orderNo);
        }
        documentSet.save();
    }

    /**
     * Refuses deletion while anything still refers to this name, and both checks run before
     * super.destroy so a refused call deletes nothing.
     */
    @Override
    public void destroy() throws DfException {
        // check dependencies in document set folder (parent names)
        String dql = "select object_name from d2_documentset where any parent_names = '" + StringUtil.escapeQuote(getObjectName()) + "' order by 1";
        // Each row is a map keyed by column name. Any child set listing this name as a parent
        // blocks the delete; the exception carries the children's names in sorted order.
        List rows = DfQueryUtil.getAllValues(getSession(), dql);
        if (rows.size() != 0) {
            List<String> childrenNames = new ArrayList<String>();
            for (int i = 0; i < rows.size(); i++) {
                Map row = (Map)rows.get(i);
                childrenNames.add(row.get("object_name").toString());
            }
            throw new D2DocumentSetNotEmptyException(getSession(), getObjectName(), childrenNames);
        }

        // check dependencies in user interface document set matrix
        dql = "select distinct documentset_name from d2_documentset_switch";
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                String path = col.getString("documentset_name");
                List<String> list = StringUtil.split(path, "\u00ac");
                if (list.contains(getObjectName()))
                    throw new D2MatrixDependenciesException(getSession(), getObjectName());
            }
        } finally {
            if (col != null) col.close();
        }

        super.destroy();
    }

    @Override
    public List<String> getApplicationNames() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("application_names")) {
            int count = getValueCount("application_names");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("application_names", i));
            }
        }
        return result;
    }
    @Override
    public int getDqlCount() throws DfException {
        return  getValueCount("dql_from");
    }
    @Override
    public String getDqlFrom(int pos) throws DfException {
        return getRepeatingString("dql_from", pos);
    }

    @Override
    public String getDqlQualification(IDfPersistentObject persistentObject, int pos) throws DfException {
        return getDqlQualificationEx(getSession(), persistentObject, getDqlFrom(pos), getDqlWhere());
    }

    @Override
    public String getDqlQualification(int pos) throws DfException {
        return getDqlQualificationEx(getSession(), null, getDqlFrom(pos), getDqlWhere());
    }

    /**
     * Returns a DQL qualification for getIdByQualification. With an object, for type dm_document
     * and predicate "dm_document.title = 'x'", the result is "dm_document(all) c6_type_alias where
     * r_object_id = '<id>' and (c6_type_alias.title = 'x')". Without an object it is
     * "dm_document(all) c6_type_alias where c6_type_alias.title = 'x'". In the object form, $
     * items in the predicate are first replaced with that object's values.
     */
    public static String getDqlQualificationEx(IDfSession session, IDfPersistentObject persistentObject, String dqlFrom, String dqlWhere) throws DfException {
        StringBuffer result = new StringBuffer(128);
        result.append(dqlFrom);

        // "(all)" is added only for types that DfTypeUtil reports as dm_sysobject subtypes, so
        // that all versions are searched; other types take no version modifier.
        if (DfTypeUtil.isSubType(session, dqlFrom, "dm_sysobject"))
            result.append("(all)");

        result.append(" ").append(C6_TYPE_ALIAS);
        if (persistentObject != null) {
            result.append(" where r_object_id = '");
            result.append(persistentObject.getObjectId());
            result.append('\'');
        }

        // fix the case when the dqlWhere use the same table name as attribute
        // ex: drawer where drawer.object_name like a-b
        dqlWhere = StringUtil.replaceAll(dqlWhere, dqlFrom + ".", C6_TYPE_ALIAS + ".");

        if (dqlWhere.length() != 0) {
            if (persistentObject == null) { // useful to check dql_where DQL syntax
                result.append(" where ");
                result.append(dqlWhere);
            } else {
                String predicate = D2DollarReplace.getStringForDql(dqlWhere, persistentObject);
                // detach a trailing enable() hint from the predicate and re-attach it after the AND clause
                Matcher matcherEnable = REGEX_ENABLE.matcher(predicate);
                // With a trailing enable() hint, only group 1 goes inside the parentheses and the
                // hint is placed after them. For example, "a = 1 enable(foo)" becomes " and (a = 1
                // ) enable(foo)", which keeps the hint at the end of the statement.
                if (matcherEnable.matches()) {
                    result.append(" and (");
                    result.append(matcherEnable.group(1));
                    result.append(") ");
                    result.append(matcherEnable.group(2));
                } else {
                    result.append(" and (");
                    result.append(predicate);
                    result.append(')');
                }
            }
        }
        return result.toString();
    }

    @Override
    public String getDqlWhere() throws DfException {
        return getString("dql_where");
    }
    @Override
    public IDfGroup getGroup(int pos) throws DfException {
        String groupName = getGroupName(pos);
        // The group name comes from group_names at pos; the session's getGroup resolves it.
        return getSession().getGroup(groupName);
    }

    @Override
    public int getGroupCount() throws DfException {
        return getValueCount("group_names");
    }
    @Override
    public String getGroupName(int pos) throws DfException {
        return getRepeatingString("group_names", pos);
    }


    /** {@inheritDoc} */
    @Override
    public String getObjectName() throws DfException {
        return getString(DfDocbaseConstants.OBJECT_NAME);
    }

    @Override
    public int getOrderNo() throws DfException {
        return getInt("order_no");
    }

    @Override
    public String getTitle() throws DfException {
        return getString(DfDocbaseConstants.TITLE);
    }

    /** {@inheritDoc} */
    @Override
    public XmlNode getXmlExport() throws DfException {
        return D2Config.getStandardXmlExport(this);
    }

    /**
     * True when dql_where is non-empty. setDqlWhere trims before storing, so a value of only
     * blanks counts as no predicate.
     */
    public boolean hasPredicat() throws DfException {
        return getDqlWhere().length() != 0;
    }

    /** {@inheritDoc} */
    @Override
    public void importXml(XmlNode xmlImport) throws DfException {
        /* before D2v45, group_name, now group_names */ 
        boolean isGroupNodePresent = false ;
        // Exports made before group_names existed carry a single group_name node; when that node
        // is present it is read in place of group_names in both formats.
        XmlNode groupNode = xmlImport.getXPathNode("group_name");
        if (null != groupNode) {
            isGroupNodePresent = true ;
        }
        
        String objectName, userAgent, dqlWhere, title;
        List<String> applicationNames, parentNames, parentOrderNo, dqlFrom, groupNames;
        boolean lock;
        List<String> parentsConfig;

        // The new format stores values as child nodes read by D2Config. The old format stores
        // every repeating value as one attribute joined with ¬, split back into lists here.
        if (D2Config.isNewXmlFormat(xmlImport)) {
            objectName = D2Config.getStringValueTrim(xmlImport, DfDocbaseConstants.OBJECT_NAME);
            applicationNames = D2Config.getRepeatingStringValue(xmlImport, "application_names");
            parentNames = D2Config.getRepeatingStringValue(xmlImport, "parent_names");
            parentOrderNo = D2Config.getRepeatingStringValue(xmlImport, "parent_order_no");
            userAgent = D2Config.getStringValue(xmlImport, "user_agent");
            dqlFrom = D2Config.getRepeatingStringValue(xmlImport, "dql_from");
            dqlWhere = D2Config.getStringValue(xmlImport, "dql_where");
            if (isGroupNodePresent) {
                /* before 4.5, group name in export, now group names */ 
                LOG.info("isNewXmlFormat is true and D2 version is 4.5 or earlier. group_name attribute found.");
                groupNames = D2Config.getRepeatingStringValue(xmlImport, "group_name");
            } else {
                LOG.info("isGroupNodePresent is false. group_names attribute found.");
                groupNames = D2Config.getRepeatingStringValue(xmlImport, "group_names");                
            }
            
            title = D2Config.getStringValue(xmlImport, DfDocbaseConstants.TITLE);
            lock =  DfUtil.toBoolean(D2Config.getStringValue(xmlImport, "lock_config"));
            parentsConfig = D2Config.getRepeatingStringValue(xmlImport, "parents_config");
        } else {
        	objectName = xmlImport.getStringAttributeTrim(DfDocbaseConstants.OBJECT_NAME);
        	applicationNames = StringUtil.split(xmlImport.getStringAttribute("application_names"), "\u00ac");
        	parentNames = StringUtil.split(xmlImport.getStringAttribute("parent_names"), "\u00ac");
        	parentOrderNo = StringUtil.split(xmlImport.getStringAttribute("parent_order_no"), "\u00ac");
        	userAgent = xmlImport.getStringAttribute("user_agent");
        	dqlFrom = StringUtil.split(xmlImport.getStringAttribute("dql_from"), "\u00ac");
        	dqlWhere = xmlImport.getStringAttribute("dql_where");
            if (isGroupNodePresent) {
                /* before 4.5, group name in export, now group names */ 
                LOG.info("D2 version is 4.5 or earlier. group_name attribute found. Using string split to retieve group_names");
                groupNames = StringUtil.split(xmlImport.getStringAttribute("group_name"), "\u00ac");
            } else {
                LOG.info("group_names attribute found. Using string split to retieve group_names");
                groupNames = StringUtil.split(xmlImport.getStringAttribute("group_names"), "\u00ac");
            }
            
            title = xmlImport.getStringAttribute(DfDocbaseConstants.TITLE);
            lock = xmlImport.getBooleanAttribute("lock_config", false);
            parentsConfig = StringUtil.split(xmlImport.getStringAttribute("parents_config"), "\u00ac");
        }

        // The name must be set before setParentNames, because that method uses getObjectName for
        // both the cycle check and the lookup of this set's earlier parent order numbers.
        setObjectName(objectName);
        setApplicationNames(applicationNames);

        // An insert_before attribute puts this set at the named set's position and shifts the
        // others down; otherwise the set goes to the end of the global order.
        if (xmlImport.hasAttribute("insert_before")) {
            insertBefore(xmlImport.getStringAttribute("insert_before"));
        } else {
            setAsLastOrderNo();
        }

        // The imported parent_order_no list is passed through, so order numbers are taken from the
        // export instead of being computed. A non-null list needs an integer string for every
        // parent name at the same index.
        setParentNames(parentNames, parentOrderNo);

        setUserAgent(userAgent);

        setDqlFrom(dqlFrom);
        setDqlWhere(dqlWhere);
        setGroupNames(groupNames);

        setTitle(title);
        setLocked(lock);
        setParentsConfig(parentsConfig);

        // Changes are saved before the qualifications are checked against this object; on any
        // failure the loop below reverts the object and reports every failing type at once instead
        // of stopping at the first.
        save();

        // for setup mode import, we can check if the dql are properly executed
        int count = getDqlCount();
        StringBuffer errorBuffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            String qualification = getDqlQualification(this, i);
            try {
                getSession().getIdByQualification(qualification);
            } catch (DfException e) {
                errorBuffer.append("\n");
                errorBuffer.append("Error importing documentset ");
                errorBuffer.append(getObjectName());
                errorBuffer.append(" : ");
                errorBuffer.append(qualification);
                errorBuffer.append(" (");
                // Line breaks are removed from the exception text so each failing type stays on
                // one line of the combined message.
                errorBuffer.append(e.getLocalizedMessage().replaceAll("\n", ""));
                errorBuffer.append(").");
            }
        }

        if (errorBuffer.length() != 0) {
            revert();

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("error", errorBuffer.toString());
            // The combined message is passed to the exception under the "error" key.
            throw new D2ImportXmlException(getSession(), attributes);
        }
    }

    /**
     * Makes room by adding one to the order_no of every set at or after the target, then takes the
     * target's old number. For example, if the target has 5 and other sets have 5, 6 and 7, they
     * become 6, 7 and 8 and this set gets 5. Each shifted set is loaded and saved on its own.
     */
    private void insertBefore(String documentSetName) throws DfException {
        // increase the order no for the all next documentset
        ID2DocumentSet documentSet = getInstanceByName(getSession(), documentSetName);
        int orderNo = documentSet.getOrderNo();

        StringBuffer dql = new StringBuffer(128);
        dql.append("select object_name from d2_documentset where order_no >= " + orderNo);
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);

            while (col.next()) {
                String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                ID2DocumentSet updatedDocSet = getInstanceByName(getSession(), objectName);
                updatedDocSet.setOrderNo(updatedDocSet.getOrderNo() + 1);
                updatedDocSet.save();
            }
        } finally {
            if (col != null) col.close();
        }

        // update orderNo
        setOrderNo(orderNo);
    }

    /**
     * Copies dql_from into a list, the form the static isValidForObject expects.
     */
    public List<String> getDqlFromList() throws DfException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < getDqlCount(); i++) {
            result.add(getDqlFrom(i));
        }
        return result;
    }

    public List<String> getGroupList() throws DfException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < getGroupCount(); i++) {
            result.add(getGroupName(i));
        }
        return result;
    }

    @Override
    public boolean isValidForObject(IDfPersistentObject persistentObject, String userName) throws DfException {
        return isValidForObject(getSession(), persistentObject, userName,
                getObjectName(), getDqlFromList(), getDqlWhere(), getGroupList(), null, null);
    }

    /**
     * Runs the type, predicate and group test, then, only if that passed and both user-agent
     * strings are non-empty, also requires them to be exactly equal. A null userName is replaced
     * by the login user only for the debug log; the checks receive the value as passed. The
     * stopwatch times the whole test for that log line.
     */
    public static boolean isValidForObject(IDfSession session, IDfPersistentObject persistentObject, String userName,
            String documentSetName, List<String> typeNames, String dqlWhere, List<String> groupNames,
            String configUserAgent, String browserUserAgent) throws DfException {

        StopWatch stopWatch = new StopWatch(true);

        boolean result = isValidForObject(session, persistentObject, userName, documentSetName, typeNames, dqlWhere, groupNames);
        
        if (result 
                && null != configUserAgent && configUserAgent.length() != 0
                && null != browserUserAgent && browserUserAgent.length() != 0) {                
            result = configUserAgent.equals(browserUserAgent);
        }
        
        String tmpUserName = userName;
        if (tmpUserName == null) tmpUserName = session.getLoginUserName();

        LOG.debug("\"{}\" document set for {} object and {} user and {} interface is {} ({})",
                documentSetName, persistentObject == null ? null : persistentObject.getObjectId(), tmpUserName,
                browserUserAgent, Boolean.toString(result), stopWatch);

        return result;
    }

    /**
     * Decides membership in three steps. With an object and types, the first type the object's
     * type is a subtype of wins, and if there is a predicate it must also select the object. With
     * an object and no types but a predicate, the predicate is run against the object's own type.
     * With no object, the result is true only when the thread has a non-empty application name. A
     * set with no types and no predicate gives false before the group step.
     */
    private static boolean isValidForObject(IDfSession session, IDfPersistentObject persistentObject, String userName,
            String documentSetName, List<String> typeNames, String dqlWhere, List<String> groupNames) throws DfException {

        boolean result = false;
        boolean hasPredicat = (dqlWhere != null && dqlWhere.length() != 0); // equivalent to hasPredicat, but use the in
                                                                            // parameter
        int dqlCount = typeNames.size();

        if (persistentObject != null) {

            String objectType;
            // Sysobjects report their type through getTypeName; other persistent objects report it
            // through their IDfType.
            if (persistentObject instanceof IDfSysObject) {
                IDfSysObject sysObject = (IDfSysObject)persistentObject;
                objectType = sysObject.getTypeName();
            } else {
                objectType = persistentObject.getType().getName();
            }

            if (dqlCount == 0 && hasPredicat) {

                // check only predicat
                String qualification = getDqlQualificationEx(session, persistentObject, objectType, dqlWhere);
                result = !session.getIdByQualification(qualification).isNull();

            } else {

                // continue skips a non-matching type, and break stops at the first type that
                // passes. Without a predicate, the subtype match alone decides. With a predicate,
                // a type that matches but whose query finds nothing leaves the result false and
                // the loop goes on to the next type.
                for (int i = 0; i < dqlCount; i++) {
                    String dqlFrom = typeNames.get(i);
                    result = DfTypeUtil.isSubType(session, objectType, dqlFrom);
                    if (!result)
                        continue;

                    if (!hasPredicat)
                        break;
                    String qualification = getDqlQualificationEx(session, persistentObject, dqlFrom, dqlWhere);
                    result = !session.getIdByQualification(qualification).isNull();
                    if (result)
                        break;
                }
            }

        } else {

            // persistentObject is null for a creation in application
            // click on the menu, we check the application
            String applicationName = D2fsThreadLocal.getApplicationName();
            if (applicationName != null && applicationName.isEmpty() == false) {
                result = true;
            }
        }

        // there is no type, we check the groups but if there is predicate,
        // it has already be checked
        if (dqlCount == 0 || result) {
            for (String groupName : groupNames) {
                result = DfUserUtil.isUserInGroup(session, groupName, userName);
                if (result)
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean isValidForUser(String userName) throws DfException {
        boolean result = false;

        if (getDqlCount() == 0) {
            int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                String groupName = getGroupName(i);
                result = DfUserUtil.isUserInGroup(getSession(), groupName, userName);
                if (result)
                    break;
            }
        }

        return result;
    }

    /**
     * Stricter than the instance method: the group test runs only when there are no types and the
     * predicate is null or empty.
     */
    public static boolean isValidForUser(IDfSession session, List<String> typeNames, String dqlWhere,
            List<String> groupNames, String userName) throws DfException {

        boolean result = false;

        if (typeNames.size() == 0 && (dqlWhere == null || dqlWhere.length() == 0)) {
            for (int i = 0; i < groupNames.size(); i++) {
                String groupName = groupNames.get(i);
                result = DfUserUtil.isUserInGroup(session, groupName, userName);
                if (result)
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean isValidForType(String objectType, String userName) throws DfException {
        boolean result = false;

        int count, dqlCount = getDqlCount();

        if (!hasPredicat() && objectType != null && objectType.length() != 0) {
            count = dqlCount;
            for (int i = 0; i < count; i++) {
                result = DfTypeUtil.isSubType(getSession(), objectType, getDqlFrom(i));
                if (result)
                    break;
            }
        }

        if (dqlCount == 0 || result) {
            count = getGroupCount();
            for (int i = 0; i < count; i++) {
                String groupName = getGroupName(i);
                result = DfUserUtil.isUserInGroup(getSession(), groupName, userName);
                if (result)
                    break;
            }
        }

        return result;
    }


    /** {@inheritDoc} */
    @Override
    public void save() throws DfException {
        // check if dql are properly executed
        int count = getDqlCount();
        for (int i = 0; i < count; i++) {
            String qualification = getDqlQualification(this, i);
            getSession().getIdByQualification(qualification);
        }

        // check for duplicate object_name
        if (isNew() && DfSessionUtil.objectExistByName(getSession(), "d2_documentset", getObjectName()))
            throw new C6ObjectNotUniqueException(getSession(), "d2_documentset", getObjectName());

        // link the object if it is new
        linkIfNew("d2_documentset");

        // Both caches are refreshed only after the repository save succeeds, so they never see
        // unsaved values. The default ACL is applied last, once the object exists.
        super.save();
        D2DocumentSetCache.refreshCache(getSession());
        D2DocumentSetSwitchCache.refreshCache(getSession());

        // apply the default ACL
        D2Config.setDefaultACL(this);
    }


    @Override
    public void setApplicationNames(List<String> applicationNames) throws DfException {
        if (hasAttr("application_names")) {
            removeAll("application_names");
            for (String applicationName : applicationNames) {
                appendString("application_names", applicationName);
            }
        }
    }

    @Override
    public void setAsLastOrderNo() throws DfException {
        // Uses the current maximum plus one, so with a maximum of 7 the set gets 8. If no row is
        // read, orderNo stays 0 and the set gets 1. Only the field is set; the object is not saved
        // here.
        int orderNo = 0;

        String dql = "select max(order_no) as order_no from d2_documentset";
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next())
                orderNo = col.getInt("order_no");
        } finally {
            if (col != null) col.close();
        }

        setInt("order_no", orderNo + 1);
    }

    @Override
    public void setDqlFrom(List<String> dqlFroms) throws DfException {
        // All old values are removed first, so the list fully replaces them and its order gives
        // the pos indexes used elsewhere.
        removeAll("dql_from");
        for (String dqlFrom : dqlFroms) {
            appendString("dql_from", dqlFrom);
        }
    }

    @Override
    public void setDqlWhere(String dqlWhere) throws DfException {
        // dqlWhere must not be null. Trimming makes a value of only blanks count as "no predicate"
        // for hasPredicat and the static checks.
        String tmpDqlWhere = dqlWhere.trim(); // remove surrounding blanks
        setString("dql_where", tmpDqlWhere);
    }

    @Override
    public void setGroupNames(List<String> groupList) throws DfException {
        removeAll("group_names");
        for (String groupName : groupList) {
            appendString("group_names", groupName);
        }
    }

    @Override
    public void setObjectName(String objectName) throws DfException {
        setString(DfDocbaseConstants.OBJECT_NAME, objectName);
    }

    @Override
    public void setOrderNo(int orderNo) throws DfException {
        setInt("order_no", orderNo);
    }

    @Override
    public void setTitle(String title) throws DfException {
        setString(DfDocbaseConstants.TITLE, title);
    }

    @Override
    public List<String> getParentNames() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("parent_names")) {
            for (int i = 0; i < getValueCount("parent_names"); i++) {
                result.add(getRepeatingString("parent_names", i));
            }
        }
        return result;
    }

    @Override
    public void setParentNames(List<String> parentNames) throws DfException {
        // Passing null makes the private overload compute each parent's order number instead of
        // taking it from a list.
        setParentNames(parentNames, null);
    }

    /**
     * Rejects cycles first, then rebuilds parent_names and parent_order_no together as parallel
     * lists. rows maps each stored set's object_name to its row, whose repeating columns come back
     * as lists. The rows are read before this object changes, so this set's own row still shows
     * its previously saved parents.
     */
    private void setParentNames(List<String> parentNames, List<String> parentOrderNo) throws DfException {
        // check if no infinite loop
        String dql = "select r_object_id, object_name, parent_names, parent_order_no from d2_documentset";
        Map rows = DfQueryUtil.getAllValues(getSession(), dql, "object_name");
        Iterator iterator;
        Map row;
        List rootParentNames;
        for (String parentName : parentNames) {
            // Parents not yet in the repository are skipped in the cycle check. A known parent is
            // rejected when it is this set itself, or when climbing that parent's ancestors
            // reaches this set's name.
            row = (Map)rows.get(parentName);
            if (row != null) {
                rootParentNames = (List)row.get("parent_names");

                if (parentName.equals(getObjectName()) || isCycleRedundancy(rootParentNames, rows))
                    throw new D2DocumentSetCycleException(getSession(), getObjectName(), parentName);
            }
        }

        // we initialize the attribute
        removeAll("parent_names");
        removeAll("parent_order_no");
        for (int i = 0; i < parentNames.size(); i++) {
            String parentName = parentNames.get(i);
            appendString("parent_names", parentName);

            int orderNo;
            if (parentOrderNo == null) {
                int pos, count;
                // A parent this set already had keeps its stored order number, read at the
                // parent's index in the previous row. For example, if the stored parents are [A,
                // B] with orders [3, 1], re-adding B keeps 1.
                Map previousRow = (Map)rows.get(getObjectName());
                List previousParentNames = null;
                List previousParentOrderNo = null;
                if (previousRow != null) {
                    previousParentNames = (List)previousRow.get("parent_names");
                    previousParentOrderNo = (List)previousRow.get("parent_order_no");
                }
                pos = previousParentNames != null ? previousParentNames.indexOf(parentName) : -1;
                // we first check if the name is not already there
                if (pos != -1 && previousParentOrderNo != null) {
                    // we keep the same order no
                    orderNo = Integer.parseInt(previousParentOrderNo.get(pos).toString());
                } else {
                    // A new parent gets one more than the number of stored sets that already list
                    // it. If three sets have parent "Root", this set gets 4.
                    count = 0;
                    for (iterator = rows.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry e = (Map.Entry)iterator.next();
                        Map tmpRow = (Map)e.getValue();
                        List tmpParentNames = (List)tmpRow.get("parent_names");
                        if (tmpParentNames.indexOf(parentName) != -1)
                            count++;
                    }
                    // we add 1 to take into account the current doc set (not yet saved parent)
                    orderNo = count + 1;
                }
            } else {
                // Given numbers are parsed by index, so entry i belongs to parent i.
                orderNo = Integer.parseInt(parentOrderNo.get(i));
            }

            appendInt("parent_order_no", orderNo);
        }
    }

    /**
     * Depth-first climb through ancestors using the rows map, true as soon as any ancestor's name
     * equals this set's name. For example, this set C with parent B, B's parent A and A's parent C
     * gives true. Names with no row end their branch.
     */
    private boolean isCycleRedundancy(List parentNames, Map rows) throws DfException {
        boolean result = false;
        String parentName;
        Map row;
        List rootParentNames;
        for (int i = 0; i < parentNames.size(); i++) {
            parentName = parentNames.get(i).toString();
            if (parentName.equals(getObjectName())) {
                result = true;
                break;
            }

            row = (Map)rows.get(parentName);
            if (row != null) {
                rootParentNames = (List)row.get("parent_names");
                result = isCycleRedundancy(rootParentNames, rows);
                if (result)
                    break;
            }
        }
        return result;
    }

    /**
     * The object is saved under the new name first, so when child sets re-run setParentNames their
     * cycle check finds the renamed row. The references elsewhere are then updated in turn and
     * each is saved on its own.
     */
    public void renameTo(String newObjectName) throws DfException {
        String oldObjectName = getObjectName();
        setObjectName(newObjectName);
        save();

        // rename d2_documentset parent_names
        renameD2DocumentSetParents(oldObjectName, newObjectName);

        // rename d2_documentset_switch values
        renameD2DocumentSetSwitch(oldObjectName, newObjectName);

        // rename d2_options forbidden copy values
        renameD2Options(oldObjectName, newObjectName);
    }

    /**
     * Every other set is loaded, and each occurrence of the old name in its parent_names is
     * replaced. This object is excluded by id.
     */
    private void renameD2DocumentSetParents(String oldObjectName, String newObjectName) throws DfException {
        StringBuffer dql = new StringBuffer(128);
        dql.append("select r_object_id from d2_documentset where r_object_id <> '");
        dql.append(getObjectId());
        dql.append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);

            while (col.next()) {
                IDfId objectId = col.getId("r_object_id");
                ID2DocumentSet documentSet = (ID2DocumentSet)getSession().getObject(objectId);
                List<String> parentNames = documentSet.getParentNames();

                boolean isModified = false;
                while (parentNames.contains(oldObjectName)) {
                    isModified = true;
                    int pos = parentNames.indexOf(oldObjectName);
                    parentNames.set(pos, newObjectName);
                }

                if (isModified) {
                    IDfPersistentObject persistentObject = (IDfPersistentObject)documentSet;
                    // setParentNames recomputes order numbers, so the old values are kept first
                    // and written back by index afterwards. The rename leaves positions unchanged,
                    // so each parent keeps its previous order.
                    List<Integer> orderNos = new ArrayList<Integer>();
                    for (int i = 0; i < persistentObject.getValueCount("parent_order_no"); i++)
                        orderNos.add(persistentObject.getRepeatingInt("parent_order_no", i));
                    documentSet.setParentNames(parentNames);
                    for (int i = 0; i < orderNos.size() && i < parentNames.size(); i++)
                        persistentObject.setRepeatingInt("parent_order_no", i, orderNos.get(i));
                    documentSet.save();
                }
            }
        } finally {
            if (col != null) col.close();
        }
    }

    private void renameD2DocumentSetSwitch(String oldObjectName, String newObjectName) throws DfException {
        IDfQuery query = new DfQuery();
        IDfCollection col = null;

        String dql = "select r_object_id from d2_documentset_switch";
        try {
            query.setDQL(dql);
            col = query.execute(getSession(), IDfQuery.DF_EXECREAD_QUERY);

            while (col.next()) {
                IDfId objectId = col.getId("r_object_id");
                ID2DocumentSetSwitch documentSetSwitch = (ID2DocumentSetSwitch)getSession().getObject(objectId);

                boolean isModified = false;
                // Each switch path is split on ¬, and every segment equal to the old name is
                // replaced. Once isModified is true, each later path of the same switch is also
                // written back, unchanged when it held no match.
                int count = documentSetSwitch.getDocumentSetCount();
                for (int i = 0; i < count; i++) {
                    String path = documentSetSwitch.getPathDocumentSetNames(i);
                    List<String> list = StringUtil.split(path, "\u00ac");

                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).equals(oldObjectName)) {
                            list.set(j, newObjectName);
                            isModified = true;
                        }
                    }

                    if (isModified) {
                        // set the new path directly on the persistent object,
                        // the object is saved once after all paths are updated
                        String newPath = ArrayUtil.join(list, "\u00ac");
                        ((IDfPersistentObject)documentSetSwitch).setRepeatingString("documentset_name", i, newPath);
                    }
                }

                // The switch is sorted and saved once, after all of its paths are rewritten.
                if (isModified) {
                    documentSetSwitch.sortDocumentSets();
                    documentSetSwitch.save();
                }
            }
        } finally {
            if (col != null) col.close();
        }
    }

    private void renameD2Options(String oldObjectName, String newObjectName) throws DfException {
        // Only exact matches in the forbidden-copy list are replaced, and the options object is
        // saved only when something changed.
        ID2Options d2Options = D2Options.getInstance(getSession());

        boolean isModified = false;

        List<String> categoryList = d2Options.getForbiddenCopyList();
        String categoryName;
        for (int i = 0; i < categoryList.size(); i++) {
            categoryName = categoryList.get(i);
            if (categoryName.equals(oldObjectName)) {
                categoryList.set(i, newObjectName);
                isModified = true;
            }
        }

        if (isModified) {
            d2Options.setForbiddenCopyList(categoryList);
            d2Options.save();
        }
    }

    @Override
    public String getUserAgent() throws DfException {
        return getString("user_agent");
    }
    
    @Override
    public void setUserAgent(String userAgentRegex) throws DfException {
        setString("user_agent", userAgentRegex);
    }
    
    @Override
    public boolean isLocked() throws DfException {
        // Returns false when the type has no lock_config attribute; setLocked below is then a
        // no-op.
        return hasAttr("lock_config") ? getBoolean("lock_config") : false;
    }

    @Override
    public void setLocked(boolean lock) throws DfException {
        if (hasAttr("lock_config")) {
            setBoolean("lock_config", lock);
        }
    }

    @Override
    public List<String> getParentsConfig() throws DfException {
        List<String> result = new ArrayList<String>();
        if (hasAttr("parents_config")) {
            int count = getValueCount("parents_config");
            for (int i = 0; i < count; i++) {
                result.add(getRepeatingString("parents_config", i));
            }
        }
        return result;
    }

    @Override
    public void setParentsConfig(List<String> parents) throws DfException {
        // Writing at indexes 0 to n-1 after clearing rebuilds the list in the given order;
        // setRepeatingString at the current value count extends the list by one.
        if (hasAttr("parents_config")) {
            removeAll("parents_config");
        }
        for (int i = 0; i < parents.size(); i++) {
            setRepeatingString("parents_config", i, parents.get(i));
        }
    }

    /**
     * Returns the last entry of parents_config, or "" when there is none. The lookup runs only
     * when the type has lock_config.
     */
    @Override
    public String getFatherConfig() throws DfException {
        String result = "";
        if (hasAttr("lock_config")) {
            int count = getValueCount("parents_config");
            if (count > 0) {
                result = getRepeatingString("parents_config", count - 1);
            }
        }
        return result;
    }

    @Override
    public void addParent(String parentName) throws DfException {
        // Writing at index equal to the current count appends parentName to the end of
        // parents_config.
        if (hasAttr("parents_config")) {
            setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
        }
    }
    
    /**
     * Same flow as importXml, but every value is read with getFirstValueForXmlImport and repeating
     * values are split on ¬. Blank values become empty lists. Arrays.asList gives fixed-size
     * lists, which the setters only read.
     */
    @Override
public void importXmlConfig(XmlNode xmlImport) throws DfException {
            
           String objectName = xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME);
           String appNames = xmlImport.getFirstValueForXmlImport("application_names");
           List<String> applicationNames = StringUtils.isBlank(appNames) ? new LinkedList<String>() : Arrays.asList(appNames.split("\u00ac"));
           String names = xmlImport.getFirstValueForXmlImport("parent_names");
           List<String> parentNames = StringUtils.isBlank(names) ? new LinkedList<String>() : Arrays.asList(names.split("\u00ac"));
           String orders = xmlImport.getFirstValueForXmlImport("parent_order_no");
           // A blank parent_order_no becomes null rather than an empty list, so setParentNames
           // computes the order numbers instead of parsing them.
           List<String> parentOrderNo = StringUtils.isBlank(orders) ? null : Arrays.asList(orders.split("\u00ac"));
           String userAgent = xmlImport.getFirstValueForXmlImport("user_agent");
           String dqlF = xmlImport.getFirstValueForXmlImport("dql_from");
           List<String> dqlFrom = StringUtils.isBlank(dqlF) ? new LinkedList<String>() : Arrays.asList(dqlF.split("\u00ac"));
           String dqlWhere = xmlImport.getFirstValueForXmlImport("dql_where");
           String groupN = xmlImport.getFirstValueForXmlImport("group_names");
           List<String> groupNames = StringUtils.isBlank(groupN) ? new LinkedList<String>() : Arrays.asList(groupN.split("\u00ac"));
           String title = xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.TITLE);
           boolean lock = xmlImport.getFirstValueForXmlImportBoolean("lock_config", false);
           String parentsC = xmlImport.getFirstValueForXmlImport("parents_config");
           List<String> parentsConfig = StringUtils.isBlank(parentsC) ? new LinkedList<String>() : Arrays.asList(parentsC.split("\u00ac"));


           setObjectName(objectName);
           setApplicationNames(applicationNames);

           // As in importXml, the name is set first and the global order is fixed before the
           // parents, because later steps look this set up by name.
           if (xmlImport.hasAttribute("insert_before")) {
               insertBefore(xmlImport.getStringAttribute("insert_before"));
           } else {
               setAsLastOrderNo();
           }

           setParentNames((parentNames), parentOrderNo);

           setUserAgent(userAgent);

           setDqlFrom(dqlFrom);
           setDqlWhere(dqlWhere);
           setGroupNames(groupNames);

           setTitle(title);
           setLocked(lock);
           setParentsConfig(parentsConfig);

           // After saving, each qualification is checked again; failures are gathered into one
           // message, the object is reverted, and D2ImportXmlException is thrown with the message
           // under "error".
           save();

           // for setup mode import, we can check if the dql are properly executed
           int count = getDqlCount();
           StringBuffer errorBuffer = new StringBuffer();
           for (int i = 0; i < count; i++) {
               String qualification = getDqlQualification(this, i);
               try {
                   getSession().getIdByQualification(qualification);
               } catch (DfException e) {
                   errorBuffer.append("\n");
                   errorBuffer.append("Error importing documentset ");
                   errorBuffer.append(getObjectName());
                   errorBuffer.append(" : ");
                   errorBuffer.append(qualification);
                   errorBuffer.append(" (");
                   errorBuffer.append(e.getLocalizedMessage().replaceAll("\n", ""));
                   errorBuffer.append(").");
               }
           }

           if (errorBuffer.length() != 0) {
               revert();

               Map<String, Object> attributes = new HashMap<String, Object>();
               attributes.put("error", errorBuffer.toString());
               throw new D2ImportXmlException(getSession(), attributes);
        
    }
    }
}
