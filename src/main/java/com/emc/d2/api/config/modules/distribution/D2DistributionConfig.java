/*
 * Stores a distribution setup as a repository object and mails a tracked document to its
 * recipients. The object's XML content holds per-language subjects and bodies, an attachment flag
 * and rendition formats, and every XML getter reads it through getXmlContent. sendMail is the main
 * path: it records a launch or update audit event, builds combined and per-language texts from the
 * repository's locales, and collects attachment files once. It then mails each user recipient who
 * can read the document, sets that user's relation state on the tracker, audits each send and
 * finally sets the tracker status to "11".
 */
package com.emc.d2.api.config.modules.distribution;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.javamail.MailMessage;
import com.emc.common.java.javamail.MailSender;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.distributions.ID2cDistributionTracker;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;
import com.emc.d2.api.utils.D2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * The implementation of the ID2DistributionConfig interface.
 */
public final class D2DistributionConfig extends D2ModuleDocConfig implements ID2DistributionConfig
{
    private static final Logger LOG = C6Logger.getAPILogger(D2DistributionConfig.class.getName());

    /**
     * Looks the object up by the d2_distribution_config type and the given name, then casts the
     * result to the interface.
     */
    public static ID2DistributionConfig getInstanceByName(IDfSession session, String objectName)
			throws DfException
    {
        return (ID2DistributionConfig) DfSessionUtil.getObjectByName(session, D2_DISTRIBUTION_CONFIG, objectName);
    }

    public static ID2DistributionConfig newObject(IDfSession session, String objectName)
			throws DfException
    {
        return (ID2DistributionConfig) D2ModuleDocConfig.newObject(session, D2_DISTRIBUTION_CONFIG, objectName);
    }

    /**
     * Fixes the type argument to d2_distribution_config, so only names of distribution configs are
     * returned.
     */
    public static List<String> findValidConfigNames(IDfPersistentObject persistentObject)
			throws DfException
    {
        return findValidConfigNames(persistentObject, D2_DISTRIBUTION_CONFIG);
    }

    public String getDefaultPath() throws DfException
    {
        return DEFAULT_PATH;
    }

    /**
     * Returns null when no config name applies to the object; otherwise it loads the named config
     * through the object's own session.
     */
    public static ID2DistributionConfig findValidConfig(IDfSysObject sysObject)
			throws DfException
    {

        ID2DistributionConfig result = null;
        String configName = findValidConfigName(sysObject, D2_DISTRIBUTION_CONFIG);
        if (configName != null)
        {
        	result = getInstanceByName(sysObject.getSession(), configName);
        }
        return result;
    }

    /**
     * The attachment map is set only when it has entries. Any exception raised while building or
     * sending is logged and swallowed, so sendMail goes on to the next recipient and still marks
     * this user as state "1".
     */
    private void sendMessage(MailSender mailSender, String mailSubject, String mailObject,
                             Map mapFiles, InternetAddress addressTo, InternetAddress addressFrom)
            throws DfException
    {
        MailMessage msg;
        msg = new MailMessage();
        msg.setFrom(addressFrom);

        try
        {
            msg.setTo(addressTo);
            if (mapFiles.size() > 0)
            {
                msg.setAttachmentFiles(mapFiles);
            }
            msg.setSubject(mailSubject);
            msg.setContent(mailObject, true);

            mailSender.sendMessage(msg);
            LOG.info("Send mail To : {}", addressTo);
        }
        catch (Exception e)
        {
            LOG.error("{}", e);
        }
    }

    /**
     * The logged sender is the configured from address when one exists, otherwise the mail
     * sender's default address. The event is recorded as d2_distribution_sendmail against the
     * document.
     */
    private void auditSendMailEvent(IDfSysObject sysObject, ID2MailConfig mailConfig, String address,
                                    String mail_subject, String mail_object, String trackerName, String userName)
        throws DfException
    {
        MailSender mailSender = mailConfig.getMailSender();
        String from = "";
        if (mailConfig.getFromInternetAddress() != null)
        {
            from = mailConfig.getFromInternetAddress().getAddress();
        }
        else
        {
            from = mailSender.getDefaultFromAddress().getAddress();
        }

        D2AuditConfig.apply(sysObject, "d2_distribution_sendmail", userName, from, address,
            mail_subject, mail_object, trackerName);
    }

