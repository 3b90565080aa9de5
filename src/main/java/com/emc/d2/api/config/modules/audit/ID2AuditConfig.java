/*
 * Defines the audit module configuration contract. String constants name the configuration object
 * type, its property names and a set of D2 audit event names. Accessors read and write the audited
 * and displayed event lists, two boolean display flags, and the audited attributes with their
 * per-attribute flags. Every accessor declares DfException, so callers must handle repository
 * failures on reads as well as on writes. The label builders in the extended package call
 * isAuditedProperty, isAuditOldValues and isAuditOnlyChanges while formatting property-change
 * audit entries.
 */
package com.emc.d2.api.config.modules.audit;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * Interface d'accès au module audit.
 */
public interface ID2AuditConfig extends ID2ModuleConfig
{
   /**
    * Object type name.
    */
   public static final String D2_AUDIT_CONFIG = "d2_audit_config";
   
   /**
    * Events properties names.
    */
   public static final String AUDITED_EVENTS = "audited_events";
   /**
    * These values are the keys themselves, not display labels, so changing a value changes which
    * stored entry it matches while every caller still compiles.
    */
   public static final String DISPLAYED_EVENTS = "displayed_events";
   /**
    * Three property names share the audited_properties prefix: a plain one plus _old and _delta
    * variants. They sit beside setAuditedProperties, which takes one attribute list and two
    * Boolean flag lists.
    */
   public static final String AUDITED_PROPERTIES = "audited_properties";
   public static final String AUDITED_PROPERTIES_OLD = "audited_properties_old";
   public static final String AUDITED_PROPERTIES_DELTA = "audited_properties_delta";
   /**
    * These are the keys for the two boolean settings whose accessors are the
    * setHideDocumentumEvents/isHiddenDocumentumEvents and setExtendedDisplay/isExtendedDisplay
    * pairs below.
    */
   public static final String HIDE_DOCUMENTUM_EVENTS = "hide_documentum_events";
   public static final String EXTENDED_DISPLAY = "extended_display";
   /**
    * Event names start here. Each variant is its own string, so d2_change_state,
    * d2_change_state_failed, d2_change_state_success and d2_change_state_signoff never equal one
    * another in an audited or displayed list.
    */
   public static final String D2_AUTOLINK = "d2_autolink";
   public static final String D2_CHANGE_STATE = "d2_change_state";
   public static final String D2_CHANGE_STATE_FAILED = "d2_change_state_failed";
   public static final String D2_CHANGE_STATE_SUCCESS = "d2_change_state_success";
   public static final String D2_CHANGE_STATE_SIGNOFF = "d2_change_state_signoff";
   public static final String D2_SECURITY = "d2_security";
   public static final String D2_CREATE = "d2_create";
   public static final String D2_CREATE_SIGNOFF = "d2_create_signoff";
   public static final String D2_SET_TEMPLATE = "d2_set_template";
   public static final String D2_SET_VDTEMPLATE = "d2_set_vdtemplate";
   public static final String D2_CHECKIN = "d2_checkin";
   public static final String D2_CHECKOUT = "d2_checkout";
   public static final String D2_CANCEL_CHECKOUT = "d2_cancel_checkout";
   public static final String D2_IMPORT = "d2_import";
   public static final String D2_IMPORT_SIGNOFF = "d2_import_signoff";
   public static final String D2_EXPORT = "d2_export";

   /**
    * The extended-label classes build bundle keys from an event name: for d2_view they would look
    * up d2_view, d2_view.extended and d2_view.extended.<key>.
    */
   public static final String D2_VIEW = "d2_view";
   public static final String D2_VIEW_INLINE = "d2_view_inline";
   public static final String D2_THUMBNAIL_GET = "d2_thumbnail_get";
   public static final String D2_EDIT = "d2_edit";

