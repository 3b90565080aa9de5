/*
 * Result of a workflow operation carrying an id, an optional new id, an error text and a success
 * flag. Each shorter constructor passes null for the absent parts, or "" for the id, on to
 * D2ConditionReturn, and the id-only form counts as a success.
 */
package com.emc.d2.api.config.modules.workflow;

import com.emc.d2.api.config.modules.D2ConditionReturn;
import com.emc.d2.api.config.modules.ID2Return;

public class D2WorkflowReturn extends D2ConditionReturn implements ID2Return
{
	public D2WorkflowReturn(String id, String newId, String error, boolean success)
	{
		super(id, newId, error, success);
	}
	
	public D2WorkflowReturn(String id, boolean success)
	{
		this(id, null, null, success);
	}
	
	public D2WorkflowReturn(String id)
	{
		this(id, null, null, true);
	}
	
	public D2WorkflowReturn(String id, String error, boolean success)
	{
		this(id, null, error, success);
	}
	
	public D2WorkflowReturn(boolean success)
	{
		this("", null, null, success);
	}
}
