/*
 * Declares the contract for a workflow configuration object: string keys that name the nodes and
 * attributes of its XML content, and accessors that read workflow-level, activity-level and
 * performer-level settings from that content. Activity queries are keyed by an activity name
 * string and performer queries by an alias name. Several option getters take a default value from
 * the caller. The XML is set as a string and read back as XmlNode trees, so the methods that touch
 * it declare both DfException and SAXException. The nested EntryCondition interface groups the
 * node names used by entry conditions.
 */
package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ConditionReturn;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.ID2Workitem;

import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Workflow configuration definition
 *
 */
public interface ID2WorkflowConfig extends ID2ModuleDocConfig {
    /**
     * Every field in an interface is implicitly public, static and final, so the explicit
     * modifiers further down change nothing. Each one is a compile-time String constant, which
     * Java inlines into calling classes, so changing a value only takes effect once those callers
     * are recompiled.
     */
    String D2_WORKFLOW_CONFIG = "d2_workflow_config";
    String ASSOCIATED_DM_PROCESS = "associated_dm_process";
    /**
     * The literal is built from escaped backslashes, so the value holds backslash characters and
     * letters rather than actual carriage-return and line-feed control characters.
     */
    String LINE_FEED = "\\\\r\\\\n";
    /**
     * Folder-style absolute path with no trailing slash.
     */
    String DEFAULT_PATH = "/System/D2/Workflows";
    String TASK_STATE = "task_state";
    /**
     * ITEM_TYPE is the key, and the next two constants are its two spelled-out values; comparisons
     * against them are exact string matches.
     */
    String ITEM_TYPE = "item_type";
    String ITEM_TYPE_MANUAL = "manual";
    String ITEM_TYPE_AUTOMATIC = "automatic";
    String ACQUIRED = "acquired";
    String PRIORITY = "priority";

    // Workflow node
    String XML_WORKFLOW = "workflow";
    /**
     * These two keys belong to the workflow node, going by the grouping comment above. Compare
     * apply_on_attachments further down, which is a different key with no abort_ prefix.
     */
    String XML_WORKFLOW_ABORT_TARGET_STATE = "abort_target_state";
    String XML_WORKFLOW_ABORT_APPLY_ON_ATTACHMENTS = "abort_apply_on_attachments";

    /**
     * The sv_ group holds one options key and two disable flags. The flags read like boolean
     * names, but the interface does not fix their type.
     */
    String XML_SV_WORKFLOW_OPTIONS = "sv_workflow_options";
    String XML_SV_DISABLE_NOTES = "sv_disable_notes";
    String XML_SV_DISABLE_SUPPORTING_FILES = "sv_disable_supporting_files";

    // Activity attributes
    public static final String XML_ACTIVITY_SUBJECT = "task_subject";
    /**
     * The task_ keys in this block are distinct from task_duration and from the singular
     * task_accept_label and task_reject_label declared later.
     */
    public static final String XML_ACTIVITY_INSTRUCTIONS = "task_instructions";
    public static final String XML_ACTIVITY_DUE_DATE = "task_due_date";
    public static final String XML_ACTIVITY_SHOW_WARNING = "task_show_warning";
    public static final String XML_ACTIVITY_CATEGORY = "task_category";
    public static final String XML_ACTIVITY_PRIORITY = "task_priority";
    public static final String XML_ACTIVITY_ACCEPT_LABELS = "task_accept_labels";
    public static final String XML_ACTIVITY_REJECT_LABELS = "task_reject_labels";

