package com.emc.d2.api.config;

import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;

/**
 * Configuration object for D2.
 */
public interface ID2Specifications extends ID2StandardMethods {
	/**
	 * Constants
	 */
	public static final String INTRODUCTION = "introduction";
	/**
	 * Parallel repeating attributes: the description at index i belongs to the module name at
	 * index i. Add or remove both together.
	 */
	public static final String MODULE_NAME = "module_name";
	public static final String MODULE_DESCRIPTION = "module_description";
	/**
	 * getInstance looks up an object of this type and creates one if there is none.
	 */
	public static final String D2_SPECIFICATIONS = "d2_specifications";

	/**
	 * Number of paragraphs in the introduction.
	 */
	int getIntroductionCount() throws DfException;

	/**
	 * Get a paragraph in the introduction.
	 */
	String getIntroduction(int pos) throws DfException;

	/**
	 * Append a paragraph in the introduction.
	 */
	void appendIntroduction(String introduction) throws DfException;

	/**
	 * Get a module description.
	 */
	String getModuleDescription(String moduleName) throws DfException;

	/**
	 * Set a module description.
	 */
	void setModuleDescription(String moduleName, String moduleDescription) throws DfException;

	/**
	 * Reset specifications.
	 */
	void reset() throws DfException;

	/**
	 * Get description of a module.
	 */
	XmlNode getXmlForDescription(String moduleName) throws DfException;

	/**
	 * Get XML for introduction.
	 */
	XmlNode getXmlForIntroduction() throws DfException;

	/**
	 * Boolean indicating if the object is locked or not.
	 */
	boolean isLocked() throws DfException;

	/**
	 * Set the lock state for the object.
	 */
	void setLocked(boolean flag) throws DfException;

}
