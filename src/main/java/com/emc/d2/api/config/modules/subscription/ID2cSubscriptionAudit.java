package com.emc.d2.api.config.modules.subscription;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

import java.util.Date;
import java.util.HashMap;

/**
 * This defines the ID2cSubscriptionAudit interface.
 *
 * This d2c_subscription_audit class allow to audit the automatically subscription perform using d2c subscription.
 * It is an audit representation for d2c_subscription_queue, d2c_subscription_queue is the corresponding table
 * that hold the queue. Once a queue is processed, the table is cleared and all the entries are moved here to
 * generate the audit mail.
 */
public interface ID2cSubscriptionAudit extends IDfPersistentObject {
	/**
	 * Repository type name; the attribute names below are columns of this type.
	 */
	public static final String D2C_SUBSCRIPTION_AUDIT  = "d2c_subscription_audit";

	/**
	 * user_to is the mail recipient and user_from the mail sender, as SubscriptionMailInfo
	 * describes.
	 */
	public static final String USER_TO                     = "user_to";
    public static final String USER_FROM                   = "user_from";
    /**
     * event_date can be set from either a Date or an IDfTime, but it is always read back as an
     * IDfTime.
     */
    public static final String EVENT_DATE                  = "event_date";
    /**
     * Holds the subscription config name, which is used to find the mail template.
     */
    public static final String SUBSCRIPTION_CONFIG         = "subscription_config";
    /**
     * attr_type and attr_value are repeating attributes that getAttributesMap reads side by side
     * as key and value. Append them together so that entry i of one matches entry i of the other.
     */
    public static final String ATTR_TYPE                   = "attr_type";
    public static final String ATTR_VALUE                  = "attr_value";
    /**
     * The getter is spelled getDocID and the setter setDocId.
     */
    public static final String DOC_ID                      = "doc_id";

	/**
	 * Returns the user_to attribute
	 *
	 * @return {@link String} value for user_to attribute
	 */
	public String getUserTo() throws DfException;

	/**
	 * Set the user_to attribute
	 *
	 * @param userTo {@link java.lang.String} value for user_to attribute
	 */
	public void setUserTo(String userTo) throws DfException;

    /**
     * Returns the user_from attribute
     *
     * @return {@link String} value for user_from attribute
     */
    public String getUserFrom() throws DfException;

	/**
     * Set the user_from attribute
     *
     * @param userFrom {@link java.lang.String} value for user_from attribute
     */
    public void setUserFrom(String userFrom) throws DfException;

    /**
     * Returns the doc_id attribute
     *
     * @return {@link IDfId} value for doc_id attribute
     */
    public IDfId getDocID() throws DfException;

    /**
     * Set the doc_id attribute
     * Object id of the changed object
     *
     * @param docId {@link IDfId} value for doc_id attribute
     */
    public void setDocId(IDfId docId) throws DfException;

    /**
     * Returns the subscription_config attribute
     *
     * @return {@link String} value for subscription_config attribute
     */
    public String getSubscriptionConfig() throws DfException;

    /**
     * Set the subscription_config attribute
     * Name of the subscription to be matching
     *
     * @param subscriptionConfig {@link java.lang.String} value for subscription_config attribute
     */
    public void setSubscriptionConfig(String subscriptionConfig) throws DfException;

    /**
     * Returns the event_date attribute
     *
     * @return IDfTime value for event_date attribute
     */
    public IDfTime getEventDate() throws DfException;

    /**
     * Set the event_date attribute
     * Date of the subscription event to be matching
     *
     * @param eventDate Date value for event_date attribute
     */
    public void setEventDate(Date eventDate) throws DfException;

    /**
     * Set the event_date attribute
     * Date of the subscription event to be matching
     *
     * @param eventDate IDfTime value for event_date attribute
     */
    public void setEventDate(IDfTime eventDate) throws DfException;

    /**
    * Returns a map of attributes,value
    * based on attr_type and attr_value repeating fields in d2c_subscription_audit table
    *
    * @return  the attributes map
    */
    public HashMap<String,String> getAttributesMap() throws DfException;
}
