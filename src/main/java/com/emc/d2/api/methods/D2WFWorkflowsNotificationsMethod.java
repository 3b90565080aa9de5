/*
 * Sends reminders for workflows that have passed their finish date. execute reads the -pause job
 * argument (default 500 ms) and lists running trackers. For each tracker past its finish date
 * whose workflow is running or dormant, it collects the creator plus every user with an undequeued
 * queue item on that workflow. It then calls sendNotification for each name, which waits the pause
 * before mailing. Query errors and per-user send errors are logged and do not stop the loop.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

public final class D2WFWorkflowsNotificationsMethod implements ID2Method
{
  private static final Logger LOG = C6Logger.getAPILogger(D2WFWorkflowsNotificationsMethod.class.getName());
  public static final String ARG_PAUSE = "-pause";
  /**
   * Milliseconds slept before each notification when the job gives no -pause value.
   */
  public static final int DEFAULT_PAUSE = 500;

  public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
  {
    LOG.info("Running D2WFWorkflowsNotificationsMethod.execute...");

    // The value is used as given; only values above the default are logged.
    int pauseTime = DfJobEx.getJobArgumentInt(job, "-pause", DEFAULT_PAUSE);
    if (pauseTime > DEFAULT_PAUSE) {
      LOG.info("Force pause between each mail sent to {} ms", Integer.valueOf(pauseTime));
    }

    List listTrackers = D2cWorkflowTracker.getRunningTrackers(session);
    if ((listTrackers == null) || (listTrackers.size() == 0)) {
      LOG.info("No running workflow trackers found.");
      return null;
    }

    for (int i = 0; i < listTrackers.size(); i++) {
      ID2cWorkflowTracker tracker = (ID2cWorkflowTracker)listTrackers.get(i);
      LOG.info("Found tracker :{} (ID:{})", tracker.getObjectName(), tracker.getObjectId().getId());
      if (tracker.isOverFinishDate()) {
        IDfWorkflow workflow = tracker.getWorkflow();
        if (workflow != null) {
          if ((workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_RUNNING) || (workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_DORMANT))
          {
            // A set, so a creator who also holds a queue item is mailed once.
            Set mailingList = new HashSet();
            mailingList.add(tracker.getCreatorName());

            StringBuffer dql = new StringBuffer(128);
            // Selects each user once whose queue item on this workflow has an empty dequeued_by,
            // so users whose tasks are still pending are reminded.
            dql.append("select distinct name from dmi_queue_item where router_id='" + workflow.getObjectId() + "' and dequeued_by is NULLSTRING;");

            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try
            {
              query.setDQL(dql.toString());
              col = query.execute(session, IDfQuery.DF_READ_QUERY);
              while (col.next()) {
                mailingList.add(col.getString("name"));
              }
            } catch (DfException de) {
              LOG.error(de.getMessage());
            } finally {
              if (col != null) {
                col.close();
              }
            }
            LOG.info("Sending notification for tracker {}", tracker.getObjectName());
            Iterator iterator = mailingList.iterator();
            while (iterator.hasNext()) {
              String userName = (String)iterator.next();

              try
              {
                // Each send sleeps first, so with three recipients and the default 500 ms a
                // tracker takes at least 1.5 s.
                sendNotification(session, tracker, userName, workflow, pauseTime);
                LOG.info("Notification sent to {}.", userName);
              }
              catch (DfException de)
              {
                LOG.error("Error sending notification.");
                LOG.error(de.getMessage());
              }
            }
          }
        }
        else {
          LOG.info("Workflow for tracker '{}' does not exists.", tracker.getObjectName());
        }
      }
    }

    return null;
  }

  // Waits before mailing, then removes the notification object created by the mail
  private void sendNotification(IDfSession session, ID2cWorkflowTracker tracker, String userName, IDfWorkflow workflow, int pauseTime)
    throws DfException
  {
    try
    {
      // An interrupt is swallowed and the send goes ahead without the full pause.
      Thread.sleep(pauseTime);
    }
    catch (InterruptedException e)
    {
    }

    IDfId idNotif = DfUserUtil.sendNotification(session, workflow.getObjectId().getId(), userName, "d2_workflow_not_finished", 
      tracker.getObjectName(), 0, true);
    // A null or null id means there is nothing to remove; a failed destroy is only logged.
    if ((idNotif != null) && (!idNotif.isNull()))
      try {
        IDfPersistentObject notif = session.getObject(idNotif);
        if (notif != null)
          notif.destroy();
      }
      catch (DfException de)
      {
        LOG.error("{}", de);
      }
  }
}
