/*
 * Runs a D2 lifecycle change on the documents of a workflow task, then forwards or rejects the
 * task. execute logs in from the -user, -ticket and -docbase_name arguments, loads the work item
 * named by -packageId, finds its workflow tracker and config, and collects the attachments. It
 * then passes the activity's settings to bApplyD2LifeCycleActions. On success it writes
 * change-state and forwarded audit entries and routes to the first forward activity; on failure it
 * writes failed and rejected entries and routes to the first reject activity; both paths complete
 * the work item. The m_errors field carries the failure text from the lifecycle step back into
 * execute's logs and audit entries. The static helpers read attributes from the activity's XML
 * node in the workflow config.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleManager;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleReturn;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.methods.options.D2JmsProperties;
import com.emc.d2.api.utils.D2PropertyUtil;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public final class D2WFLifeCycleMethod implements ID2Method
{
  private static final Logger LOG = C6Logger.getAPILogger(D2WFLifeCycleMethod.class.getName());
  public static final String ARG_WORKITEM_ID = "-packageId";
  public static final String ARG_USER = "-user";
  public static final String ARG_DOCBASE_NAME = "-docbase_name";

  public static final String ARG_TICKET = "-ticket";

  /**
   * Last error text, set by either method and read by execute for logs and audit entries; it
   * starts empty and is never cleared between calls on the same instance.
   */
  public String m_errors = "";
  /**
   * Position in the object list of the object whose lifecycle test or actions failed.
   */
  public int m_package_index = 0;

  /**
   * Applies the lifecycle to each object in list order and stops at the first failure, returning
   * false with m_errors set. It returns true only when every object was changed or skipped.
   * Objects changed before a failure are not undone here.
   */
  public boolean bApplyD2LifeCycleActions(List listSysObjects, IDfActivity activity, ID2WorkflowConfig workflowConfig, Map<String, Object> mapSetAttr, Logger logger)
  {
    boolean bReturn = true;
    // When the UseAutoActivityLifecycleConfig property is true, the activity's "lifecycle"
    // attribute chooses the lifecycle config; otherwise each object's own lifecycle lookup is
    // used.
    boolean forceAutoActivityConfig = D2JmsProperties.getInstance().getBoolean("UseAutoActivityLifecycleConfig", false);
    logger.debug(" forAutoActivityconfig " + forceAutoActivityConfig);
    try {
      String sTransitionType = "";
      String sTargetState = "";
      String sLifecycleConfigName = null;

      logger.info("Searching target state name and/or transition type.");
      // A SAXException while reading the config returns false at once; a DfException goes to the
      // outer catch.
      try {
        sTransitionType = getTransitionTypeFromConfig(workflowConfig, activity);
        sTargetState = getTargetStateFromConfig(workflowConfig, activity);
        if (forceAutoActivityConfig)
          sLifecycleConfigName = getLifecyeleConfigAttachedFromWorkflowConfig(workflowConfig, activity);
        logger.debug(" sLifecycleConfigName " + sLifecycleConfigName);
      } catch (SAXException e) {
        m_errors = "Error getting target state name and/or transition type.";
        logger.info(m_errors);
        return false;
      }
      logger.info("Target state name :" + sTargetState);
      logger.info("Target transition type :" + sTransitionType);

      for (int i = 0; i < listSysObjects.size(); i++) {
        IDfSysObject sysObject = (IDfSysObject)listSysObjects.get(i);
        logger.info("Performing D2 lifecycle on :" + sysObject.getObjectName() + " (" + sysObject.getObjectId().getId() + ")");
        logger.info("Searching associated D2 lifecycle...");
        D2LifecycleManager manager = null;
        // The helper returns "" when the attribute is absent, which falls through to the default
        // lookup for the object.
        if ((forceAutoActivityConfig) && (sLifecycleConfigName != null) && (sLifecycleConfigName.length() != 0))
          manager = new D2LifecycleManager(sysObject, Collections.singletonList(sLifecycleConfigName));
        else {
          manager = new D2LifecycleManager(sysObject);
        }

        // An object with no lifecycle fails the whole call, and the objects after it are not
        // processed.
        if ((manager == null) || (manager.getLifecycleCount() == 0)) {
          logger.info("D2 lifecycle not found. Error.");
          this.m_errors = ("D2 lifecycle not found for object " + sysObject.getObjectName() + " (" + sysObject.getObjectId().getId() + ")");
          return false;
        }
        logger.info("D2 lifecycle found :" + ArrayUtil.join(manager.getLifecycleNames(), ","));

        // Conditions are tested first, and the actions run only when that test succeeds.
        ID2LifecycleReturn testChangeReturn = manager.testChangeStateConditions(sysObject, sTransitionType, sTargetState, null, false);
        if ((testChangeReturn != null) && (testChangeReturn.isSuccess())) {
          ID2LifecycleReturn actionsReturn = manager.applyByMethod(sysObject, sTargetState, sTransitionType, null, mapSetAttr, true, sLifecycleConfigName);
          if (actionsReturn == null) {
            this.m_package_index = i;
            this.m_errors = "Unknow error";
            logger.info("Unknow error");
            return false;
          }if (actionsReturn.isFailed()) {
            this.m_package_index = i;
            this.m_errors = actionsReturn.getError();
            logger.info(this.m_errors);
            return false;
          }
        } else if ((testChangeReturn != null) && (testChangeReturn.isFailed())) {
          this.m_package_index = i;
          this.m_errors = testChangeReturn.getError();
          logger.info("ERROR test change state conditions :" + this.m_errors);
          return false;
        }
      }
    }
    catch (DfException de)
    {
      this.m_errors = de.getMessage();
      logger.info(this.m_errors);
      return false;
    }

    return bReturn;
  }

  /**
   * Once the work item is loaded, any error routes it to its first reject activity and completes
   * it, provided it has one; the exception is then rethrown either way. The user session is
   * released in finally.
   */
  public D2methodBean execute(IDfSession sessionAdmin, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
  {
    IDfSession sessionUser = null;
    IDfSessionManager sessMgrUser = null;
    IDfWorkitem workitem = null;
    ID2cWorkflowTracker workflowTracker = null;

    String sActivityLabel = "";
    try
    {
      // The job's -ticket argument is used as the password for -user on -docbase_name.
      IDfClient client = DfClient.getLocalClient();
      sessMgrUser = client.newSessionManager();

      IDfLoginInfo loginUser = new DfLoginInfo();
      loginUser.setUser(argumentParser.getStringArgument("-user"));
      LOG.info("User  : {}", loginUser.getUser());
      loginUser.setPassword(argumentParser.getStringArgument("-ticket"));
      LOG.info("New session manager creation.");
      LOG.info("Session manager set identity.");
      sessMgrUser.setIdentity(argumentParser.getStringArgument("-docbase_name"), loginUser);

      LOG.info("Session manager get session.");
      sessionUser = sessMgrUser.getSession(argumentParser.getStringArgument("-docbase_name"));
      D2Session.initTBO(sessionUser);

      IDfId workItemID = argumentParser.getIdArgument("-packageId");
      LOG.info("Workitem ID: {}", workItemID);
      workitem = (IDfWorkitem)sessionUser.getObject(workItemID);

      IDfActivity activity = workitem.getActivity();

      sActivityLabel = activity.getObjectName();

      IDfWorkflow workflow = (IDfWorkflow)sessionUser.getObject(workitem.getWorkflowId());
      LOG.info("Searching workflow tracker...");
      workflowTracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);

      // A missing tracker, config or attachment list throws, which sends the work item down the
      // reject path in the catch block.
      if (workflowTracker == null) {
        throw new Exception("Workflow tracker not found.");
      }

      LOG.info("Searching workflow config...");
      ID2WorkflowConfig workflowConfig = workflowTracker.getWorkflowConfig();

      if (workflowConfig == null) {
        throw new Exception("Workflow config not found.");
      }

      // Sets the thread-local application name from the tracker's supervisor application before
      // the attachments and the label are evaluated.
      D2fsThreadLocal.setApplicationName(workflowTracker.getSupervisorApplicationName());

      LOG.info("Get packaged documents...");
      // The apply_on_attachments flag chooses between all attachments (true) and the masters only
      // (false, also the default).
      List<IDfSysObject> listSysObjects = workflowTracker.getAttachments(true, getApplyOnAttachmentsFromConfig(workflowConfig, activity), workitem);

      if ((listSysObjects == null) || (listSysObjects.size() == 0)) {
        throw new Exception("Attached document(s) not found.");
      }

      // The label is evaluated from the activity's task_subject against the attachments; a null or
      // empty result falls back to the activity name below.
      sActivityLabel = workflowConfig.getEvalLabelForActivity(activity.getObjectName(), "task_subject", listSysObjects);

      if (!getApplyOnAttachmentsFromConfig(workflowConfig, activity)) {
        LOG.info("Apply on masters...");
      }
      else {
        LOG.info("Apply on all attachments...");
      }

      if ((sActivityLabel == null) || (sActivityLabel.length() == 0)) {
        sActivityLabel = activity.getObjectName();
      }
      String sTransitionType = "";
      String sTargetState = "";
      // These values only feed the logs and audit entries, since bApplyD2LifeCycleActions reads
      // them again itself; a SAXException here leaves both empty and does not stop the run.
      try
      {
        sTransitionType = getTransitionTypeFromConfig(workflowConfig, activity);
        sTargetState = getTargetStateFromConfig(workflowConfig, activity);
      }
      catch (SAXException e) {
        this.m_errors = "Error getting target state name and/or transition type.";
        LOG.info(this.m_errors);
      }

      LOG.info("Workitem acquire...");

      // Only a dormant item is acquired; an item in any other state is used as it is.
      if (workitem.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant")) {
        workitem.acquire();
      }

      LOG.info("Applying lifecycle (Target state : {} / Transition :{}", sTargetState, sTransitionType);

      // Holds an empty map when the activity lists no properties or the tracker has no input
      // properties.
      Map<String, Object> mapSetAttr = getWorkflowPropertiesListFromConfig(workflowConfig, workflowTracker, activity);

      if ((mapSetAttr != null) && (mapSetAttr.size() > 0)) {
        LOG.info("Adding workflow properties :");
        LOG.info("{}", mapSetAttr);
      }
      else {
        LOG.info("No workflow properties");
      }

      if (bApplyD2LifeCycleActions(listSysObjects, activity, workflowConfig, mapSetAttr, LOG))
      {
        DfAuditTrailEx.create(workflowTracker, "d2_workflow_change_state_task", sActivityLabel, sTargetState, sTransitionType, 
          null, null, null, activity.getObjectName());
        DfAuditTrailEx.create(workflowTracker, "d2_workflow_forwarded_task", sActivityLabel, "", "", 
          null, null, null, activity.getObjectName());

        // Only the first forward activity is set as output; with none, no output is set before
        // completion.
        IDfList forwardActivitiesList = workitem.getForwardActivities();
        IDfList outputActivityList = new DfList();

        if ((forwardActivitiesList != null) && (forwardActivitiesList.getCount() > 0)) {
          outputActivityList.append(forwardActivitiesList.get(0));
          workitem.setOutputByActivities(outputActivityList);
        }

        LOG.info("Change state done.");
      } else {
        LOG.info("Change state error : {}", this.m_errors);

        DfAuditTrailEx.create(workflowTracker, "d2_workflow_change_state_task_failed", sActivityLabel, sTargetState, sTransitionType, 
          this.m_errors, null, null, activity.getObjectName());

        DfAuditTrailEx.create(workflowTracker, "d2_workflow_rejected_task", sActivityLabel, "", this.m_errors, 
          null, null, null, activity.getObjectName());

        // Only the first reject activity is set as output; with none, no output is set before
        // completion.
        IDfList rejectActivitiesList = workitem.getRejectActivities();
        if ((rejectActivitiesList != null) && (rejectActivitiesList.getCount() > 0)) {
          IDfList outputActivityList = new DfList();
          outputActivityList.append(rejectActivitiesList.get(0));

          workitem.setOutputByActivities(outputActivityList);
        }
      }

      // Reached after both the success and the failure branch, so the task always moves on from
      // here.
      workitem.complete();
    }
    catch (Exception e)
    {
      // The work item is still null when the failure came before it was loaded, for example at
      // login; then nothing is routed and the exception is just rethrown.
      IDfList rejectActivitiesList = null;
      if (workitem != null) {
        rejectActivitiesList = workitem.getRejectActivities();
      }
      LOG.info("ERROR occured: {}", e.getMessage());
      // The work item is completed here only when it has at least one reject activity.
      if ((rejectActivitiesList != null) && (rejectActivitiesList.getCount() > 0) && (workitem != null)) {
        IDfList outputActivityList = new DfList();
        outputActivityList.append(rejectActivitiesList.get(0));

        if (workitem.getRuntimeState() == DfQueueItemEx.getRuntimeState("dormant")) {
          workitem.acquire();
        }
        workitem.setOutputByActivities(outputActivityList);

        LOG.info("ERROR : {}", e.getMessage());

        // Without a tracker there is nothing to attach an audit entry to, so the session's login
        // user gets a notification instead.
        if (workflowTracker == null) {
          String workId = workitem != null ? workitem.getObjectId().getId() : "0000000000000000";
          if (sessionUser != null)
            DfUserUtil.sendNotification(sessionUser, workId, sessionUser.getLoginUserName(), "ERROR", e.getMessage(), 0, false);
          else {
            LOG.debug("sessionUser is null");
          }
        }
        else {
          // The entry records m_errors rather than the exception message.
          DfAuditTrailEx.create(workflowTracker, "d2_workflow_change_state_task", sActivityLabel, 
            this.m_errors, null, null, null, null);
        }
        workitem.complete();
      }
      // Rethrown so the caller sees the failure even after the item has been routed.
      throw e;
    } finally {
      // The session is released only if it is still connected and a manager exists.
      if ((sessionUser != null) && (sessionUser.isConnected()) && (sessMgrUser != null)) {
        sessMgrUser.release(sessionUser);
      }
    }
    return null;
  }

  /**
   * Finds the activity's node by its object name and returns "" when the node or attribute is
   * missing, so callers never receive null.
   */
  public static String getTargetStateFromConfig(ID2WorkflowConfig config, IDfActivity activity)
    throws DfException, SAXException
  {
    XmlNode nodeParam = config.getActivityNodeByName(activity.getObjectName());
    if ((nodeParam != null) && (nodeParam.hasAttribute("target_state"))) {
      return nodeParam.getStringAttribute("target_state");
    }
    return "";
  }

  /**
   * Same lookup as the target state, for the transition_type attribute; returns "" when absent.
   */
  public static String getTransitionTypeFromConfig(ID2WorkflowConfig config, IDfActivity activity)
    throws DfException, SAXException
  {
    XmlNode nodeParam = config.getActivityNodeByName(activity.getObjectName());
    if ((nodeParam != null) && (nodeParam.hasAttribute("transition_type"))) {
      return nodeParam.getStringAttribute("transition_type");
    }
    return "";
  }

  /**
   * Same lookup for the lifecycle attribute; "" when absent, which bApplyD2LifeCycleActions treats
   * as no config name.
   */
  public static String getLifecyeleConfigAttachedFromWorkflowConfig(ID2WorkflowConfig config, IDfActivity activity)
    throws DfException, SAXException
  {
    XmlNode nodeParam = config.getActivityNodeByName(activity.getObjectName());
    if ((nodeParam != null) && (nodeParam.hasAttribute("lifecycle"))) {
      return nodeParam.getStringAttribute("lifecycle");
    }
    return "";
  }

  /**
   * Takes only the properties the activity lists from the tracker's input XML, then formats
   * universal dates in the locale of the activity's session. It returns an empty map, never null,
   * when either side has nothing.
   */
  public static Map<String, Object> getWorkflowPropertiesListFromConfig(ID2WorkflowConfig config, ID2cWorkflowTracker tracker, IDfActivity activity)
    throws DfException
  {
    Map<String, Object> result = new HashMap();

    List workflowProperties = config.getWorkflowPropertiesListForActivity(activity.getObjectName());

    if ((workflowProperties == null) || (workflowProperties.size() == 0)) {
      return result;
    }

    XmlNode xmlProperty = tracker.getXmlInputProperties();

    if ((xmlProperty != null) && (xmlProperty.getChildNodeCount() != 0)) {
      result = D2PropertyUtil.extractXmlProperties(xmlProperty, false, workflowProperties);
      result = D2PropertyUtil.formatUniversalDateEntries(result, DfSessionUtil.getLocale(activity.getSession()));
    }
    return result;
  }

  /**
   * Missing node or attribute gives false, so the default is to apply on masters.
   */
  public static boolean getApplyOnAttachmentsFromConfig(ID2WorkflowConfig config, IDfActivity activity)
    throws DfException, SAXException
  {
    XmlNode nodeParam = config.getActivityNodeByName(activity.getObjectName());
    if ((nodeParam != null) && (nodeParam.hasAttribute("apply_on_attachments"))) {
      return nodeParam.getBooleanAttribute("apply_on_attachments", false);
    }
    return false;
  }
}
