/*
 * Runs several cleanup passes over workflow bookkeeping: orphan pseudo tasks, workflow trackers
 * not yet cleaned, the follow-up notification audit, and task folder relations whose parent queue
 * item is gone. Each pass catches and logs its own DfException, so a failure in one pass does not
 * stop the next. A tracker whose workflow is missing, terminated or finished is cleaned, has its
 * tracker_state raised if still below terminated, and is marked is_clean before saving.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.D2cWorkflowFollowUpTaskAudit;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2WFCleanerWorkflowsMethod implements ID2Method
{

	private static final Logger LOG = C6Logger.getAPILogger(D2WFCleanerWorkflowsMethod.class.getName());

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
	{

		

		// Reassigned for each tracker in the loop.
		IDfWorkflow workflow = null;

		LOG.info("Running D2WFCleanerWorkflowsMethod.execute...");
		
		LOG.info("Cleaning all orphan pseudo tasks.");
		try
		{
			// Errors are logged only, so the tracker pass still runs.
			D2WorkflowConfig.cleanAllOrphanPseudoTasks(session);
		}
		catch(DfException de)
		{
			LOG.error("Error cleaning orphan pseudo tasks.");
			LOG.error(de.getMessage());
		}
		LOG.info("Cleaning done.");
		
		
		// ===== GET ALL NOT CLEANED TRACKERS ===
		List listTrackers = D2cWorkflowTracker.getNotCleaningTrackers(session);

		// Returning here also skips the audit clean and the relation delete below, which run only
		// when at least one tracker was found.
		if (listTrackers == null || listTrackers.size() == 0)
		{
			LOG.info("No running workflow tracker found.");
			return null;
		}
		else
		{
			// ====== LOOP ON EACH TRACKER =====
			for (int i = 0; i < listTrackers.size(); i++)
			{
				ID2cWorkflowTracker tracker = (ID2cWorkflowTracker) listTrackers.get(i);
				LOG.info("Found tracker :{} (ID:{})", tracker.getObjectName(), tracker.getObjectId().getId());

				// A null workflow means the tracker's workflow no longer exists.
				workflow = tracker.getWorkflow();
				// ===== WORKFLOW DOES NOT EXIST ===
				if (workflow == null)
				{
					try
					{
						LOG.info("Workflow associated with the tracker {} does not exist.", tracker.getObjectName());
						LOG.info("Cleaning {}[{}]", tracker.getObjectName(), tracker.getObjectId());
						tracker.cleanAfterWorkflowEnded();
						LOG.info("Clean done.");
						// tracker_state is only ever raised: a tracker already at or above
						// STATE_TERMINATED keeps its value.
						if (tracker.getInt("tracker_state") < ID2cWorkflowTracker.STATE_TERMINATED) // 2=ended (fail or success)
						{
							tracker.setInt("tracker_state", ID2cWorkflowTracker.STATE_TERMINATED);
						}
						// is_clean is set and saved only after cleanAfterWorkflowEnded succeeds; a
						// DfException leaves it unchanged in the repository.
						tracker.setBoolean("is_clean", true);
						tracker.save();
					}
					catch (DfException de)
					{
						LOG.error("Error cleaning tracker.");
						LOG.error(de.getMessage());
					}
				}
				else
				{
					// ===== WORKFLOW STILL EXISTS BUT TERMINATED OR FINISHED =====
					LOG.info("Workflow {} - {} still running :{}",
							new Object[] { workflow.getObjectName(), workflow.getObjectId().getId(), Integer.toString(workflow.getRuntimeState()) });
					// Workflows in any other runtime state are only logged and left untouched.
					if (workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_TERMINATED || workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_FINISHED)
					{
						LOG.info("Workflow {} terminated or finished. Trying to destroy and clean.", workflow.getObjectName());
						try
						{
							// The workflow is destroyed before the tracker is cleaned; its runtime
							// state is then read again from the same object to choose ABORTED for
							// terminated or TERMINATED for finished.
							workflow.destroy();
							tracker.cleanAfterWorkflowEnded();
							LOG.info("Clean done.");
							if (tracker.getInt("tracker_state") < ID2cWorkflowTracker.STATE_TERMINATED) // 2=ended (fail or success)
							{
								if (workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_TERMINATED)
								{
									tracker.setInt("tracker_state", ID2cWorkflowTracker.STATE_ABORTED);// failed
								}
								else
								{
									tracker.setInt("tracker_state", ID2cWorkflowTracker.STATE_TERMINATED); // success
								}
							}
							tracker.setBoolean("is_clean", true);
							tracker.save();
						}
						catch (DfException de)
						{
							LOG.error("Error cleaning tracker.");
							LOG.error(de.getMessage());
						}

					}
				}
			}
			// follow up notification audit
			LOG.info("Cleaning Follow Up notification Audit.");
			try
			{
				// Runs only after the tracker loop; its errors are logged and the relation delete
				// still follows.
				D2cWorkflowFollowUpTaskAudit.clean(session);
			}
			catch (DfException de)
			{
				LOG.error("ErrorCleaning Follow Up notification Audit");
				LOG.error(de.getMessage());
			}
			LOG.info("Cleaning done.");
		}

		LOG.info("Cleaning orphan task folder relations.");
		// delete d2 task folder relations whose parent queue item does not exist anymore
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			// Deletes relations named D2_TASK_AUTO_FOLDER or D2_TASK_USER_FOLDER whose parent_id
			// is not among the queue items returned by the subquery.
			query.setDQL("delete dm_relation objects where relation_name in('D2_TASK_AUTO_FOLDER','D2_TASK_USER_FOLDER') and parent_id not in (select r_object_id from dmi_queue_item where router_id<>'0000000000000000')");
			col = query.execute(session, IDfQuery.DF_QUERY);
			// The delete returns one row; its first attribute is read by position rather than by
			// name.
			if (col.next())
			{
				LOG.info("Deleted relations :{}", col.getString(col.getAttr(0).getName()));
			}

		}
		catch (DfException de)
		{
			LOG.error("Error cleaning orphan task folder relations.");
			LOG.error(de.getMessage());
		}
		finally
		{
			if (col != null)
				col.close();
		}
		LOG.info("Cleaning done.");
		return null;
	}

}
