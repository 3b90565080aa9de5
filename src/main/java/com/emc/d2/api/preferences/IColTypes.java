/*
 * Holds shared string constants for column preferences: comma-separated default attribute
 * selections, two of them pre-split into lists, plus identifier strings for tree nodes and column
 * configurations. Every field is implicitly public, static and final because it is declared in an
 * interface, so callers read each one as a constant.
 */
package com.emc.d2.api.preferences;

import com.emc.common.java.utils.StringUtil;

import java.util.List;

/**
 * <p>This interface defines the column types used to define
 * a customized default list of displayed attributes.</p>
 */
public interface IColTypes {
  
  /**
   * All list of attributes used by default for all columns default attributes
   */
  public static final String STR_DEFAULT_ATTRIBUTES = "r_object_id,upper(object_name),object_name,r_object_type,a_content_type,a_application_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_policy_id,r_assembled_from_id,r_immutable_flag,r_frozen_flag,i_is_reference";
  
  /**
   * Holds the same attributes as STR_DEFAULT_ATTRIBUTES with r_modify_date inserted second, giving
   * fifteen entries instead of fourteen. No pre-split list is declared for it.
   */
  public static final String STR_DEFAULT__RECENT_ATTRIBUTES = "r_object_id,r_modify_date,upper(object_name),object_name,r_object_type,a_content_type,a_application_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_policy_id,r_assembled_from_id,r_immutable_flag,r_frozen_flag,i_is_reference";
  
  /**
   * Splitting on commas yields fourteen entries; upper(object_name) contains no comma, so it stays
   * a single entry beside plain object_name. The list is built once, when the interface is
   * initialised.
   */
  public static final List<String> LIST_DEFAULT_ATTRIBUTES = StringUtil.split(STR_DEFAULT_ATTRIBUTES,',');
  
  /**
   * Holds thirteen entries: the default set without the upper(object_name) expression.
   */
  public static final String STR_XPLORE_DEFAULT_ATTRIBUTES = "r_object_id,object_name,r_object_type,a_content_type,a_application_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_policy_id,r_assembled_from_id,r_immutable_flag,r_frozen_flag,i_is_reference";
  
  /**
   * Split on commas like LIST_DEFAULT_ATTRIBUTES, so the entries keep the order of the string
   * above.
   */
  public static final List<String> LIST_XPLORE_DEFAULT_ATTRIBUTES = StringUtil.split(STR_XPLORE_DEFAULT_ATTRIBUTES,',');

  // =============  node docbase_xxxxxxxxxxx  =================
  String NODE_ROOT =                      "node_root";
  
  /**
   * Fields without explicit modifiers are still public static final constants; the deeper
   * indentation of some lines below has no effect on the code.
   */
  String NODE_DOCBASE =                   "node_docbase";
  String NODE_INBOX_NOTIFICATIONS =       "node_inbox_notifications";
  String NODE_INBOX_TASKS =               "node_inbox_tasks";
  String NODE_DELEGATIONS =               "node_delegations";
  String NODE_FAVORITES =                   "node_favorites";
  String NODE_DISTRIBUTIONS =             "node_distributions";
      /**
       * Differs from NODE_DISTRIBUTIONS only by the final s, in both name and value, so the two
       * are easy to confuse when matching node names.
       */
      String NODE_DISTRIBUTION =          "node_distribution";
  String NODE_CHECKOUT =                     "node_checkout";
  String NODE_SAVED_SEARCHES =            "node_saved_searches";
  String NODE_SAVED_PUBLIC_SEARCHES =     "node_saved_public_searches";
      String NODE_TEMP_SEARCH =           "node_temp_search";
      String NODE_LAST_SEARCH =           "node_last_search";
  String NODE_ASYNC_SEARCHES =         "node_async_searches";
     /**
      * Like the distribution pair, this differs from NODE_ASYNC_SEARCHES only by the trailing s.
      */
     String NODE_ASYNC_SEARCH =              "node_async_search";
  String NODE_RECENT_SEARCHES =           "node_recent_searches";
      String NODE_SEARCH =                "node_search";
  String NODE_ADMIN =                         "node_admin";
      String NODE_ADMIN_DICTIONARIES =          "node_admin_dictionaries";
      String NODE_ADMIN_TAXONOMIES =            "node_admin_taxonomies";
      String NODE_ADMIN_REGISTER_TABLES =       "node_admin_register_tables";
      String NODE_ADMIN_TEMPLATES =             "node_admin_templates";
      String NODE_ADMIN_GROUPS =                "node_admin_groups";
      String NODE_ADMIN_USERS =                 "node_admin_users";
      String NODE_ADMIN_JOBS =                  "node_admin_jobs";
  String NODE_CABINETS =                     "node_cabinets";

  /**
   * Declared apart from the node block, but its value uses the same node_ prefix.
   */
  String NODE_FACETS = "node_facets";
  
  // =============  config_xxxxxxxxxxx  GENERIC =================
  String DEFAULT  =                 "default";
  
  // =============  config_xxxxxxxxxxx of further subconfigs =================
  String SEARCH  =                   "search";
  /**
   * Each value here is its field name in lowercase.
   */
  String OPENSEARCH  =               "opensearch";
  String VD  =                       "vd";

  String PUBLISH  =                  "publish";

  /**
   * The values from here down share the detail_ prefix, so a check on that prefix alone matches
   * every one of them.
   */
  String DETAIL_AUDITS = "detail_audits";
  String DETAIL_AUDITS_EXTENTED = "detail_audits_extended";
  
  String DETAIL_LOCATIONS = "detail_locations"; 
  
  String DETAIL_RELATIONS = "detail_relations";
  
  String DETAIL_RENDITIONS = "detail_renditions";
  
  String DETAIL_VERSIONS = "detail_versions";
  
  String DETAIL_WORKFLOWS = "detail_workflows";
  
  String DETAIL_WORKFLOW_NOTES = "detail_workflow_notes";

  String DETAIL_WORKFLOW_PERFORMERS = "detail_workflow_performers";

  String DETAIL_WORKFLOW_MANAGER = "detail_workflow_manager";

  String DETAIL_WORKFLOW_OVERVIEW = "detail_workflow_overview";

  String DETAIL_WORKFLOW_RELATIONS = "detail_workflow_relations";

  String DETAIL_SNAPSHOTS = "detail_snapshots";

  String DETAIL_SEQUENCES = "detail_sequences";

  String DETAIL_VERSIONS_CONFIG = "detail_versions_config";

  String DETAIL_D2LINKS = "detail_d2links";

  /**
   * The value ends in docs while the field name ends in DOC, so a string comparison must use the
   * value shown here.
   */
  String DETAIL_WORKFLOW_SUPPORT_DOC = "detail_workflow_support_docs";

}
