/*
 * Deletes old rows of d2c_wf_pop_history, after first mailing the administrator a report of the
 * rows marked as already received. Arguments come from the job object when one is given, and from
 * the argument parser otherwise. sendMailToAdmin reads the received rows, fetches the accept and
 * reject inboxes, matches each row to an inbox message by UID and builds a localized report.
 * cleanMails then runs a DQL delete filtered by age in months and, unless full purge is set, by
 * mail_already_received=false.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailReceiver;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ClassUtil;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

/**
 * This Method cleans the history table used by external mail task sender
 *
 * Job arguments :<br/>
 *
 * -month_offset : cleaning entries older than current month minus this parameter. Default = 1
 * -full_purge (optional) : if true, all the entries will be deleted, otherwise only the entries where mail has not been received<br/>
 *
 */

public class D2WFCleanPopHistoryMethod implements ID2Method
{

	/**
	 * Default 1: rows whose sent date is at least this many months before today (by DQL datediff)
	 * are deleted.
	 */
	public static final String ARG_MONTH_OFFSET = "-month_offset";
	/**
	 * Default false, which removes only rows not yet received; true drops that filter.
	 */
	public static final String ARG_FULL_PURGE = "-full_purge";

	private static final Logger LOG = C6Logger.getAPILogger(D2WFCleanPopHistoryMethod.class.getName());

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
	{
		// === ARGUMENTS ===
		int monthOffset = 1;
		boolean fullPurge = false;

		// A job object takes precedence; parser values are used only for a direct call without a
		// job.
		if (job != null)
		{
			monthOffset = DfJobEx.getJobArgumentInt(job, ARG_MONTH_OFFSET, 1);
			fullPurge = DfJobEx.getJobArgumentBoolean(job, ARG_FULL_PURGE, false);
		}
		else
		{
			monthOffset = argumentParser.getIntArgument(ARG_MONTH_OFFSET, 1);
			fullPurge = argumentParser.getBooleanArgument(ARG_FULL_PURGE, false);
		}

		// The report runs before the delete and ignores the month offset, so it lists every row
		// marked received, whatever its age.
		sendMailToAdmin(session, locale);

		cleanMails(session, monthOffset, fullPurge);
		return null;
	}//end execute

	private static void sendMailToAdmin(IDfSession session, Locale locale) throws DfException
	{
		//get mails already received which will be cleared
		String dql = "select * from d2c_wf_pop_history where mail_already_received=true";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		// Local holder for one history row; the needed columns are copied out so that the
		// collection can be closed before any mail work.
		class BeanMail
		{
			public String UID;
			public String address;
			public Date sentDate;
		}
		;

		ArrayList<BeanMail> mailsToDelete = new ArrayList<BeanMail>();

		try
		{
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_QUERY);
			while (col.next())
			{
				BeanMail tmpMail = new BeanMail();
				tmpMail.address = col.getString("mail_address");
				tmpMail.UID = col.getString("mail_uid");
				// The repository time is converted to java.util.Date, which the report later
				// appends through its toString.
				tmpMail.sentDate = col.getTime("mail_sent_date").getDate();
				mailsToDelete.add(tmpMail);
			}
		}
		finally
		{
			// Closing in finally frees the collection even if reading a row throws.
			if (col != null)
				col.close();
		}

