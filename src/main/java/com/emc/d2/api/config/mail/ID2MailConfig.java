/*
 * Declares the mail configuration contract: the repository type and attribute names, the XML names
 * used for event notifications, and the folder where new configs are filed. Callers get mail
 * senders and receivers, addresses, flags and decrypted passwords through it, plus generic
 * attribute access via getString, setString, getBoolean, setBoolean and hasAttr.
 */
package com.emc.d2.api.config.mail;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.javamail.MailReceiver;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;
import java.util.Locale;

import javax.mail.NoSuchProviderException;
import javax.mail.internet.InternetAddress;

import org.xml.sax.SAXException;

public interface ID2MailConfig extends ID2StandardMethods
{
	/**
	 * Used both as the repository type name and as the object_name given to a newly created
	 * config.
	 */
	static final String D2_MAIL_CONFIG = "d2_mail_config";
	static final String PUSH_HOST = "push_host";
	static final String PUSH_PORT = "push_port";
	static final String PUSH_LOGIN = "push_login";
	static final String PUSH_PASSWORD = "push_password";
	static final String PUSH_SSL_MODE = "push_ssl_mode";
	static final String POP_SSL_MODE = "pop_ssl_mode";
	static final String POP_HOST = "pop_host";
	static final String POP_PORT = "pop_port";
	static final String POP_ACCEPT_LOGIN = "pop_accept_login";
	static final String POP_ACCEPT_PASSWORD = "pop_accept_password";
	static final String POP_REJECT_LOGIN = "pop_reject_login";
	static final String POP_REJECT_PASSWORD = "pop_reject_password";
	static final String REJECT_ADDRESS = "reject_address";
	static final String ACCEPT_ADDRESS = "accept_address";
	static final String POP_PROTOCOL = "pop_protocol";
	static final String PUSH_PROTOCOL = "push_protocol";
	static final String FROM_ADDRESS = "from_address";
	static final String FROM_NAME = "from_name";
	static final String ADMIN_ADDRESS = "admin_address";
	static final String SENDBACK_MAIL_ERROR = "sendback_mail_error";
	static final String MAIL_HISTORY = "mail_history";
	
	/**
	 * Element name of each notification child of the XML content root.
	 */
	static final String XML_EVENT_NOTIFICATION = "notification";
	/**
	 * Attribute that holds a notification's event type, compared without case.
	 */
	static final String XML_EVENT_NOTIFICATION_TYPE = "event";
	/**
	 * Message and subject are prefixes; the stored attribute adds an underscore and a language
	 * code, e.g. message_en.
	 */
	static final String XML_EVENT_NOTIFICATION_MESSAGE = "message";
	static final String XML_EVENT_NOTIFICATION_SUBJECT = "subject";

	/**
	 * Folder where a new config object is linked on its first save.
	 */
	static final String DEFAULT_PATH = "/System/D2/Mails";
	
	public IDfId getObjectId() throws DfException;
	public XmlNode getXmlContent() throws DfException, SAXException;
	public void setXmlContent(String xmlContent) throws DfException, SAXException;
	public void destroy() throws DfException;
	public void save() throws DfException;
	
	MailSender getMailSender() throws DfException;
	MailReceiver getMailReceiverForReject() throws DfException, NoSuchProviderException;
	MailReceiver getMailReceiverForAccept() throws DfException, NoSuchProviderException;
	public String getFile(String fileName) throws DfException;

	public String getSubjectForEventNotification(String eventName, Locale locale);
	public String getMessageForEventNotification(String eventName, Locale locale);
	public List<String> getEventNotificationsType();

	InternetAddress getFromInternetAddress() throws DfException;
	String getAddressForReject() throws DfException;
	String getAddressForAccept() throws DfException;

	boolean isPushSslMode() throws DfException;
	void setPushSslMode(boolean state) throws DfException;
	boolean isPopSslMode() throws DfException;
	void setPopSslMode(boolean state) throws DfException;
	boolean isMailHistory() throws DfException;
	void setMailHistory(boolean state) throws DfException;

	String getAdminAddress() throws DfException;
	boolean isSendBackMailError() throws DfException;

	/**
	 * Generic attribute access lets callers read attributes without a dedicated getter, such as
	 * the names in the constants above.
	 */
	public String getString(String name) throws DfException;
	public void setString(String name, String value) throws DfException;
	public boolean getBoolean(String name) throws DfException;
	public void setBoolean(String name, boolean value) throws DfException;
	
	/**
	 * Lets callers check for optional attributes such as lock_config before reading them.
	 */
	public boolean hasAttr(String name) throws DfException;

	boolean isLocked() throws DfException;
	void setLocked(boolean lock) throws DfException;

	/**
	 * Password getters return the decrypted value, and setters encrypt before storing.
	 */
	String getPushPassword() throws DfException;
	void setPushPassword(String pushPassword) throws DfException;

	String getPopAcceptPasword() throws DfException;
	void setPopAcceptPassword(String popAcceptPassword) throws DfException;
	
	String getPopRejectPassword() throws DfException;
	void setPopRejectPassword(String popRejectPassword) throws DfException;

}
