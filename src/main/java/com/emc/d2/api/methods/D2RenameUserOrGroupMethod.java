/*
 * Renames a Documentum user or group, or moves one user's role onto another user, by rewriting the
 * name directly in the database tables and columns listed in d2_schema_configuration objects.
 * execute checks the arguments and creates a report document, then loads schema entries with
 * getSchemaInfo, counts matches and gathers auditable object IDs with getAffectedObjectIdInfo, and
 * runs SQL with applyUpdates inside one session transaction. After that it renames user resources
 * folders, rewrites workflow tracker XML and writes audit entries. applyUpdates acts only on
 * entries whose affectedItemCount the counting step set above zero, so counting must come first.
 * The transaction is committed, or aborted in test mode, on failure or when nothing changed, and
 * the finally block saves the report and updates the context object.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfModule;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.search.impl.config.SearchConfigFactory;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.utils.DateUtils;
import com.emc.d2.api.utils.DfcObjectUtils;
import com.emc.d2.api.utils.MethodHelper;
import com.emc.d2.api.utils.QueryUtils;
import com.emc.d2.api.utils.RepositoryLogFile;
import com.emc.d2.api.utils.StringUtils;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs as a D2 method and a DFC module; apart from its constants it has no fields, so each run's
 * data travels through parameters and SchemaConfigurationEntry objects.
 */
public class D2RenameUserOrGroupMethod implements ID2Method, IDfModule
{
	// method argument definitions:
  public static final String ARG_CONTEXT_OBJECT_ID							   	= "-id";				// method context object ID
  /**
   * Takes effect only when -id resolves to an object: the lock is taken with checkout near the
   * start of execute and ends with the save in execute's finally block.
   */
  public static final String ARG_LOCK												      = "-lock";			// if true, at the beginning of the operation, lock the context object specified with the -id attribute
  
  /**
   * Compared with equals against the three OPERATION_ constants, so case and spacing must match
   * exactly; the same value selects the d2_schema_configuration objects through their operation
   * attribute.
   */
  public static final String ARG_OPERATION                          = "-operation";	// required: supported values are: Rename User, Rename Group, Adopt User Role
  /**
   * For the rename operations the named account must exist unless -post_processing is set, and it
   * must not equal -to.
   */
  public static final String ARG_FROM           										= "-from";			// mandatory: old user / group name
  /**
   * For the rename operations this must not name an existing account unless -post_processing is
   * set; for Adopt User Role it names the account that takes over the references.
   */
  public static final String ARG_TO             				    				= "-to";				// mandatory: new user / group name  
  /**
   * Each value is a parent folder: the folder looked up is the parent path plus "/" plus the -from
   * name, and only Rename User uses it.
   */
  public static final String ARG_USER_RESOURCES_FOLDER              = "-user_resources_folder"; // optional: to be used for "rename user" operations; 
  																													// if a resources folder exists in the repository, rename it or adopt it
  																													// either a single value or a comma-separated list of values can be supplied for this argument 
  
  public static final String ARG_DEACTIVATE_OLD_USER_ACCOUNT        = "-deactivate_old_user_account"; 		// optional: for "adopt user role" operations (default: false)
  /**
   * In this mode a missing -from account and an existing -to account are both accepted, since the
   * dm_user rename is taken as already done.
   */
  public static final String ARG_POST_PROCESSING										= "-post_processing";	// optional: assume the standard Documentum rename has already been completed; only schemas with order_no > 0 are used (default: false)
  
  /**
   * Any value other than the three AUDIT_ constants is rejected with IllegalArgumentException
   * before the transaction starts.
   */
  public static final String ARG_AUDITING                           = "-auditing"; // optional: sets the auditing level (none, basic or full); when unspecified, the default is "none" 
																										    // basic: an event named after the operation is logged against the destination user;
  																											// full: an event named after the operation is logged against each affected object;
  																											// for basic & full "Adopt User Role" operations, a "User Role Reassigned" event
  																											// is also logged against the previous user account.
  
  public static final String ARG_REPORT_FOLDER                      = "-report_folder";  // optional: report folder for operation log files;  when unspecified, the default is /System/Sysadmin/Reports
  /**
   * The notification is queued in every case where the report exists; this flag only becomes the
   * mail argument of the queue call.
   */
  public static final String ARG_SEND_MAIL                          = "-send_mail"; // optional: if true, a notification message is sent to the user that initiated the operation; when unspecified, the default is false
  /**
   * Also receives the queued report notification and is passed as the acting user to every audit
   * event.
   */
  public static final String ARG_CONTEXT_USER                       = "-context_user";  // optional; the user that instigated the operation; when unspecified, the default is the session's login user 
  /**
   * Repeating attributes are truncated to no values and single-valued ones are set to null; names
   * not defined on the object are only reported as warnings.
   */
  public static final String ARG_RESET_ATTR                         = "-reset_attr";  // optional; if the -id attribute is set, these attribute values are reset on the context object when the operation ends
  /**
   * Applied in the finally block, together with the save that ends any lock taken by -lock.
   */
  public static final String ARG_COMPLETED_STATE                    = "-completed_state";  // optional string; if -id is set and the operation completes successfully, set the status to this value (not set by default)
  /**
   * Applied in the finally block after the catch block has logged the error and rolled back.
   */
  public static final String ARG_FAILED_STATE                       = "-failed_state";  // optional string; if -id is set and the operation fails, set the status to this value (not set by default)
  /**
   * Every step still runs, including the raw SQL updates, but the transaction is aborted at the
   * end instead of committed.
   */
  public static final String ARG_TEST                               = "-test";    // run the process as a test only - no data changes will be committed
    
  // supported operations:
  public static final String OPERATION_RENAME_USER                  = "Rename User";
  /**
   * Requires group accounts for both names wherever an account is found.
   */
  public static final String OPERATION_RENAME_GROUP                 = "Rename Group";
  /**
   * Repoints references from one user to another without renaming either account; afterwards the
   * old account is saved as inactive or active and its checked-out objects are released.
   */
  public static final String OPERATION_ADOPT_USER_ROLE              = "Adopt User Role";
  
  // valid auditing levels:
  public static final String AUDIT_NONE                             = "none";
  public static final String AUDIT_BASIC                            = "basic";
  public static final String AUDIT_FULL                             = "full";
  
  /**
   * Event name written against the old account for Adopt User Role whenever auditing is basic or
   * full.
   */
  public static final String AUDTT_EVENT_USER_ROLE_REASSIGNED       = "User Role Reassigned";
  
  // defaults:
  public static final String DEFAULT_AUDITING                       = AUDIT_NONE;
  /**
   * The report document is linked into this folder before the transaction starts.
   */
  public static final String DEFAULT_REPORT_FOLDER                  = "/System/Sysadmin/Reports";
  /**
   * Used as the single parent path when -user_resources_folder is not given.
   */
  public static final String DEFAULT_USER_RESOURCES_FOLDER          = "/Resources";
  
  // repository object types:
  public static final String REPORT_LOG_OBJECT_TYPE                 = "dm_document";
  
  // user / user group schema configuration object type:
  public static final String SCHEMA_CONFIGURATION_OBJECT_TYPE       = "d2_schema_configuration";
  
