/*
 * Holds a type name and attribute names for follow-up task audit records, covering the queue,
 * task, configuration, dates, notification details and action. It also holds six event strings
 * with a shared prefix.
 */
package com.emc.d2.api.config.modules.workflow;

/**
 * D2C WORKFLOW FOLLOW UP TASK AUDIT.
 */
public interface ID2cWorkflowFollowUpTaskAudit {
    /**
     * This is the type name; the constants below it are its attribute names.
     */
    String D2C_FOLLOWUP_TASK_AUDIT = "d2c_followup_task_audit";

    String QUEUE_ID = "queue_id";
    String TASK_NAME = "task_name";
    String CONFIG_NAME = "config_name";
    String AUDIT_DATE = "audit_date";
    /**
     * The notification fields record supervisor, task owner, recipient type and recipient value.
     */
    String NOTIFICATION_HASH_CODE = "notification_hash_code";
    String NOTIF_SUPERVISOR = "notif_supervisor";
    String NOTIF_TASK_OWNER = "notif_task_owner";
    String NOTIF_RECIPIENT_TYPE = "notif_recipient_type";
    String NOTIF_RECIPIENT_VALUE = "notif_recipient_value";
    String ACTION = "action";
    String ACTION_OPTION = "action_option";
    String TASK_START_DATE = "task_start_date";
    /**
     * Each of the six strings starts with d2_workflow_auto_ and names one automatic outcome: sent
     * mail, rejected, delegated, forwarded, acquired or aborted.
     */
    String D2_WORKFLOW_SENT_MAIL = "d2_workflow_auto_sent_mail";
    String D2_WORKFLOW_REJECTED_TASK = "d2_workflow_auto_rejected_task";
    String D2_WORKFLOW_DELEGATED_TASK = "d2_workflow_auto_delegated_task";
    String D2_WORKFLOW_FORWARDED_TASK = "d2_workflow_auto_forwarded_task";
    String D2_WORKFLOW_ACQUIRED_TASK = "d2_workflow_auto_acquired_task";
    String D2_WORKFLOW_ABORTED = "d2_workflow_auto_aborted";

}
