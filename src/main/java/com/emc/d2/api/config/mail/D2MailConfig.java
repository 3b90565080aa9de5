/*
 * Reads and writes the single mail configuration held as a repository object: outgoing and
 * incoming server settings, sender and admin addresses, flags, and an XML content of per-event
 * notification texts. getInstance fetches that object or creates an unsaved one, which save then
 * links into DEFAULT_PATH before the first write. The server settings feed MailSender and
 * MailReceiver objects. The three password attributes are stored encrypted: setters and both
 * import paths encrypt, while getters, the export and the mail objects use decrypted values.
 * getLastAnswer uses the configured sender address to cut quoted history from a reply.
 */
package com.emc.d2.api.config.mail;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.crypto.D2CryptoUtil;
import com.emc.common.java.javamail.MailReceiver;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.HtmltoText;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.D2Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class D2MailConfig extends DfSysObject implements ID2MailConfig
{
    private static final Logger LOG = C6Logger.getAPILogger(D2MailConfig.class.getName());
	
	/**
	 * Attribute names in a fixed order, handed out by getConfigAttributes; the array itself is
	 * returned, not a copy.
	 */
	private static final String[] ATTRIBUTES = new String[]{
		PUSH_PROTOCOL,
		PUSH_HOST,
		PUSH_PORT,
		PUSH_LOGIN,
		PUSH_PASSWORD,
		PUSH_SSL_MODE,
		POP_PROTOCOL,
		POP_HOST,
		POP_PORT,
		POP_ACCEPT_LOGIN,
		POP_ACCEPT_PASSWORD,
		POP_REJECT_LOGIN,
		POP_REJECT_PASSWORD,
		ACCEPT_ADDRESS,
		REJECT_ADDRESS,
		POP_SSL_MODE,
		FROM_ADDRESS,
		FROM_NAME,
		ADMIN_ADDRESS,
		SENDBACK_MAIL_ERROR,
		MAIL_HISTORY
	};
	
	public static ID2MailConfig getInstance(IDfSession session)
			throws DfException, C6ObjectNotFoundByNameException
	{
		// The qualification is just the type name, so the first object of that type is returned,
		// if any.
		ID2MailConfig d2MailConfig = (ID2MailConfig) session.getObjectByQualification(D2_MAIL_CONFIG);
		if (d2MailConfig == null)
		{
			// The new object is not saved here; the caller must call save, which also files and
			// secures it.
			d2MailConfig = (ID2MailConfig)session.newObject(D2_MAIL_CONFIG);
			d2MailConfig.setString("object_name", D2_MAIL_CONFIG);
		}
		return d2MailConfig;
	}

	public static String[] getConfigAttributes()
	{
		return ATTRIBUTES;
	}
	
	public void save() throws DfException
	{
		// Linking has to happen before the first save so the new object lands in DEFAULT_PATH;
		// saved objects keep their folder.
		if (this.isNew())
			DfObjectUtil.forceLink(this, DEFAULT_PATH, null, null, false);
		super.save();
		// The default ACL is set after super.save, so it applies to the stored object on every
		// save, not only the first.
		D2Config.setDefaultACL(this);
	}
	
	public XmlNode getXmlContent() throws DfException, SAXException
	{
		XmlNode result = null;
		try
		{
			XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
			if (xmlDocument != null) result = xmlDocument.getRootXmlNode();
		}
		catch (IOException e)
		{
			// Only IOException is caught; the method then returns null, while SAXException still
			// reaches the caller.
			LOG.error("{}", e);
		}
		return result;
	}
	
	public void setXmlContent(String xmlContent) throws DfException, SAXException
	{
		// An XML declaration is prepended, so xmlContent should begin at the root element without
		// its own declaration.
		XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
		this.setContentType("xml");
		this.setContent(xmlDocument.getOutputStream(true));
	}
	
	public XmlNode getXmlExport() throws DfException
	{
		XmlNode result = null;
		result = D2Config.getStandardXmlExport(this);
		// The standard export holds the stored encrypted values; these lines overwrite them with
		// the decrypted passwords, and importXml encrypts them again.
		result.getFirstXmlNode(PUSH_PASSWORD).setAttribute("value", this.getPushPassword());
		result.getFirstXmlNode(POP_ACCEPT_PASSWORD).setAttribute("value", this.getPopAcceptPasword());
		result.getFirstXmlNode(POP_REJECT_PASSWORD).setAttribute("value", this.getPopRejectPassword());
		return result;
	}
	
	public MailSender getMailSender() throws DfException
	{
		String sHost = getString(PUSH_HOST);
		String sPort = getString(PUSH_PORT);
		String sLogin = getString(PUSH_LOGIN);
		String sPassword = this.getPushPassword();
		boolean bSSLMode = getBoolean(PUSH_SSL_MODE);
		LOG.debug("Email parameters read from D2-Config  :: sHost :: [" + sHost + "] sPort :: [" + sPort + "] sLogin :: [" + sLogin + "] bSSLMode :: [" + bSSLMode + "]");
		// If push_port is empty, null or not a number, parseInt throws and the port stays -1.
		int iPort = -1;
		try
		{
			iPort = Integer.parseInt(sPort);
		}
		catch (NumberFormatException e)
		{
		}
		return new MailSender(sHost, iPort, sLogin, sPassword, bSSLMode);
	}

	public String getAddressForReject() throws DfException
	{
		String sAddress = getString(REJECT_ADDRESS);
		if ((sAddress == null) || (sAddress.length() == 0))
		{
			// With no explicit address, one is built as login@host from the incoming settings,
			// e.g. login L and host H give L@H.
			sAddress = getString(POP_REJECT_LOGIN) + "@" + getString(POP_HOST);
		}
		return sAddress;
	}

	public String getAddressForAccept() throws DfException
	{
		String sAddress = getString(ACCEPT_ADDRESS);
		if ((sAddress == null) || (sAddress.length() == 0))
		{
			sAddress = getString(POP_ACCEPT_LOGIN) + "@" + getString(POP_HOST);
		}
		return sAddress;
	}

	public MailReceiver getMailReceiverForReject() throws DfException, NoSuchProviderException
	{
		String sHost = getString(POP_HOST);
		String sPort = getString(POP_PORT);
		String sLogin = getString(POP_REJECT_LOGIN);
		// Without a reject login no receiver is built and null is returned; an empty login still
		// gets a receiver.
		if (sLogin == null) return null;
		String sPassword = this.getPopRejectPassword();
		boolean bSSLMode = getBoolean(POP_SSL_MODE);
		// Same port rule as getMailSender: anything unparsable leaves -1.
		int iPort = -1;
		try
		{
			iPort = Integer.parseInt(sPort);
		}
		catch (NumberFormatException e)
		{
		}
		return new MailReceiver(sHost, sLogin, sPassword, iPort, bSSLMode);
	}

	public MailReceiver getMailReceiverForAccept() throws DfException, NoSuchProviderException
	{
		String sHost = getString(POP_HOST);
		String sPort = getString(POP_PORT);
		String sLogin = getString(POP_ACCEPT_LOGIN);
		// As for reject, a missing accept login yields null rather than a receiver.
		if (sLogin == null) return null;
		String sPassword = this.getPopAcceptPasword();
		boolean bSSLMode = getBoolean(POP_SSL_MODE);
		int iPort = -1;
		try
		{
			iPort = Integer.parseInt(sPort);
		}
		catch (NumberFormatException e)
		{
		}
		return new MailReceiver(sHost, sLogin, sPassword, iPort, bSSLMode);
	}
	
	public void importXml(XmlNode xmlImport) throws DfException
	{
		// Plain passwords in the imported XML are encrypted in place before the standard import,
		// so the stored attributes match what the getters decrypt.
		XmlNode pushPasswordNode = xmlImport.getFirstXmlNode(PUSH_PASSWORD);
		if (pushPasswordNode != null) {
			String sPassword = (String) pushPasswordNode.getAttribute("value");
			pushPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		XmlNode popAcceptPasswordNode = xmlImport.getFirstXmlNode(POP_ACCEPT_PASSWORD);
		if (popAcceptPasswordNode != null) {
			String sPassword = (String) popAcceptPasswordNode.getAttribute("value");
			popAcceptPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		XmlNode popRejectPasswordNode = xmlImport.getFirstXmlNode(POP_REJECT_PASSWORD);
		if (popRejectPasswordNode != null) {
			String sPassword = (String) popRejectPasswordNode.getAttribute("value");
			popRejectPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		D2Config.importStandardXml(this, xmlImport);
	}
	

	public List<XmlNode> getEventNotificationsNodes() throws SAXException, DfException
	{
		List<XmlNode> result = new ArrayList<>();
		XmlNode xmlContent = getXmlContent();
		if (xmlContent != null)
		{
			// Only direct children of the root named notification are taken; deeper nodes are
			// ignored.
			List nodes = xmlContent.getChildNodes();
			if (nodes != null)
			{
				for (int i=0; i<nodes.size(); i++)
				{
					XmlNode node = (XmlNode)nodes.get(i);
					if (node.getName().equals(XML_EVENT_NOTIFICATION))
					{
						result.add(node);
					}
				}
			}
		}
		return result;
	}

	public List<String> getEventNotificationsType()
	{
		List<String> result = new ArrayList<>();
		try
		{
			List<XmlNode> xmlEvents = getEventNotificationsNodes();
			for (int i=0; i<xmlEvents.size(); i++)
			{
				XmlNode xmlEvent = xmlEvents.get(i);
        String sEvent = xmlEvent.getStringAttribute(XML_EVENT_NOTIFICATION_TYPE);
        if ((sEvent != null) && (sEvent.length() != 0)) result.add(sEvent);
			}
		}
		catch(Exception e)
		{
		}
		return result;
	}

  public XmlNode getEventNotificationNodeByName(String sEventName) throws DfException, SAXException
  {
  	// Notifications are matched on their event attribute, ignoring case; the first match wins.
  	List listNotifications = this.getEventNotificationsNodes();
  	if (sEventName == null) return null;
  	if (listNotifications.size() == 0) return null;
  	for (int i=0; i<listNotifications.size(); i++)
  	{
  		XmlNode nodeNotif = (XmlNode)listNotifications.get(i);
  		String sType = nodeNotif.getStringAttribute(XML_EVENT_NOTIFICATION_TYPE);
  		if ((sType != null) && (sType.equalsIgnoreCase(sEventName))) return nodeNotif;
  	}
  	return null;
  }
  
  public String getLabelForEventNotificationAndLocale(String sEvent, String sTypeLabel, Locale locale)
	{
  	String result = "";
  	try
    {
  		// Attribute name is label, underscore, language code: a null locale gives French, so
  		// subject becomes subject_fr, while Locale.ENGLISH gives subject_en.
  		String sCodeLang = Locale.FRENCH.getLanguage();
  		if (locale != null) sCodeLang = locale.getLanguage();
  		XmlNode eventNode = getEventNotificationNodeByName(sEvent);
  		if (eventNode == null) return result;
  		result = eventNode.getStringAttribute(sTypeLabel + '_' + sCodeLang);
  		// A missing event, missing attribute or logged exception each yields an empty string,
  		// never null.
  		if (result == null) result = "";
    }
    catch (DfException e)
    {
      LOG.error("{}", e);
    }
    catch (SAXException e)
    {
      LOG.error("{}", e);
    }
  	return result;
	}

  public String getSubjectForEventNotification(String sEvent, Locale locale)
  {
  	return getLabelForEventNotificationAndLocale(sEvent, XML_EVENT_NOTIFICATION_SUBJECT, locale);
  }

  public String getMessageForEventNotification(String sEvent, Locale locale)
  {
  	return getLabelForEventNotificationAndLocale(sEvent, XML_EVENT_NOTIFICATION_MESSAGE, locale);
  }
  
	
	public InternetAddress getFromInternetAddress() throws DfException
	{
		InternetAddress result = null;
		try
		{
			String sAddress = getString(FROM_ADDRESS);
			// An empty from address returns null, and an address that fails to parse is logged and
			// also returns null.
			if ((sAddress == null) || (sAddress.length() == 0)) return null;
			result = new InternetAddress(sAddress);
			String sName = getString(FROM_NAME);
			// If the name cannot be encoded, the exception is logged and the address is still
			// returned, without a display name.
			if ((sName != null) && (sName.length() > 0)) result.setPersonal(sName);
		}
		catch (UnsupportedEncodingException e)
		{
      LOG.error("{}", e);
		}
		catch (AddressException e)
		{
      LOG.error("{}", e);
		}
		return result;
	}

	public String getAdminAddress() throws DfException
	{
		return getString(ADMIN_ADDRESS);
	}

	public boolean isSendBackMailError() throws DfException
	{
		// Objects whose type lacks this attribute report false instead of failing on the read.
		if (!hasAttr(SENDBACK_MAIL_ERROR)) return false;
		return getBoolean(SENDBACK_MAIL_ERROR);
	}
	
	public boolean isPopSslMode() throws DfException
	{
		return getBoolean(POP_SSL_MODE);
	}
	
	public void setPopSslMode(boolean state) throws DfException
	{
		setBoolean(POP_SSL_MODE, state);
	}

	public boolean isPushSslMode() throws DfException
	{
		return getBoolean(PUSH_SSL_MODE);
	}
	
	public void setPushSslMode(boolean state) throws DfException
	{
		setBoolean(PUSH_SSL_MODE, state);
	}

	public boolean isMailHistory() throws DfException
	{
		return hasAttr(MAIL_HISTORY) ? getBoolean(MAIL_HISTORY) : false;
	}

	public void setMailHistory(boolean state) throws DfException
	{
		setBoolean(MAIL_HISTORY, state);
	}

	public void renameTo(String newObjectName) throws DfException
	{
	}

	public static String getLastAnswer(IDfSession session, String mailContent)
	{
		// Converts the mail to plain text, then cuts away quoted text and reply headers to leave
		// the newest answer.
		String sMessage = mailContent;
		if (sMessage == null) return "";
		sMessage = HtmltoText.getText(sMessage);
		String sUserName = null;
		String sUserAddress = null;
		
    try
    {
	    // Any failure reading the config leaves name and address null, so only the generic
	    // separators below are applied.
	    ID2MailConfig config = getInstance(session);
      InternetAddress address = config.getFromInternetAddress();
      if (address != null)
      {
      	sUserName = address.getPersonal();
      	sUserAddress = address.getAddress();
      }
    }
    catch(Exception e)
    {
    }

		// Drops every line from a greater-than sign to its CRLF, which removes lines quoted with a
		// leading greater-than sign.
		sMessage = sMessage.replaceAll(">.*\r\n", "");
		
		if ((sUserName != null) && (sUserName.length() > 0))
    {
			// Passes patterns for a header line that names the sender and ends with a colon, or
			// has a colon before the name, to StringUtil.splitGetFirst.
			sMessage = StringUtil.splitGetFirst(sMessage, "\r\n.*" + sUserName + ".*:\r\n");
			sMessage = StringUtil.splitGetFirst(sMessage, "\r\n.*:.*" + sUserName + ".*\r\n");
    }
		if ((sUserAddress != null) && (sUserAddress.length() > 0))
    {
			sMessage = StringUtil.splitGetFirst(sMessage, "\r\n.*" + sUserAddress + ".*:\r\n");
			sMessage = StringUtil.splitGetFirst(sMessage, "\r\n.*:.*" + sUserAddress + ".*\r\n");
    }
		// Generic patterns follow: a line with two runs of five dashes, a line holding only a dot,
		// trailing CRLFs, and a run of five underscores.
		sMessage = StringUtil.splitGetFirst(sMessage, ".*-----.*-----.*\r\n");
		sMessage = StringUtil.splitGetFirst(sMessage, "\r\n\\.\r\n");
		sMessage = sMessage.replaceAll("\r\n+$", "");
		sMessage = StringUtil.splitGetFirst(sMessage, ".*_____.*");
		sMessage = sMessage.trim();
		return sMessage;
	}

	public boolean isLocked() throws DfException
	{
		return hasAttr("lock_config") ? getBoolean("lock_config") : false;
	}
	
	public void setLocked(boolean lock) throws DfException
	{
		// Types without lock_config ignore the call silently, matching isLocked which then reports
		// false.
		if (hasAttr("lock_config")) setBoolean("lock_config", lock);
	}
	
  public List<String> getParentsConfig() throws DfException
	{
  	return null;
  }

  public String getPushPassword() throws DfException {
		String pushPassword = this.getString(PUSH_PASSWORD);

		// Empty or null values are returned as read, without decryption.
		if (pushPassword != null && !pushPassword.isEmpty()) {
			pushPassword = D2CryptoUtil.decryptPersistentValue(pushPassword);
			return pushPassword;
		}

		return pushPassword;
	}

  public void setPushPassword(String pushPassword) throws DfException {
		// Null or empty input is ignored, so these setters cannot clear a stored password.
		if (pushPassword != null && !pushPassword.isEmpty()) {
			pushPassword = D2CryptoUtil.encryptPersistentValue(pushPassword);
			this.setString(PUSH_PASSWORD, pushPassword);
		}
	}

  public String getPopAcceptPasword() throws DfException {
		String popAcceptPassword = this.getString(POP_ACCEPT_PASSWORD);

		if (popAcceptPassword != null && !popAcceptPassword.isEmpty()) {
			popAcceptPassword = D2CryptoUtil.decryptPersistentValue(popAcceptPassword);
			return popAcceptPassword;
		}

		return popAcceptPassword;
	}

  public void setPopAcceptPassword(String popAcceptPassword) throws DfException {
		if (popAcceptPassword != null && !popAcceptPassword.isEmpty()) {
			popAcceptPassword = D2CryptoUtil.encryptPersistentValue(popAcceptPassword);
			this.setString(POP_ACCEPT_PASSWORD, popAcceptPassword);
		}
	}
	
  public String getPopRejectPassword() throws DfException {
		String popRejectPassword = this.getString(POP_REJECT_PASSWORD);

		if (popRejectPassword != null && !popRejectPassword.isEmpty()) {
			popRejectPassword = D2CryptoUtil.decryptPersistentValue(popRejectPassword);
			return popRejectPassword;
		}

		return popRejectPassword;
	}

  public void setPopRejectPassword(String popRejectPassword) throws DfException {
		if (popRejectPassword != null && !popRejectPassword.isEmpty()) {
			popRejectPassword = D2CryptoUtil.encryptPersistentValue(popRejectPassword);
			this.setString(POP_REJECT_PASSWORD, popRejectPassword);
		}
	}
	
	public void importXmlConfig(XmlNode xmlImport) throws DfException
	{
		// Unlike importXml, password nodes are located by their name attribute rather than by
		// element name, matching the config XML layout.
		XmlNode pushPasswordNode = xmlImport.getFirstXmlNodeByAttribute("name", PUSH_PASSWORD);
		if (pushPasswordNode != null) {
			String sPassword = (String) pushPasswordNode.getAttribute("value");
			pushPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		XmlNode popAcceptPasswordNode = xmlImport.getFirstXmlNodeByAttribute("name", POP_ACCEPT_PASSWORD);
		if (popAcceptPasswordNode != null) {
			String sPassword = (String) popAcceptPasswordNode.getAttribute("value");
			popAcceptPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		XmlNode popRejectPasswordNode = xmlImport.getFirstXmlNodeByAttribute("name", POP_REJECT_PASSWORD);
		if (popRejectPasswordNode != null) {
			String sPassword = (String) popRejectPasswordNode.getAttribute("value");
			popRejectPasswordNode.setAttribute("value", D2CryptoUtil.encryptPersistentValue(sPassword));
		}
		
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}
}