  // schema configuration attributes:
  public static final String SCHEMA_CONFIGURATION_ENABLED_ATTR                = "enabled";
  /**
   * Holds a DQL from-clause fragment: the schema is used only when "select r_object_id from" that
   * fragment returns a non-empty value.
   */
  public static final String SCHEMA_CONFIGURATION_QUALIFIER_ATTR              = "qualifier";
  /**
   * Matched against the -operation value, so each schema object serves one operation.
   */
  public static final String SCHEMA_CONFIGURATION_OPERATION_ATTR              = "operation";
  /**
   * The query sorts on this value, which fixes the order in which entries are counted and updated;
   * post-processing keeps only values above zero.
   */
  public static final String SCHEMA_CONFIGURATION_ORDER_NO_ATTR               = "order_no";
  /**
   * table_names, column_names and the four flag attributes are parallel repeating attributes:
   * index i of each describes one column, so their value counts must match or the schema is
   * rejected.
   */
  public static final String SCHEMA_CONFIGURATION_TABLE_NAMES_ATTR            = "table_names";
  public static final String SCHEMA_CONFIGURATION_COLUMN_NAMES_ATTR           = "column_names";
  /**
   * When true the table is a repository type table whose name must end with _s or _r, and the
   * object type is derived from it.
   */
  public static final String SCHEMA_CONFIGURATION_IS_REPOSITORY_OBJECT_ATTR   = "is_repository_object";
  /**
   * When true, objects matched by the entry have their IDs collected for auditing and the path
   * listing.
   */
  public static final String SCHEMA_CONFIGURATION_IS_AUDITABLE_ATTR           = "is_auditable";
  /**
   * When true, the old name is also replaced inside object_name of the affected objects.
   */
  public static final String SCHEMA_CONFIGURATION_IS_INCLUDED_IN_OBJECT_NAMES_ATTR  = "is_included_in_object_names";
  /**
   * Entries whose flag here is false are skipped before any of their other values are checked.
   */
  public static final String SCHEMA_CONFIGURATION_IS_VALID_ATTR                = "is_valid";
      
  // dm_user object user_state values:
  public static final int USER_STATE_ACTIVE                        = 0;
  /**
   * Any account state other than USER_STATE_ACTIVE is written back as this value in the Adopt User
   * Role step.
   */
  public static final int USER_STATE_INACTIVE                      = 1;
  
  /**
   * Priority of the queued report notification after a successful run.
   */
  public static final int PRIORITY_NORMAL                          = 0;
  /**
   * Priority of the queued report notification after a failure.
   */
  public static final int PRIORITY_HIGH                            = 10;
  
  public static final int RESULT_SUCCESSFUL                        = 0;
  public static final int RESULT_UNSUCCESSFUL                      = 1;

  /**
   * Schema configuration information for a user / user group name-containing table column.
   */
  protected class SchemaConfigurationEntry
  {
    /**
     * Used only in log and error messages to point at the schema object that produced the entry.
     */
    protected String schemaName                 = null; // schema configuration object's name
    protected String sourceTableName            = null; // table name as specified in the schema configuration
    protected String targetTableName            = null; // target table to be updated (usually the same as the sourceTableName attribute - but can be a reference table attribute in some cases)
    protected String columnName                 = null; // column name as specified in the schema configuration, or name of the sourceTableName atttribute (if the targetTableName is set)
    /**
     * Copied from is_repository_object; selects the DQL count on an object type rather than a
     * count(*) on a dm_dbo table.
     */
    protected boolean isRepositoryObject        = false;
    protected boolean isAuditable               = false;
    protected boolean isIncludedInObjectNames   = false;
        
    // calculated values:
    
    protected String objectType                 = null;
    /**
     * Table whose i_vstamp is incremented: dm_sysobject_s for dm_sysobject subtypes, otherwise the
     * type's own _s table; null for entries that are not repository objects.
     */
    protected String rootTableName              = null;
    /**
     * True when the derived type is in the dm_sysobject subtype map, which makes the count query
     * use "(all)" so every version is matched.
     */
    protected boolean isDmSysObjectType         = false;
    
    /**
     * Set when the source table ends with _r, which makes the count query use "any" to match
     * repeating values.
     */
    protected boolean isRepeating               = false;
    
    /**
     * Written by getAffectedObjectIdInfo; applyUpdates skips entries where it is still zero.
     */
    protected int affectedItemCount             = 0;
  }
  
