package com.emc.d2.api.config;

import com.documentum.fc.common.DfException;

/**
 * Configuration object for D2.
 */
public interface ID2PersistentConfig extends ID2StandardMethods {
	/**
	 * Constants
	 */
	public static final String OBJECT_TYPE = "object_type";
	/**
	 * Type name for persistent configurations.
	 */
	public static final String D2_PERSISTENT_CONFIG = "d2_persistent_config";
	/**
	 * Boolean attribute that not every configuration type defines, so callers test hasAttr before
	 * reading or writing it.
	 */
	public static final String LOCK_CONFIG = "lock_config";
	public static final String PARENTS_CONFIG = "parents_config";

	/**
	 * Set the object type (actually for persistence).
	 */
	void setObjectType(String objectType) throws DfException;

	/**
	 * Get the type name for a persistence object.
	 * @return the type name for a persistence object.
	 * @throws DfException
	 */
	String getObjectType() throws DfException;

	/**
	 * Does the object have an attribute?
	 */
	boolean hasAttr(String attribute) throws DfException;

	/**
	 * Get a string in the object.
	 */
	String getString(String attrName) throws DfException;

	/**
	 * Get value count for attribute.
	 */
	int getValueCount(String attrName) throws DfException;

	/**
	 * Find a string in the object.
	 */
	int findString(String attrName, String searched) throws DfException;

	/**
	 * Boolean indicating if the object is locked or not.
	 */
	boolean isLocked() throws DfException;

	/**
	 * Set the lock state for the object.
	 */
	void setLocked(boolean flag) throws DfException;

}
