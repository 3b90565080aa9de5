/*
 * Gives the string keys that pick which kind of entry condition is applied.
 */
package com.emc.d2.api.config.modules;

/**
 * Constants for the names of the variants for entry condition
 */

public interface D2EntryConditionConstants {

	public static final String ENTRY_COND_ATTR = "attribute";
	public static final String ENTRY_COND_GROUP = "group";
	public static final String ENTRY_COND_DQL = "dql";
	public static final String ENTRY_COND_GROUPDICOALIAS = "groupdicoalias";
	/**
	 * Has the same value as ENTRY_COND_ATTR, so the two keys cannot be told apart by value alone.
	 */
	public static final String ENTRY_COND_GROUPDICOALIAS_SOURCEATTR = "attribute";
	public static final String ENTRY_COND_GROUPDICOALIAS_SOURCEGROUPNAME = "groupname";
	public static final String ENTRY_COND_PERMIT = "permit";
	public static final String ENTRY_COND_CHANGE_STATE_LINKED = "linkeddocument";
	public static final String ENTRY_COND_VDCHILDREN = "vdchildren";
	public static final String ENTRY_COND_HASRENDITION = "hasrendition";
	public static final String ENTRY_COND_CALLMETHOD = "callmethod";
	public static final String ENTRY_COND_UNIQUENESS = "uniquenesscheck";
}
