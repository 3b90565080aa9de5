/*
 * Describes a workflow condition by its type, a value per language code, and its failure message
 * for a sysobject, with "fr" as the default code.
 */
package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfSysObject;

public interface ID2WorkflowCondition
{
	public static final String	DEFAULT_LANGUAGE_CODE				= "fr";
	
	public String getType();
	
	public String getValue(String languageCode);
	
	public String getMessageFailed(IDfSysObject sysObject);
}
