package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.Date;

/**
 * D2SysObject recording the mails received through POP3 for workflow work items.
 */
public class D2cWorkflowPopHistory extends D2SysObject implements ID2cWorkflowPopHistory
{
	/**
	 * Records a received mail, or marks an existing matching record as already received.
	 * 
	 * @param session session to be used to make queries
	 * @param mailUID the POP3 mail UID
	 * @param mailDate the POP3 mail sent date
	 * @param workItemId the work item corresponding to the mail
	 * @param mailAddress the mail address the mail was received for
	 * 
	 * @return true if a record with the same UID, sent date, work item and address already exists
	 * 
	 * @throws DfException
	 */
	public static boolean receiveMail(IDfSession session, String mailUID,Date mailDate, IDfId workItemId, final String mailAddress) throws DfException
	{
		// The query filters on UID only; work item, sent date and address are compared below, and
		// the first full match ends the scan. A match is returned as true, and
		// mail_already_received is saved only when it was not already set. With no match, a new
		// record with the flag false is created and false is returned.
		boolean mailAlreadyExists = false;
		String dql = "select * from " + "d2c_wf_pop_history"
			   + " where " + "mail_uid" + "='" + StringUtil.escapeQuote(mailUID) + "'";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while( col.next() )
			{
				IDfId tmpId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				IDfId tmpWorkItemId = col.getId("work_item_id");
				Date tmpDate = col.getTime("mail_sent_date").getDate();
				boolean tmpExisting = col.getBoolean("mail_already_received");
				String tmpAddress = col.getString("mail_address");
				if ( tmpWorkItemId.equals(workItemId) && tmpDate.equals(mailDate) && tmpAddress.equals(mailAddress) )
				{
					mailAlreadyExists = true;
					// Skips the fetch and save when the record is already flagged, so a repeated
					// duplicate writes nothing.
					if ( !tmpExisting )
					{
						ID2cWorkflowPopHistory record = (ID2cWorkflowPopHistory)session.getObject(tmpId);
						record.setMailAlreadyReceived(true);
						record.save();
					}
					break;
				}
			}
			if ( !mailAlreadyExists )
			{
				ID2cWorkflowPopHistory record = (ID2cWorkflowPopHistory)session.newObject("d2c_wf_pop_history");
				record.setMailAlreadyReceived(false);
				record.setMailUID(mailUID);
				record.setMailSentDate(mailDate);
				record.setWorkItemId(workItemId);
				record.setMailAddress(mailAddress);
				record.save();
			}
			// Returning inside try still closes the collection in finally.
			return mailAlreadyExists;
		}
		finally
		{
			if (col != null)
			{
				col.close();
			}
		}
	}
	
	@Override
	public Date getMailSentDate() throws DfException
	{
		return getTime("mail_sent_date").getDate();
	}

	@Override
	public String getMailUID() throws DfException
	{
		return getString("mail_uid");
	}

	@Override
	public IDfId getWorkItemId() throws DfException
	{
		return getId("work_item_id");
	}
	
	@Override
	public boolean isMailAlreadyReceived() throws DfException
	{
		return getBoolean("mail_already_received");
	}
	@Override
	public void setMailAlreadyReceived(boolean mailAlreadyReceived) throws DfException
	{
		setBoolean("mail_already_received", mailAlreadyReceived);
	}
	
	@Override
	public void setMailSentDate(Date mailSentDate) throws DfException
	{
		// The Date is stored as DfTime, and getMailSentDate converts it back to a Date.
		setTime("mail_sent_date", new DfTime(mailSentDate));
		
	}

	@Override
	public void setMailUID(String mailUID) throws DfException
	{
		setString("mail_uid", mailUID);
		
	}

	@Override
	public void setWorkItemId(IDfId workItemId) throws DfException
	{
		setId("work_item_id", workItemId);
		
	}
	
	@Override
	public String getMailAddress() throws DfException
	{
		return getString("mail_address");
	}
	
	@Override
	public void setMailAddress(String mailAddress) throws DfException
	{
		setString("mail_address", mailAddress);
	}
	
	
	/**
	 * @see com.emc.d2.api.D2SysObject#save()
	 */
	@Override
	public void save() throws DfException
	{
		// Same order as the other audit objects: link before the first save, then set the default
		// ACL.
		linkIfNew("d2c_wf_pop_history");
		super.save();
		D2Config.setDefaultACL(this);
	}
}
