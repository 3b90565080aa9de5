/*
 * Stores an ACL template as parallel repeating attributes on a configuration object, and applies
 * that template to repository objects by building or reusing a matching dm_acl. The template is
 * held in m_accessors: each accessor name maps to its conditions (attribute name and value) and
 * the permit each condition grants. Instances from getInstanceByName are filled by loadAccessors,
 * and new ones by reset; save writes the map back to the repeating attributes. The apply methods
 * work out the ACL name for an object, which is static or a hashed key built from the object's
 * values. They then fetch or create that ACL, assign it only when it differs, and record a
 * d2_security audit. Methods that iterate or change m_accessors lock on the map itself.
 */
package com.emc.d2.api.config.modules.acl;

import com.documentum.fc.client.DfPermit;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPermit;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAclXPermit;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2UpdateChildACLMethod;
import com.emc.d2.api.utils.D2Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Accessor names beginning with '%' are templates that resolve to names taken from the object; a
 * '~' prefix marks a literal name; dm_docbase_owner and dm_install_owner are aliases replaced by
 * the real owner names.
 */
public final class D2AclConfig extends D2ModuleConfig implements ID2AclConfig {

    // Attributes

    private final Map<String, Map<Condition, Permit>> m_accessors = new TreeMap<>(new AccessorComparator());

    private static final Logger LOG = C6Logger.getAPILogger(D2AclConfig.class.getName());


    // Object factory