  /**
   * Executes the method.
   *
   * @param session         Session that can be used for executing the method.
   * @param job             dm_job object, which the method represents.
   * @param locale          Locale of the caller.
   * @param argumentParser  Parser for the arguments supplied to the method.
   *
   * @return A method status with a return status (success, fatal), and an optional return message
   */
  @Override
  public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
  {
    // All of these are declared outside the try so that the catch and finally blocks can still
    // build the notification, save the report and update the context object when setup fails part
    // way.
    String operation                    = null;
    String reportFolder                 = null;
    String reportObjectName             = null;
    RepositoryLogFile report            = null;
    IDfSysObject reportLogObject        = null;
    
    String notificationMessage          = null;
    int    notificationMessagePriority  = PRIORITY_NORMAL;
    boolean sendMail                    = false;
    String contextUser                  = null;
    
    IDfSysObject contextObject          = null;
    String completedState               = null;
    String failedState                  = null;
    // Set to completedState on success or failedState in the catch block, and applied to the
    // context object in the finally block.
    String setContextObjectStateOnExit  = null;
    // Becomes true only after checkout returns, so the finally block releases only a lock this
    // call took.
    boolean unlockContextObjectOnExit   = false;
        
    try
    {
      DfLogger.info(this, "--------------------------------------------------------------------------", null, null);
      DfLogger.info(this, "Executing D2 method {0} - arguments: {1}", new String[] {getClass().getName(), argumentParser.toString() }, null);

      // Read before any validation so that a later argument error can still set the failed state
      // on the context object.
      completedState = argumentParser.getStringArgument(ARG_COMPLETED_STATE, null);
      failedState = argumentParser.getStringArgument(ARG_FAILED_STATE, null);
      
      IDfId contextObjectId = argumentParser.getIdArgument(ARG_CONTEXT_OBJECT_ID, null);
      
      // The result of getObject is cast straight to IDfSysObject, so an -id that names a
      // non-sysobject fails here and is reported through the catch block.
      contextObject = contextObjectId == null ? null : (IDfSysObject) (session.getObject(contextObjectId));
      
      operation = argumentParser.getStringArgument(ARG_OPERATION, null);
      if (StringUtils.isNullOrEmpty(operation))
      {
        throw new IllegalArgumentException("Missing argument: " + ARG_OPERATION);
      }
      else if (!(operation.equals(OPERATION_RENAME_USER) || operation.equals(OPERATION_RENAME_GROUP) || operation.equals(OPERATION_ADOPT_USER_ROLE)))
      {
        throw new IllegalArgumentException("Invalid argument: " + ARG_OPERATION + " \"" + operation + "\" not supported - value should be \"" + OPERATION_RENAME_USER + "\", \"" + OPERATION_RENAME_GROUP + "\" or \"" + OPERATION_ADOPT_USER_ROLE + "\".");
      }
      
      String fromUserName = argumentParser.getStringArgument(ARG_FROM, null);
      if (StringUtils.isNullOrEmpty(fromUserName))
      {
        throw new IllegalArgumentException("Missing argument: " + ARG_FROM);
      }
      
      String  toUserName        = argumentParser.getStringArgument(ARG_TO, null);
      if (StringUtils.isNullOrEmpty(toUserName))
      {
        throw new IllegalArgumentException("Missing argument: " + ARG_TO);
      }
      else if(fromUserName.equals(toUserName))
      {
        // E.g. -from old -to old is rejected here, before any repository lookup or change.
        throw new IllegalArgumentException("Invalid arguments: " + ARG_FROM + " \"" + fromUserName + "\" " + ARG_TO + "\"" + toUserName + "\" - the new user / group name must be different to the existing user / group nanme.");
      }
      
      // Parsed for every operation but used only for Rename User; when the argument is absent the
      // single default "/Resources" path is used.
      String[]  userResourcesFolderPaths  = StringUtils.parseCSValues(argumentParser.getStringArgument(ARG_USER_RESOURCES_FOLDER, DEFAULT_USER_RESOURCES_FOLDER));

      boolean postProcessing                = argumentParser.getBooleanArgument(ARG_POST_PROCESSING, false);
      boolean deactivateOldUserAccount      = argumentParser.getBooleanArgument(ARG_DEACTIVATE_OLD_USER_ACCOUNT, false);
      String auditing                       = argumentParser.getStringArgument(ARG_AUDITING, DEFAULT_AUDITING);

      if (!(auditing.equals(AUDIT_NONE) || auditing.equals(AUDIT_BASIC) || auditing.equals(AUDIT_FULL)))
      {
        throw new IllegalArgumentException("Invalid argument: " + ARG_AUDITING + " \"" + auditing + "\" not supported - value should be \"" + AUDIT_NONE + "\", \"" + AUDIT_BASIC + "\" or \"" + AUDIT_FULL + "\".");
      }
      
      reportFolder          = argumentParser.getStringArgument(ARG_REPORT_FOLDER, DEFAULT_REPORT_FOLDER);
      sendMail              = argumentParser.getBooleanArgument(ARG_SEND_MAIL, false);
      // Falls back to the session's login name, which then receives the notification and appears
      // as the acting user in audit events.
      contextUser           = argumentParser.getStringArgument(ARG_CONTEXT_USER, session.getLoginUserName());
      // The later reset step checks for both null and empty results, so an absent -reset_attr
      // resets nothing.
      String[]  resetAttrs  = StringUtils.parseCSValues(argumentParser.getStringArgument(ARG_RESET_ATTR, null));
      boolean test          = argumentParser.getBooleanArgument(ARG_TEST, false);  
      boolean lockContextObject = argumentParser.getBooleanArgument(ARG_LOCK, false);  
      
      // lock the context object (if requested):
      if (lockContextObject && (contextObject != null))
      {
        DfLogger.debug(this, "Locking {0} \"{1}\" (ID={2})...", new String[] {contextObject.getTypeName(), contextObject.getObjectName(), contextObject.getObjectId().getId()}, null);
        DfcObjectUtils.fetchObjectIfRequired(contextObject);
        contextObject.checkout();
        unlockContextObjectOnExit = true;
      }
      
      
      // validate user / group names:
      IDfUser fromUser = session.getUser(fromUserName);
      // In post-processing the old account may already be gone after the standard rename, so a
      // missing -from account is accepted.
      if ((fromUser == null) && !postProcessing)
      {
        throw new IllegalArgumentException("Invalid argument: " + ARG_FROM + " \"" + fromUserName + "\" - dm_user object not found."); 
      }
      IDfUser toUser = session.getUser(toUserName);
      // An existing target counts as a conflict only for a rename outside post-processing; Adopt
      // User Role and post-processing both accept an existing -to account.
      if ((toUser != null) && !postProcessing && !operation.equals(OPERATION_ADOPT_USER_ROLE))
      {
        throw new IllegalArgumentException("Invalid argument: " + ARG_TO + " \"" + toUserName + "\" - conflicts with an existing dm_user object."); 
      }
      // The kind checks skip accounts that were not found, so post-processing with a missing
      // account passes; otherwise Rename Group requires groups and the other two operations
      // require users.
      if (operation.equals(OPERATION_RENAME_GROUP))
      {
        if ((fromUser != null) && !fromUser.isGroup())
        {
          throw new IllegalArgumentException("Invalid argument: " + ARG_FROM + " \"" + fromUserName + "\" - user account specified, not a group."); 
        }
        if ((toUser != null) && !toUser.isGroup())
        {
          throw new IllegalArgumentException("Invalid argument: " + ARG_TO + " \"" + toUserName + "\" - user account specified, not a group."); 
        }
      }
      else
      {
        if ((fromUser != null) && fromUser.isGroup())
        {
          throw new IllegalArgumentException("Invalid argument: " + ARG_FROM + " \"" + fromUserName + "\" - group account specified, not a user."); 
        }
        if ((toUser != null) && toUser.isGroup())
        {
          throw new IllegalArgumentException("Invalid argument: " + ARG_TO + " \"" + toUserName + "\" - group account specified, not a user."); 
        }
      }
            
      // E.g. a Rename User from old to new gives the object name "<timestamp> - Rename User From:
      // old To: new", with the timestamp in yyyy/MM/dd HH:mm:ss form.
      String timestamp = DateUtils.convertDateToString(new Date(), "yyyy/MM/dd HH:mm:ss");
      reportObjectName = timestamp + " - " + operation + " From: " + fromUserName + " To: " + toUserName;
     
      // link report object:
      reportLogObject = (IDfSysObject) session.newObject(REPORT_LOG_OBJECT_TYPE);
      reportLogObject.setObjectName(reportObjectName);
      reportLogObject.link(reportFolder);
       
      // create an empty output report stream:
      report = new RepositoryLogFile();
      report.startLogging(reportLogObject, "Begin " + operation + " operation from \"" + fromUserName + "\" to \"" + toUserName + "\" instigated by user: " + contextUser);
      
      if (test)
      {
        report.log("Running in test mode: all changes will be rolled back.");
      }
      if (postProcessing)
      {
        report.log("Running in post-processing mode: assuming that the standard Documentum user / group rename operation has already been completed.");
      }
      if (operation.equals(OPERATION_ADOPT_USER_ROLE))
      {
        if (deactivateOldUserAccount)
        {
          report.log("The user account for \"" + fromUserName + "\" will be deactivated on successful completion of this operation."); 
        }
        else
        {
          report.log("Note: the user account for \"" + fromUserName + "\" will not be deactivated as part of this operation."); 
        }
      }
      report.log("Auditing level: " + auditing + ".");
      
      // Loaded before beginTrans: it only reads configuration and throws IllegalArgumentException
      // for a malformed schema, which ends the run before any change.
      List<SchemaConfigurationEntry> schemaInfo = getSchemaInfo(operation, postProcessing, session, report);
      
      // begin a transaction:
      session.beginTrans();
      
      boolean updatesApplied = false;
      
      report.log("Transaction started.");
      
      // count the items to be updated / find IDs to be audited:
      List<String> auditedRepositoryObjectIDs = getAffectedObjectIdInfo(schemaInfo, fromUserName, session, report);
      
      report.log("Applying updates.");
      
      updatesApplied = applyUpdates(schemaInfo, fromUserName, toUserName, session);

      // rename the resources folder, if required:
      if (operation.equals(OPERATION_RENAME_USER) && (userResourcesFolderPaths != null) && (userResourcesFolderPaths.length > 0))
      {
        // Each parent path is handled on its own; a returned folder ID joins the audit list so the
        // folder is audited and listed with the other objects.
        for (String userResourcesFolderPath : userResourcesFolderPaths)
        {
          String affectedFolderObjectId = renameResourcesFolder(userResourcesFolderPath, fromUserName, toUserName, session, report);
          if (!StringUtils.isNullOrEmpty(affectedFolderObjectId))
          {
            auditedRepositoryObjectIDs.add(affectedFolderObjectId);
          }
        }
      }
      report.log("Applying workflow tracker updates.");
      // Trackers changed here are appended to the same ID list, so they too are audited and appear
      // in the path listing.
      boolean isWFTrackerUpdated= updateWFTrackers(session, fromUserName, toUserName, auditedRepositoryObjectIDs );
      
      List<String> modifiedObjectPathInfo = null;
      if (!auditing.equals(AUDIT_NONE))
      {
        report.log("Auditing changes.");
      }
      
      // generate audit trail entries, if required:
      modifiedObjectPathInfo =  generateAuditTrailEntries (
                                                            auditing,
                                                            auditedRepositoryObjectIDs, 
                                                            operation, 
                                                            fromUser,
                                                            fromUserName, 
                                                            session.getUser(toUserName), 
                                                            toUserName, 
                                                            contextUser,
                                                            session);      
      // Runs for Adopt User Role whenever the old account was found, not only when deactivation is
      // requested, so setUserState with true is called in both branches.
      if ( operation.equals(OPERATION_ADOPT_USER_ROLE) && fromUser != null)
      {
        // deactivate the user account for the old user (if required): 
        DfcObjectUtils.fetchObjectIfRequired(fromUser);
        // E.g. with -deactivate_old_user_account true, or an account whose state is already any
        // non-zero value, the state becomes USER_STATE_INACTIVE; only an active account left
        // untouched by the flag stays active.
        if (deactivateOldUserAccount || (fromUser.getUserState() != USER_STATE_ACTIVE))
        {
          fromUser.setUserState(USER_STATE_INACTIVE, true); // clear checked out objects
          report.log("The Documenutm user account for \"" + fromUserName + "\" is disabled, and all checked-out objects for that user have been unlocked.");
        }
        else
        {
          fromUser.setUserState(USER_STATE_ACTIVE, true); // clear checked out objects
          report.log("The Documentum user account for \"" + fromUserName + "\" is still enabled, but all checked-out objects for that user have been unlocked.");
        }
        fromUser.save();
      }
      
      // reset the specified attribute values for the context object (if required):
      if ((resetAttrs != null) && (resetAttrs.length > 0) && (contextObject != null))
      {
        DfcObjectUtils.fetchObjectIfRequired(contextObject);
        for (String resetAttr : resetAttrs)
        {
          if (!contextObject.hasAttr(resetAttr))
          {
            report.log("Warning: the attribute \"" + resetAttr + "\" is not defined on the specified context object (ID=" + contextObject.getObjectId().getId() + ") and cannot be reset.");
          }
          else if (contextObject.isAttrRepeating(resetAttr))
          {
            contextObject.truncate(resetAttr, 0);
          }
          else
          {
            contextObject.setString(resetAttr, null);
          }
        }
        // Skips the save when nothing changed, e.g. when every listed attribute was undefined on
        // the object.
        if (contextObject.isDirty())
        {
          contextObject.save();
        }
      }
      
      // handle roll back / commit:
      if (updatesApplied || isWFTrackerUpdated)
      {
        if (test)
        {
          // release the update locks & rollback database transaction (no changes will be applied):
          session.abortTrans();
          report.log("Update test successful - all changes rolled back.");
          report.log("-------------------------------------------------");
          logObjectPathInfo(modifiedObjectPathInfo, report);
          if (operation.equals(OPERATION_RENAME_USER))
          {
            report.log(" ");
            logGroupMemberships(fromUserName, session, report);
          }
        }
        else
        {
          // release the update locks & commit the updates:
          session.commitTrans();
          report.log("Transaction completed.");
          
          // flush group & ACL caches:
          session.flush("groupcache", null);
          session.flush("aclcache", null);
          report.log("-------------------------------------------------");
          logObjectPathInfo(modifiedObjectPathInfo, report);
          if (operation.equals(OPERATION_RENAME_USER))
          {
            report.log(" ");
            logGroupMemberships(toUserName, session, report);
          }
        }
      }
      else
      {
        // no changes made, just rollback the transaction:
        
        session.abortTrans();
        report.log("No changes applied - transaction aborted."); 
      }
      
      // Reached on the commit, test and no-change paths alike; the notification text does not tell
      // them apart.
      notificationMessage = operation + " operation completed - see attached report for details."; 
      
      setContextObjectStateOnExit = completedState;
      
      return new D2methodBean(D2Method.RETURN_SUCCESS_STR, null);
    }
    catch (Exception e)
    {
      // operation is still null if reading the arguments failed first, in which case the message
      // begins with "null".
      notificationMessage = operation + " operation failed - see attached report for details.";
      notificationMessagePriority = PRIORITY_HIGH;
      
      setContextObjectStateOnExit = failedState;
      
      DfLogger.error(this, (e != null) ? e.getMessage() : "null", null, e);
      
      if (report != null)
      {
        report.log("ERROR: an unexpected error occurred: " + e.getMessage());
      }
      
      // rollback the transaction:
      if (session.isTransactionActive())
      {
        try
        {
          session.abortTrans();
          if (report != null)
          {
            report.log("All changes rolled back.");
          }
          else
          {
            DfLogger.info(this, "All changes rolled back.", null, null);
          }
        }
        catch (DfException rbe)
        {
          // A failed rollback is only logged; the method still returns the fatal status below.
          if (report != null)
          {
            report.log("Warning: rollback failed; database is probably unavailable: " + rbe.getMessage()); 
          }
          else
          {
            DfLogger.warn(this, rbe.getMessage(), null, null);
          }
        }
      }
      // The exception message becomes the method's return message, while the report and context
      // object are still handled in the finally block.
      return new D2methodBean(D2Method.RETURN_FATAL_STR, e.getMessage());
    }
    finally
    {
      // Both are null when the failure came before the report document was created; then nothing
      // is saved and no notification is queued.
      if ((report != null) && (reportLogObject != null))
      {
        // stop report logging and save report data to the repository: 
        try
        {
          // write report's close tags & save report's content to the repository:
          report.stopLogging(true);
          DfLogger.info(this, "Operation report log saved as {0}/{1}", new String[] {reportFolder, reportObjectName}, null);

          // Queues the report document itself to contextUser with the operation name as the event;
          // the priority is PRIORITY_HIGH after a failure.
          reportLogObject.queue(contextUser, operation, notificationMessagePriority, sendMail, null, notificationMessage);
          DfLogger.debug(this, "Notification sent to user {0}: {1}.", new String[] {contextUser, notificationMessage}, null);
        }
        catch (DfException re)
        {
          DfLogger.warn(this, "Failed to save the operation log file in the repository: " + re.getMessage(), null, re);
        }
      }
      
      // unlock and / or update the status of the context object (if required):
      if (unlockContextObjectOnExit || !StringUtils.isNullOrEmpty(setContextObjectStateOnExit))
      {
        try
        {
          if (contextObject != null )
          {
            DfcObjectUtils.fetchObjectIfRequired(contextObject);
            // set the object to the new state (if required):
            if (!StringUtils.isNullOrEmpty(setContextObjectStateOnExit))
            {
              DfLogger.debug(this, "Setting status of {0} \"{1}\" (ID={2}) to \"{3}\"...", new String[] {contextObject.getTypeName(), contextObject.getObjectName(), contextObject.getObjectId().getId(), setContextObjectStateOnExit}, null);
              contextObject.setStatus(setContextObjectStateOnExit);
            }
          
            // unlock the object / save & release the checked out object:
            DfLogger.debug(this, "Unlocking {0} \"{1}\" (ID={2})...", new String[] {contextObject.getTypeName(), contextObject.getObjectName(), contextObject.getObjectId().getId()}, null);
            // This single save both stores the new status and ends the checkout taken at the
            // start, so a failure here is only logged as a warning.
            contextObject.save();
          }
          
          else
          {
            DfLogger.debug(this, " context Object is null ",null,null);
          }
        }
        catch (DfException cse)
        {
          DfLogger.warn(this, "Failed to unlock / update the context object in the repository to signal the completion of the operation: " + cse.getMessage(), null, cse);
        }
      }
      DfLogger.info(this, "--------------------------------------------------------------------------", null, null);
    }
  }


