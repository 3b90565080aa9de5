/*
 * Gives the short string codes for comparison operators.
 */
package com.emc.d2.api.config.modules;

public interface D2ComparatorConstants {

	public static final String COMP_CONTAINS = "contains";
	public static final String COMP_NOT_CONTAINS = "not_contains";
	public static final String COMP_EQUAL = "eq";
	public static final String COMP_NOT_EQUAL = "not_eq";
	/**
	 * Each negated code is its positive code with a "not_" prefix.
	 */
	public static final String COMP_LIKE_REGEXP = "regexp";
	public static final String COMP_NOT_LIKE_REGEXP = "not_regexp";
	public static final String COMP_GREATER = "gt";
	public static final String COMP_LOWER = "lt";
	public static final String COMP_GREATER_OR_EQUAL = "gte";
	public static final String COMP_LOWER_OR_EQUAL = "lte";
}