    public static final String XML_ACTIVITY_MAIL_TASK = "is_mail_task";
    public static final String XML_ACTIVITY_PSEUDO_TASK = "is_pseudo_task";
    public static final String XML_ACTIVITY_ALIAS_NAME = "alias_name";
    /**
     * The constant names do not mirror their values: ADD_WORKFLOW_NOTES maps to add_notes and
     * ADD_WORKFLOW_SCHEME to add_workflow_scheme, so look up keys by value when matching stored
     * XML.
     */
    public static final String XML_ACTIVITY_MAIL_TASK_SEND_ADD_NATIVE_FORMAT = "add_native_format";
    public static final String XML_ACTIVITY_MAIL_TASK_SEND_ADD_FORMAT_LIST = "add_format_list";
    public static final String XML_ACTIVITY_MAIL_TASK_SEND_ADD_PROPERTIES = "add_properties";
    public static final String XML_ACTIVITY_MAIL_TASK_SEND_ADD_WORKFLOW_NOTES = "add_notes";
    public static final String XML_ACTIVITY_MAIL_TASK_SEND_ADD_WORKFLOW_SCHEME = "add_workflow_scheme";
    /**
     * Reject and forward each get their own mandatory-comment key and, just below, their own
     * property-page key; getRejectPropertyPageForActivity and getForwardPropertyPageForActivity
     * return a String per activity name.
     */
    public static final String XML_ACTIVITY_MANDATORY_REJECT_COMMENT = "mandatory_reject_comment";
    public static final String XML_ACTIVITY_MANDATORY_FORWARD_COMMENT = "mandatory_forward_comment";

    public static final String XML_ACTIVITY_PROPERTY_PAGE_REJECT = "property_page_reject";
    public static final String XML_ACTIVITY_PROPERTY_PAGE_FORWARD = "property_page_forward";

    public static final String XML_ACTIVITY_SIGNOFF_INTENTION_DICO = "intention_dictionary";
    public static final String XML_ACTIVITY_SIGNOFF_INTENTION_REJECT_DICO = "intention_dictionary_reject";
    /**
     * signoff_required and signoff_required_for are separate keys. The SIGN_OFF_FORWARD and
     * SIGN_OFF_REJECT values further down are longer, different strings again.
     */
    public static final String XML_ACTIVITY_SIGNOFF_REQUIRED = "signoff_required";
    public static final String XML_ACTIVITY_SIGNOFF_REQUIRED_FOR = "signoff_required_for";
    public static final String XML_TASK_DURATION = "task_duration";
    public static final String XML_ACTIVITY_CHECK_LOCK = "check_lock";

    /**
     * "reject" here is the same string as OPERATION_REJECT, but the two are separate constants, so
     * editing one does not change the other.
     */
    public static final String SIGNOFF_OPTION_ALL = "all";
    public static final String SIGNOFF_OPTION_FORWARD = "forward";
    public static final String SIGNOFF_OPTION_REJECT = "reject";
    public static final String XML_ACTIVITY_TASK_MANUAL_ACQUISITION = "task_manual_acquisition";
    /**
     * check_lifecycle is declared twice, here and as XML_ACTIVITY_CHECK_LIFECYCLE_CONSISTENCY, and
     * both names resolve to the same key.
     */
    public static final String XML_ACTIVITY_CHECK_LIFECYCLE = "check_lifecycle";
    public static final String XML_ACTIVITY_DISPLAY_DIALOG = "display_dialog";
    public static final String XML_ACTIVITY_SIGNOFF_EACH_DOCUMENT = "signoff_each_document";
    public static final String XML_ACTIVITY_SIGNOFF_AUDIT_INFO_ADDON = "audit_info_addon";

    /**
     * The mandatory-intention pair mirrors the intention dictionary pair above: one key for
     * forward, one suffixed _reject.
     */
    public static final String XML_ACTIVITY_MANDATORY_INTENTION = "mandatory_intention";
    public static final String XML_ACTIVITY_MANDATORY_INTENTION_REJECT = "mandatory_intention_reject";

