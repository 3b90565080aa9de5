/*
 * Names the XML node and attribute keys of a follow-up entry in workflow configuration: delay,
 * recipients, an optional delegate, an action and the subject and message text. Recipient and
 * delegate keys are parallel, each chosen through a type among users, alias and jocker.
 */
package com.emc.d2.api.config.modules.workflow;

/**
 * D2 Wrk config follow-up nodes attributes helper.
 */
public interface ID2WorkflowFollowUpNotification {
    String XML_FOLLOWUP_TASK = "follow-up";
    String XML_DELAY = "delay";
    String XML_TASK_OWNER = "task_owner";
    String XML_SUPERVISOR = "supervisor";
    String XML_RECIPIENT_OTHER = "recipient_other";
    String XML_RECIPIENT_TYPE = "recipient_type";
    String XML_RECIPIENT_USER = "recipient_users";
    String XML_RECIPIENT_ALIAS = "recipient_alias";
    /**
     * The recipient_ and delegate_ keys both follow the users, alias and jocker pattern.
     */
    String XML_RECIPIENT_JOCKER = "recipient_jocker";

    String XML_METHOD_NAME = "method_name";
    String XML_DELEGATE_TYPE = "delegate_type";
    String XML_DELEGATE_USER = "delegate_users";
    String XML_DELEGATE_ALIAS = "delegate_alias";
    String XML_DELEGATE_JOCKER = "delegate_jocker";

    /**
     * These type values are lowercase.
     */
    String XML_TYPE_USERS = "users";
    String XML_TYPE_ALIAS = "alias";
    String XML_TYPE_JOCKER = "jocker";

    String XML_ACTION = "action";
    /**
     * Action values are capitalised, unlike the other lowercase values, so exact-case comparisons
     * must match them.
     */
    String XML_ACTION_VALIDATE = "Validate";
    String XML_ACTION_REJECT = "Reject";
    String XML_ACTION_DELEGATE = "Delegate";
    String XML_ACTION_EXECUTE = "Execute";
    String XML_ACTION_ABORT = "Abort";

    String XML_SUBJECT = "subject";
    String XML_MESSAGE = "message";

}