    /**
     * Each format name maps to an attachment named objectName + "." + DOS extension, lowercased;
     * for example "Report" with an extension of "pdf" gives "report.pdf", paired with the path of
     * page 0 of that rendition. Unknown formats (null) and empty paths are skipped. A DfException
     * is logged for that format only, and the loop continues. Two formats with the same extension
     * share one key, so the later one wins.
     */
    private Map<String, String> getRenditionFiles(IDfSysObject sysObject, List formats)
    {
        Map<String, String> mapFileNames = new HashMap<String, String>();
        String sFormat;
        IDfFormat format;
        String sFileName;
        String sFilePath;
        for (int iFormat = 0; iFormat < formats.size(); iFormat++)
        {
            try
            {
                sFormat = (String)formats.get(iFormat);
                format = sysObject.getSession().getFormat(sFormat);
                if (format != null)
                {
                    sFileName = (sysObject.getObjectName() + "." + format.getDOSExtension()).toLowerCase();
                    sFilePath = D2ContentManager.getFileEx(sysObject, null, sFormat, 0, false);

                    if (sFilePath != null && sFilePath.length() > 0)
                    {
                        mapFileNames.put(sFileName, sFilePath);
                    }
                }
            }
            catch (DfException e)
            {
                LOG.error("{}", e);
            }
        }

        return mapFileNames;
    }

    /**
     * Yields at most one entry, named the same way as the renditions. The map is empty when the
     * document has no format or no file path; a DfException is logged as a warning and also gives
     * an empty map.
     */
    private Map<String, String> getPrimaryContentFiles(IDfSysObject sysObject)
    {
        Map<String, String> mapFileNames = new HashMap<String, String>();

        try
        {
            if (sysObject.getFormat() == null)
            {
                return mapFileNames;
            }
            String sFileName = (sysObject.getObjectName() + "." + sysObject.getFormat().getDOSExtension()).toLowerCase();
            String sFilePath = D2ContentManager.getFile(sysObject, null);

            if (sFilePath != null && sFilePath.length() > 0)
            {
                mapFileNames.put(sFileName, sFilePath);
            }
        }
        catch (DfException e)
        {
            LOG.warn(e.getMessage());
        }

        return mapFileNames;
    }

    /**
     * An XML declaration is prepended before parsing, so callers pass content without one. The
     * parsed document is stored as the object's "xml" content.
     */
    public void setXmlContent(String xmlContent) throws DfException, SAXException
    {
        XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
        setContentType("xml");
        setContent(xmlDocument.getOutputStream(true));
    }

    /**
     * Reads the parsed content through the shared XML cache rather than the repository. Any
     * failure is logged at trace level and yields null.
     */
    public XmlNode getXmlContent()
			throws DfException
    {
        XmlNode result = null;
        try
        {
            XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
            if (xmlDocument != null)
            {
                result = xmlDocument.getRootXmlNode();
            }
        }
        catch (Exception e)
        {
            LOG.trace("{}", e);
        }
        return result;
    }

    /**
     * Walks the locales in list order and appends the value of list-object/object_<language>,
     * placing <BR/><HR/><BR/> only between non-empty values. For example, en="A", de missing and
     * fr="B" gives "A<BR/><HR/><BR/>B".
     */
    public String getMailObject(List locales) throws DfException
    {
        String result = "";
        XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-object");

        for (int i = 0; i < locales.size(); i++)
        {
            Locale locale = (Locale)locales.get(i);
            XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
            if (xmlObject != null)
            {
                String sVal = xmlObject.getValue();
                if ((sVal != null) && (sVal.length() > 0))
                {
                    if (result.length() > 0)
                    {
                        result += "<BR/><HR/><BR/>";
                    }
                    result += sVal;
                }
            }
        }

        return result;
    }