    /**
     * checkin_option is the key, and the four CHECKIN_OPTION values that follow are three
     * silent_checkin_ variants plus none.
     */
    public static final String XML_ACTIVITY_MAIL_TASK_RECEIVE_CHECKIN_OPTION = "checkin_option";
    public static final String CHECKIN_OPTION_ANNOTATION = "silent_checkin_annotation";
    public static final String CHECKIN_OPTION_MINOR = "silent_checkin_minor";
    public static final String CHECKIN_OPTION_SAME = "silent_checkin_same";
    public static final String CHECKIN_OPTION_NONE = "none";
    public static final String XML_ACTIVITY_MAIL_TASK_RECEIVE_CHECKIN_LOG_ENTRY = "checkin_log_entry";
    public static final String XML_ACTIVITY_MAIL_TASK_RECEIVE_ADD_NOTE = "mail_task_add_note";
    public static final String XML_ACTIVITY_NO_NOTIFICATION = "no_notification";
    public static final String XML_ACTIVITY_AUDIT_ACQUIRED = "audit_acquired";
    public static final String XML_ACTIVITY_AUDIT_RESPONSE = "audit_response";
    /**
     * getRejectActivitiesForActivity returns a List<String> per activity name, so this key holds a
     * list rather than a single value.
     */
    public static final String XML_ACTIVITY_REJECT_ACTIVITIES_LIST = "reject_activities_list";

    /**
     * The alias-list keys mix styles: requiredOnForward_alias_list and requiredOnReject_alias_list
     * use camel case before the suffix while the others are snake case, so spell them exactly when
     * matching XML.
     */
    public static final String XML_ACTIVITY_CUSTOM_ALIAS_LIST = "custom_alias_list";
    public static final String XML_ACTIVITY_REQUIRED_ALIAS_LIST = "required_alias_list";
    public static final String XML_ACTIVITY_REQUIRED_ON_FORWARD_ALIAS_LIST = "requiredOnForward_alias_list";
    public static final String XML_ACTIVITY_REQUIRED_ON_REJECT_ALIAS_LIST = "requiredOnReject_alias_list";
    public static final String XML_ACTIVITY_READ_ONLY_ALIAS_LIST = "read_only_alias_list";

    public static final String XML_ACTIVITY_MAIL_TASK_RECEIVE_MANDATORY_REJECT_FILE = "mail_task_mandatory_reject_file";

    /**
     * requiredOnStartup and readOnlyOnStartup are camel case, unlike their neighbours. The count
     * min and max keys pair with getPerformerRequiredValuesCountMin and
     * getPerformerRequiredValuesCountMax, which return int.
     */
    public static final String XML_DIALOG_VALIDATE_DATES = "validate_dates";
    public static final String XML_DIALOG_REQUIRED_ON_STARTUP = "requiredOnStartup";
    public static final String XML_DIALOG_READONLY_ON_STARTUP = "readOnlyOnStartup";
    public static final String XML_DIALOG_REQUIRED_VALUES_COUNT_MIN = "required_values_count_min";
    public static final String XML_DIALOG_LINKED_ATTRIBUTE = "linked_attribute";
    public static final String XML_DIALOG_REQUIRED_VALUES_COUNT_MAX = "required_values_count_max";
    /**
     * apply_on_attachments and target_state are the lifecycle counterparts of
     * abort_apply_on_attachments and abort_target_state on the workflow node.
     */
    public static final String XML_ACTIVITY_LIFECYCLE_APPLY_ON_ATTACHMENTS = "apply_on_attachments";
    public static final String XML_ACTIVITY_LIFECYCLE_TARGET_STATE = "target_state";
    public static final String XML_ACTIVITY_LIFECYCLE_TRANSITION_TYPE = "transition_type";
    public static final String XML_ACTIVITY_LIFECYCLE_WORKFLOW_PROPERTIES_LIST = "workflow_properties_list";

    // Misc constants
    public static final String DQL_CATEGORY_ATTRIBUTE = "item_name";
    /**
     * The DQL_ constants are attribute names rather than XML node names, unlike the XML_ keys.
     */
    public static final String DQL_READ_STATE_ATTRIBUTE = "instruction_page";
    public static final String OPERATION_REJECT = "reject";
    /**
     * This duplicates XML_ACTIVITY_CHECK_LIFECYCLE; both hold check_lifecycle.
     */
    public static final String XML_ACTIVITY_CHECK_LIFECYCLE_CONSISTENCY = "check_lifecycle";
    public static final String XML_ACTIVITY_LIFECYCLE_ATTACHED = "lifecycle";

