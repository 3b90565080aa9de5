/*
 * Starts workflows whose scheduled start date has passed, running as a job method. execute reads
 * the -workflow_with_tbo argument, lists scheduled trackers through the admin session, and for
 * each tracker past its start date opens a session as the tracker's owner through connectAsUser.
 * It then reloads the tracker in that session and starts its workflow. Each owner session is
 * released in the finally block, and a DfException on one tracker is logged so the loop moves on
 * to the next. Nothing runs when no job object is passed.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2WFLaunchScheduledWorkflowsMethod implements ID2Method
{
  private static final Logger LOG = C6Logger.getAPILogger(D2WFLaunchScheduledWorkflowsMethod.class.getName());

  /**
   * Returns null on every path; work happens only when a job object is given.
   */
  public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
  {
    LOG.info("Running D2WFLaunchScheduledWorkflowsMethod.execute...");
    if (job != null) {
      LOG.info("Launched by job : {}", job.getObjectName());
      // Defaults to false when the argument is absent, and is passed on as the string "true" or
      // "false" because startWorkflow takes a string.
      boolean wfWithTBO = argumentParser.getBooleanArgument("-workflow_with_tbo", false);
      String workflowWithTBO = Boolean.toString(wfWithTBO);
      LOG.info("workflowwithtbo value is: {}", workflowWithTBO);
      List listTrackers = D2cWorkflowTracker.getScheduledTrackers(session);
      // A null or empty list ends the run at once.
      if ((listTrackers == null) || (listTrackers.size() == 0)) {
        LOG.info("No waiting workflow found.");
        return null;
      }

      for (int i = 0; i < listTrackers.size(); i++) {
        ID2cWorkflowTracker tracker = (ID2cWorkflowTracker)listTrackers.get(i);
        LOG.info("Found tracker :{} (ID:{})", tracker.getObjectName(), tracker.getObjectId().getId());
        LOG.info("Scheduled start :{}", tracker.getString("scheduled_start_date"));
        // Trackers whose start date is still ahead are skipped here and are picked up again on a
        // later run.
        if (tracker.isOutOfScheduledStartDate()) {
          LOG.info("Starting workflow...");
          IDfSession sessUser = null;
          IDfSessionManager sessManagUser = null;
          try {
            IDfUser user = session.getUser(tracker.getOwnerName());
            // The session is opened under the owner's login, so the workflow is started as the
            // owner and not as the job's user.
            sessManagUser = connectAsUser(session, DfUserUtil.getUserLogin(user), session.getDocbaseName());
            sessUser = sessManagUser.getSession(session.getDocbaseName());
            D2Session.initTBO(sessUser);
            // The tracker is fetched again by id through the owner session; the admin session is
            // still passed to startWorkflow.
            ID2cWorkflowTracker trackerUser = (ID2cWorkflowTracker)sessUser.getObject(tracker.getObjectId());
            trackerUser.startWorkflow(workflowWithTBO, session, trackerUser.getScheduledStartNote());
            LOG.info("Workflow started :{}", trackerUser.getWorkflow().getObjectId().getId());
          } catch (DfException de) {
            LOG.error("Error starting workflow :");
            LOG.error(de.getMessage());
          } finally {
            // Both must be set: if connectAsUser or getSession threw, there is no session to
            // release.
            if ((sessManagUser != null) && (sessUser != null)) {
              sessManagUser.release(sessUser);
            }
          }
        }
      }
    }
    return null;
  }

  // Builds a session manager for the user, logging in with a ticket issued through the admin session
  IDfSessionManager connectAsUser(IDfSession sessAdmin, String sUser, String sDocbase)
    throws DfException
  {
    // The ticket issued through the admin session serves as the password, so no stored user
    // password is needed; no session is opened here, the caller takes one from the returned
    // manager.
    IDfClient client = DfClient.getLocalClient();
    IDfSessionManager sessMgrUser = client.newSessionManager();

    IDfLoginInfo loginUser = new DfLoginInfo();
    loginUser.setUser(sUser);
    LOG.info("User  : {}", loginUser.getUser());
    loginUser.setPassword(DfSessionUtil.getLoginTicketForUser(sessAdmin, sUser));
    LOG.info("New session manager creation.");
    LOG.info("Session manager set identity.");
    sessMgrUser.setIdentity(sDocbase, loginUser);
    LOG.info("Session manager get session.");
    return sessMgrUser;
  }
}
