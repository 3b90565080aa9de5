/*
 * Sends notification mails about repository objects according to a mailing configuration stored as
 * the XML content of a d2_mailing_config object. The static apply walks the document sets linked
 * through a switch and runs their DQL. For each object not yet recorded in the mailing audit, it
 * calls sendMail on the matching configuration and then records the object. sendMail reads
 * subjects, bodies, recipients and attachment settings from the cached XML through the getters. It
 * resolves dollar expressions against the object, queues one message per distinct address, audits
 * each send and flushes the queue at the end.
 */
package com.emc.d2.api.config.modules.mailing;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.contents.D2FileCleaningTracker;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtilCore;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Mailing configuration object of repository type d2_mailing_config; its XML content drives every
 * mail setting read by the getters below.
 */
public final class D2MailingConfig extends D2ModuleDocConfig implements
		ID2MailingConfig {
	private final static Logger LOG = C6Logger
			.getAPILogger(D2MailingConfig.class.getName());

	/**
	 * Number of messages handed to the sender without error during the current sendMail call;
	 * reset at its start, raised in sendMessage and written to the log after the queue flush.
	 */
	int m_nMessages = 0;
	
	/**
	 * Looks up an existing configuration of type d2_mailing_config by object name.
	 */
	public static ID2MailingConfig getInstanceByName(IDfSession session,
			String objectName) throws DfException {
		return (ID2MailingConfig) DfSessionUtil.getObjectByName(session,
				"d2_mailing_config", objectName);
	}

	/**
	 * Creates a new d2_mailing_config object with the given name through the inherited factory.
	 */
	public static ID2MailingConfig newObject(IDfSession session, String objectName)
			throws DfException {
		return (ID2MailingConfig) D2ModuleDocConfig.newObject(session,
				"d2_mailing_config", objectName);
	}
	
	/**
	 * This method returns the default path of the Module Folder
	 * @return the default folder path
	 */
	@Override
	public String getDefaultPath() throws DfException {
		// Fixed repository folder used for mailing configurations.
		return "/System/D2/Mailing" ;
	}
    
	/**
	 * Returns null when the inherited lookup yields no configuration name for the object;
	 * otherwise it loads the configuration with that name from the object's own session.
	 */
	public static ID2MailingConfig findValidConfig(IDfSysObject sysObject) throws DfException {
		ID2MailingConfig result = null ;
		String configName = findValidConfigName(sysObject,"d2_mailing_config") ;
		if (configName !=null) {
			result = getInstanceByName(sysObject.getSession(),configName) ;
		}
		return result ;
	}

	/**
	 * Same as apply(session, false), so audit records are kept.
	 */
	@Deprecated
	public static void apply(IDfSession session) throws DfException, MessagingException {
		apply(session,false);
	}
	
	public static void apply(IDfSession session, boolean clean)
			throws DfException, MessagingException {
		// The switch is fetched by the type name d2_mailing_config; when none exists, nothing is
		// sent, though cleanup still runs when clean is true.
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch
				.getInstanceByName(session,
						"d2_mailing_config", false);
		if (documentSetSwitch != null) {
			int count = documentSetSwitch.getDocumentSetCount();
			for (int i = 0; i < count; i++) {
				// Each document set maps to one mailing configuration name through the switch.
				String documentSetName = documentSetSwitch
						.getPathDocumentSetNames(i);
				ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(
						session, documentSetName);
				String mailingConfigName = documentSetSwitch
						.getConfigName(documentSetName);

				// Each DQL qualification of the set becomes "select r_object_id from
				// <qualification>", so the qualification is the text that follows FROM.
				for (int d = 0; d < documentSet.getDqlCount(); d++) {
					StringBuffer dql = new StringBuffer();
					dql.append("select r_object_id from ");
					dql.append(documentSet.getDqlQualification(d));

					//Close the collection in finally

					IDfQuery query = new DfQuery();
					IDfCollection col = null;
					try {
						query.setDQL(dql.toString());
						col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
						while (col.next()) {
							IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);

							//Check if its already audited
							if (!D2cMailingAudit.isAudited(session, objectId,
									documentSetName, mailingConfigName)) {
								ID2MailingConfig mailingConfig = getInstanceByName(session,mailingConfigName);
								mailingConfig.sendMail(objectId);
								D2cMailingAudit.audit(session, objectId,
										documentSetName, mailingConfigName);
							}
						}
					} finally {
						// Closing in finally releases the query collection even when sending or
						// auditing throws.
						if (col != null) {
							col.close();
						}
					}
				}
			}
		}
		// Cleanup runs only after all document sets have been processed.
		if (clean)
			D2cMailingAudit.clean(session);
	}

	@Override
	public void sendMail(IDfId objectId) throws DfException,
			MessagingException {
		// The stopwatch started here measures the whole call and is printed in the start and flush
		// log lines.
		StopWatch stopWatch = new StopWatch(true);
		LOG.info("{} - D2MailingConfig.sendMail start ",stopWatch);
		IDfSession session = getSession();
		ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
		MailSender mailSender = mailConfig.getMailSender();
		// Reset so that the count logged after the flush covers only this call.
		m_nMessages = 0;
		// In thread mode, sendMessage queues each message, and the queue goes out in the flush at
		// the end of this method.
		mailSender.enableThreadMode();

		IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);

		// Locales come from the repository's dd_locales setting in stored order, and that order
		// decides the order of the joined subject and body parts.
		List<Locale> locales = new ArrayList<Locale>();
		IDfTypedObject docbaseConfig = session.getDocbaseConfig();
		for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++) {
			String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
			Locale locale = LocaleUtil.getLocale(strLocale);
			locales.add(locale);
		}

		HashMap<String,String> mailSubjects= new HashMap<String, String>();
		HashMap<String,String> mailObjects= new HashMap<String, String>();

		// The default subject and body join the texts of all locales. They are used for configured
		// addresses and non-repository names, and for users with no usable language preference.
		String mailSubject = getMailSubject(locales, sysObject, session);
		String mailObject = getMailObject(locales, sysObject, session);
		
		// Per-language variants are keyed only by language code, e.g. both en_US and en_GB map to
		// "en", and a later locale replaces an earlier entry with the same key.
		for(int i=0; i< locales.size();i++){
			Locale locale = locales.get(i);

			String tmp_subject = getMailSubject(locale, sysObject, session);
			mailSubjects.put(locale.getLanguage(), tmp_subject);
			String tmp_object = getMailObject(locale, sysObject, session);
			mailObjects.put(locale.getLanguage(), tmp_object);
		}

		//add content
		boolean bAddPrimaryContent = isAttachmentAdded();

		//Add Renditions

		List<String> lFormats = getAttachedRenditionFormats();

		Map<String, String> mapFiles = new HashMap<String, String>();

		// Maps attachment file name to local file path; rendition entries are added after the
		// primary content, so a rendition whose file name equals the primary one replaces it.
		if (bAddPrimaryContent) {
			mapFiles.putAll(getPrimaryContentFiles(sysObject));
		}

		if (lFormats != null && lFormats.size() > 0) {
			mapFiles.putAll(getRenditionFiles(sysObject, lFormats));
		}

		List<String> listUsers = getMailUserRecipients();
		List<String> listAttributes = getMailAttributeRecipients(sysObject);
		
		// Attribute-derived recipients are appended to the configured user and group names, so
		// both are resolved by the same loop below.
		if(listAttributes != null){
			for (int i = 0; i < listAttributes.size(); i++) {
				listUsers.add(listAttributes.get(i));
			}			
		}

		// Each attribute-derived entry is also tried as an attribute name on the object; when such
		// an attribute exists, its non-empty values become further recipients.
		if (listAttributes != null && listAttributes.size() > 0) {
			for (int i = 0; i < listAttributes.size(); i++) {
				String attrName = listAttributes.get(i);
				if (sysObject.hasAttr(attrName)) {
					if (DfTypeUtil.isAttrRepeating(sysObject, attrName)) {
						for (int iVal = 0; iVal < sysObject
								.getValueCount(attrName); iVal++) {
							String sVal = sysObject.getRepeatingString(
									attrName, iVal);
							if (sVal.length() > 0)
								listUsers.add(sVal);
						}
					} else {
						String sVal = sysObject.getString(attrName);
						if (sVal.length() > 0)
							listUsers.add(sVal);
					}
				}
			}
		}
		List<InternetAddress> listInternetAddresses = new ArrayList<InternetAddress>();
		List<String> listConfigAddresses = getMailAddressRecipients();
		// An invalid configured address is skipped after logging at debug and then warn level; a
		// null entry is skipped silently.
		for (int i = 0; i < listConfigAddresses.size(); i++) {
			InternetAddress address = null;
			String emailAddress = listConfigAddresses.get(i);
			try {
				if (emailAddress != null)
					address = new InternetAddress(emailAddress);
			} catch (AddressException e) {
				LOG.debug(
						"The following email address is not valid: '{}'",
						emailAddress);
			}
			if (address == null && emailAddress != null) {
				LOG.warn("The following email address is not valid: '{}'", emailAddress);
			}

			if (address != null) {
				// listInternetAddresses is shared by all recipient kinds, so each address gets at
				// most one message per call. The first source wins: configured addresses first,
				// then users, groups and attribute values in list order. InternetAddress equality
				// ignores the case of the address.
				if (!listInternetAddresses.contains(address)) {
					listInternetAddresses.add(address);
					sendMessage(mailSender,mailSubject,mailObject,mapFiles, address, mailConfig.getFromInternetAddress());
					auditSendMailEvent(sysObject,mailConfig,address.getAddress(),mailSubject,mailObject);
				}
			}
		}

		// Each name is first looked up as a repository user or group; a name that matches neither
		// is treated as a literal email address at the end of this loop.
		if (listUsers != null && listUsers.size() > 0) {
			for (int i = 0; i < listUsers.size(); i++) {
				String userName = listUsers.get(i);
				IDfUser user = session.getUser(userName);
				if (user != null) {
					if (user.isGroup()) {
						// Groups are expanded to the names returned by
						// DfUserUtil.getAllUsersNames, and each member gets its own message. A
						// missing member, an invalid address or a DfException for a member is
						// logged and skipped without stopping the rest of the group.
						List<String> groupList = DfUserUtil.getAllUsersNames(session, userName);
						List<InternetAddress> destinataires = new ArrayList<InternetAddress>();
						for (int iGrp = 0; iGrp < groupList.size(); iGrp++) {
							InternetAddress address = null;
							String userFromGroup = groupList.get(iGrp);
							String emailAddress = null;
							try {
								user = session.getUser(userFromGroup);
								if(user != null) {
									emailAddress = user.getUserAddress();
									if (emailAddress != null)
										address = new InternetAddress(emailAddress);
								}
								else {
									LOG.warn("User '{}' from Group '{}' does no longer exist in your repository",userName,userFromGroup);
								}
							} catch (AddressException e) {
								LOG.debug("User '{}' from Group '{}' does not have a valid email address: '{}'", userName, userFromGroup, emailAddress);
							} catch(DfException de) {
								LOG.debug("User '{}' from Group '{}' is not valid (user itself or its user address)",userName,userFromGroup);
							}
							if (address == null && emailAddress != null) {
								LOG.warn("User '{}' from Group '{}' does not have a valid email address: '{}'", userName, userFromGroup, emailAddress);
							}
							if (address != null) {
								if (!listInternetAddresses.contains(address)) {
									listInternetAddresses.add(address);
									// The member's default language in the D2 preferences picks
									// the per-language subject and body. A missing preference
									// object, an empty language or a language absent from the maps
									// falls back to the joined defaults, e.g. "de" when dd_locales
									// holds only en and fr.
									String language = null;
									try{
										ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session,user.getUserName());
										language = userPreference.getDefaultLanguage();
									}
									catch(C6ObjectNotFoundByNameException onf){ }

									if(language == null||"".equals(language)||!mailSubjects.containsKey(language))
										sendMessage(mailSender,mailSubject,mailObject,mapFiles, address, mailConfig.getFromInternetAddress());
									else
										sendMessage(mailSender,mailSubjects.get(language),mailObjects.get(language),mapFiles, address, mailConfig.getFromInternetAddress());
									destinataires.add(address);
								}
							}
						}
						// A group produces one audit event listing all reached members joined by
						// commas, recorded with the default subject and body whatever language
						// each member received; nothing is audited when no member got a message.
						if(destinataires.size()>0)
							auditSendMailEvent(sysObject, mailConfig, ArrayUtil.join(destinataires, ','),mailSubject,mailObject);
					}
					else {
						// For a single user, an address that fails to parse is dropped silently,
						// with no message and no audit.
						InternetAddress address = null;
						try {
							address = new InternetAddress(user.getUserAddress());
						} catch (AddressException e) {
						}
						if (address != null) {
							if (!listInternetAddresses.contains(address)) {
								listInternetAddresses.add(address);
								
								String language = null;
								try{
									ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session,user.getUserName());
									language = userPreference.getDefaultLanguage();
								}
								catch(C6ObjectNotFoundByNameException onf){
									
								}
								
								if(language == null||"".equals(language)||!mailSubjects.containsKey(language))
									sendMessage(mailSender,mailSubject,mailObject,mapFiles, address, mailConfig.getFromInternetAddress());
								else
									sendMessage(mailSender,mailSubjects.get(language),mailObjects.get(language),mapFiles, address, mailConfig.getFromInternetAddress());
								
								auditSendMailEvent(sysObject,mailConfig,address.getAddress(),mailSubject,mailObject);
							}
						}
					}
				}
				else {
					// A name that is not a repository user is parsed as an email address; parse
					// failures are dropped silently.
					InternetAddress address = null;
					try {
						address = new InternetAddress(userName);
					} catch (AddressException e) {
					}
					if (address != null) {
						if (!listInternetAddresses.contains(address)) {
							listInternetAddresses.add(address);
							sendMessage(mailSender,mailSubject,mailObject,mapFiles, address, mailConfig.getFromInternetAddress());
							auditSendMailEvent(sysObject,mailConfig,address.getAddress(),mailSubject,mailObject);
						}
					}
				}
			}
		}

		// Now sending all queued messages that have been added to the
		// queue
		if (mailSender.isThreadModeEnabled()) {
			// Flush failures are logged and not rethrown, so sendMail still returns normally and
			// apply writes its audit entry.
			try {
				mailSender.flushAllQueuedMessages();
				LOG.info("Sending {} queued mail messages - took {} to send",m_nMessages,stopWatch);
			} catch (Exception e) {
				LOG.error("{}", e);
			}
		}
	}

	/**
	 * Builds one message with sender, recipient, optional attachments, subject and body. Any
	 * exception from building or sending is logged and swallowed, so one failing recipient does
	 * not stop the rest. Only messages passed to the sender without error raise the counter.
	 */
	private void sendMessage(MailSender mailSender, String mailSubject,	String mailObject, Map<String, String> mapFiles, InternetAddress addressTo, InternetAddress addressFrom) throws DfException {

		MailMessage msg = new MailMessage();
		msg.setFrom(addressFrom);

		try {
			msg.setTo(addressTo);

			if(mapFiles.size()>0)
				msg.setAttachmentFiles(mapFiles);

			msg.setSubject(mailSubject);
			msg.setContent(mailObject,true);

			mailSender.sendMessage(msg);
			LOG.info("Send mail To : {}",addressTo);			
			m_nMessages++;
		} catch (Exception e) {
			LOG.error("{}", e);
		}
	}

	/**
	 * Records a d2_send_mail audit event on the object; the sender recorded is the configured
	 * from-address when set, otherwise the mail sender's default from-address.
	 */
	private void auditSendMailEvent(IDfSysObject sysObject,ID2MailConfig mailConfig, String address,String mail_subject, String mail_object) throws DfException{
		MailSender mailSender = mailConfig.getMailSender();
		String from = "";
		if(mailConfig.getFromInternetAddress()!=null)
			from = mailConfig.getFromInternetAddress().getAddress();
		else
			from = mailSender.getDefaultFromAddress().getAddress();		
		
		D2AuditConfig.apply(sysObject, "d2_send_mail", from, address, mail_subject, mail_object, null);
	}

	/**
	 *
	 * @param sysObject
	 * @param formats
	 * @return Map where Key = FileName, Value = FilePath
	 */
	private Map<String,String> getRenditionFiles(IDfSysObject sysObject,List<String> formats) {
		Map<String,String> mapFileNames = new HashMap<String, String>();
		// Each format is handled on its own: an unknown format is skipped and a DfException is
		// logged, so the remaining formats are still tried.
		for (int iFormat = 0; iFormat < formats.size(); iFormat++) {
			try {
				String sFormat = formats.get(iFormat);
				IDfFormat format = sysObject.getSession().getFormat(sFormat);
				if (format != null) {
					// The file name is the object name plus the format's DOS extension,
					// lowercased, e.g. object "Report" with extension "pdf" gives "report.pdf".
					String sFileName = sysObject.getObjectName() + "."
							+ format.getDOSExtension();
					sFileName = sFileName.toLowerCase();
					String sFilePath = D2ContentManager.getFileEx(sysObject,
							null, sFormat, 0, false);
					// A null or empty path leaves the format out of the map.
					if (sFilePath != null && sFilePath.length() > 0)
						mapFileNames.put(sFileName, sFilePath);
				}
			} catch (DfException e) {
				LOG.error("{}", e);
			}
		}
		return mapFileNames;
	}

	/**
	 * Returns at most one entry for the primary content, keyed by a Windows-compatible file name
	 * and pointing to a temporary copy; a DfException is logged as a warning and yields an empty
	 * map, since the entry is put last.
	 */
	private Map<String,String> getPrimaryContentFiles(IDfSysObject sysObject) {

		Map<String,String> mapFileNames = new HashMap<String, String>();
		try {
			// A null format is retried with up to six pauses of 5 seconds, each followed by a
			// refetch, so about 30 seconds at most, before returning an empty map.
			if (sysObject.getFormat() == null) {
				for (int i = 0; i < 6; i++) {
					if (sysObject.getFormat() != null)
						break;
					try {
						LOG.info("Sleep for 5 Seconds to sync the SysObject Content");
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e1) {
						LOG.error("{}", e1);
					}
					finally {
						// Refetching in finally reloads the object even when the sleep was
						// interrupted; an interrupt is only logged and the retries go on.
						sysObject.fetch(null);			
					}
				}

				if (sysObject.getFormat() == null) {
					LOG.info("Retry Failed. Format Null");
					return mapFileNames;
				}
			}
			String sFileName = DfObjectUtilCore.getCompatibleFilenameForWindows(sysObject,sysObject.getFormat());
			String sFilePath = D2ContentManager.getFile(sysObject, null);


			  // Copy the file to a temp file that is deleted automatically
		    File sourceFile = new File(sFilePath);
		    File destinationFile = null;
			try {
				String objectName = sysObject.getObjectName();
				int length = objectName.trim().length();
				  LOG.debug("objectName "+objectName +" length: "+length);
				
				// File.createTempFile rejects prefixes shorter than three characters, so short or
				// blank object names fall back to the object ID as prefix.
				if (length >= 3) {
					destinationFile = File.createTempFile(sysObject.getObjectName().trim(), "");
				}else{
					destinationFile = File.createTempFile(sysObject.getObjectId().toString(), "");
				}
				
				// Add file (destinationFile) to tracker. It will delete the file later when it's no longer used.
				D2FileCleaningTracker.add(destinationFile);
				FileUtils.copyFile(sourceFile, destinationFile);
				
				// After a successful copy the attachment points to the temporary file; on
				// IOException the original content path is kept.
				sFilePath = destinationFile.getAbsolutePath();
				
				  LOG.debug(" destination file "+sFilePath);
				
			}
			catch (IOException e1) {
				LOG.error("{}",e1);
			}

			if (sFilePath != null && sFilePath.length() > 0)
				mapFileNames.put(sFileName, sFilePath);
		} catch (DfException e) {
			LOG.warn (e.getMessage());
		}
		return mapFileNames;
	}

	/**
	 * This method sets the XML Configuration File content.
	 *
	 * @param xmlContent
	 *            XML configuration File content. <?xml version="1.0"
	 *            encoding="utf-8"?>
	 *
	 *            <MAILING_CONFIG>
	 *
	 *            </MAILING_CONFIG>
	 * @throws DfException
	 * @throws SAXException 
	 */
	@Override
	public void setXmlContent(String xmlContent) throws DfException, SAXException {
		// The XML declaration is prepended before parsing, so the argument must be the bare
		// MAILING_CONFIG element without a declaration of its own; the parsed document is stored
		// as the object's content with content type xml.
		XmlDocument xmlDocument = XmlUtil
				.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ xmlContent);
		setContentType("xml");
		setContent(xmlDocument.getOutputStream(true));
	}

	/**
	 * This method returns the XML content object of the Configuration File
	 *
	 * @return the xmlContent
	 * @throws DfException
	 *             throws an exception if any problem occurs
	 */
	@Override
	public XmlNode getXmlContent() throws DfException {
		XmlNode result = null;
		try {
			// The document is read through the shared D2 XML cache; a null document or any
			// exception gives null, the exception being logged at trace level.
			XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
			if (xmlDocument != null)
				result = xmlDocument.getRootXmlNode();
		} catch (Exception e) {
			LOG.trace("{}", e);
		}
		return result;
	}

	@Override
	public String getMailObject(List<Locale> locales) throws DfException {
		// Joins the list-object texts for all locales in order, separated by "<BR/><HR/><BR/>".
		// Element names are object_<language>, plus _<country> when the locale has one, e.g. fr_FR
		// reads object_fr_FR and en reads object_en. Missing or empty elements are skipped, so no
		// matching text gives an empty string.
		String result = "";
		XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-object");
		for (int i = 0; i < locales.size(); i++) {
			Locale locale = locales.get(i);
			String xmlElement = "object_" + locale.getLanguage();
			if (!StringUtils.isEmpty(locale.getCountry()))
				xmlElement += "_" + locale.getCountry();
			XmlNode xmlObject = xmlObjects.getFirstXmlNode(xmlElement);
			if (xmlObject != null) {
				String sVal = xmlObject.getValue();
				if (sVal != null && sVal.length() > 0) {
					if (result.length() > 0)
						result += "<BR/><HR/><BR/>";
					result += sVal;
				}
			}
		}
		return result;
	}

	@Override
	public String getMailObject(List<Locale> locales, IDfSysObject sysObject,
			IDfSession session) throws DfException {
		// Applies three dollar substitution passes in fixed order, each on the previous pass's
		// output, against the given object and session.
		String result = getMailObject(locales);
		result = D2Util.replaceDollarValue(result, sysObject);
		result = DfUtilEx.replaceDollarAlias(result, session, false);
		result = D2DollarReplace.getString(result, sysObject);
		return result;
	}
	
	public String getMailObject(Locale locale, IDfSysObject sysObject,
			IDfSession session) throws DfException {
		// Single-locale variant: it reads only object_<language>, ignoring the country, e.g. fr_FR
		// reads object_fr, and then applies the same three substitutions.
		String result = "";
		XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-object");
		
			
			XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
			if (xmlObject != null) {
				String sVal = xmlObject.getValue();
				if (sVal != null && sVal.length() > 0) {
					if (result.length() > 0)
						result += "<BR/><HR/><BR/>";
					result += sVal;
				}
			}
		
		result = D2Util.replaceDollarValue(result, sysObject);
		result = DfUtilEx.replaceDollarAlias(result, session, false);
		result = D2DollarReplace.getString(result, sysObject);
		return result;
	}

	@Override
	public String getMailSubject(List<Locale> locales) throws DfException {
		// Same lookup as the body variant but under list-subject with subject_ element names,
		// joined by " - ", e.g. subjects "Hello" and "Bonjour" give "Hello - Bonjour".
		String result = "";
		XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-subject");
		for (int i = 0; i < locales.size(); i++) {
			Locale locale = locales.get(i);
			String xmlElement = "subject_" + locale.getLanguage();
			if (!StringUtils.isEmpty(locale.getCountry()))
				xmlElement += "_" + locale.getCountry();
			XmlNode xmlObject = xmlObjects.getFirstXmlNode(xmlElement);
			if (xmlObject != null) {
				String sVal = xmlObject.getValue();
				if (sVal != null && sVal.length() > 0) {
					if (result.length() > 0)
						result += " - ";
					result += sVal;
				}
			}
		}
		return result;
	}

	@Override
	public String getMailSubject(List<Locale> locales, IDfSysObject sysObject,
			IDfSession session) throws DfException {
		// Runs the same three substitutions as the body variant, in the same order.
		String result = getMailSubject(locales);
		result = D2Util.replaceDollarValue(result, sysObject);
		result = DfUtilEx.replaceDollarAlias(result, session, false);
		result = D2DollarReplace.getString(result, sysObject);
		return result;
	}
	
	public String getMailSubject(Locale locale, IDfSysObject sysObject,
			IDfSession session) throws DfException {
		// Reads only subject_<language>, ignoring the country, and then applies the three
		// substitutions.
		String result = "";
		XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-subject");
		XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
			if (xmlObject != null) {
				String sVal = xmlObject.getValue();
				if (sVal != null && sVal.length() > 0) {
					if (result.length() > 0)
						result += " - ";
					result += sVal;
				}
			}
				
		result = D2Util.replaceDollarValue(result, sysObject);
		result = DfUtilEx.replaceDollarAlias(result, session, false);
		result = D2DollarReplace.getString(result, sysObject);
		return result;
	}

	@Override
	public List<String> getMailAttributeRecipients(IDfSysObject sysObject)
			throws DfException {
		// Each list-recipient child whose type is exactly "attribute" is expanded by
		// getAttributesNames against the object, and all results are appended in document order.
		List<String> result = new ArrayList<String>();
		XmlNode xmlRecipients = getXmlContent().getFirstXmlNode("list-recipient");
		List<XmlNode> childs = xmlRecipients.getChildNodes();
		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				XmlNode xmlChild = childs.get(i);
				if (xmlChild.getAttribute("type").equals("attribute")) {

					List<String> attributesNames = getAttributesNames(
							xmlChild.getValue(), sysObject);
					for (int j = 0; j < attributesNames.size(); j++) {
						result.add(attributesNames.get(j));
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<String> getMailUserRecipients() throws DfException {
		// Collects the values of children whose type is "user" or "group", compared ignoring case,
		// unlike the exact match used for "attribute" and "address".
		List<String> result = new ArrayList<String>();
		XmlNode xmlRecipients = getXmlContent().getFirstXmlNode("list-recipient");
		List<XmlNode> childs = xmlRecipients.getChildNodes();
		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				XmlNode xmlChild = childs.get(i);
				if (xmlChild.getStringAttribute("type").toLowerCase().equals("user")||
						xmlChild.getStringAttribute("type").toLowerCase().equals("group"))
					result.add(xmlChild.getValue());
			}
		}
		return result;
	}

	@Override
	public List<String> getMailAddressRecipients() throws DfException {
		// Collects the values of children whose type is exactly "address", in document order.
		List<String> result = new ArrayList<String>();
		XmlNode xmlRecipients = getXmlContent().getFirstXmlNode("list-recipient");
		List<XmlNode> childs = xmlRecipients.getChildNodes();
		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				XmlNode xmlChild = childs.get(i);
				if (xmlChild.getAttribute("type").equals("address"))
					result.add(xmlChild.getValue());
			}
		}
		return result;
	}
	
	@Override
	public boolean isAttachmentAdded() throws DfException {
		// True only when an add_attachment element exists and its text is "true" in any letter
		// case, as Boolean.valueOf parses it; a missing element means no primary attachment.
		boolean result = false ;
		XmlNode xmlAttachment = getXmlContent().getFirstXmlNode("add_attachment");
		result = (xmlAttachment != null ? Boolean.valueOf(xmlAttachment.getValue()) : false);
		return result ;
	}

	@Override
	public List<String> getAttachedRenditionFormats() throws DfException {
		// Each child of rendition_formats contributes its text as a format name; a missing element
		// gives an empty list.
		List<String> result = new ArrayList<String>();
		XmlNode xmlRenditionFormats = getXmlContent().getFirstXmlNode("rendition_formats");
		if (xmlRenditionFormats != null) {
			List<XmlNode> childs = xmlRenditionFormats.getChildNodes();
			if (childs != null) {
				for (int i = 0; i < childs.size(); i++) {
					XmlNode xmlChild = childs.get(i);
					result.add(xmlChild.getValue());
				}
			}
		}
		return result;
	}

	private List<String> getAttributesNames(String attributeString,
			IDfSysObject sysObject) throws DfException {
		// Returns strings derived from the object. For a dollar expression, it returns the
		// expression after substitution; for a plain attribute name, it returns that attribute's
		// values. It returns nothing when the object lacks such an attribute.
		List<String> result = new ArrayList<String>();
		if (attributeString.indexOf("$value(") != -1
				|| attributeString.indexOf("$dqlvalue(") != -1) {
			// The names of the $value attributes are gathered from the text before $dqlvalue parts
			// are resolved.
			List<String> attrNames = DfUtilEx.getDollarValueAttributes(attributeString);
			attributeString = DfUtilEx.replaceDollarDqlValue(attributeString,
					sysObject, getSession(), "", "");
			boolean isAttrsUsedRepeating = false;
			int iCountRepeatingValue = 0;
			// The first referenced attribute, taken as the part before the first dot, that exists
			// and is repeating decides the count; e.g. "$value(authors)" with three author values
			// yields three strings, one per index.
			for (int k = 0; k < attrNames.size(); k++) {
				String dollarValue = attrNames.get(k);
				List<String> splitDollarValues = StringUtil.split(dollarValue,
						'.');
				String attrUsed = (splitDollarValues.size() != 0 ? splitDollarValues.get(0) : null);
				if (attrUsed != null) {
					if (sysObject.hasAttr(attrUsed)) {
						if (DfTypeUtil.isAttrRepeating(sysObject, attrUsed)) {
							isAttrsUsedRepeating = true;
							iCountRepeatingValue = sysObject
									.getValueCount(attrUsed);
							break;
						}
					}
				}
			}
			if (isAttrsUsedRepeating) {
				for (int k = 0; k < iCountRepeatingValue; k++) {
					String tmpAttributeName = D2Util
							.replaceRepeatingDollarValue(attributeString,
									sysObject, k);
					result.add(tmpAttributeName);
				}
			} else {
				// With no repeating attribute referenced, exactly one substituted string is
				// produced.
				String tmpAttributeName = D2Util.replaceDollarValue(
						attributeString, sysObject);
				result.add(tmpAttributeName);
			}
		} else {
			// A plain attribute name yields all of its values, including empty ones, in index
			// order.
			if (sysObject.hasAttr(attributeString)) {
				if (DfTypeUtil.isAttrRepeating(sysObject, attributeString)) {

					int count = sysObject.getValueCount(attributeString);
					for (int i = 0; i < count; i++) {
						String tmpAttributeName = sysObject.getRepeatingString(
								attributeString, i);
						result.add(tmpAttributeName);
					}

				} else {

					String tmpAttributeName = sysObject
							.getString(attributeString);
					result.add(tmpAttributeName);

				}
			}
		}
		return result;
	}
}