  /**
   * Rewrites references to the old name inside the XML content of running workflow trackers and
   * reports whether any tracker was saved. It starts a session-manager transaction only when
   * neither the session nor its manager has one; when called from execute, the session transaction
   * is already open.
   */
  private boolean updateWFTrackers(IDfSession session, String fromUserName, String toUserName,List<String> auditedRepositoryObjectIDs) throws Exception 
  {
  	boolean isWFTrackerUpdated = false;
  	if(!session.isTransactionActive() && !session.getSessionManager().isTransactionActive())
  	{
  		session.getSessionManager().beginTransaction();
  	}
  	
  	StopWatch stopWatch  = new StopWatch(true);
  	
  	DfLogger.debug(this,"ID2cWorkFlowTracker alias update start  ({0})", new String []{stopWatch.toString()},null);
  	// The list is raw-typed, and each element is cast to ID2cWorkflowTracker.
  	List runningWorkflowTrackers = getRunningTrackers(session, fromUserName);
  	
  	for(int i=0 ; i< runningWorkflowTrackers.size(); i++)
  	{
  		ID2cWorkflowTracker runningWorkflowTracker = (ID2cWorkflowTracker) runningWorkflowTrackers.get(i) ;
  		XmlNode xmlRoot = runningWorkflowTracker.getXmlContent();
  		if(xmlRoot != null)
  		{
  			// All four helpers run on every tracker with no short-circuit, because each one edits
  			// a different part of the same XML tree.
  			boolean isAliasValueUpdated  = updateWFTrackerAliasValues(xmlRoot,fromUserName,toUserName);
    		boolean isActivitiesUpdated = updateWFTrackerActivitiesOwnerAttr(xmlRoot,fromUserName,toUserName);
    		boolean isNotesUpdated =   updateWTTrackerNotes(xmlRoot,fromUserName,toUserName);
    		boolean isPropertiesOwnerUpdated = updateWTTrackerPropertiesOwner(xmlRoot,fromUserName,toUserName);
    		if (isAliasValueUpdated || isActivitiesUpdated || isNotesUpdated || isPropertiesOwnerUpdated)
    		{
    			// The whole changed tree is serialized and stored as the tracker's new xml
    			// content, so one save covers every section that was edited.
    			XmlDocument xmlDocument = new XmlDocumentImpl(xmlRoot);
    			DfLogger.debug(this,"ID2cWorkFlowTracker workflow.xml before Update ({0})", new String []{xmlDocument.toString(true)},null);
    			runningWorkflowTracker.setContentType("xml");
    			runningWorkflowTracker.setContent(xmlDocument.getOutputStream(true));
    			runningWorkflowTracker.save();
    			// The tracker ID joins the shared audit list, so full auditing writes an event
    			// against the tracker and the tracker appears in the path listing.
    			auditedRepositoryObjectIDs.add(runningWorkflowTracker.getObjectId().getId());
    			DfLogger.debug(this,"ID2cWorkFlowTracker workflow.xml after Update ({0})", new String []{xmlDocument.toString(true)},null);
    			isWFTrackerUpdated = true;
    		}
  		}
  	}
  	
  	DfLogger.debug( this,"ID2cWorkFlowTracker alias update end ({0})", new String [] {stopWatch.toString()},null);
		return isWFTrackerUpdated;
	}

