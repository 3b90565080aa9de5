/*
 * Declares the contract of an ACL configuration module: reading its accessors with their
 * conditions and permits, editing them through grant and revoke, and resolving, building or
 * applying ACLs for repository objects. Accessors are enumerated by index through getAccessorCount
 * and getAccessorName. Conditions and permits are then looked up by accessor name plus an index.
 * The string constants give implementations shared names for attributes, prefixes and IRM permit
 * names.
 */
package com.emc.d2.api.config.modules.acl;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.DfAclXPermit;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

public interface ID2AclConfig extends ID2ModuleConfig {
	public static final String D2_ACL_CONFIG = "d2_acl_config";
	public static final String ACCESSOR_NAME = "accessor_name";
	public static final String CONDITION_ATTR_NAME = "condition_attr_name";
	public static final String CONDITION_ATTR_VALUE = "condition_attr_value";
	public static final String ACCESSOR_PERMIT = "accessor_permit";
	public static final String ACCESSOR_XPERMIT = "accessor_xpermit";
	public static final String ACCESSOR_IRM_PERMIT = "accessor_irm_permit";

	public static final String TYPE_ATTR_PREFIX = "%";
	public static final String TYPE_USER_PREFIX = "~";
	public static final String ACL_PREFIX = "d2_";
	public static final String D2_RECOVERY_ACL = "D2 Recovery ACL";
	public static final String D2_ACL_PUBLIC = "d2_acl_public";

	public static final String IRM_PRINT = "irm_print";
	public static final String IRM_COPY = "irm_copy";
	public static final String IRM_OFFLINE = "irm_offline";
	public static final String IRM_ACTIVITY = "irm_activity";

	boolean isDynamic() throws DfException;

	void loadAccessors() throws DfException;

	void reset();

	int getAccessorCount();

	String getAccessorName(int accessorIndex);

	int getConditionCount(String accessorName);

	String getConditionAttrName(String accessorName, int conditionIndex);

	String getConditionAttrValue(String accessorName, int conditionIndex);

	/**
	 * Permits are indexed per accessor, and the base value, extended permit and IRM names at one
	 * index come from three separate getters.
	 */
	int getAccessorPermitValue(String accessorName, int permitIndex);

	DfAclXPermit getAccessorXPermit(String accessorName, int permitIndex);

	String getAccessorIrmPermitValue(String accessorName, int permitIndex);

	/**
	 * Grant without a condition; the overload below also takes a condition attribute name and
	 * value. Extended and IRM permits are passed as name strings, in the same form as Permit's
	 * string constructor.
	 */
	void grant(String accessorName, int permitValue, String xPermitNames, String irmPermitNames);

	void grant(String accessorName, String conditionAttrName, String conditionAttrValue, int permitValue, String xPermitNames,
	        String irmPermitNames);

	void revoke(String accessorName);

	List<String> getChildACLNames() throws DfException;

	String getStaticACLName() throws DfException;

	String getACLName(IDfSysObject sysObject) throws DfException;

	IDfACL getACL(IDfSysObject sysObject) throws DfException;

	IDfACL getACL(IDfSysObject sysObject, boolean force) throws DfException;

	/**
	 * Overload of applyForObject without the force flag.
	 */
	boolean applyForObject(IDfSysObject sysObject) throws DfException;

	/**
	 * With force set, the ACL is built again even when one of that name already exists.
	 */
	boolean applyForObject(IDfSysObject sysObject, boolean force) throws DfException;

	boolean applyForAnotherObject(IDfSysObject sourceObject, IDfSysObject targetObject) throws DfException;

	void updateStaticACL(IDfACL acl) throws DfException;

	boolean isACLWithPropertyCondition(IDfSysObject sysObject) throws DfException;
}
