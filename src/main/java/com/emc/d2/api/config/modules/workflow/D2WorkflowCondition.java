package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.dollaritem.D2DollarReplace;

import org.slf4j.Logger;

/**
 * Represents one workflow condition.
 * 
 */
public class D2WorkflowCondition implements ID2WorkflowCondition
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WorkflowCondition.class.getName());
	
	XmlNode xmlCond;

	
	/**
	 * Instantiates a new d2 workflow condition.
	 *
	 * @param cond the cond
	 */
	public D2WorkflowCondition(XmlNode cond)
	{
		xmlCond = cond;
	}

	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 * @see com.emc.d2.api.config.modules.workflow.ID2WorkflowCondition#getType()
	 */
	public String getType()
	{
		return xmlCond.getName();
	}

	
	
	/**
	 * Gets the value.
	 *
	 * @param sName the s name
	 * @return the value
	 * @see com.emc.d2.api.config.modules.workflow.ID2WorkflowCondition#getValue(java.lang.String)
	 */
	public String getValue(String sName)
	{
		return xmlCond.getStringAttribute(sName);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.workflow.ID2WorkflowCondition#getMessageFailed(com.documentum.fc.client.IDfSysObject)
	 */
	public String getMessageFailed(IDfSysObject sysObject)
	{
		String sCodeLang;
		try
		{
			sCodeLang = DfSessionUtil.getLocale(sysObject.getSession()).getLanguage();
		} catch (DfException e1)
		{
			sCodeLang = "fr";
		}
		String sMessage = xmlCond.getStringAttribute("message_failed_" + sCodeLang.toLowerCase());
		if (sMessage == null || sMessage.length() ==0)
			return "";
		
		String result = D2DollarReplace.getString(sMessage, sysObject);
		
		return result;
	}


}