	/**
	 * Checks only the owner attribute of the first properties element; e.g. owner="old" becomes
	 * owner="new" and the method returns true.
	 */
	private boolean updateWTTrackerPropertiesOwner(XmlNode xmlRoot,String fromUserName, String toUserName) 
	{
		boolean isPropertyOwner =false;
		XmlNode properties = xmlRoot.getFirstXmlNode("properties");
		if( properties!= null && properties.getAttribute("owner") != null && properties.getAttribute("owner").equals(fromUserName))
    {
			properties.setAttribute("owner", toUserName);
			isPropertyOwner = true;
    }
		return isPropertyOwner;
	}

	/**
	 * Walks the direct children of the first notes element and replaces each owner attribute that
	 * equals the old name exactly.
	 */
	private boolean updateWTTrackerNotes(XmlNode xmlRoot,String fromUserName,String toUserName) 
	{  
		boolean isNotesUpdated = false;
		XmlNode notes = xmlRoot.getFirstXmlNode("notes");
		if(notes !=null)
		{
			List<XmlNode> noteList = notes.getChildNodes();
			if( noteList != null)
			{
				for(int j =0;j<noteList.size();j++)
				{
					XmlNode note = noteList.get(j);
					if(note != null && note.getAttribute("owner") != null && note.getAttribute("owner").equals(fromUserName))
					{
						note.setAttribute("owner", toUserName);
						isNotesUpdated=true;
					}
				}
			}
		}
		return isNotesUpdated;
	}

	/**
	 * Walks the direct children of the first activities element and replaces each owner attribute
	 * that equals the old name exactly; other attributes are not examined.
	 */
	private boolean updateWFTrackerActivitiesOwnerAttr(XmlNode xmlRoot,String fromUserName,String toUserName) 
	{
		boolean isActivitiesUpdated = false;
		XmlNode activities = xmlRoot.getFirstXmlNode("activities");
		if (activities != null)
		{
			List<XmlNode> lActivities = activities.getChildNodes();
			if(lActivities != null)
			{
				for (int j=0;j<lActivities.size();j++)
				{
					XmlNode activityNode = lActivities.get(j);
					if((activityNode != null) && (activityNode.getAttribute("owner") != null) && (activityNode.getAttribute("owner").equals(fromUserName)))
					{
						activityNode.setAttribute("owner", toUserName);
						isActivitiesUpdated=true; 
					}
				}
			}
		}
		return isActivitiesUpdated;
	}

	/**
	 * Searches two levels: each child of the first aliases element, then that child's own
	 * children, whose text values are compared with the old name.
	 */
	private boolean updateWFTrackerAliasValues(XmlNode xmlRoot, String fromUserName,String toUserName) 
	{ 
		boolean isAliasValueUpdated = false;
		XmlNode aliases = xmlRoot.getFirstXmlNode("aliases");
		if(aliases != null)
		{
			List<XmlNode> lAliases =aliases.getChildNodes();
			if(lAliases!=null)
			{
				for (int j =0;j<lAliases.size();j++)
				{
					XmlNode nodeAlias = lAliases.get(j);
					if(nodeAlias != null)
					{
						List<XmlNode>valueAlias = nodeAlias.getChildNodes();
						for(int k=0;k<valueAlias.size();k++)
						{
							XmlNode value = valueAlias.get(k);
							// Because the value must equal fromUserName, the replace call swaps
							// the whole value; a value that only contains the name inside longer
							// text is left as it is.
							if(value != null && value.getValue()!=null && value.getValue().equals(fromUserName))
							{
								value.setValue(value.getValue().replace(fromUserName, toUserName));
								isAliasValueUpdated=true;
							}
						}
					}
					
				}
			}
		}
		return isAliasValueUpdated;
	}

	/**
	 * When XQuery search is enabled it uses the text-search lookup, which is given the old name;
	 * otherwise it fetches all running trackers and the XML checks decide which ones change.
	 */
	private List getRunningTrackers(IDfSession session, String fromUserName) throws DfException 
	{
		return (SearchConfigFactory.getConfig().isXQuerySearchEnabled()  ? 
						D2cWorkflowTracker.getRunningTrackersByTextSearch(session, fromUserName)
					: D2cWorkflowTracker.getRunningTrackers(session));
	}