    /**
     * Placeholders are replaced only after joining, first $value references against the document
     * and then aliases through the session.
     */
    public String getMailObject(List locales, IDfSysObject sysObject, IDfSession session) throws DfException
    {
        String result = getMailObject(locales);
        result = D2Util.replaceDollarValue(result, sysObject);
        result = DfUtilEx.replaceDollarAlias(result, session, false);
        return result;
    }


    /**
     * Returns only the body for the one language, or "" when the node is absent or empty, with the
     * same placeholder replacement applied.
     */
    public String getMailObject(Locale locale, IDfSysObject sysObject, IDfSession session) throws DfException
    {
        String result = "";
        XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-object");


        XmlNode xmlObject = xmlObjects.getFirstXmlNode("object_" + locale.getLanguage());
        if (xmlObject != null)
        {
            String sVal = xmlObject.getValue();
            if ((sVal != null) && (sVal.length() > 0))
            {
                if (result.length() > 0)
                {
                    result += "<BR/><HR/><BR/>";
                }
                result += sVal;
            }
        }


        result = D2Util.replaceDollarValue(result, sysObject);
        result = DfUtilEx.replaceDollarAlias(result, session, false);
        return result;
    }

    /**
     * Same walk as the body, but it reads list-subject/subject_<language> and joins with " - ".
     * For example, en="Review" and fr="Revue" gives "Review - Revue".
     */
    public String getMailSubject(List locales) throws DfException
    {
        String result = "";
        XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-subject");

        for (int i = 0; i < locales.size(); i++)
        {
            Locale locale = (Locale)locales.get(i);
            XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
            if (xmlObject != null)
            {
                String sVal = xmlObject.getValue();
                if ((sVal != null) && (sVal.length() > 0))
                {
                    if (result.length() > 0)
                    {
                        result += " - ";
                    }
                    result += sVal;
                }
            }
        }

        return result;
    }

    public String getMailSubject(List locales, IDfSysObject sysObject, IDfSession session) throws DfException
    {
        String result = getMailSubject(locales);
        result = D2Util.replaceDollarValue(result, sysObject);
        result = DfUtilEx.replaceDollarAlias(result, session, false);
        return result;
    }

    /**
     * Single-language subject: the value of subject_<language> or "", then placeholders are
     * replaced.
     */
    public String getMailSubject(Locale locale, IDfSysObject sysObject, IDfSession session ) throws DfException
    {
        String result = "";
        XmlNode xmlObjects = getXmlContent().getFirstXmlNode("list-subject");
        XmlNode xmlObject = xmlObjects.getFirstXmlNode("subject_" + locale.getLanguage());
        if (xmlObject != null)
        {
            String sVal = xmlObject.getValue();
            if ((sVal != null) && (sVal.length() > 0))
            {
                if (result.length() > 0)
                {
                    result += " - ";
                }
                result += sVal;
            }
        }

        result = D2Util.replaceDollarValue(result, sysObject);
        result = DfUtilEx.replaceDollarAlias(result, session, false);
        return result;
    }


    /**
     * True only when an add_attachment node exists and its text is "true" in any letter case,
     * which is what Boolean.valueOf accepts; any other text gives false.
     */
    public boolean isAttachmentAdded() throws DfException
    {
        XmlNode xmlAttachment = getXmlContent().getFirstXmlNode("add_attachment");
       	return (xmlAttachment != null) ? Boolean.valueOf(xmlAttachment.getValue()).booleanValue() : false;
           
    }
    
    /**
     * Returns the name attribute of the property_page node.
     */
    public String getPropertyPage() throws DfException
    {
        
        XmlNode xmlPropertyPage = getXmlContent().getFirstXmlNode("property_page");
        return xmlPropertyPage.getAttribute("name").toString();
           
    }
    
    /**
     * Returns the name attribute of the attribute_name node.
     */
    public String getTargetAttribut() throws DfException
    {
        
        XmlNode xmlTargetAttributeName = getXmlContent().getFirstXmlNode("attribute_name");
        return xmlTargetAttributeName.getAttribute("name").toString();
           
    }    

