/*
 * Stores the mail attachment settings in one persistent config object of the type named by
 * D2_MAIL_ATTACHMENT_CONFIG. getInstance finds that object, or creates and saves it with defaults,
 * and the other methods read and write single attributes on it. Nothing is written to the
 * repository until save() is called.
 */
package com.emc.d2.api.config.mailattachment;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.d2.api.config.D2PersistentConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class D2MailAttachmentConfig extends D2PersistentConfig implements
        ID2MailAttachmentConfig
{

	private static final Logger LOG = C6Logger
	        .getAPILogger(D2MailAttachmentConfig.class.getName());

	/**
	 * Returns null when the type is not installed. When the type exists but no object matches the
	 * type-name qualification, it creates one, sets import off, keep primary on and rendition
	 * format "d2mail", and saves it. Later calls then find that saved object.
	 */
	public static ID2MailAttachmentConfig getInstance(IDfSession session)
	        throws DfException
	{
		ID2MailAttachmentConfig result = null;
		if (DfTypeUtil.isInstalled(session, D2_MAIL_ATTACHMENT_CONFIG))
		{

			result = (ID2MailAttachmentConfig) session.getObjectByQualification(
			        D2_MAIL_ATTACHMENT_CONFIG);
			if (result == null)
			{
				result = (ID2MailAttachmentConfig) session.newObject(
				        D2_MAIL_ATTACHMENT_CONFIG);
				result.setImportAttachments(false);
				result.setKeepPrimaryFile(true);
				result.setRenditionFormat("d2mail");
				result.save();
			}
		}
		return result;
	}

	/**
	 * Copies the repeating values in index order, so positions match the stored order. It returns
	 * an empty list when no values exist.
	 */
	public List<String> getExcludedFormats() throws DfException
	{
		List<String> result = new ArrayList<String>();
		int count = getValueCount(EXCLUDED_FORMATS);
		for (int i = 0; i < count; i++)
		{
			result.add(getRepeatingString(EXCLUDED_FORMATS, i));
		}
		return result;

	}

	public void setExcludedFormats(List<String> excludeFormat)
	        throws DfException
	{
		// Clearing first means that a shorter new list leaves no old values beyond its end. A null
		// argument just clears the attribute.
		removeAll(EXCLUDED_FORMATS);
		if (excludeFormat != null)
		{
			for (int i = 0; i < excludeFormat.size(); i++)
			{
				setRepeatingString(EXCLUDED_FORMATS, i,
				        excludeFormat.get(i));
			}
		}

	}

	public boolean hasEmlRenditionRequired() throws DfException
	{
		return getBoolean(EML_RENDITION);
	}

	public void setEmlRendition(boolean emlRendition) throws DfException
	{
		setBoolean(EML_RENDITION, emlRendition);

	}

	public boolean keepPrimaryFile() throws DfException
	{
		return getBoolean(KEEP_PRIMARY_FILE);
	}

	public void setKeepPrimaryFile(boolean keepPrimaryFile) throws DfException
	{
		setBoolean(KEEP_PRIMARY_FILE, keepPrimaryFile);
	}
	
	public boolean keepAttachment() throws DfException
	{
		return getBoolean(KEEP_ATTACHMENT);
	}
	
	public void setKeepAttachment(boolean keepAttachment) throws DfException
	{
		setBoolean(KEEP_ATTACHMENT, keepAttachment);
	}
	
	public boolean doImportAttachments() throws DfException
	{
		return getBoolean(IMPORT_ATTACHMENTS);
	}
	
	public void setImportAttachments(boolean importAttachments) throws DfException
	{
		setBoolean(IMPORT_ATTACHMENTS, importAttachments);
	}
	
	public String getRenditionFormat() throws DfException
	{
		return getString(RENDITION_FORMAT);
	}

	public void setRenditionFormat(String renditionFormat) throws DfException
	{
		setString(RENDITION_FORMAT, renditionFormat);
	}

	public void save() throws DfException
	{
		// Runs before super.save(), while the object may still be unsaved.
		linkIfNew(D2_MAIL_ATTACHMENT_CONFIG);
		super.save();
	}
}
