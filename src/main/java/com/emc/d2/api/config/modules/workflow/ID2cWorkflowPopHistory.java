package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

import java.util.Date;

/**
 * <b>Name : ID2cWorkflowPopHistory.</b>
 */
public interface ID2cWorkflowPopHistory extends IDfPersistentObject {
    /**
     * Extends IDfPersistentObject, so every getter and setter below may fail with DfException.
     * Each constant pairs by name with one getter and one setter.
     */
    String D2C_WF_POP_HISTORY = "d2c_wf_pop_history";

    String MAIL_UID = "mail_uid";
    String MAIL_SENT_DATE = "mail_sent_date";
    /**
     * Read through isMailAlreadyReceived and written through setMailAlreadyReceived, both as a
     * boolean.
     */
    String MAIL_ALREADY_RECEIVED = "mail_already_received";
    /**
     * Typed as IDfId, not String, in both getWorkItemId and setWorkItemId.
     */
    String WORK_ITEM_ID = "work_item_id";
    String MAIL_ADDRESS = "mail_address";

    /**
     * getMailUID.
     * @return String
     * @throws DfException exception
     */
    public String getMailUID() throws DfException;

    /**
     * getMailSentDate.
     *
     * @return Date
     * @throws DfException exception
     */
    public Date getMailSentDate() throws DfException;

    /**
     * isMailAlreadyReceived.
     * @return boolean
     * @throws DfException exception
     */
    public boolean isMailAlreadyReceived() throws DfException;

    /**
     * getWorkItemId.
     *
     * @return IDfId
     * @throws DfException exception
     */
    public IDfId getWorkItemId() throws DfException;

    public String getMailAddress() throws DfException;

    /**
     * setMailUID.
     * @param mailUID String
     * @throws DfException exception
     */
    public void setMailUID(String mailUID) throws DfException;

    /**
     * setMailSentDate.
     * @param mailSentDate Date
     * @throws DfException exception
     */
    public void setMailSentDate(Date mailSentDate) throws DfException;

    /**
     * setMailAlreadyReceived.
     * @param mailAlreadyReceived boolean
     * @throws DfException exception
     */
    public void setMailAlreadyReceived(boolean mailAlreadyReceived) throws DfException;

    /**
     * setWorkItemId.
     * @param workItemId IDfId
     * @throws DfException exception
     */
    public void setWorkItemId(IDfId workItemId) throws DfException;

    public void setMailAddress(String mailAddress) throws DfException;
}