    /**
     * Collects the text of every child of rendition_formats in document order. The list is empty
     * when the node is absent.
     */
    public List getAttachedRenditionFormats() throws DfException
    {
        List result = new ArrayList();
        XmlNode xmlRenditionFormats = getXmlContent().getFirstXmlNode("rendition_formats");
        if (xmlRenditionFormats != null)
        {
            List childs = xmlRenditionFormats.getChildNodes();

            if (childs != null)
            {
                for (int i = 0; i < childs.size(); i++)
                {
                    XmlNode xmlChild = (XmlNode)childs.get(i);
                    result.add(xmlChild.getValue());
                }
            }
        }

        return result;
    }

    /**
     * Expands a $value/$dqlvalue expression or a plain attribute name into one string per value.
     * For an expression, DQL values are resolved first. The first referenced attribute (the text
     * before its first '.') that is repeating fixes the count. For example, keywords with 3 values
     * gives 3 strings, built with indexes 0 to 2. With no repeating reference the result is a
     * single string. A plain name that the document lacks gives an empty list.
     */
    private List getAttributesNames(String attributeString, IDfSysObject sysObject) throws DfException
    {
        boolean isAttrsUsedRepeating;
        List result = new ArrayList();
        if (attributeString.indexOf("$value(") != -1 || attributeString.indexOf("$dqlvalue(") != -1)
        {
            List attrNames = DfUtilEx.getDollarValueAttributes(attributeString);
            attributeString = DfUtilEx.replaceDollarDqlValue(attributeString, sysObject, getSession(), "", "");
            isAttrsUsedRepeating = false;
            int iCountRepeatingValue = 0;
            for (int k = 0; k < attrNames.size(); k++)
            {
                String dollarValue = (String)attrNames.get(k);
                List splitDollarValues = StringUtil.split(dollarValue, '.');
                String attrUsed = (splitDollarValues.size() != 0) ? (String) splitDollarValues.get(0) : null;
                if (attrUsed != null && sysObject.hasAttr(attrUsed))
                {
                    if (DfTypeUtil.isAttrRepeating(sysObject, attrUsed))
                    {
                        isAttrsUsedRepeating = true;
                        iCountRepeatingValue = sysObject.getValueCount(attrUsed);
                        break;
                    }
                }
            }

            if (isAttrsUsedRepeating)
            {
                for (int k = 0; k < iCountRepeatingValue; k++)
                {
                    String tmpAttributeName = D2Util.replaceRepeatingDollarValue(attributeString, sysObject, k);
                    result.add(tmpAttributeName);
                }
                return result;
            }
            else
            {
                String tmpAttributeName = D2Util.replaceDollarValue(attributeString, sysObject);
                result.add(tmpAttributeName);
                return result;
            }
        }

        if (sysObject.hasAttr(attributeString))
        {
            if (DfTypeUtil.isAttrRepeating(sysObject, attributeString))
            {
                int count = sysObject.getValueCount(attributeString);
                for (int i = 0; i < count; i++)
                {
                    String tmpAttributeName = sysObject.getRepeatingString(attributeString, i);
                    result.add(tmpAttributeName);
                }
            }
            else
            {
                String tmpAttributeName = sysObject.getString(attributeString);
                result.add(tmpAttributeName);
            }
        }

        return result;
    }

    /**
     * label_locale and label_value are parallel repeating attributes sharing indexes. Every index
     * is checked, so the last index whose locale equals the language wins, and "" is returned when
     * none matches.
     */
    public String getLabelValue(Locale locale) throws DfException
    {
        String result = "";
        if (hasAttr(LABEL_LOCALE))
        {
            int iCount = getValueCount(LABEL_LOCALE);
            for (int i = 0; i < iCount; i++)
            {
                if (getRepeatingString(LABEL_LOCALE, i).equals(locale.getLanguage()))
                {
                    result = getRepeatingString(LABEL_VALUE, i);
                }
            }
        }

        return result;
    }

