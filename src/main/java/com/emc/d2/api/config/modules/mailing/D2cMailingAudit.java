package com.emc.d2.api.config.modules.mailing;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

/**
 * Records that a mailing config has sent a document set for one object. It is used to avoid
 * sending it again.
 */
public final class D2cMailingAudit
		extends D2SysObject
		implements ID2cMailingAudit
{


	/**
	 * Is the mailing config and document set of audited object has already be sent?
	 * 
	 * @param pSession - session.
	 * @param pAuditedId - the r_object_id of audited object.
	 * @param pDocumentSet - the document set name.
	 * @param pMailingConfig - the name of the concerned mailing config.
	 * @return true if the mailing config and document set has already be sent to pMailingConfig.
	 * @throws DfException
	 */
	public static boolean isAudited(
			IDfSession pSession,
			IDfId pAuditedId,
			String pDocumentSet,
			String pMailingConfig)
			throws DfException
	{
		boolean ret;
		StringBuffer qualification = new StringBuffer();
		// The names are quoted as DQL string literals, so they pass through escapeQuote. The id is
		// appended in its string form.
		qualification.append(D2C_MAILING_AUDIT);
		qualification.append(" where ");
		qualification.append(AUDITED_ID);
		qualification.append(" = '");
		qualification.append(pAuditedId);
		qualification.append("' and ");
		qualification.append(DOCUMENT_SET);
		qualification.append(" = '");
		qualification.append(StringUtil.escapeQuote(pDocumentSet));
		qualification.append("' and ");
		qualification.append(MAILING_CONFIG);
		qualification.append(" = '");
		qualification.append(StringUtil.escapeQuote(pMailingConfig));
		qualification.append("'");
		// A null id means no matching audit entry exists.
		ret = !pSession.getIdByQualification(qualification.toString()).isNull();
		return ret;
	}

	/**
	 * Audit mail sending. Should be called after sending a mail.
	 * 
	 * @param pSession - session.
	 * @param pAuditedId - the r_object_id of audited object.
	 * @param pDocumentSet - the document set name.
	 * @param pMailingConfig - the name of the concerned mailing config.
	 * @throws DfException
	 */
	public static void audit(
			IDfSession pSession,
			IDfId pAuditedId,
			String pDocumentSet,
			String pMailingConfig)
			throws DfException
	{
		// No duplicate check is made here. Calling this twice for the same triple stores two
		// entries. The date is the current time.
		IDfPersistentObject mailingAudit = pSession.newObject(D2C_MAILING_AUDIT);
		mailingAudit.setId(
				AUDITED_ID,
				pAuditedId);
		mailingAudit.setString(
				DOCUMENT_SET,
				pDocumentSet);
		mailingAudit.setString(
				MAILING_CONFIG,
				pMailingConfig);
		mailingAudit.setTime(
				AUDIT_DATE,
				new DfTime());
		mailingAudit.save();
	}

	/**
	 * Clean useless mailing audit entries.
	 * 
	 * @param pSession - session.
	 * @throws DfException
	 */
	public static void clean(IDfSession pSession) throws DfException
	{
		// Deletes entries whose audited object no longer exists in any version. (all) includes
		// non-current versions, so an entry stays while any version of the object remains.
		String dql = "delete " + D2C_MAILING_AUDIT + " objects where " + AUDITED_ID + " not in (select r_object_id from "
				+ "dm_sysobject"
				+ " (all) where r_object_id in (select " + AUDITED_ID + " from " + D2C_MAILING_AUDIT + "))";
		IDfCollection col = null;
		IDfQuery query = new DfQuery();
		try
		{
			query.setDQL(dql);
			// The result row is read once and ignored, and nothing is returned.
			col = query.execute(
					pSession,
					IDfQuery.DF_QUERY);
			col.next();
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
	public void save() throws DfException
	{
		linkIfNew(D2C_MAILING_AUDIT);
		super.save();
		// The ACL is applied after super.save(), so it is set on an object that already exists in
		// the repository.
		D2Config.setDefaultACL(this);
	}

}
