/*
 * Declares the type name and the attribute names used by the mail attachment config, along with
 * its accessors. Every accessor can throw DfException because it reads or writes repository
 * attributes.
 */
package com.emc.d2.api.config.mailattachment;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2PersistentConfig;

import java.util.List;

public interface ID2MailAttachmentConfig extends ID2PersistentConfig
{
	/**
	 * Serves both as the repository type name and as the qualification that getInstance passes to
	 * getObjectByQualification.
	 */
	public String D2_MAIL_ATTACHMENT_CONFIG = "d2_mail_attachment_config";
	/**
	 * Holds the attribute names read and written by the getters and setters that follow.
	 */
	public String IMPORT_ATTACHMENTS = "import_attachments";
	public String KEEP_PRIMARY_FILE = "keep_primary_file";
	public String EML_RENDITION = "eml_rendition";
	public String KEEP_ATTACHMENT = "keep_attachment";
	public String RENDITION_FORMAT = "rendition_format";
	public String EXCLUDED_FORMATS = "excluded_formats";

	/**
	 * Pairs with setEmlRendition; in the implementation both use the EML_RENDITION attribute.
	 */
	public boolean hasEmlRenditionRequired() throws DfException;

	public void setEmlRendition(boolean emlRendition) throws DfException;

	public boolean keepPrimaryFile() throws DfException;

	public void setKeepPrimaryFile(boolean keepPrimaryFile) throws DfException;

	public boolean keepAttachment() throws DfException;

	public void setKeepAttachment(boolean keepAttachment) throws DfException;

	public List<String> getExcludedFormats() throws DfException;

	public void setExcludedFormats(List<String> excludedFormats)
	        throws DfException;

	public String getRenditionFormat() throws DfException;

	public void setRenditionFormat(String renditionFormat) throws DfException;

	public boolean doImportAttachments() throws DfException;

	public void setImportAttachments(boolean importAttachments) throws DfException;

}