    /**
     * Keys compare without case, so "EN" and "en" collapse into one entry, and the later index
     * overwrites the earlier one.
     */
    public Map getLabelValues() throws DfException
    {
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (hasAttr(LABEL_LOCALE))
        {
            int iCount = getValueCount(LABEL_LOCALE);
            for (int i = 0; i < iCount; i++)
            {
                result.put(getRepeatingString(LABEL_LOCALE, i), getRepeatingString(LABEL_VALUE, i));
            }
        }

        return result;
    }

    /**
     * Both lists are cleared and rebuilt by index, so values needs at least as many entries as
     * locales. Nothing changes when the type lacks label_locale.
     */
    public void setLabelValues(List locales, List values) throws DfException
    {
        if (hasAttr(LABEL_LOCALE))
        {
            removeAll(LABEL_VALUE);
            removeAll(LABEL_LOCALE);

            for (int i = 0; i < locales.size(); i++)
            {
                appendString(LABEL_LOCALE, (String)locales.get(i));
                appendString(LABEL_VALUE, (String)values.get(i));
            }
        }
    }

    /**
     * The order matters. The audit comes first and depends on the current status, and the status
     * is set to "11" only after all recipients have been handled.
     */
    public void sendMail(ID2cDistributionTracker tracker, String callerUserName) throws DfException, MessagingException
    {
        IDfSession session = getSession();
        IDfSysObject sysObject = tracker.getDocument();

        // Status "11" is the value set at the end of this method, so a second call is audited as
        // an update instead of a launch.
        if (tracker.getStatus().equals("11"))
        {
            D2AuditConfig.apply(sysObject, "d2_distribution_update", callerUserName, tracker.getObjectName(), "", "", "", null);
        }
        else
        {
            D2AuditConfig.apply(sysObject, "d2_distribution_launch", callerUserName, tracker.getObjectName(), "", "", "", null);
        }
        List listUsers = tracker.getNewRecipientsList();

        ID2MailConfig mailConfig = D2MailConfig.getInstance(session);
        MailSender mailSender = mailConfig.getMailSender();

        List<Locale> locales = new ArrayList<Locale>();
        // The locale list follows the order of the repository's dd_locales values and drives both
        // the combined texts and the per-language maps.
        IDfTypedObject docbaseConfig = session.getDocbaseConfig();
        for (int i = 0; i < docbaseConfig.getValueCount("dd_locales"); i++)
        {
            String strLocale = docbaseConfig.getRepeatingString("dd_locales", i);
            Locale locale = LocaleUtil.getLocale(strLocale);
            locales.add(locale);
        }

        HashMap<String,String> mailSubjects = new HashMap();
        HashMap<String, String> mailObjects = new HashMap();

        // The combined texts are the fallback for users without a usable language, and they are
        // also what every send audit records.
        String mailSubject = getMailSubject(locales, sysObject, session);
        String mailObject = getMailObject(locales, sysObject, session);

        // Keyed by language code, so two locales with the same language collapse into one entry
        // holding the later one's text.
        for (int i = 0; i < locales.size(); i++)
        {
            Locale tmp_locale = locales.get(i);
            String tmp_subject = getMailSubject(tmp_locale, sysObject, session);
            mailSubjects.put(tmp_locale.getLanguage(), tmp_subject);
            String tmp_object = getMailObject(tmp_locale, sysObject, session);
            mailObjects.put(tmp_locale.getLanguage(), tmp_object);
        }

        boolean bAddPrimaryContent = isAttachmentAdded();
        List lFormats = getAttachedRenditionFormats();

        // Built once and shared by every recipient. Renditions are added after the primary
        // content, so a rendition with the same file name replaces it.
        Map<String, String> mapFiles = new HashMap<String, String>();

        if (bAddPrimaryContent)
        {
            mapFiles.putAll(getPrimaryContentFiles(sysObject));
        }
        if (lFormats != null && lFormats.size() > 0)
        {
            mapFiles.putAll(getRenditionFiles(sysObject, lFormats));
        }

        if (listUsers != null && listUsers.size() > 0)
        {
            for (int i = 0; i < listUsers.size(); i++)
            {
                String userName = (String) listUsers.get(i);
                IDfUser user = session.getUser(userName);

                // Unknown names and groups are skipped entirely, with no state change and no
                // audit.
                if ((user != null) && (!user.isGroup()))
                {
                    InternetAddress address = null;
                    try
                    {
                        address = new InternetAddress(user.getUserAddress());
                    }
                    catch (AddressException e)
                    {
                        // An unparseable address still marks the user as state "1"; address stays
                        // null, so the empty-field audit below runs instead of a send.
                        tracker.changeUserRelationState("1", user.getObjectId());
                    }

                    if (address != null)
                    {
                        String language = null;
                        try
                        {
                            // When the user has no preferences, language stays null and the
                            // combined texts are used.
                            ID2cPreferences userPreference = D2cPreferences.getInstanceByUserName(session, user.getUserName());
                            language = userPreference.getDefaultLanguage();


                        }
                        catch (C6ObjectNotFoundByNameException e)
                        {
                            // no preferences for the user: the combined subject and body are sent
                        }

                        boolean hasPermission = true;
                        String permission = "Read";
                        hasPermission =  sysObject.hasPermission(permission , user.getUserName());

                        if(hasPermission)
                        {
                            // The per-language text is used only for a language present in the
                            // map; for example, a user preferring "de" when only en and fr locales
                            // exist gets the combined text.
                            if (language != null && !"".equals(language) && mailSubjects.containsKey(language))
                            {

                                sendMessage(mailSender, mailSubjects.get(language), mailObjects.get(language), mapFiles, address, mailConfig.getFromInternetAddress());

                            }
                            else
                            {
                                sendMessage(mailSender, mailSubject, mailObject, mapFiles, address, mailConfig.getFromInternetAddress());
                            }

                            // State "1" is set after sendMessage returns, whether or not it
                            // succeeded; users without Read permission get "4" and are not mailed.
                            tracker.changeUserRelationState("1", user.getObjectId());
                        }
                        else
                        {
                            tracker.changeUserRelationState("4", user.getObjectId());
                        }

                        // Runs for both permission outcomes and logs the combined texts, even when
                        // a per-language text was sent.
                        auditSendMailEvent(sysObject, mailConfig, address.getAddress(), mailSubject, mailObject, tracker.getString("config_name"), user.getUserName());
                    }
                    else
                    {
                        // The audit records the user with empty sender, address and texts, plus
                        // the config name.
                        D2AuditConfig.apply(sysObject, "d2_distribution_sendmail",
                                userName, "", "", "", "", tracker.getString("config_name"));
                    }
                }
            }
        }

        tracker.changeTrackerStatus("11");
    }

