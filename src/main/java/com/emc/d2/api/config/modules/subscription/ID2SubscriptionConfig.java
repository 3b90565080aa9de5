package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

import org.xml.sax.SAXException;

/** D2 subscription config interface for D2 web config. */
public interface ID2SubscriptionConfig extends ID2ModuleDocConfig {
    /** Object type name. */
    String D2_SUBSCRIPTION_CONFIG = "d2_subscription_config";

    /** Locale attribute name. */
    String LOCALE = "locale";
    /** Subscription configuration label string attribute name. */
    String LABEL = "label";
    /** Event name for subscription type. */
    String EVENT_NAME = "event_name";
    /** Qualification query for subscription type. */
    String QUALIFICATION = "qualification";
    /**
     * Email sending strategy. If set to true, the email is deferred otherwise it is sent
     * synchronously.
     */
    String IS_DEFERRED = "is_deferred";

    /** Default folder for subscription config. */
    String DEFAULT_PATH = "/System/D2/Subscriptions";

    /**
     * Returns the string label for the given locale.
     * 
     * @param locale
     *            label's locale.
     * 
     * @return associated locale or the default one.
     */
    String getLabel(final Locale locale) throws DfException;

    /**
     * Returns Xml node of the initial content.
     * 
     * @return Xml node.
     */
    XmlNode getXmlContent() throws DfException;

    /**
     * Sets the object content which is the source XML.
     * 
     * @param xmlContent
     *            The XML string.
     * 
     * @throws SAXException
     */
    void setXmlContent(String xmlContent) throws DfException, SAXException;

    /**
     * Returns the qualifications for the given name.
     * 
     * @param documentType
     *            The name to look up.
     * 
     * @return The qualifications.
     */
    String getQualifications(String documentType) throws DfException;

    /**
     * Set the label for each local defined.
     * 
     * @param labels
     *            labels found in the xml config file
     * 
     */
    void setLabel(Map labels) throws DfException;

    /**
     * get the event names for this subscription config
     * 
     * @return events names
     * @throws DfException
     */
    List<String> getEventNames() throws DfException;

    /**
     * set the event names for this subscription config
     * 
     * @param eventNames
     *            the event names
     * @throws DfException
     */
    void setEventNames(List<String> eventNames) throws DfException;

    /**
     * set the qualifications for this subscription config
     * 
     * @param qualifications
     *            the qualifications
     * @throws DfException
     */
    void setQualifications(List<String> qualifications) throws DfException;

    /**
     * Checks whether the given object matches the qualification.
     * 
     * @param qualification
     * @param sysObject
     * 
     * @return a boolean (true if object is correctly associated)
     */
    boolean isQualificationValid(String qualification, IDfPersistentObject sysObject)
            throws DfException;

    /**
     * Send an email to the concerned recipients
     * 
     * @param recipients
     * @param sysObject
     * 
     * @throws DfException
     */
    void sendMail(List<String> recipients, IDfPersistentObject sysObject) throws DfException,
            MessagingException;

    /**
     * To get the user who sends the Mail
     * 
     * @return User Sender
     * @throws DfException
     */
    String getSentBy() throws DfException;

    /**
     * To set the User from SentBy attribute
     * 
     * @param userName
     * @throws DfException
     */
    void setSentBy(final String userName) throws DfException;

    /**
     * Returns whether the subscription is deferred <br/>
     * 
     * @return boolean of deferred status 
     * 
     * @throws DfException
     */
    boolean isDeferred() throws DfException;

    /**
     * To set the deferred Status <br/>
     * 
     * @param deferred
     *            boolean to indicate deferred status to give to the subscription
     * 
     * @throws DfException
     */
    void setDeferred(final boolean deferred) throws DfException;
}