    /**
     * These values differ from signoff_required_for and from the SIGNOFF_OPTION values, so each
     * must be matched as its own string.
     */
    public static final String SIGN_OFF_FORWARD = "signoff_required_for_forward";
    public static final String SIGN_OFF_REJECT = "signoff_required_for_reject";

    /**
     * These singular keys differ by one letter from the plural task_accept_labels and
     * task_reject_labels above.
     */
    public static final String XML_ACTIVITY_ACCEPT_LABEL = "task_accept_label";
    public static final String XML_ACTIVITY_REJECT_LABEL = "task_reject_label";

    // Configuration content
    /**
     * getSubject.
     * @return String
     * @throws DfException DfException
     */
    public String getSubject() throws DfException;

    /**
     * getLabel.
     * @param workitemLocale Locale
     * @return String label
     * @throws DfException exception
     */
    public String getLabel(Locale workitemLocale) throws DfException;

    /**
     * The content goes in as a string, and the method declares SAXException alongside DfException,
     * so callers must handle malformed XML as well as repository failures.
     */
    public void setXmlContent(String xmlContent) throws DfException, SAXException;

    /**
     * Returns the content as an XmlNode and can fail with the same two exceptions as the setter.
     */
    public XmlNode getXmlContent() throws DfException, SAXException;

    /**
     * A separate XmlNode accessor for dialog use, with the same two declared exceptions.
     */
    public XmlNode getXmlForDialog() throws DfException, SAXException;

    @Override
    public String getFile(String locale) throws DfException;

    /**
     * setAssociatedDmProcess.
     * @param processName String
     * @throws DfException DfException
     */
    public void setAssociatedDmProcess(String processName) throws DfException;

    /**
     * getAssociatedDmProcess.
     * @return String
     * @throws DfException DfException
     */
    public String getAssociatedDmProcess() throws DfException;

    /**
     * The caller supplies the fallback value here; these option getters declare no checked
     * exceptions, unlike the XML accessors.
     */
    public String getStringWorkflowConfigOption(String attName, String defaultVal);

    public boolean getBooleanWorkflowConfigOption(String attName, boolean defaultVal);

    /**
     * Besides the receiver, this takes a workflow and a configuration object as explicit
     * arguments, and it can throw DfException.
     */
    boolean getWorkflowSVBooleanConfigAttribute(
            IDfWorkflow workflow,
            ID2WorkflowConfig workflowConfig,
            String attributeName) throws DfException;

    /**
     * An overload of the two-argument boolean getter that adds an activity name.
     */
    public boolean getBooleanWorkflowConfigOption(String attName, boolean defaultVal, String workitemActivityName);

    /**
     * getActivityNodeByName.
     * @param workitemActivityName String
     * @return XmlNode
     * @throws DfException DfException
     * @throws SAXException SAXException
     */
    public XmlNode getActivityNodeByName(String workitemActivityName) throws DfException, SAXException;

    /**
     * Activity-scoped options come in boolean and String forms, each with a caller-supplied
     * default, and neither declares a checked exception.
     */
    public boolean getActivityConfigOption(String workitemActivityName, String attName, boolean defaultVal);

    public String getStringActivityConfigOption(String workitemActivityName, String attName, String defaultVal);

    /**
     * Takes a single IDfSysObject, returns an ID2ConditionReturn and declares no checked
     * exception; compare EntryCondition below for the condition node names.
     */
    public ID2ConditionReturn verifyEntryCriteria(IDfSysObject sourceObject);

    /**
     * This is the narrowest of three getEvalLabelForActivity overloads; the others add an
     * ID2Workitem and then a firstPass flag.
     */
    public String getEvalLabelForActivity(String workitemActivityName, String source,
                                          List<IDfSysObject> sourceObjects);