   public static final String D2_PRINT = "d2_print";
   public static final String D2_PRINT_FOR = "d2_print_for";
   public static final String D2_PROPERTIES_SAVE = "d2_properties_save";
   public static final String D2_PROPERTIES_SAVE_SIGNOFF = "d2_properties_save_signoff";
   public static final String D2_PROPERTIES_VIEW = "d2_properties_view";
   public static final String D2_RELATION_CREATE = "d2_relation_create";
   public static final String D2_RELATION_DESTROY = "d2_relation_destroy";
   public static final String D2_ANNOTATE = "d2_annotate";
   public static final String D2_RENDITION_IMPORT = "d2_rendition_import";
   public static final String D2_RENDITION_REQUEST = "d2_rendition_request";
   public static final String D2_RENDITION_DESTROY = "d2_rendition_destroy";
   public static final String D2_VD_CREATE_SNAPSHOT = "d2_vd_create_snapshot";
   public static final String D2_VD_CONVERT_TO_VD = "d2_vd_convert_to_vd";
   public static final String D2_VD_CONVERT_TO_SIMPLE_DOC = "d2_vd_convert_to_simple_doc";
   public static final String D2_VD_ADD_COMPONENT = "d2_vd_add_component";
   public static final String D2_VD_MOVE_COMPONENT = "d2_vd_move_component";
   public static final String D2_VD_REMOVE_COMPONENT = "d2_vd_remove_component";
   public static final String D2_VD_BINDING_COMPONENT = "d2_vd_binding_component";
   public static final String D2_TEMPLATE_ADD = "d2_template_add";
   public static final String D2_TEMPLATE_REMOVE = "d2_template_remove";
   public static final String D2_DICTIONARY_ADD_VALUE = "d2_dictionary_add_value";
   public static final String D2_DICTIONARY_REMOVE_VALUE = "d2_dictionary_remove_value";
   public static final String D2_DICTIONARY_MODIFY_VALUE = "d2_dictionary_modify_value";
   public static final String D2_DICTIONARY_ENABLED_VALUE = "d2_dictionary_enabled_value";
   public static final String D2_DICTIONARY_DISABLED_VALUE = "d2_dictionary_disabled_value";
   /**
    * Dictionaries and taxonomies each have separate _manual and _auto save strings, so a list
    * holding one form does not match the other.
    */
   public static final String D2_DICTIONARY_SAVE_MANUAL = "d2_dictionary_save_manual";
   public static final String D2_DICTIONARY_SAVE_AUTO = "d2_dictionary_save_auto";
   public static final String D2_DICTIONARY_RESTORE = "d2_dictionary_restore";
   public static final String D2_TAXONOMY_ADD_PATH = "d2_taxonomy_add_path";
   public static final String D2_TAXONOMY_REMOVE_PATH = "d2_taxonomy_remove_path";
   public static final String D2_TAXONOMY_SAVE_MANUAL = "d2_taxonomy_save_manual";
   public static final String D2_TAXONOMY_SAVE_AUTO = "d2_taxonomy_save_auto";
   public static final String D2_TAXONOMY_RESTORE = "d2_taxonomy_restore";
   public static final String D2_WORKFLOW_STARTED = "d2_workflow_started";
   public static final String D2_WORKFLOW_ABORTED = "d2_workflow_aborted";
   public static final String D2_WORKFLOW_SCHEDULED = "d2_workflow_scheduled";
   public static final String D2_WORKFLOW_SIGNOFF = "d2_workflow_signoff";
   public static final String D2_WORKFLOW_FORWARDED_TASK = "d2_workflow_forwarded_task";
   public static final String D2_WORKFLOW_ACQUIRED_TASK = "d2_workflow_acquired_task";
   public static final String D2_WORKFLOW_ADDED_NOTE = "d2_workflow_added_note";
   public static final String D2_WORKFLOW_ADDED_PSEUDO_TASK = "d2_workflow_added_pseudo_task";
   public static final String D2_WORKFLOW_REMOVED_PSEUDO_TASK = "d2_workflow_removed_pseudo_task";
   public static final String D2_WORKFLOW_REJECTED_TASK = "d2_workflow_rejected_task";
   public static final String D2_WORKFLOW_SENT_MAIL = "d2_workflow_sent_mail";
   public static final String D2_WORKFLOW_SEND_MAIL_FAILED = "d2_workflow_send_mail_failed";
   public static final String D2_WORKFLOW_SENT_TASK = "d2_workflow_sent_task";
   public static final String D2_WORKFLOW_RECEIVED_MAIL = "d2_workflow_received_mail";
   public static final String D2_WORKFLOW_NOT_FINISHED = "d2_workflow_not_finished";
   public static final String D2_WORKFLOW_DELEGATED_TASK = "d2_workflow_delegated_task";
   public static final String D2_WORKFLOW_CHANGE_STATE_TASK = "d2_workflow_change_state_task";
   public static final String D2_WORKFLOW_CHANGE_STATE_TASK_FAILED = "d2_workflow_change_state_task_failed";
   /**
    * The value reads performers_update while the constant reads UPDATE_PERFORMER, so a text search
    * for one wording finds only that form.
    */
   public static final String D2_WORKFLOW_UPDATE_PERFORMER = "d2_workflow_performers_update";
   public static final String D2_CONNECT = "d2_connect";
   public static final String D2_DELEGATION_DELEGATED_TASK = "d2_delegation_delegated_task";
   public static final String D2_DELEGATION_UNDO_DELEGATED_TASK = "d2_delegation_undo_delegated_task";
   public static final String D2_DESTROY = "d2_destroy";
   public static final String D2_DESTROY_FAILED = "d2_destroy_failed";
   public static final String D2_SEND_MAIL = "d2_send_mail";
   public static final String D2_MASS_UPDATE = "d2_mass_update";
   public static final String D2_MASS_UPDATE_SIGNOFF = "d2_mass_update_signoff";
   public static final String D2_ADD_INHERITED_COMPONENT = "d2_add_inherited_component";
   public static final String D2_DISTRIBUTION_PREPARE = "d2_distribution_prepare";
   public static final String D2_DISTRIBUTION_LAUNCH = "d2_distribution_launch";
   public static final String D2_DISTRIBUTION_STOP = "d2_distribution_stop";
   public static final String D2_DISTRIBUTION_UPDATE = "d2_distribution_update";
   public static final String D2_DISTRIBUTION_ACCEPT = "d2_distribution_accept";
   public static final String D2_DISTRIBUTION_ACCEPT_SIGNOFF = "d2_distribution_accept_signoff";