	// load and parse the configuration - one entry per user / group name-containing table / column:
  protected List<SchemaConfigurationEntry> getSchemaInfo(String operation, boolean postProcessing, IDfSession session, RepositoryLogFile report) throws IllegalArgumentException, DfException, IOException
  {
    // Builds one entry per valid table/column pair of each applicable schema, in the order_no
    // order of the schema objects.
    List<SchemaConfigurationEntry> schemas = new ArrayList<SchemaConfigurationEntry>();
    
    // preload the list of Documentum object types that have dm_sysobject as a supertype:  
    String dmSysObjectTypeQuery = "select r_object_id, r_type_name from dmi_type_info where any r_supertype = 'dm_sysobject'";
    // Keyed by type name, so a derived object type can be checked for being a dm_sysobject subtype
    // with containsKey.
    Map<String, String> dmSysObjectTypeMap = QueryUtils.getQueryResultMap(dmSysObjectTypeQuery, "r_type_name", "r_object_id", session);
    
    // E.g. Rename User in post-processing gives "... where operation = 'Rename User' and enabled =
    // true and order_no > 0 order by order_no".
    String query = "select r_object_id from " + SCHEMA_CONFIGURATION_OBJECT_TYPE +
                   " where " + SCHEMA_CONFIGURATION_OPERATION_ATTR + " = " + StringUtils.quote(operation) +
                   " and " + SCHEMA_CONFIGURATION_ENABLED_ATTR + " = true" +
                   (postProcessing ? (" and " + SCHEMA_CONFIGURATION_ORDER_NO_ATTR + " > 0") : "") +
                   " order by " + SCHEMA_CONFIGURATION_ORDER_NO_ATTR;
    
    IDfSysObject[] objects = QueryUtils.getConfigObjectsByQuery(query, session, false);
    
    if (objects != null)
    {
      for (IDfSysObject object : objects)
      {
        // skip over this schema object if it is tied to a module qualifier that does not apply:
        String qualifier = object.getString(SCHEMA_CONFIGURATION_QUALIFIER_ATTR);
        
        if (!StringUtils.isNullOrEmpty(qualifier))
        {
          // the schema applies only if the qualifier query returns a result:
          String qualifyingQuery = "select r_object_id from " + qualifier;
          // The query returns at least one row only when the fragment's type or table has content,
          // so the schema is skipped when the result is null or empty.
          String result = QueryUtils.execQuery(qualifyingQuery, session);
          if (StringUtils.isNullOrEmpty(result))
          {
            report.log("Not using the \"" + object.getObjectName() + "\" schema, as it does not apply to this installation.");
            continue;
          }
        }
        
        // get the schema entries:
        int numberOfTableEntries          = (object.getValueCount(SCHEMA_CONFIGURATION_TABLE_NAMES_ATTR));
        int numberOfColumnEntries         = object.getValueCount(SCHEMA_CONFIGURATION_COLUMN_NAMES_ATTR);
        int numberOfRepositoryObjectFlags = object.getValueCount(SCHEMA_CONFIGURATION_IS_REPOSITORY_OBJECT_ATTR);
        int numberOfAuditableFlags        = object.getValueCount(SCHEMA_CONFIGURATION_IS_AUDITABLE_ATTR);
        int numberOfNamingFlags           = object.getValueCount(SCHEMA_CONFIGURATION_IS_INCLUDED_IN_OBJECT_NAMES_ATTR);
        int numberOfValidFlags            = object.getValueCount(SCHEMA_CONFIGURATION_IS_VALID_ATTR);
        
        // Every parallel attribute must have exactly as many values as table_names; one mismatch
        // rejects the whole operation before the transaction starts.
        if ((numberOfTableEntries != numberOfColumnEntries) ||
        	(numberOfTableEntries != numberOfRepositoryObjectFlags) ||
        	(numberOfTableEntries != numberOfAuditableFlags) ||
        	(numberOfTableEntries != numberOfNamingFlags) ||
        	(numberOfTableEntries != numberOfValidFlags))
        {
          throw new IllegalArgumentException("The " + object.getObjectName() + " schema has missing or extraneous attribute values. Please check the schema configuration settings.");
        }
        
        report.log("Using the \"" + object.getObjectName() + "\" schema.");
        
        // Index i reads the same position from every parallel attribute.
        for (int i = 0; i < numberOfTableEntries; i++)
        {
          // skip over invalid entries:
          boolean isValid = object.getRepeatingBoolean(SCHEMA_CONFIGURATION_IS_VALID_ATTR, i);
          if (!isValid)
          {
            continue;  
          }
          
          SchemaConfigurationEntry entry = new SchemaConfigurationEntry();
          
          entry.schemaName              = object.getObjectName();
          entry.sourceTableName         = object.getRepeatingString(SCHEMA_CONFIGURATION_TABLE_NAMES_ATTR, i);
          entry.targetTableName         = entry.sourceTableName;
          entry.columnName              = object.getRepeatingString(SCHEMA_CONFIGURATION_COLUMN_NAMES_ATTR, i);
          
          // the column name may specify a target table and column ("table.column"):
          if (!StringUtils.isNullOrEmpty(entry.columnName))
          {
            // p > 0 requires at least one character before the dot; e.g. table dm_document_s with
            // column dm_sysobject_s.owner_name gives target dm_sysobject_s, column owner_name.
            int p = entry.columnName.indexOf('.');
            if (p > 0)
            {
              entry.targetTableName = entry.columnName.substring(0, p);
              entry.columnName = entry.columnName.substring(p + 1, entry.columnName.length());
            }
          }
          
          entry.isRepositoryObject           = object.getRepeatingBoolean(SCHEMA_CONFIGURATION_IS_REPOSITORY_OBJECT_ATTR, i);
          entry.isAuditable                  = object.getRepeatingBoolean(SCHEMA_CONFIGURATION_IS_AUDITABLE_ATTR, i);
          entry.isIncludedInObjectNames      = object.getRepeatingBoolean(SCHEMA_CONFIGURATION_IS_INCLUDED_IN_OBJECT_NAMES_ATTR, i);
  
          // Checked after the split, so a value such as "table." leaves an empty column name and
          // is rejected here.
          if (StringUtils.isNullOrEmpty(entry.sourceTableName) || StringUtils.isNullOrEmpty(entry.columnName))
          {
            throw new IllegalArgumentException("The " + object.getObjectName() + " schema has invalid blank database table / column attribute values. Please check the schema configuration settings.");  
          }
          
          if (entry.isRepositoryObject)
          {
            // repository object tables must end with _r (repeating attributes) or _s (single-valued attributes):
            if (entry.sourceTableName.endsWith("_r"))
            {
              entry.isRepeating = true;
            }
            else if (!entry.sourceTableName.endsWith("_s"))
            {
                throw new IllegalArgumentException("The " + object.getObjectName() + " schema has invalid database table attribute values. Please check the schema configuration settings."); 
            }
              
            // derive the object type name from the table name:
            entry.objectType = entry.sourceTableName.substring(0, entry.sourceTableName.length() - 2);
            entry.isDmSysObjectType = dmSysObjectTypeMap.containsKey(entry.objectType);  
            if (entry.isDmSysObjectType)
            {
              // dm_sysobject subtypes use dm_sysobject_s as their root table:
              entry.rootTableName = "dm_sysobject_s";
            }
            else
            {
              entry.rootTableName = entry.objectType + "_s";
            }
          }
          
          schemas.add(entry);
        }
      }
    }
    
    // An empty list is only a warning: the run continues with nothing to count or update.
    if (schemas.size() == 0)
    {
      report.log("Warning: no applicable schema entries where found for this operation.");
    }
    else
    {
      report.log(StringUtils.countToString(schemas.size(), "database column") + " to be checked for this operation.");
    }
    
    return schemas;
  }
  
