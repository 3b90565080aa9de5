/*
 * Holds one follow-up notification rule read from an XML node: its delay, whom to notify, an
 * action with its option, and subject and message texts per locale. The constructor picks the
 * recipient and delegate values from the attribute that matches each type. getRecipientName and
 * getDelegateName later turn those values into names for a given sysobject and workflow tracker.
 * They resolve aliases through the tracker and "jocker" expressions through dollar, $ALIAS and
 * $DQL substitution. encodeHashCode produces an encrypted fingerprint of the rule, which follow-up
 * audit records store to tell notifications apart.
 */
package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.crypto.DESCrypto;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class D2WorkflowFollowUpNotification implements ID2WorkflowFollowUpNotification
{
	private static final Logger		LOG				= C6Logger.getAPILogger(D2WorkflowFollowUpNotification.class.getName());
	
	/**
	 * Read from the "delay" attribute and defaults to 0 when that attribute is absent.
	 */
	private final int							delay;
	private final boolean						supervisor;
	private final boolean						taskOwner;
	private final boolean						recipientOther;
	/**
	 * Only "users", "alias" and "jocker" select an attribute for recipientValue; any other type
	 * leaves that value as "".
	 */
	private final String						recipientType;
	private final String						recipientValue;
	private final String						action;
	private final String						methodName;
	/**
	 * Resolves like recipientType, and getDelegateName additionally accepts "supervisor", which
	 * needs no stored value.
	 */
	private final String						delegateType;
	private final String						delegateValue;
	/**
	 * Keyed by each locale passed to the constructor; a missing subject_ or message_ attribute is
	 * stored as "".
	 */
	private final HashMap<String, String>		subjects;
	private final HashMap<String, String>		messages;
	
	public D2WorkflowFollowUpNotification(XmlNode followUpNode, List<String> locales)
	{
		this.delay = followUpNode.getIntAttribute("delay", 0);
		this.supervisor = followUpNode.getBooleanAttribute("supervisor", false);
		this.taskOwner = followUpNode.getBooleanAttribute("task_owner", false);
		this.action = followUpNode.getStringAttribute("action", "");
		this.methodName = followUpNode.getStringAttribute("method_name", "");
		this.recipientOther = followUpNode.getBooleanAttribute("recipient_other", false);
		this.recipientType = followUpNode.getStringAttribute("recipient_type", "");
		if (this.recipientType.equals("users"))
		{
			this.recipientValue = followUpNode.getStringAttribute("recipient_users", "");
		}
		else if (this.recipientType.equals("alias"))
		{
			this.recipientValue = followUpNode.getStringAttribute("recipient_alias", "");
		}
		else if (this.recipientType.equals("jocker"))
		{
			this.recipientValue = followUpNode.getStringAttribute("recipient_jocker", "");
		}
		else
		{
			this.recipientValue = "";
		}
		this.delegateType = followUpNode.getStringAttribute("delegate_type", "");
		if (this.delegateType.equals("users"))
		{
			this.delegateValue = followUpNode.getStringAttribute("delegate_users", "");
		}
		else if (this.delegateType.equals("alias"))
		{
			this.delegateValue = followUpNode.getStringAttribute("delegate_alias", "");
		}
		else if (this.delegateType.equals("jocker"))
		{
			this.delegateValue = followUpNode.getStringAttribute("delegate_jocker", "");
		}
		else
		{
			this.delegateValue = "";
		}
		subjects = new HashMap<String, String>();
		messages = new HashMap<String, String>();
		// For example, locale "en" reads the attributes subject_en and message_en.
		for (String locale : locales)
		{
			String subjectAttributeName = "subject_" + locale;
			String messageAttributeName = "message_" + locale;
			subjects.put(locale, followUpNode.getStringAttribute(subjectAttributeName , ""));
			messages.put(locale, followUpNode.getStringAttribute(messageAttributeName , ""));
		}
	}
	
	public String getSubject(List<String> locales)
	{
		return mergeStringByLocale(locales, subjects, " - ");
	}
	
	/**
	 * Walks the locales in the given order, skips null or empty texts, and puts the separator only
	 * between kept texts. For locales [en, fr] with "Late" and "Retard" it returns "Late -
	 * Retard"; if fr is "", it returns "Late".
	 */
	private String mergeStringByLocale(List<String> locales, HashMap<String, String> stringList, String separator)
	{
		StringBuffer result = new StringBuffer();
		for (String locale : locales)
		{
			String aString = stringList.get(locale);
			if (!StringUtil.isNullOrEmpty(aString))
			{
				if (result.length() > 0 )
				{
					result.append(separator);
				}
				result.append(aString);
			}
		}
		return result.toString();
	}

	/**
	 * Returns null for a locale that was not given to the constructor.
	 */
	public String getSubject(String locale)
	{
		return subjects.get(locale);
	}

	public String getMessage(List<String> locales)
	{
		// Joins the per-locale messages with an HTML break and rule so that each language is shown
		// as its own block.
		return mergeStringByLocale(locales, messages, "<BR/><HR/><BR/>");
	}
	
	public String getMessage(String locale)
	{
		return messages.get(locale);
	}

	public int getDelay()
	{
		return delay;
	}

	public boolean isSupervisor()
	{
		return supervisor;
	}

	public boolean isTaskOwner()
	{
		return taskOwner;
	}

	public boolean hasRecipientOther()
	{
		return recipientOther;
	}

	public String getRecipientType()
	{
		return recipientType;
	}

	public String getRecipientValue()
	{
		return recipientValue;
	}
	
	public String getDelegateType()
	{
		return delegateType;
	}

	public String getDelegateValue()
	{
		return delegateValue;
	}
	
	/**
	 * @return the action
	 */
	public String getAction()
	{
		return action;
	}
	
	/**
	 * "Delegate" yields the delegate value and "Execute" yields the method name; any other action
	 * yields "".
	 */
	public String getActionOption()
	{
		if ("Delegate".equals(action))
		{
			return delegateValue;
		}
		if ("Execute".equals(action))
		{
			return methodName;
		}
		return "";
	}

	/**
	 * @return the methodName
	 */
	public String getMethodeName()
	{
		return methodName;
	}
	
	/**
	 * "supervisor" gives the workflow supervisor's name, "users" gives the raw value, "alias"
	 * gives the tracker's alias value (null if it is not found), and "jocker" gives the first
	 * resolved name or "". Other types give "".
	 */
	public String getDelegateName(IDfSysObject sysObject, ID2cWorkflowTracker tracker) throws DfException
	{
		String returnValue = null;
		if (delegateType.equals("supervisor"))
		{
			returnValue = tracker.getWorkflow().getSupervisorName();
		}
		else if (delegateType.equals("users"))
		{
			returnValue = delegateValue;
		}
		else if (delegateType.equals("alias"))
		{
			returnValue = treatAlias(tracker, delegateValue);
		}
		else if (delegateType.equals("jocker"))
		{
			returnValue = treatJocker(sysObject,delegateValue);
		}
		else
		{
			returnValue = "";
		}
		return returnValue;
	}
	
	/**
	 * "users" and "alias" give a one-element list, in which an unresolved alias puts null.
	 * "jocker" gives every resolved name, and other types give an empty list.
	 */
	public List<String> getRecipientName(IDfSysObject sysObject, ID2cWorkflowTracker tracker) throws DfException
	{
		String returnValue = null;
		List<String> resultList = new ArrayList<String>();
		if (recipientType.equals("users"))
		{
			returnValue = recipientValue;
			resultList.add(returnValue);
		}
		else if (recipientType.equals("alias"))
		{
			returnValue = treatAlias(tracker, recipientValue);
			resultList.add(returnValue);
		}
		else if (recipientType.equals("jocker"))
		{
			resultList = treatJockerList(sysObject, recipientValue);
		}
		return resultList;
	}
	
	/**
	 * Logs and returns null when the tracker has no value for the alias.
	 */
	private String treatAlias(ID2cWorkflowTracker tracker, String alias) throws DfException
	{
		String returnValue = null;
		D2WorkflowAliasValue aliasValue = tracker.getTrackerAlias(alias);
		if (aliasValue != null)
		{
			LOG.info("alias '{}' found", aliasValue.getSingleValue());
			returnValue = aliasValue.getSingleValue();
		}
		else
		{
			LOG.error("alias value '{}' not found.", alias);
		}
		return returnValue;
	}

	/**
	 * Returns "" when the expression resolves to no names.
	 */
	private String treatJocker(IDfSysObject sysObject, String jocker) throws DfException
	{
		String returnValue = null;
		List<String> resultList = treatJockerList(sysObject, jocker);
		if ((resultList == null) || (resultList.size() == 0))
		{
			returnValue = "";
		}
		else
		{
			returnValue = resultList.get(0);
		}
		return returnValue;
	}

	/**
	 * Substitutes object values first, then aliases, then DQL results joined with ", ". Splitting
	 * on that same separator turns each resolved name into one list element.
	 */
	private List<String> treatJockerList(IDfSysObject sysObject, String jocker) throws DfException
	{
		String returnValue = D2Util.replaceDollarValue(jocker, sysObject);

		// $ALIAS xxxx.
		returnValue = DfUtilEx.replaceDollarAlias(returnValue, sysObject.getSession(), false);

		// $DQL xxxx.
		returnValue = DfUtilEx.replaceDollarDqlValue(returnValue, sysObject, sysObject.getSession(), ", ", null);

		// Split the resulting string on ", "
		List<String> resultList = StringUtil.split(returnValue, ", ");

		return resultList;
	}
	
	
	/**
	 * Builds a string such as "delay=2&supervisor=true&task_owner=false&…&action=Delegate" and
	 * encrypts it with DESCrypto, passing the class name. The method name, delegate settings,
	 * subjects and messages are not part of the string.
	 */
	public String encodeHashCode()
	{
		// hashCode for mail notification
		StringBuffer hashCode = new StringBuffer();
		hashCode.append("delay");
		hashCode.append('=');
		hashCode.append(this.delay);
		hashCode.append('&');
		hashCode.append("supervisor");
		hashCode.append('=');
		hashCode.append(this.supervisor);
		hashCode.append('&');
		hashCode.append("task_owner");
		hashCode.append('=');
		hashCode.append(this.taskOwner);
		hashCode.append('&');
		hashCode.append("recipient_other");
		hashCode.append('=');
		hashCode.append(this.recipientOther);
		hashCode.append('&');
		hashCode.append("recipient_type");
		hashCode.append('=');
		hashCode.append(this.recipientType);
		hashCode.append('&');
		hashCode.append("recipient_value");
		hashCode.append('=');
		hashCode.append(this.recipientValue);
		hashCode.append('&');
		hashCode.append("action");
		hashCode.append('=');
		hashCode.append(this.action);
		return new DESCrypto().encrypt(hashCode.toString(), D2WorkflowFollowUpNotification.class.getName());
	}

	
}
