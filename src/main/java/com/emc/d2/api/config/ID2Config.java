/*
 * Holds shared string constants: XML node and attribute names, content path segments and the
 * d2_config type name used by configuration export and import.
 */
package com.emc.d2.api.config;

/**
 * Configuration object for D2.
 */
public interface ID2Config {
	/**
	 * Constants
	 */
	public static final String XML_NODE_REPEATING = "repeating";
	public static final String XML_ATTR_VALUE = "value";
	public static final String XML_ATTR_NAME = "name";
	public static final String XML_ATTR_ATTRIBUTE = "attribute";
	public static final String XML_ATTR_NEW_FORMAT = "new_format";
	public static final String PATH_CONTENTS = "contents";
	public static final String PATH_CONTENT = "content";
	public static final String D2_CONFIG = "d2_config";
}