  /**
   * Counts matching objects or rows for every entry, stores the count on the entry for
   * applyUpdates, and returns the IDs of auditable repository objects that match.
   */
  protected List<String> getAffectedObjectIdInfo(List<SchemaConfigurationEntry> schemaInfo, String currentUserOrGroupName, IDfSession session, RepositoryLogFile report) throws IllegalArgumentException, IOException
  {
    // The contains check keeps each ID once, so an object matched by several entries is audited
    // only once.
    List<String> auditedRepositoryObjectIDs = new ArrayList<String>();
    
    // check for & count objects affected:
    for (int i = 0; i < schemaInfo.size(); i++)
    {
      SchemaConfigurationEntry entry = schemaInfo.get(i);
      
      DfLogger.debug(this, "Looking for {0}.{1} items (from schema: {2})...", new String[] {entry.sourceTableName, entry.columnName, entry.schemaName }, null);
      
      if (entry.isRepositoryObject)
      {
        // E.g. a repeating owner column on dm_document gives: select r_object_id from
        // dm_document(all) where any "owner_name" = 'old'.
        String allVersionsQualifier = entry.isDmSysObjectType ? "(all)" : "";
        String anyValueQualifier    = entry.isRepeating ? "any " : "";
        String dql = "select r_object_id from " + entry.objectType + allVersionsQualifier +
                     " where " + anyValueQualifier + "\"" + entry.columnName + "\" = " + StringUtils.quote(currentUserOrGroupName);
        
        entry.affectedItemCount = 0;
        
        DfQuery     query = new DfQuery();
        IDfCollection coll = null;
        
        try
        {
          query.setDQL(dql);
          coll = query.execute(session, IDfQuery.DF_QUERY);
          while (coll.next())
          {
            String objectId = coll.getString("r_object_id");
            
            // Every returned row is counted; the auditable flag affects only whether its ID is
            // collected.
            entry.affectedItemCount++;
            
            // add the object ID to the audited object list (if required):
            if (entry.isAuditable && !auditedRepositoryObjectIDs.contains(objectId))
            {
              auditedRepositoryObjectIDs.add(objectId);  
            }
          }
        }
        catch (DfException dfe)
        {
          // a failing query points to an error in the schema configuration:
          throw new IllegalArgumentException("Invalid schema configuration entry in \"" + entry.schemaName + "\" for table: " + entry.sourceTableName + ", column: " + entry.columnName + " - " + dfe.getMessage());
        }
        finally
        {
          if (coll != null)
          {
            try
            {
              coll.close();
            }
            catch (DfException ce)
            {
              report.log("Warning: failed to close collection for query: " + dql); 
            }
          }
        }

        if (entry.affectedItemCount > 0)
        {
          report.log("Found " + StringUtils.countToString(entry.affectedItemCount, entry.objectType + " object") + " with " + entry.columnName + " \"" + currentUserOrGroupName + "\"");
        }
      }
      else
      {
        // count rows to be updated in a non-object table:
        
        String dql = "select count(*) from dm_dbo." + entry.sourceTableName +
                     " where \"" + entry.columnName + "\" = " + StringUtils.quote(currentUserOrGroupName);
                     
        try
        {
          // Defaults to 0 when the query yields no integer, which leaves the entry out of the
          // update step.
          entry.affectedItemCount = QueryUtils.getQueryResultAsInteger(dql, 0, session);
        }
        catch (DfException dfe)
        {
          // a failing query points to an error in the schema configuration:
          throw new IllegalArgumentException("Invalid schema configuration entry in \"" + entry.schemaName + "\" for table: " + entry.sourceTableName + ", column: " + entry.columnName + " - " + dfe.getMessage());
        }
        
        if (entry.affectedItemCount > 0)
        {
          report.log("Found " + StringUtils.countToString(entry.affectedItemCount, entry.sourceTableName + " row") + " with " + entry.columnName + " \"" + currentUserOrGroupName + "\"");
        }
      }
    }
    
    return auditedRepositoryObjectIDs;
  }
  
  /**
   * Runs up to two SQL statements per entry that has matches and returns true once any entry has
   * been processed.
   */
  protected boolean applyUpdates(List<SchemaConfigurationEntry> schemaInfo, String currentUserOrGroupName, String newUserOrGroupName, IDfSession session) throws DfException
  {   
    boolean updatesApplied = false;
    
    // apply updates:
    for (int i = 0; i < schemaInfo.size(); i++) 
    {
      SchemaConfigurationEntry entry = schemaInfo.get(i);
      
      // Entries left at zero by the counting step produce no SQL at all.
      if (entry.affectedItemCount > 0)
      {
        String  sql1 = null;  // for incrementing i_vstamp / setting new object names 
        String  sql2 = null;  // for updating the user / group name column on the target table
        
        String sqlObjectNameUpdates = "";
        
        // replace the user / group name within object names (if required):  
        if (entry.isRepositoryObject && entry.isIncludedInObjectNames)
        {
          // SQL replace swaps every occurrence, so an object_name of "old report" becomes "new
          // report" when old is renamed to new.
          sqlObjectNameUpdates = ", object_name = replace(object_name, " + StringUtils.quote(currentUserOrGroupName) + ", " +  StringUtils.quote(newUserOrGroupName) + ')'; 
        }
        
        String sqlObjectIdFilter = "";
        
        // Only happens when column_names held a table.column value; e.g. source dm_document_s with
        // target dm_sysobject_s limits the update to the documents.
        if (!entry.sourceTableName.equals(entry.targetTableName))
        {
          // if the target table differs from the source table, restrict the update to object IDs in the source table:
          sqlObjectIdFilter = " and r_object_id in (select distinct r_object_id from " + entry.sourceTableName + ")" ; 
        }
        
        // E.g. an entry for a non-sysobject type whose column is on its own _s table needs one
        // statement; an entry that is not a repository object has a null root table and always
        // takes the else branch.
        if (entry.sourceTableName.equals(entry.rootTableName) && entry.targetTableName.equals(entry.rootTableName))
        {
          // the column is on the root table: update it, the object name (if required) and the i_vstamp value in one statement:
          sql1 = "update " + entry.rootTableName + " set " + entry.columnName + " = " + StringUtils.quote(newUserOrGroupName) + (entry.isRepositoryObject ? ", i_vstamp = i_vstamp + 1" : "") + sqlObjectNameUpdates + " where " + entry.columnName + " = " + StringUtils.quote(currentUserOrGroupName) + sqlObjectIdFilter;
        }
        else
        {
          // The i_vstamp increment is limited to repository objects; plain tables get only the
          // column update.
          if (entry.isRepositoryObject)
          {
            // increment the i_vstamp count for the affected objects on the root table:
            sql1 = "update " + entry.rootTableName + " set i_vstamp = i_vstamp + 1" + sqlObjectNameUpdates + " where r_object_id in (select distinct r_object_id from " + entry.targetTableName + " where " + entry.columnName + " = " + StringUtils.quote(currentUserOrGroupName) + ")" + sqlObjectIdFilter;
          }
          
          // update the user / group name column on the target table:
          sql2 = "update " + entry.targetTableName + " set " + entry.columnName + " = " + StringUtils.quote(newUserOrGroupName) + " where " + entry.columnName + " = " + StringUtils.quote(currentUserOrGroupName) + sqlObjectIdFilter;
        }
        
        
        DfLogger.debug(this, "applying updates for {0}.{1} items (from schema: {2})...", new String[] {entry.sourceTableName, entry.columnName, entry.schemaName }, null);
        
        // sql1 runs first because its subquery finds rows by the old name in the target table,
        // which sql2 then overwrites with the new name.
        if (sql1 != null)
        {
          QueryUtils.execSQLQuery(sql1, session);
        }
        if (sql2 != null)
        {
          QueryUtils.execSQLQuery(sql2, session);
        }
        
        // Set even when the SQL touched no rows, since the count taken earlier already found
        // matches.
        updatesApplied = true;
      }
    }
    
    return updatesApplied;
  }
  