    /**
     * getEvalLabelForActivity.
     * @param workitem ID2Workitem
     * @param workitemActivityName String
     * @param source String
     * @param sourceObjects List&lt;IDfSysObject&gt;
     * @return String
     */
    public String getEvalLabelForActivity(ID2Workitem workitem, String workitemActivityName, String source,
                                          List<IDfSysObject> sourceObjects);

    /**
     * This overload adds the firstPass boolean to the workitem form, and no Javadoc describes it.
     */
    public String getEvalLabelForActivity(ID2Workitem workitem, String workitemActivityName, String source,
                                          List<IDfSysObject> sourceObjects, boolean firstPass);

    /**
     * getEvalLabelForActivityAndLocale.
     * @param workitemActivityName String
     * @param source String
     * @param sourceObjects List&lt;IDfSysObject&gt;
     * @param workitemLocale Locale
     * @return String
     */
    public String getEvalLabelForActivityAndLocale(String workitemActivityName, String source,
                                                   List<IDfSysObject> sourceObjects, Locale workitemLocale);

    /**
     * getEvalLabelForActivityAndLocale.
     * @param workitem ID2Workitem
     * @param workitemActivityName String
     * @param source String
     * @param sourceObjects List&lt;IDfSysObject&gt;
     * @param workitemLocale Locale
     * @return String
     */
    public String getEvalLabelForActivityAndLocale(ID2Workitem workitem, String workitemActivityName, String source,
                                                   List<IDfSysObject> sourceObjects, Locale workitemLocale);

    /**
     * Works from the process and current activity objects rather than activity names, and can
     * throw DfException.
     */
    String getNextTaskLabel(IDfProcess workitemProcess, IDfActivity currentActivity,
                            List<IDfSysObject> sourceObjects) throws DfException;

    /**
     * External performer alias names and performer alias names are separate lists of String.
     */
    public List<String> getExternalPerformerAliasNames();

    /**
     * Returns activity objects rather than names, unlike most activity queries here, and can throw
     * DfException.
     */
    public List<IDfActivity> getPseudoActivities() throws DfException;

    /**
     * getActivityPerformerAliasName.
     * @param workitemActivityName String
     * @return String
     */
    public String getActivityPerformerAliasName(String workitemActivityName);

    public List<String> getPerformerAliasNames();

    /**
     * getCustomAliasNamesForActivity.
     * @param workitemActivityName String
     * @return List&lt;String&gt;
     */
    public List<String> getCustomAliasNamesForActivity(String workitemActivityName);

    /**
     * getRejectActivitiesForActivity.
     * @param workitemActivityName String
     * @return List&lt;String&gt;
     */
    public List<String> getRejectActivitiesForActivity(String workitemActivityName);

    /**
     * getForwardPropertyPageForActivity.
     * @param workitemActivityName String
     * @return String
     */
    public String getForwardPropertyPageForActivity(String workitemActivityName);

    /**
     * getRejectPropertyPageForActivity.
     * @param workitemActivityName String
     * @return String
     */
    public String getRejectPropertyPageForActivity(String workitemActivityName);

    /**
     * getWorkflowPropertiesListForActivity.
     * @param workitemActivityName String
     * @return List&lt;String&gt;
     */
    public List<String> getWorkflowPropertiesListForActivity(String workitemActivityName);

    /**
     * Performer-alias lookups in this block are keyed by alias name string. The default-value
     * lookup also takes a persistent object and can throw both checked exceptions.
     */
    public String getPerformerAliasLabel(String performerAliasName);

    /**
     * Returns every activity node as an XmlNode list and declares the same exceptions as the other
     * XML accessors.
     */
    public List<XmlNode> getActivityNodes() throws DfException, SAXException;

    public String getAliasTypeForPerformer(String performerAliasName);

