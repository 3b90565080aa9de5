/*
 * Contract for a link configuration. It keeps an ordered list of link paths, each with a
 * home-cabinet flag, type, ACL and default value addressed by index, and settings for undefined
 * labels, repeating-attribute handling, regex rules and applying to all versions. Implementations
 * apply the links to one object or from a source to a target object.
 */
package com.emc.d2.api.config.modules.link;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleConfig;
import com.emc.d2.api.config.modules.naming.D2NamingRegexList;

import java.util.List;

import org.apache.commons.collections4.map.ListOrderedMap;

public interface ID2LinkConfig extends ID2ModuleConfig {
	static final String D2_LINK_CONFIG = "d2_link_config";

	static final String PATH = "path";
	static final String TYPE = "type";
	static final String ACL = "acl";
	static final String DEFAULT_VALUE = "default_value";
	static final String APPLY_ON_ALL_VERSIONS = "apply_on_all_versions";

	static final String FIRST_REPEATING = "first_repeating";
	static final String LINKED_REPEATING = "linked_repeating";

	static final String UNDEFINED_LABEL = "undefined_label";
	static final String IS_HOME_CABINET = "is_home_cabinet";
	static final String UNDEFINED_CONCAT = "undefined_concat";

	/**
	 * Label used when the undefined_label setting is not given.
	 */
	static final String DEFAULT_UNDEFINED_LABEL = "Undefined";

	/**
	 * The regexp node names describe the XML that holds the regex rules exchanged through
	 * getRegexs and setRegexs.
	 */
	static final String REGEXP_LIST = "regexp_list";
	static final String REGEXP = "regexp";
	static final String REGEXP_NAME = "regexp_name";
	static final String REGEXP_PATTERN = "regexp_pattern";
	static final String REGEXP_REPLACE = "regexp_replace";

	static final int MISMATCH_RETRY_MAX = 5;

	/**
	 * Number of path entries; valid indexes for the per-path getters and setPath fall within this
	 * count.
	 */
	public int getPathCount() throws DfException;

	public String getLinkPath(int index) throws DfException;

	List<String> getAllPaths(IDfSysObject sysObject, int depth) throws DfException;

	void removeAllPaths() throws DfException;

	/**
	 * Adds a new entry at the end of the list, while setPath replaces the fields of an entry
	 * already at an index.
	 */
	void appendPath(boolean homeCabinet, String path, String type,
			String acl, String defaultValue) throws DfException;

	void setPath(int index, boolean homeCabinet, String path, String type,
			String acl, String defaultValue) throws DfException;

	String getType(int index) throws DfException;

	String getACL(int index) throws DfException;

	String getDefaultValue(int index) throws DfException;

	public String getUndefinedLabel() throws DfException;

	public void setUndefinedLabel(String undefinedLabel) throws DfException;

	public boolean isUndefinedConcat() throws DfException;

	public void setUndefinedConcat(boolean undefinedConcat) throws DfException;

	boolean isFirstRepeating() throws DfException;

	void setFirstRepeating(boolean firstRepeating) throws DfException;

	boolean isLinkedRepeating() throws DfException;

	void setLinkedRepeating(boolean linkedRepeating) throws DfException;

	boolean isHomeCabinet(int index) throws DfException;

	void setHomeCabinet(int index, boolean homeCabinet) throws DfException;

	D2NamingRegexList getRegexs() throws DfException;

	void setRegexs(D2NamingRegexList regexList) throws DfException;

	/**
	 * Returns a boolean outcome of applying this config's links to the object.
	 */
	boolean applyForObject(IDfSysObject sysObject) throws DfException;

	/**
	 * Works like applyForObject but reads from sourceObject and applies the result to
	 * targetObject.
	 */
	boolean applyForAnotherObject(IDfSysObject sourceObject,
			IDfSysObject targetObject) throws DfException;

	/**
	 * Returns the links in a map that keeps its insertion order.
	 */
	public ListOrderedMap getAllLinks(IDfSysObject sysObject) throws DfException;

	@Override
	void importXml(XmlNode xmlNode) throws DfException;

	public void setApplyOnAllVersions(boolean applyOnAllVersions) throws DfException;

	public boolean isApplyOnAllVersions() throws DfException;

}