		// When no received rows exist, no inbox is read and no mail is sent.
		if (mailsToDelete.size() > 0)
		{
			//send mail to admin

			ID2MailConfig mailConfig = D2MailConfig.getInstance(session);

			String acceptAddress = mailConfig.getAddressForAccept();
			MailMessage[] acceptMessages = null;
			try
			{
				MailReceiver acceptMailReceiver = mailConfig.getMailReceiverForAccept();
				acceptMessages = acceptMailReceiver.getMessages();
			}
			catch (Exception e)
			{
				// A failed inbox read is logged and leaves the array null; getMessageWithUID then
				// matches nothing, so that report section holds only its header.
				acceptMessages = null;
				LOG.error("Error while fetching accept inbox messages", e);
			}

			String rejectAddress = mailConfig.getAddressForReject();
			MailMessage[] rejectMessages = null;
			try
			{
				MailReceiver rejectMailReceiver = mailConfig.getMailReceiverForReject();
				rejectMessages = rejectMailReceiver.getMessages();
			}
			catch (Exception e)
			{
				rejectMessages = null;
				LOG.error("Error while fetching reject inbox messages", e);
			}

			//Get the bundle
			String bundleName = "strings.methods." + ClassUtil.getBaseClassName(D2WFCleanPopHistoryMethod.class);
			// The bundle name is strings.methods. plus the base class name, resolved for the given
			// locale; it supplies mail_body and mail_subject.
			MultiResourceBundle bundle = MultiResourceBundle.getBundle(bundleName, locale);

			//find mail UID
			StringBuilder sb = new StringBuilder(bundle.getString("mail_body"));
			sb.append("\n").append("\n");

			sb.append(acceptAddress).append(" : ").append("\n");

			// A row whose address equals the accept address adds a line such as "-<sent date> :
			// <subject> (UID:<uid>)" only if the accept inbox still holds a message with that UID;
			// other rows are omitted silently.
			for (int i = 0; i < mailsToDelete.size(); i++)
			{
				BeanMail tmpMail = mailsToDelete.get(i);
				if (acceptAddress.equals(tmpMail.address))
				{
					MailMessage message = getMessageWithUID(tmpMail.UID, acceptMessages);
					if (message != null)
					{
						sb.append("-").append(tmpMail.sentDate).append(" : ").append(message.getSubject()).append(" (UID:").append(tmpMail.UID).append(")").append("\n");
					}
				}
			}

			// The reject section repeats the same matching against the reject address and the
			// reject inbox.
			sb.append("\n").append(rejectAddress).append(" : ").append("\n");

			for (int i = 0; i < mailsToDelete.size(); i++)
			{
				BeanMail tmpMail = mailsToDelete.get(i);
				if (rejectAddress.equals(tmpMail.address))
				{
					MailMessage message = getMessageWithUID(tmpMail.UID, rejectMessages);
					if (message != null)
					{
						sb.append("-").append(tmpMail.sentDate).append(" : ").append(message.getSubject()).append(" (UID:").append(tmpMail.UID).append(")").append("\n");
					}
				}
			}

			String adminAddress = mailConfig.getAdminAddress();
			MailMessage msg = null;
			// With no admin address configured, msg stays null and nothing is sent.
			if ((adminAddress != null) && (adminAddress.length() > 0))
			{
				try
				{
					msg = new MailMessage();
					msg.setTo(new InternetAddress(adminAddress));
					InternetAddress fromAddress = mailConfig.getFromInternetAddress();
					// The sender falls back to the admin address when the configured from address
					// is missing or has an empty address.
					if ((fromAddress == null) || (fromAddress.getAddress() == null) || (fromAddress.getAddress().length() == 0))
					{
						fromAddress = new InternetAddress(adminAddress);
					}

					msg.setFrom(fromAddress);

					msg.setReplyTo(new String[]{"noreply"});

					msg.setContent(sb.toString(), false);

					msg.setSubject(bundle.getString("mail_subject"));
				}
				catch (Exception e)
				{
					// Any failure while building the message, such as an invalid address, drops
					// the message instead of aborting the job.
					LOG.error("Error while preparing mail to admin", e);
					msg = null;
				}
			}

			if (msg != null)
			{

				MailSender senderMsg = mailConfig.getMailSender();
				try
				{
					senderMsg.sendMessage(msg);
				}
				catch (MessagingException e)
				{
					// Send failures are logged and swallowed, so cleanMails still runs afterwards.
					LOG.error("Error while sending mail to admin", e);
				}
			}
		}
	}

	/**
	 * Linear search that compares the stored UID with the one regenerated from each message by
	 * D2WFReceiveTaskMailMethod.generateMailUID; it returns the first match, or null when the UID
	 * or array is null or nothing matches.
	 */
	private static MailMessage getMessageWithUID(String mailUID, MailMessage[] messages)
	{
		MailMessage message = null;
		if ((mailUID != null) && (messages != null))
		{
			for (int i = 0; i < messages.length; i++)
			{
				if (mailUID.equals(D2WFReceiveTaskMailMethod.generateMailUID(messages[i])))
				{
					return messages[i];
				}
			}
		}
		return message;
	}

	private static void cleanMails(IDfSession session, int monthOffset, boolean fullPurge) throws DfException
	{
		// monthOffset is concatenated into the DQL as an int; for example, offset 1 with full
		// purge off deletes non-received rows at least one month old by datediff and keeps
		// received ones.
		String dql = "delete d2c_wf_pop_history objects where datediff(month,mail_sent_date,date(today))>=" + monthOffset + (fullPurge ? "" : " and mail_already_received=false");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		int deletedCount = 0;

		try
		{
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_QUERY);
			// The delete yields one row whose objects_deleted column holds the count; only that
			// row is read, and the count stays 0 if none is returned.
			if (col.next())
			{
				deletedCount = col.getInt("objects_deleted");
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}

		LOG.info("deleted history count : " + deletedCount + (fullPurge ? " (full purge)" : ""));
	}

}