   public static final String D2_DISTRIBUTION_SENDMAIL = "d2_distribution_sendmail";
   public static final String D2_DISTRIBUTION_REJECT = "d2_distribution_reject";
   public static final String D2_DISTRIBUTION_REJECT_SIGNOFF = "d2_distribution_reject_signoff";
   public static final String D2_WORKFLOW_SIGNOFF_FAILURE = "d2_workflow_signoff_failure";

   public static final String D2_SHARE_TO_CORE_CREATE = "d2_share_to_core_create";
   /**
    * Refer to this constant by the name D2_SHARE_TO_CORE_UPADATE exactly as written. Its value
    * follows the create/update/delete pattern of its two neighbours.
    */
   public static final String D2_SHARE_TO_CORE_UPADATE = "d2_share_to_core_update";
   public static final String D2_SHARE_TO_CORE_DELETE = "d2_share_to_core_delete";
   
   /**
    * Checks a single event name, while getAuditedEvents returns the whole list. Callers pass one
    * of the event constants above, for example D2_CHECKIN.
    */
   boolean isAuditedEvent(String p_event) throws DfException;
   List<String> getAuditedEvents() throws DfException;
   void setAuditedEvents(List<String> p_listNames) throws DfException;
   
   /**
    * Displayed events form a list separate from the audited one, with their own getter and setter.
    */
   List<String> getDisplayedEvents() throws DfException;
   void setDisplayedEvents(List<String> p_listNames) throws DfException;
   
   /**
    * The getter for this flag is named isHiddenDocumentumEvents, not isHideDocumentumEvents.
    */
   void setHideDocumentumEvents(boolean p_value) throws DfException;
   boolean isHiddenDocumentumEvents() throws DfException;
   
   void setExtendedDisplay(boolean p_value) throws DfException;
   boolean isExtendedDisplay() throws DfException;
   
   List<String> getAuditedProperties() throws DfException;
   /**
    * getProperties in D2AbstractPropertiesAuditExtendedLabel calls this for each attribute in an
    * audit record and leaves out every attribute for which it returns false.
    */
   boolean isAuditedProperty(String p_attrName) throws DfException;
   /**
    * This is checked first when the audit record has old values. If true, the label shows both the
    * old and the new values, and isAuditOnlyChanges is not consulted for that attribute.
    */
   boolean isAuditOldValues(String p_attrName) throws DfException;
   /**
    * Reached only when isAuditOldValues is false and old values exist. If true, the label lists
    * just the added and removed values, and an attribute with no difference is left out.
    */
   boolean isAuditOnlyChanges(String p_attrName) throws DfException;
   
   /**
    * Supplies the attribute names plus one Boolean list for old-value display and one for
    * only-change display, which are the flags the per-attribute getters above report.
    */
   void setAuditedProperties(List<String> p_attributes, List<Boolean> p_auditOldValue, List<Boolean> p_auditOnlyChange) throws DfException;
}