  /**
   * Renames parentFolderPath/fromUserName to toUserName and returns the folder's ID, or returns
   * null when the folder is missing or a folder with the new name already exists.
   */
  protected String renameResourcesFolder(String parentFolderPath, String fromUserName, String toUserName, IDfSession session, RepositoryLogFile report) throws DfException, IOException 
  {
    String currentFolderObjectId  = getFolderObjectId(parentFolderPath, fromUserName, session);
    if (StringUtils.isNullOrEmpty(currentFolderObjectId))
    {
      report.log("The user resources folder \"" + parentFolderPath + "/" + fromUserName + "\" does not exist for user " + fromUserName + ".");
      return null;
    }
    // When the new-name folder already exists, neither folder is changed and the old one is left
    // as it is; null keeps it out of the audit list.
    String newFolderObjectId = getFolderObjectId(parentFolderPath, toUserName, session);
    if (!StringUtils.isNullOrEmpty(newFolderObjectId))
    {
      report.log("Warning: the user resources folder \"" + parentFolderPath + "/" + fromUserName + "\" cannot be renamed to \"" + parentFolderPath + "/" + toUserName + "\", because that folder already exists in the repository. The resources in that folder will be adopted.");
      return null;
    }
    
    // Runs as a DQL update, whose result is the number of objects changed; anything other than
    // exactly 1 is treated as a failure.
    String renameFolderQuery = "update dm_folder object set object_name = " + StringUtils.quote(toUserName) + " where r_object_id = '" + currentFolderObjectId + "'";
  	
    int result = QueryUtils.getQueryResultAsInteger(renameFolderQuery, 0, session);
    if (result != 1)
    {
      // Thrown as DfException, which fails the whole operation and rolls back the transaction.
      throw new DfException("Failed to rename resources folder \"" + parentFolderPath + "/" + fromUserName + "\" to \"" + parentFolderPath + "/" + toUserName + "\". Query affected " + Integer.toString(result) + " rows: " + renameFolderQuery);
    }
    return currentFolderObjectId;
  }

  /**
   * E.g. parent "/Resources" and name "old" look up "/Resources/old"; "any r_folder_path" matches
   * a folder under any of its paths.
   */
  protected String getFolderObjectId(String parentFolderPath, String folderName, IDfSession session) throws DfException
  {
    String query = "select r_object_id from dm_folder where any r_folder_path = " + StringUtils.quote(parentFolderPath + "/" + folderName);
    return QueryUtils.execQuery(query, session);
  }
  
  /**
   * Writes the audit events for the chosen level and returns one "path (type: id)" line per
   * sysobject in the ID list, whatever the level.
   */
  protected List<String> generateAuditTrailEntries( String auditingLevel, 
                                                    List<String> auditedRepositoryObjectIDs, 
                                                    String operation, 
                                                    IDfUser fromUser,
                                                    String fromUserOrGroupName, 
                                                    IDfUser toUser,
                                                    String toUserOrGroupName,
                                                    String contextUser,
                                                    IDfSession session) throws DfException
  {
    List<String> auditedObjectPathInfo = new ArrayList<String>();
    
    // The same old-name and new-name pair is passed to every event written here.
    String[] auditArgs = { fromUserOrGroupName, toUserOrGroupName };
    for (String objectId : auditedRepositoryObjectIDs)
    {
      try
      {
        IDfPersistentObject object = session.getObject(new DfId(objectId));
        // Only full auditing writes an event per object; basic still collects the paths below.
        if (auditingLevel.equals(AUDIT_FULL))
        {
          MethodHelper.auditEvent(object, operation, contextUser, auditArgs, null);
        }
        // collect audit trail object path information:
        if (object instanceof IDfSysObject)
        {
          IDfSysObject dmSysObject = (IDfSysObject) object;
          String dmSysObjectPath = DfcObjectUtils.getObjectPath(dmSysObject);
          auditedObjectPathInfo.add(dmSysObjectPath + " (" + dmSysObject.getTypeName() + ": " + dmSysObject.getObjectId().getId() + ")");
        }
      }
      catch (DfException dfe)
      {
        DfLogger.warn(this, "Invalid object ID " + objectId + " detected (ignored).", null, null); 
      }
    }
            
    // for the basic audit level, log the operation against the destination user (if required):
    if (auditingLevel.equals(AUDIT_BASIC) && (toUser != null))
    {
      MethodHelper.auditEvent(toUser, operation, contextUser, auditArgs, null);
    }
    
    // for basic & full audit levels, add a 'User Role Reassigned' event for the previous user object (if required):
    
    if (!auditingLevel.equals(AUDIT_NONE) && operation.equals(OPERATION_ADOPT_USER_ROLE) && (fromUser != null))
    {
      MethodHelper.auditEvent(fromUser, AUDTT_EVENT_USER_ROLE_REASSIGNED, contextUser, auditArgs, null);
    }
    return auditedObjectPathInfo;
  }
  
  /**
   * Sorts the list in place; since each line starts with the object path, the report lists objects
   * by path.
   */
  protected void logObjectPathInfo(List<String> objectPathInfo, RepositoryLogFile report) throws IOException 
  {
    if ((objectPathInfo != null) && !objectPathInfo.isEmpty())
    {
      if (objectPathInfo.size() > 1)
      {
        DfLogger.debug(this, "Sorting {0} impacted object paths...", new String[] { Integer.toString(objectPathInfo.size()) }, null);
        Collections.sort(objectPathInfo);  
      }
      report.log("List of impacted repository objects (dm_sysobject types):");
      report.log(" "); 
      for (String objectPath : objectPathInfo)
      {
        report.log(objectPath);
      }
      // The closing count line is written only when the list is non-empty, together with the rest
      // of the block.
      report.log("(" + StringUtils.countToString(objectPathInfo.size(), "item") + ".)");
    }
  }
  
  /**
   * Lists the groups whose i_all_users_names contains the user, sorted by group name, or writes a
   * warning when there are none.
   */
  protected void logGroupMemberships(String userName, IDfSession session, RepositoryLogFile report) throws DfException, IOException 
  {
    String query = "select distinct group_name from dm_group where any i_all_users_names = " + StringUtils.quote(userName) + " order by 1";
    
    String[] groups = QueryUtils.getAllQueryResultsAsStrings(query, session);
 
    // Null and empty results are both reported as no memberships.
    if ((groups == null) || (groups.length == 0))
    {
      report.log("Warning: User \"" + userName + "\" does not belonng to any dm_groups.");
    }
    else
    {
      report.log("User \"" + userName + "\" belongs to " + StringUtils.countToString(groups.length, "dm_group") + ":");
      for (String group : groups)
      {
        report.log("  " + group);  
      }
    }
  }

  protected void flushCaches(IDfSession session) throws DfException
  {
    // stub: caches are flushed via session.flush() in execute()
  }
  
}