    public static ID2AclConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        ID2AclConfig result = (ID2AclConfig) DfSessionUtil.getObjectByName(session, "d2_acl_config", objectName);
        // A freshly fetched instance has an empty map, so loading it here lets callers use getACL,
        // apply and the positional getters at once.
        result.loadAccessors();
        return (result);
    }

    public static ID2AclConfig newObject(IDfSession session, String objectName) throws DfException {
        ID2AclConfig result = (ID2AclConfig) D2ModuleConfig.newObject(session, "d2_acl_config", objectName);
        // A new config starts with the two default accessors from reset rather than an empty
        // template.
        result.reset();
        return (result);
    }


    // ID2AclConfig interface

    public void loadAccessors() throws DfException {
        // Holding the lock for the whole reload stops other threads from seeing a half-built map.
        synchronized (m_accessors) {
            // Clearing first makes a repeated call replace the template instead of merging rows
            // into the old one.
            m_accessors.clear();

            // The count of accessor_name drives the loop; the other repeating attributes are read
            // at the same index, so together they form one row per index.
            int count = getValueCount("accessor_name");
            for (int i = 0; i < count; i++) {
                String accessorName = getRepeatingString("accessor_name", i);
                String conditionAttrName = getRepeatingString("condition_attr_name", i);
                String conditionAttrValue = getRepeatingString("condition_attr_value", i);
                int permitValue = getRepeatingInt("accessor_permit", i);
                int xPermitValue = getRepeatingInt("accessor_xpermit", i);
                // accessor_irm_permit may hold fewer values than accessor_name; rows past its end
                // get null IRM names instead of an out-of-range read.
                String irmPermitNames = (i < getValueCount("accessor_irm_permit")) ? getRepeatingString("accessor_irm_permit", i) : null;

                // A row with an empty condition attribute name becomes a null condition, which
                // means the permit applies without any condition.
                Condition condition = getCondition(i, conditionAttrName, conditionAttrValue);
                Permit permit = new Permit(permitValue, xPermitValue, irmPermitNames);
                // Rows that share an accessor name are grouped, so rows (%authors, status, Draft)
                // and (%authors, status, Final) become one accessor with two conditions.
                if (!m_accessors.containsKey(accessorName)) {
                    Map<Condition, Permit> conditions = new TreeMap<>(new ConditionComparator());
                    conditions.put(condition, permit);
                    m_accessors.put(accessorName, conditions);
                } else {
                    Map<Condition, Permit> conditions = m_accessors.get(accessorName);
                    // If the comparator treats this condition as equal to one already stored, the
                    // later row's permit replaces the earlier one.
                    conditions.put(condition, permit);
                }
            }
        }
    }

    /**
     * Restores the minimal template: dm_world with READ and dm_owner with DELETE, both
     * unconditional.
     */
    public void reset() {
        synchronized (m_accessors) {
            m_accessors.clear();

            // dm_world
            Map<Condition, Permit> worldConditions = new TreeMap<>(new ConditionComparator());
	    Permit defaultWorldPermit = new Permit(IDfACL.DF_PERMIT_READ, 0, null);
            // The null key stands for "no condition", which isConditionValid always accepts.
            worldConditions.put(null, defaultWorldPermit);
            m_accessors.put("dm_world", worldConditions);

            // dm_owner
            Map<Condition, Permit> ownerConditions = new TreeMap<>(new ConditionComparator());
            Permit defaultOwnerPermit = new Permit(IDfACL.DF_PERMIT_DELETE, 0, null);
            ownerConditions.put(null, defaultOwnerPermit);
            m_accessors.put("dm_owner", ownerConditions);
        }
    }

    /**
     * Writes the in-memory template back as parallel repeating values, one row per accessor and
     * condition pair, then saves the object.
     */
    public void save() throws DfException {
        synchronized (m_accessors) {
            // An empty map leaves the stored repeating values untouched; the object is still
            // linked and saved below.
            if (!m_accessors.isEmpty()) {
                // Remove
                removeAll("accessor_name");
                removeAll("condition_attr_name");
                removeAll("condition_attr_value");
                removeAll("accessor_permit");
                removeAll("accessor_xpermit");
                // The IRM column is written only when the object's type has that attribute;
                // otherwise IRM names are dropped on save.
                if (hasAttr("accessor_irm_permit")) {
                    removeAll("accessor_irm_permit");
                }

                // Set
                for (Iterator<?> iterAccessors = m_accessors.entrySet().iterator(); iterAccessors.hasNext();) {
                    Entry e = (Entry) iterAccessors.next();
                    String accessorName = (String) e.getKey();
                    Map<?, ?> conditions = (Map<?, ?>) e.getValue();

                    for (Iterator<?> iterConditions = conditions.entrySet().iterator(); iterConditions.hasNext();) {
                        Entry e2 = (Entry) iterConditions.next();
                        Condition condition = (Condition) e2.getKey();
                        Permit permit = (Permit) e2.getValue();

                        // A null condition is stored as empty strings, which getCondition turns
                        // back into null on the next load, so the round trip keeps unconditional
                        // entries.
                        String attrName = (condition == null) ? "" : condition.getAttrName();
                        String attrValue = (condition == null) ? "" : condition.getAttrValue();

                        appendString("accessor_name", accessorName);
                        appendString("condition_attr_name", attrName);
                        appendString("condition_attr_value", attrValue);
                        appendInt("accessor_permit", permit.getPermitValue());
                        appendInt("accessor_xpermit", permit.getXValue());
                        if (hasAttr("accessor_irm_permit")) {
                            appendString("accessor_irm_permit", permit.getIrmNames());
                        }
                    }
                }
            }
        }

        linkIfNew("d2_acl_config");
        super.save();
    }

    /**
     * Starts the child-ACL update method for a config name, passing it as -acl_config_name.
     * Nothing runs for USER, TYPE and FOLDER, since apply hands those names to useACL and builds
     * no ACL from them. Nothing runs either when the method is not present in the repository.
     */
    public static void callUpdateChildACLMethod(IDfSession session, String configName) throws DfException {
        if (    (!configName.equals("USER"))
             && (!configName.equals("TYPE"))
             && (!configName.equals("FOLDER"))
             && D2Method.exist(session, D2UpdateChildACLMethod.class)
           ) {

            Map<String, Object> arguments = new HashMap<>();
            arguments.put("-acl_config_name", configName);
            D2Method.start(session, D2UpdateChildACLMethod.class, arguments);
        }
    }

    /**
     * The position is stored in the new condition; an empty attribute name yields null, the
     * unconditional marker used across this class.
     */
    private Condition getCondition(int pos, String conditionAttrName, String conditionAttrValue) {
        return (conditionAttrName.length() == 0) ? null : new Condition(pos, conditionAttrName, conditionAttrValue);
    }

    public int getAccessorCount() {
        return (m_accessors.size());
    }

    public String getAccessorName(int pos) {
        // Positions follow AccessorComparator order, and each call copies the key set to an array;
        // a position outside 0..count-1 throws ArrayIndexOutOfBoundsException.
        return ((String) m_accessors.keySet().toArray()[pos]);
    }

    public int getConditionCount(String accessorName) {
        int result = 0;

        Map<?, ?> conditions = m_accessors.get(accessorName);
        // Counts the conditions of one accessor, including the null unconditional entry if
        // present.
        result = conditions.size();

        return (result);
    }

    public String getConditionAttrName(String accessorName, int pos) {
        Map<?, ?> conditions = m_accessors.get(accessorName);
        // The position indexes the condition keys in ConditionComparator order, the same order
        // used by the permit getters for the same accessor.
        Condition condition = (Condition) conditions.keySet().toArray()[pos];
        // Returns null for the unconditional entry rather than an empty string, unlike the empty
        // string that save writes for it.
        return ((condition == null) ? null : condition.getAttrName());
    }

    public String getConditionAttrValue(String accessorName, int pos) {
        Map<?, ?> conditions = m_accessors.get(accessorName);
        Condition condition = (Condition) conditions.keySet().toArray()[pos];
        return ((condition == null) ? null : condition.getAttrValue());
    }

    public int getAccessorPermitValue(String accessorName, int pos) {
        Map<?, ?> conditions = m_accessors.get(accessorName);
        Condition condition = (Condition) conditions.keySet().toArray()[pos];
        // Looks the permit up by the condition key found at that position, so the value lines up
        // with getConditionAttrName for the same position.
        Permit permit = (Permit) conditions.get(condition);
        return (permit.getPermitValue());
    }

    public int getAccessorXPermitValue(String accessorName, int pos) {
        Map<?, ?> conditions = m_accessors.get(accessorName);
        Condition condition = (Condition) conditions.keySet().toArray()[pos];
        Permit permit = (Permit) conditions.get(condition);
        return (permit.getXValue());
    }

    public DfAclXPermit getAccessorXPermit(String accessorName, int pos) {
	int xPermit = getAccessorXPermitValue(accessorName, pos);
        // Wraps the stored extended permit integer for callers that test single extended rights.
        return new DfAclXPermit(xPermit);
    }

    public String getAccessorIrmPermitValue(String accessorName, int pos) {
        Map<?, ?> conditions = m_accessors.get(accessorName);
        Condition condition = (Condition) conditions.keySet().toArray()[pos];
        Permit permit = (Permit) conditions.get(condition);
        // May return null when the row was loaded without an IRM value.
        return (permit.getIrmNames());
    }

    public void grant(String accessorName, int permit, String xPermitNames, String irmPermitNames) {
        // Passing empty condition strings makes getCondition return null, so this sets or replaces
        // the accessor's unconditional permit.
        grant(accessorName, "", "", permit, xPermitNames, irmPermitNames);
    }

    public void grant(String accessorName, String conditionAttrName, String conditionAttrValue,
                      int permit, String xPermitNames, String irmPermitNames) {
        synchronized (m_accessors) {
            if (m_accessors.containsKey(accessorName)) {
                Map<Condition, Permit> conditions = m_accessors.get(accessorName);
                // The new condition takes the current condition count as its position; an accessor
                // with two conditions gives the new one position 2.
                Condition condition = getCondition(conditions.size(), conditionAttrName, conditionAttrValue);
                // This Permit takes extended permits as names rather than the integer form used by
                // loadAccessors.
                conditions.put(condition, new Permit(permit, xPermitNames, irmPermitNames));
            } else {
                Map<Condition, Permit> conditions = new TreeMap<>(new ConditionComparator());
                Condition condition = getCondition(0, conditionAttrName, conditionAttrValue);
                conditions.put(condition, new Permit(permit, xPermitNames, irmPermitNames));
                m_accessors.put(accessorName, conditions);
            }
        }
    }

    public void revoke(String accessorName) {
        synchronized (m_accessors) {
            // dm_world and dm_owner cannot be removed, and removing an accessor that is not in the
            // template is also refused; both throw with the accessor name as message.
            if (accessorName.equals("dm_world") || accessorName.equals("dm_owner") || !m_accessors.containsKey(accessorName)) {
                throw new IllegalArgumentException(accessorName);
            }

            m_accessors.remove(accessorName);
        }
    }

    public void revoke(String accessorName, String conditionAttrName, String conditionAttrValue) {
        // The position -1 is only a placeholder for a lookup key; empty condition strings yield
        // null, and the unconditional entry cannot be removed this way.
        Condition condition = getCondition(-1, conditionAttrName, conditionAttrValue);
        if (condition == null) {
            throw new IllegalArgumentException();
        }

        synchronized (m_accessors) {
            Map<?, ?> conditions = m_accessors.get(accessorName);
            // The lookup uses the map's ConditionComparator, not equals, to find the key to
            // remove.
            conditions.remove(condition);
        }
    }

    public static String findValidConfigName(IDfSysObject sysObject) throws DfException {
        // Searches d2_acl_config objects for the configuration that matches this object.
        return findValidConfigName(sysObject, "d2_acl_config");
    }

    public static String findValidConfigName(String userName, IDfSysObject sysObject) throws DfException {
        return findValidConfigName(sysObject, "d2_acl_config", userName);
    }

    public static boolean apply(String userName, IDfSysObject sysObject) throws DfException {
        return apply(userName, sysObject, false);
    }

    public static boolean apply(String userName, IDfSysObject sysObject, boolean force) throws DfException {
        // Picks the config matching the object and user; when none matches the name is null and
        // the overload below returns false without changing the object.
        String configName = findValidConfigName(sysObject, "d2_acl_config", userName);
        return (apply(sysObject, configName, force));
    }

    public static boolean isACLWithCondition(String userName, IDfSysObject sysObject) throws DfException {
        String configName = findValidConfigName(sysObject, "d2_acl_config", userName);
        return (isACLWithCondition(sysObject, configName));
    }

    public static boolean apply(IDfSysObject sysObject, String configName) throws DfException {
        return apply(sysObject, configName, false);
    }
   
    /**
     * Checks if current ACL config object reference a property
     * @param sysObject
     * @return true if current ACL config object reference a property
     * @throws DfException
     */    
    public boolean isACLWithPropertyCondition(IDfSysObject sysObject) throws DfException {
	// Returns true as soon as any conditional entry names an attribute the object has;
	// unconditional entries are skipped, and an empty template gives false.
	synchronized (m_accessors) {
            for (Iterator<?> iterAccessors = m_accessors.entrySet().iterator(); iterAccessors.hasNext();) {
                Entry e = (Entry) iterAccessors.next();
                Map<?, ?> conditions = (Map<?, ?>) e.getValue();

                for (Iterator<?> iterConditions = conditions.entrySet().iterator(); iterConditions.hasNext();) {
                    Entry e2 = (Entry) iterConditions.next();
                    Condition condition = (Condition) e2.getKey();

                    if (condition == null) {
			continue;
		    }
		    String condAttrName = condition.getAttrName();
		    if ((null != condAttrName) && sysObject.hasAttr(condAttrName)) {
			return true;
		    }
                }
            }
        }
	return false;
    }
    
    /**
     * Checks if ACL object defined by configName reference a property
     * @param sysObject
     * @param configName
     * @return true if ACL object defined by configName reference a property
     * @throws DfException
     */ 
    public static boolean isACLWithCondition(IDfSysObject sysObject, String configName) throws DfException {
	boolean result = false;
	// A null config name gives false without loading any configuration.
	if (configName != null) {
            // Each call loads the configuration afresh from the repository, including its accessor
            // rows.
            ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(sysObject.getSession(), configName);
            result = aclConfig.isACLWithPropertyCondition(sysObject);
    	}
	
	return (result);
    }    
    
    public static boolean apply(IDfSysObject sysObject, String configName, boolean force) throws DfException {
        boolean result = false;
        if (configName != null) {
            // These three reserved names make the object use the platform's USER, TYPE or FOLDER
            // ACL mode and always count as a change.
            if (    (configName.equals("USER"))
                 || (configName.equals("TYPE"))
                 || (configName.equals("FOLDER"))
               ) {

                sysObject.useACL(configName);
                result = true;
            } else {
                ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(sysObject.getSession(), configName);
                IDfACL acl = aclConfig.getACL(sysObject, force);
                // The ACL is reassigned when either name or domain differs, so an ACL with the
                // same name in another domain is still replaced.
                if (    (!acl.getObjectName().equals(sysObject.getACLName()))
                     || (!acl.getDomain().equals(sysObject.getACLDomain()))
                   ) {

                    sysObject.setACL(acl);
                    result = true;
                }
            }

            // The audit entry is written only when the object's ACL was actually set or switched,
            // and it carries the config name.
            if (result) {
                D2AuditConfig.apply(sysObject, "d2_security", configName, null, null, null, null);
            }
        }

        return (result);
    }

    public boolean applyForObject(IDfSysObject sysObject) throws DfException {
        return (applyForObject(sysObject, false));
    }

    /**
     * Same steps as the static apply, but uses this already-loaded config; force makes getACL
     * rebuild the ACL even when it already exists with a matching description.
     */
    public boolean applyForObject(IDfSysObject sysObject, boolean force) throws DfException {
        boolean result = false;
        if (    (getObjectName().equals("USER"))
             || (getObjectName().equals("TYPE"))
             || (getObjectName().equals("FOLDER"))
           ) {

            sysObject.useACL(getObjectName());
            result = true;
        } else {
            IDfACL acl = getACL(sysObject, force);
            if (    (!acl.getObjectName().equals(sysObject.getACLName()))
                 || (!acl.getDomain().equals(sysObject.getACLDomain()))
               ) {

                sysObject.setACL(acl);
                result = true;
            }
        }

        if (result) {
            D2AuditConfig.apply(sysObject, "d2_security", getObjectName(), null, null, null, null);
        }

        return (result);
    }

    /**
     * Computes the ACL from the attributes of sysObject but assigns it to anotherSysObject, so
     * templates and conditions are resolved against the first object; the audit is recorded on the
     * second one.
     */
    public boolean applyForAnotherObject(IDfSysObject sysObject, IDfSysObject anotherSysObject)
         throws DfException {
        boolean result = false;
        if (    (getObjectName().equals("USER"))
             || (getObjectName().equals("TYPE"))
             || (getObjectName().equals("FOLDER"))
           ) {

            anotherSysObject.useACL(getObjectName());
            result = true;
        } else {
            // No force flag here, so an existing ACL whose description already matches this config
            // is reused unchanged.
            IDfACL acl = getACL(sysObject);
            if (    (!acl.getObjectName().equals(anotherSysObject.getACLName()))
                 || (!acl.getDomain().equals(anotherSysObject.getACLDomain()))
               ) {

                anotherSysObject.setACL(acl);
                result = true;
            }
        }

        if (result) {
            D2AuditConfig.apply(anotherSysObject, "d2_security", getObjectName(), null, null, null, null);
        }

        return (result);
    }

    /**
     * createACL and updateStaticACL write this config's name into the description of each ACL they
     * build, so querying by description lists the ACLs tied to this config.
     */
    public List<String> getChildACLNames() throws DfException {
        List<String> result = new ArrayList<>();

        StringBuffer dql = new StringBuffer();
        dql.append("select object_name from dm_acl where description = '");
        // Quotes in the config name are escaped so they cannot end the DQL string literal early.
        dql.append(StringUtil.escapeQuote(getObjectName()));
        dql.append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                String aclName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                result.add(aclName);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        return (result);
    }

    /**
     * The template is dynamic when any accessor is a '%' template or any entry has a condition;
     * then the ACL depends on the object's values and cannot share one static name.
     */
    public boolean isDynamic() {
        boolean result = false;
        synchronized (m_accessors) {
            for (Iterator<?> iterAccessors = m_accessors.entrySet().iterator(); iterAccessors.hasNext();) {
                Entry e = (Entry) iterAccessors.next();
                String templateAccessorName = (String) e.getKey();
                if (templateAccessorName.startsWith("%")) {
                    result = true;
                    // The inner break below leaves only the condition loop, but once result is
                    // true nothing sets it back to false.
                    break;
                }

                Map<?, ?> conditions = (Map<?, ?>) e.getValue();

                for (Iterator<?> iterConditions = conditions.keySet().iterator(); iterConditions.hasNext();) {
                    Condition condition = (Condition) iterConditions.next();
                    if (condition != null) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return (result);
    }

    public String getStaticACLName() throws DfException {
        String result = getObjectName();
        // Names over 32 characters are cut to their first 32 and trailing blanks trimmed; a
        // 40-character config name yields a name of at most 32 characters.
        if (result.length() > 32) {
            result = result.substring(0, 32).trim();
        }
        return (result);
    }

    public String getACLName(IDfSysObject sysObject) throws DfException {
        String result;
        if (isDynamic()) {
            StringBuffer buffer = new StringBuffer(32);
            // The dynamic name is "d2_" plus the hex hash of the config name, '_' and the hex hash
            // of the ACL key; hashes 255 and -1 give "d2_ff_ffffffff", at most 20 characters.
            int objectNameHashCode = getObjectName().hashCode();
            // Objects whose ACL key strings are equal get the same name, so they share one ACL.
            int keyHashCode = getACLKey(sysObject).hashCode();

            buffer.append("d2_");
            buffer.append(Integer.toHexString(objectNameHashCode));
            buffer.append('_');
            buffer.append(Integer.toHexString(keyHashCode));

            result = buffer.toString();
        } else {
            result = getStaticACLName();
        }

        LOG.debug("ACL name : {}", result);
        return (result);
    }

    public String getACLKey(IDfSysObject sysObject) throws DfException {
        StringBuffer result = new StringBuffer(128);
        Map<String, String> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        synchronized (m_accessors) {
            for (Iterator<String> iterAccessors = m_accessors.keySet().iterator(); iterAccessors.hasNext();) {
                String templateAccessorName = iterAccessors.next();
                if (templateAccessorName.startsWith("%")) {
                    String attrName = templateAccessorName.substring(1);
                    if (result.length() != 0) {
                        result.append("\u00a6");
                    }
                    result.append(attrName);
                    result.append('=');

                    // Only names that pass getAccessorValid enter the key, so values naming no
                    // known user do not change the resulting ACL name.
                    List<String> accessorNames = getAccessorNames(attrName, sysObject, true);
                    // Sorting case-insensitively makes the same set of names give the same key in
                    // any order; parallel templates keep stored order because the name at index k
                    // pairs with condition value k.
                    if (!(isConditionParallel(sysObject, templateAccessorName))) {
                        Collections.sort(accessorNames, String.CASE_INSENSITIVE_ORDER);
                    }
                    for (int i = 0; i < accessorNames.size(); i++) {
                        String accessorName = accessorNames.get(i);
                        if (i != 0) {
                            result.append("\u00ac");
                        }
                        result.append(accessorName);
                    }
                }

                // Condition attributes are collected for every accessor, not only '%' templates,
                // and appended after all template entries.
                Map<?, ?> conditions = m_accessors.get(templateAccessorName);
                for (Iterator<?> iterConditions = conditions.keySet().iterator(); iterConditions.hasNext();) {
                    Condition condition = (Condition) iterConditions.next();
                    if (condition == null) {
                        continue;
                    }
                    String attrName = condition.getAttrName();
                    if (!sysObject.hasAttr(attrName)) {
                        continue;
                    }

                    // An attribute used by several conditions is read once; the case-insensitive
                    // map also merges names that differ only in case.
                    if (!(attrs.containsKey(attrName))) {
                        String attrValue = null;
                        // r_object_id is always read as a single string value here, never through
                        // the repeating branch.
                        if (    (!(attrName.equals(DfDocbaseConstants.R_OBJECT_ID)))
                             && DfTypeUtil.isAttrRepeating(sysObject, attrName)
                           ) {

                            // Parallel templates keep the stored value order so positions stay
                            // aligned; otherwise a sorted join makes the key independent of value
                            // order.
                            if (isConditionParallel(sysObject, templateAccessorName)) {
                                attrValue = sysObject.getAllRepeatingStrings(attrName, "\u00ac");
                            } else {
                                attrValue= DfObjectUtil.getAllSortRepeatingStrings(sysObject, attrName, "\u00ac");
                            }
                        } else {
                            attrValue = sysObject.getString(attrName);
                        }

                        attrs.put(attrName, attrValue);
                    }
                }
            }
        }
        for (Iterator<?> iterator = attrs.entrySet().iterator(); iterator.hasNext();) {
            Entry e = (Entry) iterator.next();
            if (result.length() != 0) {
                result.append("\u00a6");
            }
            result.append(e.getKey());
            result.append('=');
            result.append(e.getValue());
        }
        // An empty key is not logged; it hashes to 0 in getACLName.
        if (result.length() != 0) {
            LOG.debug("ACL key : {}", result);
        }

        return (result.toString());
    }

    public IDfACL getACL(IDfSysObject sysObject) throws DfException {
        return (getACL(sysObject, false));
    }

    /**
     * Fetches the ACL by its computed name and rebuilds it when force is set or when its
     * description is not this config's name. A description mismatch means the ACL was not built
     * from this config; for example, an existing ACL named Contract with description Manual is
     * rebuilt and given description Contract. A missing ACL is created.
     */
    public IDfACL getACL(IDfSysObject sysObject, boolean force) throws DfException {
        IDfACL result = null;
        String aclName = getACLName(sysObject);
        try {
            result = DfSessionUtil.getACL(getSession(), aclName);
            if (force || (!result.getDescription().equals(getObjectName()))) {
                result = createACL(sysObject, aclName, result);
            }
        } catch (C6ObjectNotFoundByNameException e) {
            // Not finding the name is the normal first use of a new key, and it is handled by
            // creating the ACL.
            result = createACL(sysObject, aclName, null);
        }

        return (result);
    }

    /**
     * Builds a new ACL or clears an existing one, then grants the template's permits as resolved
     * for sysObject. accessorPermits records what this build has granted, so grantACL can keep the
     * highest basic permit per accessor.
     */
    private IDfACL createACL(IDfSysObject sysObject, String aclName, IDfACL oldAcl) throws DfException {
        IDfACL result;
        Map<String, Integer> accessorPermits = new HashMap<>();
        if (oldAcl == null) {
            result = (IDfACL) getSession().newObject("dm_acl");
            result.setObjectName(aclName);
            result.setDescription(getObjectName());
            result.setDomain("dm_dbo");
            // A new ACL is saved before any grant, and saved again once the grants are done.
            result.save();
        } else {
            result = oldAcl;
            // Entries are revoked from the last index down, because each revoke shifts the indexes
            // of the entries after it.
            for (int i = result.getAccessorCount() - 1; i >= 0; i--) {
                // Entries of permit type 0 are removed by accessor name; other types are revoked
                // as permit objects carrying their application permit value.
                if (result.getAccessorPermitType(i) == 0) {
                    result.revoke(result.getAccessorName(i), null);
                } else {
                    IDfPermit p = new DfPermit();
                    p.setAccessorName(result.getAccessorName(i));
                    p.setPermitType(result.getAccessorPermitType(i));
                    p.setPermitValue(result.getAccessorApplicationPermit(i));
                    result.revokePermit(p);
                }
            }
            // dm_world and dm_owner are reset to NONE and recorded as granted, so any permit the
            // template gives them can raise them again.
            result.grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
            result.grant("dm_owner", IDfACL.DF_PERMIT_NONE, null);
            accessorPermits.put("dm_world", IDfACL.DF_PERMIT_NONE);
            accessorPermits.put("dm_owner", IDfACL.DF_PERMIT_NONE);
            result.setDescription(getObjectName());
            result.setDomain("dm_dbo");
        }

        synchronized (m_accessors) {
            for (Iterator<?> iterAccessors = m_accessors.entrySet().iterator(); iterAccessors.hasNext();) {
                List<String> accessorNames;
                Entry e = (Entry) iterAccessors.next();
                String templateAccessorName = (String) e.getKey();
                Map conditions = (Map<?, ?>) e.getValue();
                if (templateAccessorName.startsWith("%")) {
                    String attrName = templateAccessorName.substring(1);
                    // Names are not filtered here because grantACL validates each one itself.
                    accessorNames = getAccessorNames(attrName, sysObject, false);
                } else {
                    accessorNames = new ArrayList<>();
                    // A '~' prefix grants the rest literally, so "~dm_docbase_owner" grants an
                    // accessor named dm_docbase_owner instead of the repository owner.
                    if (templateAccessorName.startsWith("~")) {
                        accessorNames.add(templateAccessorName.substring(1));
                    } else if (templateAccessorName.equals("dm_docbase_owner")) {
                        // The alias is replaced by the actual repository owner name, and
                        // dm_install_owner below by the installation owner name.
                        accessorNames.add(getSession().getDocbaseOwnerName());
                    } else if (templateAccessorName.equals("dm_install_owner")) {
                        accessorNames.add(DfSessionUtil.getInstallOwnerName(getSession()));
                    } else {
                        accessorNames.add(templateAccessorName);
                    }
                }

                // In parallel mode the name at position k gets the permit of the first condition
                // whose repeating value at k matches. With authors [ann, bob], status [Draft,
                // Final] and conditions Draft WRITE, Final READ, ann gets WRITE and bob gets READ.
                if (isConditionParallel(sysObject, templateAccessorName)) {
                    for (int k = 0; k < accessorNames.size(); k++) {
                        String accessorName = accessorNames.get(k);
                        for (Iterator<?> iterConditions = conditions.entrySet().iterator(); iterConditions.hasNext();) {
                            Entry e2 = (Entry) iterConditions.next();
                            Condition condition = (Condition) e2.getKey();
                            Permit permit = (Permit) e2.getValue();

                            if (isConditionParallelValid(sysObject, condition, k)) {
                                grantACL(result, accessorName, permit, accessorPermits);
                                break;
                            }
                        }
                    }
                } else {
                    // Otherwise the first condition, in comparator order, that holds for the
                    // object grants its permit to every resolved name, and later conditions are
                    // ignored; a null condition always holds.
                    for (Iterator<?> iterConditions = conditions.entrySet().iterator(); iterConditions.hasNext();) {
                        Entry e2 = (Entry) iterConditions.next();
                        Condition condition = (Condition) e2.getKey();
                        Permit permit = (Permit) e2.getValue();

                        if (isConditionValid(sysObject, condition)) {
                            for (int k = 0; k < accessorNames.size(); k++) {
                                String accessorName = accessorNames.get(k);
                                grantACL(result, accessorName, permit, accessorPermits);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // A single save at the end persists the reset entries, grants and description together.
        result.save();

        return (result);
    }

    /**
     * Rebuilds a given ACL from the template for an object-independent case. Only the first entry
     * of each accessor is granted, whatever its condition, and '%' templates are passed on as
     * literal names rather than resolved. The domain is left as it is, unlike createACL.
     */
    public void updateStaticACL(IDfACL oldAcl) throws DfException {
	IDfACL result = oldAcl;
        Map<String, Integer> accessorPermits = new HashMap<>();
	
	// Revoke previous acl
        for (int i = result.getAccessorCount() - 1; i >= 0; i--) {
            if (result.getAccessorPermitType(i) == 0) {
                result.revoke(result.getAccessorName(i), null);
            } else {
                IDfPermit p = new DfPermit();
                p.setAccessorName(result.getAccessorName(i));
                p.setPermitType(result.getAccessorPermitType(i));
                p.setPermitValue(result.getAccessorApplicationPermit(i));
                result.revokePermit(p);
            }
        }
        result.grant("dm_world", IDfACL.DF_PERMIT_NONE, null);
        result.grant("dm_owner", IDfACL.DF_PERMIT_NONE, null);
        accessorPermits.put("dm_world", IDfACL.DF_PERMIT_NONE);
        accessorPermits.put("dm_owner", IDfACL.DF_PERMIT_NONE);
        result.setDescription(getObjectName());
        
        // Grant new acl
	synchronized (m_accessors) {
	    for (Iterator iterAccessors = m_accessors.entrySet().iterator(); iterAccessors.hasNext();) {
		List<String> accessorNames;
		Entry e = (Entry) iterAccessors.next();
		String templateAccessorName = (String) e.getKey();
		Map conditions = (Map<?, ?>) e.getValue();
		accessorNames = new ArrayList<>();
		if (templateAccessorName.startsWith("~")) {
		    accessorNames.add(templateAccessorName.substring(1));
		} else if (templateAccessorName.equals("dm_docbase_owner")) {
		    accessorNames.add(getSession().getDocbaseOwnerName());
		} else if (templateAccessorName.equals("dm_install_owner")) {
		    accessorNames.add(DfSessionUtil.getInstallOwnerName(getSession()));
		} else {
		    accessorNames.add(templateAccessorName);
		}

		for (Iterator iterConditions = conditions.entrySet().iterator(); iterConditions.hasNext();) {
		    Entry e2 = (Entry) iterConditions.next();
		    Condition condition = (Condition) e2.getKey();
		    Permit permit = (Permit) e2.getValue();
		    for (int k = 0; k < accessorNames.size(); k++) {
			String accessorName = accessorNames.get(k);
			grantACL(result, accessorName, permit, accessorPermits);
		    }
		    // Stops after the first entry in ConditionComparator order, so conditions are never
		    // evaluated here.
		    break;
		}
	    }
	}
	result.save();
    }

    /**
     * Resolves a template into accessor names in one of three ways: a $dqlvalue(...) query,
     * $value(...) substitution, or a plain attribute name read from the object. A template
     * matching none of these yields an empty list. With checkIfValid, names failing
     * getAccessorValid are dropped and canonical forms are returned.
     */
    private List<String> getAccessorNames(String templateName, IDfSysObject sysObject, boolean checkIfValid)
            throws DfException {
        List<String> result = new ArrayList<>();
        if (templateName.indexOf("$dqlvalue(") != -1) {
            // $value references inside the query are substituted first, with repeating values
            // quoted, so the query can use them, for example in an IN list.
            templateName = searchDollarValue(templateName, sysObject);

            int posStart = templateName.indexOf("$dqlvalue(");
            // posEnd lands just past the first `")` after the opening, so the query text includes
            // its closing quote and parenthesis. Text before and after becomes a prefix and suffix
            // on each result: a template grp_$dqlvalue("...")_rw returning a and b gives grp_a_rw
            // and grp_b_rw.
            int posEnd = templateName.indexOf("\")", posStart + DfUtilEx.DOLLAR_DQL_VALUE_LENGTH + 1) + 2;

            String prefix = templateName.substring(0, posStart);
            String postfix = templateName.substring(posEnd, templateName.length());
            String requete = templateName.substring(posStart, posEnd);

            templateName = DfUtilEx.replaceDollarDqlValue(requete, sysObject, getSession(),
                               "\u00ac", "");

            String[] l = templateName.split("\u00ac");
            for (int i = 0; i < l.length; i++) {
                String tmpAccessorName = prefix + l[i] + postfix;
                if (checkIfValid) {
                    tmpAccessorName = getAccessorValid(tmpAccessorName);
                }
                if (tmpAccessorName != null) {
                    result.add(tmpAccessorName);
                }
            }
        } else if (templateName.indexOf("$value(") != -1) {
            List<?> attrNames = DfUtilEx.getDollarValueAttributes(templateName);
            boolean isAttrsUsedRepeating = false;
            int iCountRepeatingValue = 0;
            // Scans the referenced attributes for the first repeating one, judged by the part
            // before the first '.'.
            for (int k = 0; k < attrNames.size(); k++) {
                String dollarValue = (String) attrNames.get(k);
                List<?> splitDollarValues = StringUtil.split(dollarValue, '.');
                String attrUsed= (String) ((splitDollarValues.size() != 0) ? splitDollarValues.get(0) : null);

                if (    (attrUsed != null) && sysObject.hasAttr(attrUsed)
                     && DfTypeUtil.isAttrRepeating(sysObject, attrUsed)
                   ) {

                    isAttrsUsedRepeating = true;
                    // That attribute's value count sets how many names are produced, one per
                    // index, even if the template refers to other attributes as well.
                    iCountRepeatingValue = sysObject.getValueCount(attrUsed);
                    break;
                }
            }

            if (isAttrsUsedRepeating) {
                for (int k = 0; k < iCountRepeatingValue; k++) {
                    String tmpAccessorName = D2Util.replaceRepeatingDollarValue(templateName, sysObject, k);
                    if (checkIfValid) {
                        tmpAccessorName = getAccessorValid(tmpAccessorName);
                    }
                    if (tmpAccessorName != null) {
                        result.add(tmpAccessorName);
                    }
                }
            } else {
                // With no repeating attribute involved, the template yields one name.
                String tmpAccessorName = D2Util.replaceDollarValue(templateName, sysObject);
                if (checkIfValid) {
                    tmpAccessorName = getAccessorValid(tmpAccessorName);
                }
                if (tmpAccessorName != null) {
                    result.add(tmpAccessorName);
                }
            }
        } else if (sysObject.hasAttr(templateName)) {
            if (DfTypeUtil.isAttrRepeating(sysObject, templateName)) {
                int count = sysObject.getValueCount(templateName);
                for (int i = 0; i < count; i++) {
                    String tmpAccessorName = sysObject.getRepeatingString(templateName, i);
                    if (checkIfValid) {
                        tmpAccessorName = getAccessorValid(tmpAccessorName);
                    }
                    if (tmpAccessorName != null) {
                        result.add(tmpAccessorName);
                    }
                }
            } else {
                String tmpAccessorName = sysObject.getString(templateName);
                if (checkIfValid) {
                    tmpAccessorName = getAccessorValid(tmpAccessorName);
                }
                if (tmpAccessorName != null) {
                    result.add(tmpAccessorName);
                }
            }
        }

        return (result);
    }
   
    /** 
     * $value(&ltAttrName>) Aware
     * @param text String
     * @param sysObject IDfSysObject
     * @throws DfException
     * @return String
     */
    private String searchDollarValue(String text, IDfSysObject sysObject) throws DfException {
        int posStart = text.indexOf("$value(");
        if (posStart == -1) {
            return (text);
        }
        int posEnd = 0;
        int pos = 0;
	StringBuffer result = new StringBuffer();
	while (posStart != -1) {
	    result.append(text.substring(pos, posStart));
	    // Each reference ends at the first ')' after its start.
	    posEnd = text.indexOf(')', posStart);
	    if (posEnd != -1) {
		String dollarValue = text.substring(posStart, posEnd + 1);
		String element = D2Util.replaceDollarValue(dollarValue, sysObject);
		// Add multi values after a ","
		if (element.indexOf (",") != -1 && isAttrRepeatingForDollarValue(sysObject, dollarValue)) {
		    List<?> splitElement = StringUtil.split(element, ',');
		    for (int i = 0; i < splitElement.size(); i++) {
			if (i != 0) {
                            result.append(", ");
                        }
			String finalValue = splitElement.get(i).toString();
			// One leading space is removed from each split value, so "x, y" yields 'x' and 'y'.
			if (finalValue.indexOf(' ') == 0) {
			    finalValue = finalValue.substring(1);
			}
			result.append("'").append(StringUtil.escapeQuote(finalValue)).append("'");
		    }
		} else {
		    if (isAttrRepeatingForDollarValue(sysObject, dollarValue)) {
			result.append("'").append(StringUtil.escapeQuote(element)).append("'");
		    } else {
			result.append(StringUtil.escapeQuote(element));
		    }
		}
	    }
	    // Scanning resumes just past the ')' so the text between references is copied unchanged.
	    posEnd++;
	    pos = posEnd;
	    posStart = text.indexOf("$value(", posEnd);
	}
	// Copies whatever follows the last reference.
	result.append(text.substring(posEnd, text.length()));
	
	LOG.debug("$value evaluated : {}", result);
	return (result.toString());
    }
    
    /** Is a attribute repeating :
    * <$value(&ltAttrName>), dollarValue = "<$value(&ltAttrName>)"
    * also aware about
    * <$value(&lt_parent*>.&ltAttrName>),
    * <$value(&lt%AttrNameParent*>.&ltAttrName>),
    * dollarValue = "<$value(&ltAttrName>)"
    * $value(&lt<AttrNameParent*>.&ltAttrName>.&ltSubProperty>)
    * <AttrNameParent*> should be not repeating so &lt<AttrNameParent>.&ltAttrName> should be not repeating
    * @param sysObject
    * @param dollarValue
    * @throws DfException
    * @return true if the attribute used is repeating
    */
   private boolean isAttrRepeatingForDollarValue(IDfSysObject sysObject, String dollarValue) throws DfException {
       //check if first item can be splitted by "."
       int posEnd = dollarValue.indexOf('.', "$value(".length());
       // Without a '.' the name runs up to the final ')'; "$value(keywords)" gives keywords, while
       // "$value(parent_id.title)" checks parent_id.
       if (posEnd == -1) {
           posEnd = dollarValue.length() - 1;
       }
       String attrName = dollarValue.substring("$value(".length(), posEnd);
       return DfTypeUtil.isAttrRepeating(sysObject, attrName);
   }
    
    /**
     * Returns the accessor name as the repository knows it, or null. dm_world and dm_owner are
     * accepted directly; other names are looked up as given, then in lower case. For example,
     * Editors found only as editors returns editors. Null, empty, unknown names and lookup errors
     * all give null.
     */
    private String getAccessorValid(String accessorName) {
        String result = null;

        try {
            if ((accessorName != null) && (accessorName.length() != 0)) {
                if (accessorName.equals("dm_world") || accessorName.equals("dm_owner")) {
                    result = accessorName;
                } else {
                    IDfUser user = getSession().getUser(accessorName);
                    if (user != null) {
                        result = accessorName;
                    } else {
                        user = getSession().getUser(accessorName.toLowerCase());
                        if (user != null) {
                            result = accessorName.toLowerCase();
                        }
                    }
                }
            }
        } catch (DfException e) {
            // do nothing
        }

        return (result);
    }

    /**
     * Grants a template permit to one accessor if it resolves. The grant goes ahead when the
     * accessor is not yet on the ACL, or when it was not granted in this build and its existing
     * permit is not higher, or when it was granted in this build with a value not higher. Within
     * one build the highest basic permit therefore wins: READ then WRITE ends at WRITE, while
     * WRITE then READ skips READ.
     */
    private void grantACL(IDfACL acl, String accessorName, Permit permit, Map<String, Integer> accessorPermits) throws DfException {
        String tmpAccessorName = getAccessorValid(accessorName);
        if (    (tmpAccessorName != null)
                && (   (acl.findString("r_accessor_name", tmpAccessorName) == -1)
                || (   (!accessorPermits.containsKey(tmpAccessorName))
                && (acl.getPermit(tmpAccessorName) <= permit.getPermitValue()))
                || (   (accessorPermits.containsKey(tmpAccessorName))
                && (accessorPermits.get(tmpAccessorName).intValue() <= permit.getPermitValue())) )
            ) {

            LOG.debug("Grant ACL for {} to {}", tmpAccessorName, permit);
            acl.grant(tmpAccessorName, permit.getPermitValue(), permit.getXNames());
            // Records the granted value so later grants in the same build compare against it
            // rather than against the ACL.
            accessorPermits.put(tmpAccessorName, permit.getPermitValue());

            // After granting, each extended right the ACL holds but this permit lacks is revoked,
            // so rights from an earlier grant do not remain.
            DfAclXPermit xPermit = new DfAclXPermit((acl.getXPermit(tmpAccessorName)));
            if (    (!permit.getXPermit().hasChangeState())
                 && (xPermit.hasChangeState())
               ) { revokeXpermit(acl, tmpAccessorName, "CHANGE_STATE");
            }
            if (    (!permit.getXPermit().hasChangeOwner())
                 && (xPermit.hasChangeOwner())
               ) {
                revokeXpermit(acl, tmpAccessorName, "CHANGE_OWNER");
            }
            if (    (!permit.getXPermit().hasChangePermit())
                 && (xPermit.hasChangePermit())
               ) {
                revokeXpermit(acl, tmpAccessorName, "CHANGE_PERMIT");
            }
            if (    (!permit.getXPermit().hasDeleteObject())
                 && (xPermit.hasDeleteObject())
               ) {
                revokeXpermit(acl, tmpAccessorName, "DELETE_OBJECT");
            }
            if (    (!permit.getXPermit().hasChangeFolderLinks())
                 && (xPermit.hasChangeFolderLinks())
               ) {
                revokeXpermit(acl, tmpAccessorName, "CHANGE_FOLDER_LINKS");
            }
            if (    (!permit.getXPermit().hasChangeLocation())
                 && (xPermit.hasChangeLocation())
               ) {
                revokeXpermit(acl, tmpAccessorName, "CHANGE_LOCATION");
            }
            if (    (!permit.getXPermit().hasExecuteProc())
                 && (xPermit.hasExecuteProc())
               ) {
                revokeXpermit(acl, tmpAccessorName, "EXECUTE_PROC");
            }

            // IRM actions are added as a separate permit of type 2 whose value is "irm_actions:"
            // followed by the names; null or empty names add nothing.
            String irmPermitNames = permit.getIrmNames();
            if (!(StringUtil.isNullOrEmpty(irmPermitNames))) {
                LOG.debug("Grant IRM for {} to {}", tmpAccessorName, irmPermitNames);

                IDfPermit p = new DfPermit();
                p.setAccessorName(tmpAccessorName);
                p.setPermitType(2);
                p.setPermitValue("irm_actions:" + irmPermitNames);

                acl.grantPermit(p);
            }
        }
    }

    /**
     * A failed revoke is ignored, so grantACL still tries the remaining extended rights.
     */
    private void revokeXpermit(IDfACL acl, String accessorName, String xpermitName) {
        try {
            acl.revoke(accessorName, xpermitName);
        } catch (DfException e) {
            // do nothing
        }
    }

    /**
     * A '%' template is parallel when its first condition, in comparator order, tests a repeating
     * attribute and the template names a repeating attribute. For example, %authors with a first
     * condition on repeating status is parallel, so author k pairs with status k. A null first
     * condition or single-valued attributes make it non-parallel.
     */
    private boolean isConditionParallel(IDfSysObject sysObject, String templateAccessorName) throws DfException {
        boolean result = false;
        synchronized (m_accessors) {
            Map<?, ?> conditions = m_accessors.get(templateAccessorName);
            Iterator<?> iterConditions = conditions.keySet().iterator();
            // Only the first condition of the accessor is checked
            if (iterConditions.hasNext()) {
                Condition condition = (Condition) iterConditions.next();
                if (condition != null) {
                    String condAttrName = condition.getAttrName();
                    if (    sysObject.hasAttr(condAttrName)
                         && DfTypeUtil.isAttrRepeating(sysObject, condAttrName)
                         && templateAccessorName.startsWith("%")
                       ) {
                        String attrName = templateAccessorName.substring(1);
                        if (sysObject.hasAttr(attrName) && DfTypeUtil.isAttrRepeating(sysObject, attrName)) {
                            result = true;
                        }
                    }
                }
            }
        }

        return (result);
    }

    /**
     * A null condition always holds, and a condition on an attribute the object lacks never holds.
     * On a repeating attribute, any value equal to the expected one is enough; a single attribute
     * must equal it as a string.
     */
    private boolean isConditionValid(IDfSysObject sysObject, Condition condition) throws DfException {
        boolean result = true;
        if (condition != null) {
            String condAttrName = condition.getAttrName();
            if (sysObject.hasAttr(condAttrName)) {
                String condAttrValue = condition.getAttrValue();

                if (DfTypeUtil.isAttrRepeating(sysObject, condAttrName)) {
                    result = sysObject.findValue(condAttrName, new DfValue(condAttrValue)) != -1;
                } else {
                    result = sysObject.getValue(condAttrName).asString().equals(condAttrValue);
                }

                LOG.debug("Check condition ({} == {}) => {}", condAttrName, condAttrValue,
                          new Boolean(result));
            } else {
                result = false;
            }
        }

        return (result);
    }

    /**
     * Compares only the repeating value at position pos with the condition value. A missing or
     * single-valued attribute gives false, and a null condition gives true.
     */
    private boolean isConditionParallelValid(IDfSysObject sysObject, Condition condition, int pos) throws DfException {
        boolean result = true;
        if (condition != null) {
            String condAttrName = condition.getAttrName();
            if (    sysObject.hasAttr(condAttrName)
                 && DfTypeUtil.isAttrRepeating(sysObject, condAttrName)
               ) {
                String condAttrValue = condition.getAttrValue();

                try {
                    // An index beyond the attribute's value count throws, which is caught below
                    // and counted as not matching.
                    result = sysObject.getRepeatingValue(condAttrName, pos).equals(new DfValue(condAttrValue));
                } catch (Exception e) {
                    // Out of bound index
                    LOG.warn("{}", e.getMessage());
                    result = false;
                }

                LOG.debug("Check parallel condition ({} == {}) => {}", condAttrName, condAttrValue, Boolean.valueOf(result));
            } else {
                result = false;
            }
        }

        return (result);
    }
}