    /**
     * The signoff accessors read and write single attributes of the object directly, not the XML
     * content.
     */
    public boolean isSignoffRequiredForAccept() throws DfException
    {
        return getBoolean(ID2DistributionConfig.SIGNOFF_ACCEPT);
    }

    public void setSignoffRequiredForAccept(boolean required) throws DfException
    {
        setBoolean(ID2DistributionConfig.SIGNOFF_ACCEPT, required);
    }

    public boolean isSignoffRequiredForReject() throws DfException
    {
        return getBoolean(ID2DistributionConfig.SIGNOFF_REJECT);
    }

    public void setSignoffRequiredForReject(boolean required) throws DfException
    {
        setBoolean(ID2DistributionConfig.SIGNOFF_REJECT, required);
    }

    public boolean isSignoffIntentionRequired() throws DfException
    {
        return getBoolean(SIGNOFF_INTENTION_REQUIRED);
    }

    public void setSignoffIntentionRequired(boolean required) throws DfException
    {
        setBoolean(SIGNOFF_INTENTION_REQUIRED, required);
    }

    /**
     * Stores the dictionary name as a plain string attribute.
     */
    public String getSignoffIntentionDictionary() throws DfException
    {
        return getString(SIGNOFF_INTENTION_DICTIONARY);
    }

    public void setSignoffIntentionDictionary(String dictionary) throws DfException
    {
        setString(SIGNOFF_INTENTION_DICTIONARY, dictionary);
    }
}
