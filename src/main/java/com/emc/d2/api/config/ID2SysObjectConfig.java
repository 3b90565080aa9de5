package com.emc.d2.api.config;

import com.documentum.fc.common.DfException;

/**
 * Configuration object for D2.
 */
public interface ID2SysObjectConfig extends ID2StandardMethods {
	/**
	 * Type name for D2SysObjectConfig.
	 */
	static final String D2_SYSOBJECT_CONFIG = "d2_sysobject_config";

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
}
