/*
 * Declares the distribution config contract: the repository type name, default path and attribute
 * names, and the operations the implementation provides. These cover XML-held mail texts and
 * attachment settings, localized labels, signoff flags, and sending mail to a tracker's
 * recipients.
 */
package com.emc.d2.api.config.modules.distribution;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;
import com.emc.d2.api.distributions.ID2cDistributionTracker;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

import org.xml.sax.SAXException;

/**
 * The interface of the d2 distribution config object.
 */
public interface ID2DistributionConfig extends ID2ModuleDocConfig
{
    /**
     * The type name used when looking up, creating and resolving distribution configs.
     */
    static final String D2_DISTRIBUTION_CONFIG = "d2_distribution_config";
    /**
     * Returned by getDefaultPath in the implementation.
     */
    static final String DEFAULT_PATH = "/System/D2/Distribution";
    /**
     * label_value and label_locale are parallel repeating attributes whose indexes pair a language
     * code with its label.
     */
    static final String LABEL_VALUE = "label_value";
    static final String LABEL_LOCALE = "label_locale";
    /**
     * Names of the attributes that hold the signoff settings; the first three are boolean flags
     * and the last is a dictionary name.
     */
    static final String SIGNOFF_ACCEPT = "signoff_accept";
    static final String SIGNOFF_REJECT = "signoff_reject";
	static final String SIGNOFF_INTENTION_REQUIRED = "signoff_intention_required";
	static final String SIGNOFF_INTENTION_DICTIONARY = "signoff_intention_dict";

    String getPropertyPage() throws DfException;
    
    String getTargetAttribut() throws DfException;

    boolean isAttachmentAdded()
            throws DfException;

    public void setXmlContent(String xmlContent)
        throws DfException, SAXException;

    public XmlNode getXmlContent()
        throws DfException;

    public String getMailSubject(List locales)
        throws DfException;

    public String getMailSubject(List locales, IDfSysObject sysObject, IDfSession session)
        throws DfException;

    public String getMailObject(List locales)
        throws DfException;

    public String getMailObject(List locales, IDfSysObject sysObject, IDfSession session)
        throws DfException;

    /**
     * Mails the tracked document to its new recipients, updates each user's relation state and
     * sets the tracker status to "11".
     */
    void sendMail(ID2cDistributionTracker tracker, String callerName)
        throws DfException, MessagingException;

    List getAttachedRenditionFormats() throws DfException;

    /**
     * Both lists are paired by index.
     */
    void setLabelValues(List locales, List values) throws DfException;

    Map getLabelValues() throws DfException;

    String getLabelValue(Locale locale) throws DfException;

    public boolean isSignoffRequiredForAccept() throws DfException;

    public void setSignoffRequiredForAccept(boolean accept) throws DfException;

    public boolean isSignoffRequiredForReject() throws DfException;

    public void setSignoffRequiredForReject(boolean required) throws DfException;

	boolean isSignoffIntentionRequired() throws DfException;

	void setSignoffIntentionRequired(boolean required) throws DfException;

	String getSignoffIntentionDictionary() throws DfException;

	void setSignoffIntentionDictionary(String dictionary) throws DfException;
}