    public D2WorkflowAliasValue getDefaultAliasValueForPerformer(String performerAlias,
                                                                 IDfPersistentObject object) throws DfException,
            SAXException;

    /**
     * The width and height are returned as String, not as numbers, so callers parse them if they
     * need arithmetic.
     */
    public String getDialogWidth();

    public String getDialogHeight();

    public boolean isValidateDatesEnabled();

    /**
     * Returns a boolean and can throw DfException.
     */
    public boolean fixConfig() throws DfException;

    /**
     * getPerformerRequiredValuesCountMin.
     * @param performerAliasName String
     * @return int
     */
    public int getPerformerRequiredValuesCountMin(String performerAliasName);

    /**
     * getPerformerRequiredValuesCountMax.
     * @param performerAliasName String
     * @return int
     */
    public int getPerformerRequiredValuesCountMax(String performerAliasName);

    /**
     * getLinkedAttribute.
     * @param performerAliasName String
     * @return String
     */
    public String getLinkedAttribute(String performerAliasName);

    /**
     * Return true if at least one sign-off is mandatory.
     *
     * @param workitemActivityName String
     * @return boolean
     */
    public boolean isSignOffRequired(String workitemActivityName);

    /**
     * Return true if mandatory sign-off for forward is active.
     *
     * @param workitemActivityName String
     * @return boolean
     */
    public boolean isSignOffRequiredForForward(String workitemActivityName);

    /**
     * Return true if mandatory sign-off for reject is active.
     *
     * @param workitemActivityName String
     * @return boolean
     */
    public boolean isSignOffRequiredForReject(String workitemActivityName);

    /**
     * The per-document sign-off check sits beside isSignOffRequired and its forward and reject
     * variants, all keyed by activity name.
     */
    public boolean isSignOffRequiredEachDocument(String workitemActivityName);

    public boolean hasPerformerConfig(String performerAlias);

    /**
     * Takes the current priority as well as the activity name and returns an int.
     */
    public int getPriorityOverrideForActivity(String workitemActivityName, int currentPriority);

    /**
     * Also takes a persistent object, and can throw DfException, unlike most activity-name
     * lookups.
     */
    String getAuditInfoAddon(String workitemActivityName, IDfPersistentObject object) throws DfException;

    /**
     * The activity name is paired with a list of user alias strings.
     */
    List<D2WorkflowFollowUpNotification> getFollowUpTaskNodeListByActivityName(
            String activityName,
            List<String> userAlias
    ) throws DfException;

    /**
     * The dynamic, dynamic-sequential and pseudo checks each take an IDfActivity and can throw
     * DfException.
     */
    boolean isDynamicActivity(IDfActivity currentActivity) throws DfException;

    boolean isDynamicSequentialActivity(IDfActivity currentActivity) throws DfException;

    boolean isPseudoActivity(IDfActivity currentActivity) throws DfException;

    /**
     * Lock state is looked up by activity name and declares no checked exception.
     */
    boolean getCheckLockState(String activityName);

    /**
     * Node names used by entry conditions.
     */
    interface EntryCondition {
        /**
         * A nested interface is implicitly static, so these are reached as
         * ID2WorkflowConfig.EntryCondition constants without any instance.
         */
        String ENTRY_COND_ATTR = "attribute";
        String ENTRY_COND_GROUP = "group";
        String ENTRY_COND_DQL = "dql";
        /**
         * This hides the outer XML_ACTIVITY_CHECK_LOCK inside EntryCondition; both hold
         * check_lock.
         */
        String XML_ACTIVITY_CHECK_LOCK = "check_lock";
        String ENTRY_COND_GROUPDICOALIAS = "groupdicoalias";
        /**
         * Same value as ENTRY_COND_ATTR, so both names match an attribute node.
         */
        String ENTRY_COND_GROUPDICOALIAS_SOURCEATTR = "attribute";
        String ENTRY_COND_PERMIT = "permit";
        String ENTRY_COND_VDCHILDREN = "vdchildren";

    }


}
