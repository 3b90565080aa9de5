/*
 * Names the repository type and attributes of a mailing audit record, which links an audited
 * object id, a document set and a mailing config name to an audit date.
 */
package com.emc.d2.api.config.modules.mailing;

import com.documentum.fc.common.DfException;

public interface ID2cMailingAudit
{
	public static final String D2C_MAILING_AUDIT = "d2c_mailing_audit";
	public static final String AUDITED_ID = "audited_id";
	public static final String DOCUMENT_SET = "document_set";
	public static final String MAILING_CONFIG = "mailing_config";
	public static final String AUDIT_DATE = "audit_date";

	/**
	 * Save D2cMailingAudit object.
	 * 
	 * @throws DfException
	 */
	public void save() throws DfException;

}
