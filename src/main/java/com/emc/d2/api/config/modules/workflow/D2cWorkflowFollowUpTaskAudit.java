package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.Date;

import org.slf4j.Logger;

/**
 * D2SysObject recording the follow-up notifications sent for workflow tasks.
 */
public class D2cWorkflowFollowUpTaskAudit extends D2SysObject implements ID2cWorkflowFollowUpTaskAudit
{
	private static final Logger		LOG = C6Logger.getAPILogger(D2cWorkflowFollowUpTaskAudit.class);
	
	/**
	 * Get the start date recorded for the task of the given queue item.
	 * 
	 * @param session
	 * @param queueItem
	 * @return IDfTime
	 * @throws DfException
	 */
	public static IDfTime getTaskStartDate(IDfSession session, IDfQueueItem queueItem) throws DfException
	{
		// Matches the task name, with quotes escaped, and the queue item id; only the first row is
		// read.
		StringBuffer dql = new StringBuffer();
		dql.append("select ").append("task_start_date");
		dql.append(" from ").append("d2c_followup_task_audit");
		dql.append(" where ").append("task_name").append(" = '").append(StringUtil.escapeQuote(queueItem.getTaskName())).append("'");
		dql.append(" and ").append("queue_id").append(" = '").append(queueItem.getItemId()).append("'");
		
		IDfCollection col = null;
		IDfTime result = null;
		try
		{
			IDfQuery query = new DfQuery();
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			if (col.next())
			{
				result = col.getTime("task_start_date");
			}
		}
		catch (DfException de)
		{
			// A query failure is logged and gives null, the same as when no row is found.
			LOG.error("{}", de);
		}
		finally
		{
			if (col != null)
			{
				col.close();
			}
		}
		return result;
	}
	
	/**
	 * Test if a notification has already been sent for a queueItem according to
	 * the notification hash code.
	 * 
	 * @param session
	 * @param queueItem
	 * @param configName
	 * @param date
	 * @param notificationHashCode
	 * @return true if found in database.
	 * @throws DfException
	 */
	public static boolean isAudited(IDfSession session, IDfQueueItem queueItem, String configName, Date date, String notificationHashCode)
			throws DfException
	{
		// True only when one object matches task, queue item, config name and the encodeHashCode
		// value together.
		StringBuffer qualification = new StringBuffer();
		qualification.append("d2c_followup_task_audit").append(" where ");
		qualification.append("task_name").append(" = '").append(StringUtil.escapeQuote(queueItem.getTaskName())).append("'");
		qualification.append(" and ").append("queue_id").append(" = '").append(queueItem.getItemId()).append("'");
		qualification.append(" and ").append("config_name").append(" = '").append(StringUtil.escapeQuote(configName)).append("'");
		qualification.append(" and ").append("notification_hash_code").append(" = '").append(StringUtil.escapeQuote(notificationHashCode)).append("'");
		
		// A null id from getIdByQualification means no matching audit record.
		return !session.getIdByQualification(qualification.toString()).isNull();
	}
	
	/**
	 * Audit the task and the corresponding notification
	 * 
	 * @param session
	 * @param queueId
	 * @param taskName
	 * @param configName
	 * @param wfNotification
	 * @param taskStartDate
	 * @throws DfException
	 */
	public static void audit(IDfSession session, IDfId queueId, String taskName, String configName, D2WorkflowFollowUpNotification wfNotification, IDfTime taskStartDate) throws DfException
	{
		
		// The audit date is the current time; the task start date is whatever the caller passes,
		// which may come from getTaskStartDate.
		IDfPersistentObject followupTaskAudit = session.newObject("d2c_followup_task_audit");
		followupTaskAudit.setId("queue_id", queueId);
		followupTaskAudit.setString("task_name", taskName);
		followupTaskAudit.setString("config_name", configName);
		followupTaskAudit.setString("notification_hash_code", wfNotification.encodeHashCode());
		followupTaskAudit.setTime("audit_date", new DfTime());
		followupTaskAudit.setBoolean("notif_supervisor", wfNotification.isSupervisor());
		followupTaskAudit.setBoolean("notif_task_owner", wfNotification.isTaskOwner());
		followupTaskAudit.setString("notif_recipient_type", wfNotification.getRecipientType());
		followupTaskAudit.setString("notif_recipient_value", wfNotification.getRecipientValue());
		followupTaskAudit.setString("action", wfNotification.getAction());
		followupTaskAudit.setString("action_option", wfNotification.getActionOption());
		followupTaskAudit.setTime("task_start_date", taskStartDate);
		followupTaskAudit.save();
	}
	
	/**
	 * Clean the object table by removing the entries whose work item no longer exists
	 * 
	 * @param session
	 * @throws DfException
	 */
	public static void clean(IDfSession session) throws DfException
	{
		// Deletes audit records whose queue_id is no longer a dmi_workitem; the inner select
		// limits the work items checked to ids that are referenced here.
		String dql = "delete d2c_followup_task_audit objects where queue_id not in (select r_object_id from dmi_workitem where r_object_id in (select queue_id from d2c_followup_task_audit))";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_QUERY);
			col.next();
		}
		finally
		{
			// Closed in finally so the collection is released even when the delete throws.
			if (col != null)
			{
				col.close();
			}
		}
	}
	
	/**
	 * @see com.emc.d2.api.D2SysObject#save()
	 */
	@Override
	public void save() throws DfException
	{
		// New objects are linked by type name before the base save; the default ACL is applied
		// only after it.
		linkIfNew("d2c_followup_task_audit");
		super.save();
		D2Config.setDefaultACL(this);
	}
}
