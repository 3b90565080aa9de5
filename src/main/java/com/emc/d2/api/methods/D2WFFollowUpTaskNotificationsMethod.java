/*
 * Runs as a scheduled method that sends reminder mails for open workflow tasks and can act on them
 * automatically. execute queries the open queue items and passes each row to handleFollowUpTask.
 * That method re-reads the queue item and drops it unless it is still open and belongs to a
 * tracked workflow whose activity has a task_duration. For each configured follow-up notification
 * whose reminder date has passed, it mails the chosen recipients through sendMail and may run an
 * action through handleActions. It then either cleans the follow-up audit or records one, and
 * isAudited checks that record on later passes.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.D2WorkflowFollowUpNotification;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowFollowUpTaskAudit;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2ProtectParams;
import com.emc.d2.api.utils.D2Util;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Stateless apart from the shared logger, so one instance can process any number of rows and
 * sessions in turn.
 */
public class D2WFFollowUpTaskNotificationsMethod implements ID2Method
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WFFollowUpTaskNotificationsMethod.class.getName());

	/**
	 * Each row is handled inside its own try block, so an exception on one task is logged as a
	 * warning and the scan moves on to the next row. A DfException from the query itself is only
	 * logged. The collection is closed in the finally block in every case, and the method returns
	 * null whatever happened.
	 */
	public D2methodBean execute(IDfSession session, IDfSysObject job,
			Locale locale, ArgumentParser argumentParser) throws Exception
	{
		LOG.info("Running D2WFFollowUpTaskNotificationsMethod.execute...");

		// Picks queue items that are not deleted, not dequeued, not finished and not named with
		// the d2_pseudo prefix, and whose workflow has a runtime state below 4. It aliases stamp
		// and router_id so that handleFollowUpTask can read them by those names.
		StringBuilder dql = new StringBuilder(128);
		dql.append("select stamp as queue_item_id,");
		dql.append("  router_id as workflow_id, task_name, date_sent");
		dql.append(" from dmi_queue_item ");
		dql.append(" where delete_flag=false and dequeued_by is nullstring ");
		dql.append(" and task_state<>'finished' ");
		dql.append(" and not name like 'd2_pseudo%' ");
		dql.append(" and router_id in (select r_object_id from dm_workflow where r_runtime_state<4)");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

			// The session locales are read once and reused for every row to choose the
			// notification list, subjects and messages.
			List<String> locales = DfSessionUtil.getStringLocales(session);

			while (col.next())
			{
				LOG.info("=================== ***** Start Treatment **** ==================="); 
				try
				{
					handleFollowUpTask(session, col, locales);
				}
				catch (Exception de)
				{
					LOG.warn("{}", de);
				}
				LOG.info("=================== ***** End Treatment **** ==================="); 
			}
		}
		catch (DfException de)
		{
			LOG.error("{}", de);
		}
		finally
		{
			if (col != null)
				col.close();
		}

		return null;
	}

	/**
	 * Reads the current row of the open collection and must be called only while that row is
	 * positioned. It returns early, after an info log, at the first check that fails, so a skipped
	 * task leaves no audit behind. Exceptions from configuration, mail or repository calls
	 * propagate to execute, which logs them.
	 */
	private void handleFollowUpTask(IDfSession session, IDfCollection col, List<String> locales)
			throws DfException, SAXException, MessagingException
	{
		String taskName = col.getString("task_name");
		IDfId queueItemId = col.getId("queue_item_id"); 
		IDfTime taskStart = col.getTime("date_sent");
		 
		LOG.info(" Treatment of task : task_name [" + taskName + "], queue_item_id [" + queueItemId + "], date_sent ["
				+ taskStart.getDate() + "]."); 

		// The row may be stale by the time it is handled, so the object is fetched again. A
		// DfException or a null result both mean the item is gone and end handling quietly.
		IDfPersistentObject pObject = null;
		try
		{
			pObject = session.getObject(queueItemId);
		}
		catch (DfException e)
		{
			LOG.info("Stop treatment : Object does not exist any more. Task may be change state since requete.");
			return;
		}
		if (pObject == null)
		{
			LOG.info("Stop treatment : Object does not exist any more. Task may be change state since requete.");
			return;
		}
		else if (!(pObject instanceof IDfQueueItem))
		{
			LOG.info("Stop treatment : Not a queue item.");
			return;
		}

		IDfQueueItem queueItem = (IDfQueueItem) pObject;

		// Repeats the query filters against the fresh object. The name test uses contains, so a
		// name with d2_pseudo anywhere in it is skipped, not only a name that starts with it.
		if ((queueItem.getDequeuedBy() != null && !"".equals(queueItem.getDequeuedBy())) || "finished".equals(queueItem.getTaskState())
				|| queueItem.isDeleteFlag() || queueItem.getName().contains("d2_pseudo"))
		{
			LOG.info("Stop treatment : Task change state since request.");
			return;
		}

		ID2Workitem workItem = D2Workitem.getInstance(queueItem);

		if (workItem == null)
		{
			LOG.info("Stop treatment : No workitem associated to the queue item. Maybe task change state since requete.");
			return;
		}

		IDfWorkflow workflow = (IDfWorkflow) session.getObject(workItem.getWorkflowId());
		if (workflow == null)
		{
			LOG.info("Stop treatment : Workflow change state");
			return;
		}

		// A workflow without a tracker is not handled, because the config name, aliases and audit
		// trail all come from the tracker.
		if (D2cWorkflowTracker.getTrackerForWorkflow(workflow) == null)
		{
			LOG.info("Stop treatment : Not a D2 workflow");
			return;
		}

		List attachments = workItem.getPackagedSysObjects();
		if (attachments == null || attachments.size() == 0)
		{
			LOG.info("Stop treatment : Attached document(s) not found.");
			return;
		}

		// Only the first packaged object is used, both for dollar-value substitution and for
		// resolving extra recipients and delegates.
		IDfSysObject sysObject = (IDfSysObject) attachments.get(0);

		String activityName = workItem.getActivity().getObjectName();
		
		// Checked again after the workitem and attachments are loaded, in case the workflow was
		// terminated in the meantime.
		if (workflow.getRuntimeState() >= IDfWorkflow.DF_WF_STATE_TERMINATED)
		{
			LOG.info("Stop treatment : Workflow change state");
			return;
		}

      String wfConfigName = D2cWorkflowTracker.getTrackerForWorkflow(workflow).getWorkflowConfigName();

      ID2WorkflowConfig wfConfig = D2WorkflowConfig.getInstanceByName(session, wfConfigName);

		XmlNode configActivity = wfConfig.getActivityNodeByName(activityName);

		// The duration is counted in days, since it is added to the start with DAY_OF_MONTH. An
		// activity without the attribute is skipped entirely, not treated as zero.
		int taskDuration = 0;
		if (configActivity.hasAttribute("task_duration"))
		{
			taskDuration = configActivity.getIntAttribute("task_duration", 0);
		}	
		else
		{
			LOG.info("Stop treatment : Task doesn't have duration defined.");
			return;		
		}

		ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkItem(workItem.getWorkitem());

		// The list is looked up by the queue item's task name, not by the activity name read
		// above. When it is empty the loop does nothing and only the final log runs.
		List<D2WorkflowFollowUpNotification> wfNotifications = wfConfig.getFollowUpTaskNodeListByActivityName(taskName, locales);
		// Taken once, so every notification in this pass is compared against the same instant and
		// audited under the same day.
		Date today = Calendar.getInstance().getTime();
		for (D2WorkflowFollowUpNotification wfNotification : wfNotifications)
		{
			// When the audit holds a start date it replaces date_sent. The replacement carries
			// over to the following notifications of this task.
			IDfTime taskAuditedStartDate = D2cWorkflowFollowUpTaskAudit.getTaskStartDate(session, queueItem);
			if (taskAuditedStartDate != null)
			{
				taskStart = taskAuditedStartDate;
			}

			// Skips a notification for which isAudited reports a record, given this config, today
			// and the notification's encoded hash.
			if (D2cWorkflowFollowUpTaskAudit.isAudited(session, queueItem, wfConfig.getObjectName(), today, wfNotification.encodeHashCode()))
			{
				continue;
			}

			// Worked example: a task sent on day 1 at 09:00 with a duration of 10 is due on day 11
			// at 09:00. A delay of 3 moves the trigger to day 8 at 09:00, and the notification
			// fires on any pass at or after that moment. A negative delay would place the trigger
			// after the due date.
			int delay = wfNotification.getDelay();

			Calendar cal = Calendar.getInstance();
			cal.setTime(taskStart.getDate());

			cal.add(Calendar.DAY_OF_MONTH, taskDuration);
			Date taskDateEnd = cal.getTime();

			cal = Calendar.getInstance();
			cal.setTime(taskDateEnd);

			cal.add(Calendar.DAY_OF_MONTH, -delay);

			if (today.compareTo(cal.getTime()) >= 0)
			{
				boolean clean = false;
				// Task owner, supervisor and other recipients are each independent flags, so one
				// notification may mail all three groups. Duplicates are only removed inside a
				// single sendMail call.
				if (wfNotification.isTaskOwner())
				{
					sendMail(session, sysObject, locales, queueItem.getName(), wfNotification, workItem, workflow, tracker);
				}
				if (wfNotification.isSupervisor())
				{
					sendMail(session, sysObject, locales, queueItem.getSupervisorName(), wfNotification, workItem, workflow, tracker);
				}
				if (wfNotification.hasRecipientOther())
				{
					List<String> resultList = wfNotification.getRecipientName(sysObject, tracker);

					for (int i = 0; i < resultList.size(); i++)
					{
						String recipientName = resultList.get(i);

						if (!StringUtil.isNullOrEmpty(recipientName))
						{
							sendMail(session, sysObject, locales, recipientName, wfNotification, workItem, workflow, tracker);
						}
					}
				}
				// Any action runs after all mails for this notification are sent, so recipients
				// are told before the task is completed, delegated or aborted.
				if (!StringUtil.isNullOrEmpty(wfNotification.getAction()))
				{
					clean = handleActions(session, sysObject, wfNotification, workItem, queueItem);
				}
				// A true result from the action calls clean instead of writing a follow-up audit.
				// With no action, or an action that returns false, the audit is always written.
				if (clean)
				{
					D2cWorkflowFollowUpTaskAudit.clean(session);
				}
				else
				{
					D2cWorkflowFollowUpTaskAudit.audit(session, queueItem.getItemId(), taskName, wfConfigName, wfNotification, taskStart);
				}
			}
		}
		// Reached only after the loop, so it adds a log line and has no effect on processing.
		if (wfNotifications.size() == 0)
		{
			LOG.info("No treatment : there isn't notifications configuration."); 
			return;
		}

	}

	/**
	 * Turns one name into mail recipients and sends to each of them. A group is expanded to its
	 * member users. A single user gets their own address, and the d2_mail_manager address is
	 * replaced by the performer alias value from findEmail. A name with no user is parsed as a raw
	 * address. Subject and body are built first from the session locales. For a user whose
	 * preferred default language has a subject in this notification, both are rebuilt in that
	 * language. Each successful send writes a d2_workflow_auto_sent_mail entry to the tracker
	 * audit trail.
	 */
	public void sendMail(IDfSession session, IDfSysObject sysObject, List<String> locales, String userName, D2WorkflowFollowUpNotification wfNotification, ID2Workitem workItem, IDfWorkflow workflow, ID2cWorkflowTracker tracker) throws DfException, MessagingException
	{

		ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
		MailSender mailSender = mailConfig.getMailSender();
		
		List<InternetAddress> listInternetAddresses = new ArrayList<InternetAddress>();

		IDfUser user = session.getUser(userName);

		String mailSubject = wfNotification.getSubject(locales);
		mailSubject = replaceJoker(session, mailSubject, sysObject);

		String mailObject = wfNotification.getMessage(locales);
		mailObject = replaceJoker(session, mailObject, sysObject);
		// Only the body passes through protectParams. The subject gets the dollar substitution
		// alone.
		mailObject = D2ProtectParams.protectParams(mailObject);
			
		if (user != null)
		{
			if (user.isGroup())
			{
				// A member whose user lookup or address parsing fails is silently skipped, and the
				// remaining members still get mail.
				List groupList = DfUserUtil.getAllUsersNames(session, userName);
				
				List destinataires = new ArrayList();
				for (int iGrp = 0; iGrp < groupList.size(); ++iGrp)
				{
					InternetAddress address = null;
					try
					{
						// user is reassigned to the current member, so the preference lookup below
						// reads that member's preferences, not the group's.
						user = session.getUser((String) groupList.get(iGrp));
						address = new InternetAddress(user.getUserAddress());
					}
					catch (AddressException e)
					{
					}
					catch (DfException e)
					{
					}
					if ((address != null) && (!listInternetAddresses.contains(address))) {
						listInternetAddresses.add(address);
						
						// A member with no preferences object, or with an empty language, receives
						// the locale-based subject and body built above.
						String language = null;
						try
						{
							ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, user.getUserName());
							language = userPreference.getDefaultLanguage();
						}
						catch (C6ObjectNotFoundByNameException e)
						{
						}
						
						boolean sent;
						// A user's preferred default language that is one of the notification's
						// locales overrides the session locales for both subject and body.
						if ((language != null) && (!"".equals(language)) && (wfNotification.getSubject(language) != null)) {
							String userMailObject = wfNotification.getMessage(language);
							userMailObject = replaceJoker(session, userMailObject, sysObject);
							userMailObject = D2ProtectParams.protectParams(userMailObject);
							sent = sendMessage(session, mailSender, replaceJoker(session, wfNotification.getSubject(language), sysObject), userMailObject, address, mailConfig.getFromInternetAddress());
						}
						else {
							sent = sendMessage(session, mailSender, mailSubject, mailObject, address, mailConfig.getFromInternetAddress());
						}
						destinataires.add(address);
						if (sent)
							DfAuditTrailEx.create(tracker, "d2_workflow_auto_sent_mail", "", address.getAddress(), "", null, null, null, workItem.getActivity().getObjectName());
					}
				}
			}
			else
			{
				InternetAddress address = null;
				try
				{
					address = new InternetAddress(user.getUserAddress());
					// The mail-manager address stands for the task performer. If findEmail
					// resolves nothing, the address becomes null and no mail is sent to this user.
					if ("d2_mail_manager".equals(address.getAddress()))
					{
						String sUserAddress = findEmail(workItem, workflow);
						if (sUserAddress != null) {
							address = new InternetAddress(sUserAddress);
						} else {
							address = null;
						}
					}
				}
				catch (AddressException e)
				{
				}
				if ((address != null) && (!listInternetAddresses.contains(address))) {
					listInternetAddresses.add(address);
					
					String language = null;
					try
					{
						ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, user.getUserName());
						language = userPreference.getDefaultLanguage();
					}
					catch (C6ObjectNotFoundByNameException e)
					{
					}
					
					boolean sent;
					if ((language != null) && (!"".equals(language)) && (wfNotification.getSubject(language) != null)) {
						mailObject = wfNotification.getMessage(language);
						mailObject = replaceJoker(session, mailObject, sysObject);
						mailObject = D2ProtectParams.protectParams(mailObject);
						sent = sendMessage(session, mailSender, replaceJoker(session, wfNotification.getSubject(language), sysObject), mailObject, address, mailConfig.getFromInternetAddress());
					}
					else {
						sent = sendMessage(session, mailSender, mailSubject, mailObject, address, mailConfig.getFromInternetAddress());
					}
					if (sent)
						DfAuditTrailEx.create(tracker, "d2_workflow_auto_sent_mail", "", address.getAddress(), "", null, null, null, workItem.getActivity().getObjectName());
				}
			}
		}
		else
		{
			// A raw address has no user preferences, so it always receives the locale-based
			// subject and body.
			InternetAddress address = null;
			try
			{
				address = new InternetAddress(userName);
			}
			catch (AddressException e)
			{
			}
			
			if ((address != null) && (!listInternetAddresses.contains(address))) {
				listInternetAddresses.add(address);
				if (sendMessage(session, mailSender, mailSubject, mailObject, address, mailConfig.getFromInternetAddress()))
					DfAuditTrailEx.create(tracker, "d2_workflow_auto_sent_mail", "", address.getAddress(), "", null, null, null, workItem.getActivity().getObjectName());
			}
		}

	}

	/**
	 * Resolves the performer of the current activity to a mail value through the workflow
	 * tracker's aliases. The performer must start with the percent sign. For example, %reviewer is
	 * looked up as the alias reviewer, and that alias's single value is returned. It returns null
	 * when the tracker lookup fails, there is no tracker, the performer is not an alias, or the
	 * alias is missing. It can also return an empty string, which is only logged here.
	 */
	private String findEmail(ID2Workitem workItem, IDfWorkflow workflow) throws DfException
	{
		ID2cWorkflowTracker workflowTracker = null;
		try
		{
			workflowTracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
		}
		catch (DfException e)
		{
			this.LOG.info(e.getMessage());
			return null;
		}
		if (workflowTracker == null)
		{
			this.LOG.info("Workflow tracker not found.");
			return null;
		}

		String sUserMail = null;
		String sPerformer = workItem.getActivity().getPerformerName();
		if (!sPerformer.startsWith("%"))
		{
			LOG.info("ERROR : User destination is not an alias.");
			return null;
		}
		sPerformer = sPerformer.substring(1);

		LOG.info("Mail recipient is an alias : {}", sPerformer);

		LOG.info("Resolving alias ...");

		D2WorkflowAliasValue aliasValue = workflowTracker.getTrackerAlias(sPerformer);
		if (aliasValue != null)
		{
			LOG.info("alias found : {}", aliasValue.getSingleValue());
			sUserMail = aliasValue.getSingleValue();
		}
		else
		{
			LOG.error("ERROR : Alias value '{}' not found.", sPerformer);
		}

		if ((sUserMail == null) || (sUserMail.length() == 0))
		{
			LOG.info("User address not found for performer :" + sPerformer);
		}

		return sUserMail;
	}

	/**
	 * Object attribute values are substituted before session aliases, so an alias marker produced
	 * by an attribute value is still expanded in the second pass.
	 */
	private String replaceJoker(IDfSession session, String message, IDfPersistentObject sysObject) throws DfException
	{
		message = D2Util.replaceDollarValue(message, sysObject);

		message = DfUtilEx.replaceDollarAlias(message, session, false);

		return message;
	}

	/**
	 * Applies one more session-level dollar substitution before building the message. Any
	 * exception while preparing or sending is logged and turned into false, so callers write the
	 * sent-mail audit only for messages that were handed to the sender without error.
	 */
	private boolean sendMessage(IDfSession session, MailSender mailSender, String mailSubject, String mailObject, InternetAddress addressTo, InternetAddress addressFrom) throws DfException
	{
		// Message
		MailMessage msg = new MailMessage();
		msg.setFrom(addressFrom);

		try
		{
			mailSubject = D2Util.replaceDollarValue(mailSubject, session);
			mailObject = D2Util.replaceDollarValue(mailObject, session);

			msg.setTo(addressTo);
			msg.setSubject(mailSubject);
			msg.setContent(mailObject, true);

			mailSender.sendMessage(msg);
			
			LOG.info("Send mail To : {}", addressTo);
			LOG.info("Subject : {}", mailSubject);
			LOG.info("Content : {}", mailObject);
			LOG.info("--------");
			return true;
		}
		catch (Exception e)
		{
			LOG.error("{}", e);
			return false;
		}	
	}

	/**
	 * Chooses the action by an exact, case-sensitive match on its name. It returns true for
	 * Validate, Reject and Abort, and for Delegate only when the delegate differs from the current
	 * owner and the delay is zero. For Execute and for unknown names it returns false, so the
	 * caller records the follow-up audit.
	 */
	private boolean handleActions(IDfSession session, IDfSysObject sysObject,
			D2WorkflowFollowUpNotification wfNotification,
			ID2Workitem d2WorkItem,
			IDfQueueItem queueItem) throws DfException
	{
		ID2cWorkflowTracker tracker = D2cWorkflowTracker
				.getTrackerForWorkItem(d2WorkItem.getWorkitem());
		boolean clean = false;
		
		if (wfNotification.getAction().equals("Validate"))
		{
			LOG.info("Action Validate on task {}.", queueItem.getName());
			
			// The item is acquired in the owner's name before it is completed, unless it is
			// already acquired.
			if (!d2WorkItem.getQueueItem().getTaskState().equals("acquired")) {
				d2WorkItem.acquire(queueItem.getName());
				DfAuditTrailEx.create(tracker,
						"d2_workflow_auto_acquired_task", "", "", "", null,
						null, null, d2WorkItem.getActivity()
								.getObjectName());
			}

			IDfList forwardActivitiesList = d2WorkItem
					.getForwardActivities();

			// Only the first forward activity is selected as output. If there are none, no output
			// is set and the item is still completed.
			IDfList outputActivityList = new DfList();
			if ((forwardActivitiesList != null)
					&& (forwardActivitiesList.getCount() > 0)) {
				outputActivityList.append(forwardActivitiesList.get(0));
				d2WorkItem.setOutputByActivities(outputActivityList);
			}
			// Validate audits before completing the item, whereas Reject completes first and
			// audits afterwards.
			auditEvent(tracker, d2WorkItem, "d2_workflow_auto_forwarded_task", "",
					"", "", "", d2WorkItem.getActivity()
							.getObjectName());
			LOG.info("Change state done.");
			d2WorkItem.complete(queueItem);
			clean = true;
		} else if (wfNotification.getAction().equals("Reject"))
		{
			LOG.info("Action Reject on task {}.", queueItem.getName());
			
			if (!d2WorkItem.getQueueItem().getTaskState().equals("acquired")) {
				d2WorkItem.acquire(queueItem.getName());
			}
			
			IDfList rejectActivitiesList = d2WorkItem
					.getRejectActivities();

			if ((rejectActivitiesList != null)
					&& (rejectActivitiesList.getCount() > 0)) {
				IDfList outputActivityList = new DfList();

				outputActivityList.append(rejectActivitiesList.get(0));
				d2WorkItem.setOutputByActivities(outputActivityList);
			}
			
			d2WorkItem.complete(queueItem);
			auditEvent(tracker, d2WorkItem, "d2_workflow_auto_rejected_task", "", "",
					"", "", d2WorkItem.getActivity()
							.getObjectName());
			LOG.info("Change state done.");
			clean = true;
		} else if (wfNotification.getAction().equals("Delegate"))
		{
			String sUserOld = queueItem.getName();
			String sUser = wfNotification.getDelegateName(sysObject, tracker);

			LOG.info("Action delegate from {}, to {}.", sUserOld, sUser);

			// When the delegate equals the current owner nothing changes and clean stays false, so
			// the follow-up audit is written.
			if (sUserOld.equals(sUser))
			{
				LOG.info("It's the same user, Action Delegate Abort");
			} else
			{
				if (!d2WorkItem.getQueueItem().getTaskState().equals("acquired"))
				{
					d2WorkItem.acquire(queueItem.getName());					
				}
				
				// Only a zero-delay delegation clears the follow-up audit. A delegation with a
				// delay leaves clean false, so it is audited.
				if (wfNotification.getDelay() == 0) {
					clean = true;
				}
				d2WorkItem.delegateTask(sUserOld, sUser);

				if (tracker != null) {

					String performer = d2WorkItem.getActivity()
							.getPerformerName();

					// Only an alias performer is updated. A list alias that does not yet hold the
					// new user has the old user swapped for the new one, and every other alias is
					// overwritten with the new user alone. Either way the tracker is saved and its
					// aliases are pushed to the workflow alias set.
					if ((performer != null) && (performer.startsWith("%"))) {
						performer = performer.substring(1);
						D2WorkflowAliasValue aliasValue = tracker.getTrackerAlias(performer);
						
						if (aliasValue == null) {
							LOG.info("Alias value '{}' not found.", performer);
						} else if ((aliasValue.isListValue())
								&& (!aliasValue.contains(sUser))) {
							aliasValue.replace(sUserOld, sUser);
							tracker.updateTrackerAlias(performer, aliasValue);
							tracker.save();
							tracker.updateWorkflowAliasSet();
						} else {
							aliasValue.setValue(sUser);
							tracker.updateTrackerAlias(performer, aliasValue);
							tracker.save();
							tracker.updateWorkflowAliasSet();
						}
					}
					auditEvent(tracker, d2WorkItem, "d2_workflow_auto_delegated_task",
							d2WorkItem.getActivity().getObjectName(), "",
							sUserOld, sUser, d2WorkItem.getActivity()
									.getObjectName());

				}
				LOG.info("Delegate done.");
			}
		}else if (wfNotification.getAction().equals("Execute"))
		{
			LOG.info("Action Execute Method ", wfNotification.getMethodeName());
			// Runs the named method against the queue item's item id. clean stays false, so the
			// follow-up is audited afterwards.
			applyMethod(session, queueItem.getItemId(), wfNotification.getMethodeName());
		}else if (wfNotification.getAction().equals("Abort"))
		{
			LOG.info("Action Abort workflow ");
			
			// Aborts through the workflow configuration and returns true, so the caller calls
			// clean instead of writing a follow-up audit.
			D2WorkflowConfig.abortWorkflow(d2WorkItem.getWorkflow(), d2WorkItem.getActivity().getObjectName());
			auditEvent(tracker, d2WorkItem, "d2_workflow_auto_aborted", "",
					"", "", "", d2WorkItem.getActivity()
							.getObjectName());
			clean = true;
			LOG.info("Workflow aborted");
		}
		else
		{
			LOG.info("Unknow Action : {}", wfNotification.getAction());
		}
		return clean;
	}
	
	/**
	 * Starts a repository method through DO_METHOD. It finds the dm_method by name and passes the
	 * standard arguments followed by -id and the given id. It throws DfException when the method
	 * is not found or when the apply result has no row. The collection is closed in every case.
	 */
	public void applyMethod(IDfSession session, IDfId ID, String methodName) throws DfException
	{
		IDfCollection col = null;
		try
		{
			// Quotes are doubled so the name cannot break out of the DQL literal
			IDfSysObject method = (IDfSysObject)session.getObjectByQualification("dm_method where object_name='" + String.valueOf(methodName).replace("'", "''") + "'");
			if (method == null)
				throw new DfException("Method not found :" + methodName);
			// SAVE_RESULTS is the inverse of launch_async, so results are saved only for a method
			// run synchronously.
			boolean isLaunchAsync = method.getBoolean("launch_async");
			IDfList listParms = new DfList();
			IDfList listTypes = new DfList();
			IDfList listVals = new DfList();
			listParms.appendString("METHOD");
			listParms.appendString("SAVE_RESULTS");
			listParms.appendString("ARGUMENTS");
			listTypes.appendString("S");
			listTypes.appendString("B");
			listTypes.appendString("S");
			listVals.appendString(methodName);
			listVals.appendString(DfUtil.toString(!isLaunchAsync));

			StringBuffer bufferArguments = new StringBuffer(512);

			bufferArguments.append(D2Method.getStandardArguments(session));

			bufferArguments.append(' ');

			bufferArguments.append("-id");
			bufferArguments.append(' ');
			bufferArguments.append(ID);

			listVals.appendString(bufferArguments.toString());
			col = session.apply(null, "DO_METHOD", listParms, listTypes, listVals);
			if (!col.next())
				throw new DfException("Launch failed for method :" + methodName);
		}
		finally
		{
			if (col != null)
				col.close();
		}
	}
	
	/**
	 * When the activity's audit_response option is on, which is its default, the D2 audit
	 * configuration for the event is applied to every packaged document. The tracker audit-trail
	 * entry is written afterwards in every case, with the first four arguments passed through
	 * unchanged.
	 */
	private void auditEvent(ID2cWorkflowTracker tracker, ID2Workitem d2WorkItem, String eventName, String arg1, String arg2, String arg3, String arg4, String eventSource) throws DfException {
		ID2WorkflowConfig wfConfig = tracker.getWorkflowConfig();
		
		boolean bAuditResponse = wfConfig.getActivityConfigOption(d2WorkItem.getActivity().getObjectName(), "audit_response", true);
		if (bAuditResponse) {
			List workDocs = d2WorkItem.getPackagedSysObjects();
			for (int iDoc = 0; iDoc < workDocs.size(); ++iDoc)
			{
				IDfPersistentObject perObj = (IDfPersistentObject)workDocs.get(iDoc);
				D2AuditConfig.apply(perObj, eventName, "", "", "", null, eventSource);
			}
		}
		DfAuditTrailEx.create(tracker, eventName, arg1, arg2, arg3, arg4, null, null, eventSource);
	}

}
