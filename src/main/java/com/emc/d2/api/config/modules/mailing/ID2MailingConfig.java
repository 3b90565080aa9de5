/*
 * Declares a mailing configuration object that holds its settings as XML and builds subject and
 * body text for a list of locales, optionally against a given object and session. It gathers
 * recipients from object attributes, from users and from plain addresses, lists the rendition
 * formats to attach, and sends the mail for an object id.
 */
package com.emc.d2.api.config.modules.mailing;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;

import org.xml.sax.SAXException;

public interface ID2MailingConfig
		extends ID2ModuleDocConfig
{

	public static final String D2_MAILING_CONFIG = "d2_mailing_config";
	public static final String DEFAULT_PATH = "/System/D2/Mailing";

	public boolean isAttachmentAdded() throws DfException;

	/**
	 * MessagingException comes from javax.mail, so mail transport failures are reported separately
	 * from DfException.
	 */
	public void sendMail(IDfId pId) throws DfException, MessagingException;

	public void setXmlContent(String pXmlContent) throws DfException, SAXException;

	public XmlNode getXmlContent() throws DfException;

	public String getMailSubject(List<Locale> pLocales) throws DfException;

	public String getMailSubject(
			List<Locale> pLocales,
			IDfSysObject pObject,
			IDfSession pSession) throws DfException;

	public String getMailObject(List<Locale> pLocales) throws DfException;

	public String getMailObject(
			List<Locale> pLocales,
			IDfSysObject pObject,
			IDfSession pSession) throws DfException;

	public List<String> getMailAttributeRecipients(IDfSysObject pObject) throws DfException;

	public List<String> getMailUserRecipients() throws DfException;

	public List<String> getMailAddressRecipients() throws DfException;

	public List<String> getAttachedRenditionFormats() throws DfException;
}
