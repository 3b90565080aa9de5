/*
 * Manages a user's task delegation, stored as a d2c_delegation object in a Documentum repository.
 * Day-based date queries decide whether a delegation is current or expired, and applyDelegation
 * then hands the delegating user's open tasks to the target user or gives them back. The
 * delegating user is read from object_name and the target from user_to. Delegated tasks are
 * recorded as D2_DELEGATED_WORKITEM child relations to a workitem or, for pseudo workitems, to a
 * queue item. getQueueItemsToDelegate feeds delegateTask and getDelegatedQueueItems feeds
 * undoDelegateTask; each change is audited and may rewrite the workflow tracker's performer alias.
 */
package com.emc.d2.api.workflows;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class D2cDelegation extends D2SysObject implements ID2cDelegation
{
	private static final Logger LOG = C6Logger.getAPILogger(D2cDelegation.class.getName());
	
	/**
	 * Runs a read query over all d2c_delegation objects whose date window covers today and loads
	 * each match, so the list can be empty but holds no nulls; the collection is closed even when
	 * loading an object throws.
	 */
	public static List<IDfPersistentObject> getCurrentDelegations(IDfSession session) throws DfException
	{
		StringBuffer dql = new StringBuffer(128);
		
		dql.append("select " + DfDocbaseConstants.R_OBJECT_ID + " from " + "d2c_delegation" + " where ");
		// Begin must be set and no later than today (tomorrow minus a begin of today is 1 day,
		// which passes), and end must be unset or not before today (an end of yesterday gives 1
		// and fails).
		dql.append(" (datediff(day,date_begin,date(TOMORROW))>=1 and date_begin is not nulldate) and (datediff(day,date_end,date(TODAY))<1 or date_end is nulldate)");

		List<IDfPersistentObject> delegations = new ArrayList<IDfPersistentObject>();
		
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while(col.next()) {
				delegations.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null) col.close();
		}
		return delegations;
	}
	
	/**
	 * Uses the same window as getCurrentDelegations, narrowed to this object's id; a non-null
	 * result from the qualification lookup means this delegation is active today.
	 */
	@Override
	public boolean isCurrentDelegation() throws DfException {
		StringBuffer dql = new StringBuffer(128);
		
		dql.append("d2c_delegation" + " where ");
		dql.append(" (datediff(day,date_begin,date(TOMORROW))>=1 and date_begin is not nulldate) and (datediff(day,date_end,date(TODAY))<1 or date_end is nulldate)");
		dql.append(" and " + DfDocbaseConstants.R_OBJECT_ID + "='" +  getObjectId().getId() + "'");

		IDfPersistentObject perObj=getSession().getObjectByQualification(dql.toString());
		return perObj!=null;
	}
	
	/**
	 * True only when an end date is set and lies at least one day before today, so a delegation
	 * ending today is still current, not expired.
	 */
	@Override
	public boolean isExpiredDelegation() throws DfException {
		StringBuffer dql = new StringBuffer(128);
		
		dql.append("d2c_delegation" + " where ");
		dql.append(" (datediff(day,date_end,date(TODAY))>=1 and date_end is not nulldate)");
		dql.append(" and " + DfDocbaseConstants.R_OBJECT_ID + "='" +  getObjectId().getId() + "'");

		IDfPersistentObject perObj=getSession().getObjectByQualification(dql.toString());
		return perObj!=null;
	}
	
	/**
	 * Lists every delegation whose set end date is before today; an unset end date never counts as
	 * expired.
	 */
	public static List<IDfPersistentObject> getExpiredDelegations(IDfSession session) throws DfException
	{
		StringBuffer dql = new StringBuffer(128);
		
		dql.append("select ");
		dql.append(DfDocbaseConstants.R_OBJECT_ID);
		dql.append(" from ");
		dql.append("d2c_delegation");
		dql.append(" where ");
		dql.append(" (datediff(day,date_end,date(TODAY))>=1 and date_end is not nulldate)");
		
		List<IDfPersistentObject> delegations = new ArrayList<IDfPersistentObject>();
		
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while(col.next()) {
				delegations.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
			}
		} finally {
			if (col != null) col.close();
		}
		return delegations;
	}
	
	/**
	 * Scans this delegation's D2_DELEGATED_WORKITEM children for one whose child id string equals
	 * idChild, returning at the first match; a row that throws while reading is passed over and
	 * the scan goes on.
	 */
	public boolean hasDelegatedRelationWithChildId(String idChild) throws DfException
	{
		IDfCollection col=null;
		boolean result=false;
		try {
			col = getChildRelatives("D2_DELEGATED_WORKITEM");
			while (col.next())	
			{
				try {	
					IDfId objId = col.getId(DfDocbaseConstants.CHILD_ID);
					if (objId!=null) {
						if (objId.getId().equals(idChild))
							return true;
					}
				} catch (DfException de) {
				}
			}
		} finally {
			if (col!=null)
				col.close();
		}
		return result;
	}
	
	/**
	 * Finds open tasks of the delegating user in dm_queue, oldest first, and keeps only those
	 * whose workflow is still running, that the delegation's workflow list covers and that are not
	 * already delegated.
	 */
	@Override
	public List<IDfQueueItem> getQueueItemsToDelegate() throws DfException
	{
		List<IDfQueueItem> lQueueItems = new ArrayList<IDfQueueItem>();
		
		StringBuffer dql = new StringBuffer(128);
		// The user name from object_name is quote-escaped before going into the literal; rows
		// already dequeued or in the finished task state are left out.
		dql.append("select stamp,item_id,event,router_id from dm_queue where name='"+StringUtil.escapeQuote(getString("object_name"))+"' and (event in ('d2_startedpseudoworkitem','d2_delegatedpseudoworkitem','dm_startedworkitem','dm_delegatedworkitem')) and " + "dequeued_by" + " is nullstring and " + "task_state" + " <> '" + "finished" + "' order by date_sent asc");
		
		LOG.debug(" Get list of queue items to delegate with DQL : {}", dql);
		
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		
		// List of work item IDs already processed because a workitem can have duplicate dm_queue item !!!
		Set<String> workIds = new HashSet<String>();
		
		// Avoid repeated lookups on workflows that are no longer running
		Set<String> finishedWorkflowIds = new HashSet<String>();
		
		try {
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				String workId = col.getId("item_id").getId();
				String workflowId = col.getId("router_id").getId();
				String queueId=null;
				try {
					queueId = col.getId("stamp").getId();
					LOG.debug("Found queue item to delegate : {} / {}", queueId, workId);
					// A workitem may appear in several queue rows, so only its first row is
					// examined; the skip check for stopped workflows uses the row's router_id.
					if (workIds.contains(workId) || finishedWorkflowIds.contains(workflowId)) {
						LOG.debug("Workitem/workflow already processed with another queue item or missing. Do not use it : {} / {}", queueId, workId);
						continue;
					}
					IDfQueueItem queueItem=(IDfQueueItem)getSession().getObject(col.getId("stamp"));
					IDfWorkitem workitem = (IDfWorkitem)getSession().getObject(col.getId("item_id"));
					IDfWorkflow workflow = (IDfWorkflow)getSession().getObject(workitem.getWorkflowId());
					
					// 2 = finished workflow state
					if (workflow.getRuntimeState() >= IDfWorkflow.DF_WF_STATE_FINISHED) {
						finishedWorkflowIds.add(workflow.getObjectId().getId());
						LOG.debug("Workflow is not running : {}", workflow.getObjectId().getId());
						continue;
					}
					
					LOG.debug("Queue item and workitem are alive : {}", queueItem.getObjectId());
				
					// skip workflows outside the delegation limitation list and already delegated tasks
					if (!isManagedByDelegation(workitem) || isDelegatedWorkitem(workitem)) {
						LOG.debug("Queue item owned by user but not delegable : {}", queueItem.getObjectId().getId());
						continue;
					}
					
					lQueueItems.add(queueItem);
					LOG.debug("Added queueItem : {}", queueItem.getObjectId().getId()); 
					
				} catch (DfException de) {
					LOG.debug("{}", de.getMessage());
				} finally {
					// Recorded in finally, so a workitem that was skipped or failed is not
					// examined again through a later row.
					workIds.add(workId);
				}
			}
		} finally {
			if (col != null)
				col.close();
		}
		LOG.debug("Detected queue items to delegate : {}", lQueueItems.size());
		return lQueueItems;
	}
	
	/**
	 * Resolves each delegation relation to its workitem, reading a related queue item through to
	 * the workitem it belongs to, and returns each workitem once.
	 */
	@Override
	public List<IDfWorkitem> getDelegatedWorkitems() throws DfException
	{
		// Use a set with workitem IDs to skip duplicates in delegated workitem results.
		List<IDfWorkitem> lWorkitems = new ArrayList<IDfWorkitem>();
		Set<String> workIds = new HashSet<String>();
		
		IDfCollection col=null;
		try {
			col = getChildRelatives("D2_DELEGATED_WORKITEM");
			while (col.next())	{
				IDfId objId=null;
				IDfId workId=null;
				try {
					objId = col.getId(DfDocbaseConstants.CHILD_ID);
					// workIds holds both relation child ids and resolved workitem ids, so two
					// queue-item relations to the same workitem give one entry.
					if (workIds.contains(objId.getId())) {
						LOG.debug("Passed object because duplicate already processsed : {}", objId);
						continue;
					}
					IDfWorkitem workitem=null;
					// 74 = dm_workitem, 27 = dm_queue
					if (objId.getTypePart() == 74) {
						workitem = (IDfWorkitem)getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
					} else if (objId.getTypePart() == 27) {
						IDfQueueItem queueItem=(IDfQueueItem)getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
						workId=queueItem.getItemId();
						if (workIds.contains(workId.getId())) {
							LOG.debug("Passed workitem because duplicate already processsed : {}", workId);
						} else {
							workitem = queueItem.getWorkitem();
						}
					}
					if (workitem != null) {
						workId=workitem.getObjectId();
						if (workIds.contains(workId.getId())) {
							LOG.debug("Passed workitem because duplicate already processsed : {}", workId);
							continue;
						}
						lWorkitems.add(workitem);
					} else {
						LOG.debug("Workitem is NULL");
					}
				} catch (DfException de) {
					LOG.info("{}", de.getMessage());
				} finally {
					// Ids are recorded even when loading failed, so a child that threw once is
					// skipped on its next appearance.
					if (objId!=null)
						workIds.add(objId.getId());
					if (workId!=null)
						workIds.add(workId.getId());
				}
			}
		} finally {
			if (col!=null)
				col.close();
		}
		return lWorkitems;
	}
	
	/**
	 * Builds the list undoDelegateTask works on: for each delegation relation, the still-open
	 * queue item of a still-running workflow.
	 */
	@Override
	public List<IDfQueueItem> getDelegatedQueueItems() throws DfException
	{
		List<IDfQueueItem> lQueueItems = new ArrayList<IDfQueueItem>();
		
		LOG.debug("Get list of queue items delegated");
		
		// Holds ids of workitems whose queue item failed once, so other queue-item relations to
		// the same workitem are skipped without another lookup.
		Set<String> failedWorkIds = new HashSet<String>();
		
		IDfCollection col=null;
		try {
			col = getChildRelatives("D2_DELEGATED_WORKITEM");
			while (col.next())	{
				IDfId objId=null;
				try {
					objId = col.getId(DfDocbaseConstants.CHILD_ID);
					LOG.debug("Returned related workitem or queue item : {}", objId.getId());
					IDfWorkitem workitem = null;
					// 74 = dm_workitem
					if (objId.getTypePart() == 74) {
						workitem = (IDfWorkitem)getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
						ID2Workitem d2Workitem=D2Workitem.getInstance(workitem);
						d2Workitem.getWorkflow();
						// A pseudo workitem related directly has no queue item to find, so only
						// its queue-item relations can yield undo targets.
						if (d2Workitem.isPseudo()) {
							LOG.debug("Relation to a pseudo workitem. Cannot find corresponding pseudo queue item : {}", objId.getId());
							continue;
						}
						// Both the workitem and its workflow must be unfinished; otherwise the
						// relation is passed over without being removed.
						if ( (workitem.getRuntimeState() < DfQueueItemEx.getRuntimeState("finished")) && (d2Workitem.getWorkflow().getRuntimeState() < IDfWorkflow.DF_WF_STATE_FINISHED))
						{
							// Get queue item of the workitem
							IDfQueueItem queueItem = d2Workitem.getQueueItem();		
							if (queueItem == null)
								continue;
							lQueueItems.add(queueItem);
							LOG.debug("Added queue item : {}", queueItem.getObjectId().getId()); 
						} else {
							LOG.debug("Queue item or workflow is already finished : workitem sate = {} / workflow state = {} ", workitem.getRuntimeState(), d2Workitem.getWorkflow().getRuntimeState());
						}
					} else 
					// 27 = dm_queue
					if (objId.getTypePart() == 27) {
						LOG.debug("Relation to a pseudo queue item : {}", objId.getId());
						IDfQueueItem queueItem=(IDfQueueItem)getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
						if (failedWorkIds.contains(queueItem.getItemId().getId())) {
							LOG.debug("Corrupted workitem, do not add.");
							continue;
						}
						try {
							int runtimeState = DfQueueItemEx.getRuntimeState(queueItem.getTaskState());
							if (runtimeState >= DfQueueItemEx.getRuntimeState("finished")) {
								LOG.debug("Queue item is already finished : {}", runtimeState);
								continue;
							}
							workitem=queueItem.getWorkitem();
							ID2Workitem d2Workitem = D2Workitem.getInstance(workitem);
							
							if (d2Workitem.getWorkflow().getRuntimeState() >= IDfWorkflow.DF_WF_STATE_FINISHED) {
								LOG.debug("Workflow is already finished :  {} ", d2Workitem.getWorkflow().getRuntimeState());
								continue;
							}
							lQueueItems.add(queueItem);
							LOG.debug("Added queue item : {}", queueItem.getObjectId().getId());
						} catch (Exception e) {
							LOG.trace("{}", e);
							// Any exception here, not only DfException, marks the workitem as
							// failed and moves on to the next relation.
							failedWorkIds.add(queueItem.getItemId().getId());
						}
					}					
				} catch (DfException de) {
					LOG.debug("{}", de.getMessage());
				}
				
			}
		} finally {
			if (col!=null)
				col.close();
		}
		LOG.info("Detected delegated queue items : {}", lQueueItems.size());
		return lQueueItems;
	}
	
	/**
	 * Copies the repeating workflows attribute in stored order; the list is empty when no value is
	 * set.
	 */
	@Override
	public List<String> getSelectedWorkflowsList() throws DfException
	{
		List<String> workflows = new ArrayList<String>();
	
		int valueCount=getValueCount("workflows");
		for (int i=0;i<valueCount;i++)	
			workflows.add(getRepeatingString("workflows",i));
	
		return workflows;
	}
		
	/**
	 * With no workflows listed every workitem counts as managed. Otherwise the workflow's tracker
	 * config name, or the workflow object name when it has no tracker, must be one of the listed
	 * values.
	 */
	public boolean isManagedByDelegation(IDfWorkitem workitem) throws DfException
	{
		boolean result=false;
		if (getValueCount("workflows")==0)
			return true;
		
		ID2cWorkflowTracker tracker=D2cWorkflowTracker.getTrackerForWorkItem(workitem);
		if (tracker==null)
		{
			// Check with workflow name
			IDfWorkflow workflow = (IDfWorkflow)getSession().getObject(workitem.getWorkflowId());
			result=findString("workflows", workflow.getObjectName())>=0;
		}
		else
		{
			// Check with config name
			String sConfigName=tracker.getWorkflowConfigName();
			result=findString("workflows", sConfigName)>=0;			
		}
		return result;
	}
	
	/**
	 * True when any D2_DELEGATED_WORKITEM relation points at the task. For a pseudo workitem the
	 * relation sits on the delegating user's pseudo queue item, and a missing queue item means not
	 * delegated.
	 */
	public boolean isDelegatedWorkitem(IDfWorkitem workitem) throws DfException {
		IDfCollection col=null;
		boolean result=false;
		try {
			
			ID2Workitem d2workItem=D2Workitem.getInstance(workitem);
			
			if (d2workItem.isPseudo()) {
				IDfQueueItem queueItem=d2workItem.getPseudoQueueItem(getString("object_name"));
				if (queueItem==null)
					return false;
				col=queueItem.getParentRelatives("D2_DELEGATED_WORKITEM");
			}
			else
				col=workitem.getParentRelatives("D2_DELEGATED_WORKITEM");
			result=col.next();
		} finally {
			if (col!=null)
				col.close();
		}
		return result;
	}
	
	/**
	 * Delegates one task from object_name to user_to. The order is: check state, acquire if
	 * dormant, count other tasks, delegate, record the relation, audit, then update the tracker
	 * alias.
	 */
	public void delegateTask(IDfQueueItem queueItem, IDfSession sessionAudit) throws DfException
	{
		IDfWorkitem workitem = queueItem.getWorkitem();
		
		ID2Workitem d2workItem=D2Workitem.getInstance(workitem);
		
		String fromUser=getString("object_name");
		LOG.debug("Delegate user {} with workitem {} and queue item {}.", new Object[]{fromUser, d2workItem.getWorkitem().getObjectId().getId(), queueItem.getObjectId().getId()});
		
		boolean isPseudo=d2workItem.isPseudo();
		
		// A pseudo task takes its state from the queue item's task state and a regular one from
		// the workitem; any state at or above finished returns without change.
		int runtimeState=0;
		if (isPseudo)
			runtimeState=DfQueueItemEx.getRuntimeState(queueItem.getTaskState());
		else
			runtimeState=(workitem.getRuntimeState());
		if (runtimeState >= DfQueueItemEx.getRuntimeState("finished")) {
			LOG.debug(" Task is not in running state : {}", runtimeState);
			return;
		}
		
		// 0 = dormant task, acquire it first
		if (runtimeState == 0) {
			d2workItem.acquire(fromUser, queueItem);
		}
	
		IDfWorkflow workflow = (IDfWorkflow)getSession().getObject(workitem.getWorkflowId());
		IDfActivity activity = d2workItem.getActivity();
		
		String toUser=getString("user_to");
		LOG.debug("Workflow {} / activity ID {} / user {}", workflow.getObjectId().getId(), activity.getObjectId().getId(), toUser);
		
		boolean hasOtherTasks=false;
		// Check if there is another work item in activity owned by same user
		if (isPseudo) {
			// Checked before delegating so it reflects the user's other pseudo queue items as they
			// stood beforehand; regular workitems always leave it false.
			hasOtherTasks = hasOtherTask(d2workItem, queueItem.getName(), queueItem);
		}	
		LOG.debug("Has other tasks ? : {} ", hasOtherTasks);
		
		IDfId idNewQueue = d2workItem.delegateTask(fromUser, toUser, queueItem);
		LOG.debug("Delegated {} -> {} / queue ID : {}", fromUser, toUser, idNewQueue);
		
		if (d2workItem.isPseudo()) {	
			LOG.debug("Adding a relation between delegation object and workitem, used to undo delegation for user {} -> {} :", fromUser, toUser);
			
			IDfQueueItem queueItemDelegated=null;
			// With no new queue item id, no relation or audit is written and the alias is left
			// alone.
			if ((idNewQueue==null) || (idNewQueue.isNull()))
			{
					LOG.debug("Delegation of pseudo queue did not return a new queue item. Abort.");
					return;
			} else  				
				queueItemDelegated=(IDfQueueItem)d2workItem.getSession().getObject(idNewQueue);
			if (queueItemDelegated==null)
			{
				LOG.debug("Working on queue item : NULL . Abort.");
				return;
			} else 
				LOG.debug("Working on queue item : {}", queueItemDelegated.getObjectId().getId());
			
			// The relation points at the new delegated queue item, which is the item
			// getDelegatedQueueItems later finds and hands back.
			IDfRelation rel=this.addChildRelative("D2_DELEGATED_WORKITEM", queueItemDelegated.getObjectId(), null, false, null);
			LOG.debug("Added relation  : {}", rel.getObjectId().getId());
		} else {			
			this.addChildRelative("D2_DELEGATED_WORKITEM", workitem.getObjectId(), null, false, null);
		}
		
		// Audited with the caller's session so the recorded user is the one who ran the
		// delegation, not this object's session owner.
		auditDelegate(workitem.getObjectId(), sessionAudit, fromUser, toUser, "d2_delegation_delegated_task");
		
		// Check if workflow and config exists to customize user list
		ID2cWorkflowTracker tracker=D2cWorkflowTracker.getTrackerForWorkflow(workflow);
		
		if (tracker != null) {
			// Refetched so the alias values read below are current before they are changed and
			// saved.
			tracker.fetch(null);
			
			String performer = activity.getPerformerName();
			
			// Only performer names starting with % are alias references; the prefix is dropped to
			// get the alias name.
			if ((performer != null) && (performer.startsWith("%"))) {
				
				LOG.debug("Performer name  : {}", performer);
				
				performer = performer.substring(1);
				
				D2WorkflowAliasValue aliasValue = tracker.getTrackerAlias(performer);
				   
				if (aliasValue.isListValue()) {
					List<String> currentValues =aliasValue.getListValues();
					// Example: aliases [A, B], fromUser A, toUser C and no other tasks: index 0, A
					// removed giving [B], then C inserted at 0 giving [C, B]. With other tasks A
					// stays, giving [C, A, B].
					int fromUserIndex = currentValues.indexOf(fromUser);
					if (!hasOtherTasks)
						currentValues.remove(fromUser);
					
					if (!currentValues.contains(toUser)) {
						
						if (fromUserIndex != -1)
							currentValues.add(fromUserIndex, toUser);
						else
							currentValues.add(toUser);
					}
					
					// remove duplicate
					List<String> newValues = new ArrayList<String>();
					// Keeps the first occurrence of each user, so the order built above survives.
					for (int iVal=0; iVal < currentValues.size() ;iVal++) {
						if (!newValues.contains(currentValues.get(iVal)))
							newValues.add(currentValues.get(iVal));	
					}
			   
					aliasValue.setValue(newValues);
					
					LOG.debug("New alias values : {}", aliasValue.getListValues());
				   
					// Saved to the tracker and then pushed to the workflow's alias set.
					tracker.updateTrackerAlias(performer, aliasValue);
					
					tracker.save();
					tracker.updateWorkflowAliasSet();
				} else
					if (aliasValue.isSingleValue()) {
						LOG.debug("Alias overwrite {} -> {}", fromUser, toUser);
					   
						aliasValue.setValue(toUser);
						
						tracker.updateTrackerAlias(performer, aliasValue);
					   
						tracker.save();
						tracker.updateWorkflowAliasSet();
					}
			}
		}
	}
	
	@Override
	public void delegateTask(IDfQueueItem queueItem) throws DfException
	{
		delegateTask(queueItem, queueItem.getSession());
	}
	
	/**
	 * Uses the queue item's own session for auditing.
	 */
	@Override
	public void undoDelegateTask(IDfQueueItem queueItem) throws DfException
	{
		undoDelegateTask(queueItem, queueItem.getSession());
	}
	
	/**
	 * Hands a task back: the users are swapped so the delegate in user_to is the source and
	 * object_name is the target. The relation is removed first and restored if the new delegation
	 * returns no id.
	 */
	public void undoDelegateTask(IDfQueueItem queueItem, IDfSession sessionAudit) throws DfException
	{
		IDfWorkitem workitem = queueItem.getWorkitem();
		
		ID2Workitem d2workItem=D2Workitem.getInstance(workitem);
		
		String fromUser=getString("user_to");
		IDfId relationChildIdRemoved=null;
		LOG.debug("Undo delegate user {} with workitem {}.", fromUser, d2workItem.getWorkitem().getObjectId().getId());
		
		boolean isPseudo=d2workItem.isPseudo();
		
		int runtimeState=0;
		if (isPseudo)
			runtimeState=DfQueueItemEx.getRuntimeState(queueItem.getTaskState());
		else
			runtimeState=(workitem.getRuntimeState());
		if (runtimeState >= DfQueueItemEx.getRuntimeState("finished")) {
			LOG.debug("Queue item is already finished : {}", runtimeState);
			return;
		}
		
		// Computed before acquiring a dormant task, unlike delegateTask, which acquires first.
		boolean hasOtherTasks=false;
		// Check if there is another work item in activity owned by same user
		if (isPseudo) {
			hasOtherTasks = hasOtherTask(d2workItem, queueItem.getName(), queueItem);
		}	
		LOG.debug("Has other tasks ? : {} ", hasOtherTasks);
	
		// 0 = dormant task, acquire it first
		if (runtimeState == 0) {
			d2workItem.acquire(fromUser, queueItem);
		}
		
		IDfWorkflow workflow = (IDfWorkflow)getSession().getObject(workitem.getWorkflowId());
		IDfActivity activity = workitem.getActivity();
		String toUser=getString("object_name");
		if (isPseudo) {
			LOG.debug("Pseudo workitem detected, working on queue item.");
			if (queueItem!=null)
			{
				LOG.debug("Working on queue item : {}", queueItem.getObjectId().getId());
				LOG.trace("Working on queue item dump : {}", queueItem.dump());
				// The relation is only removed when one exists, and its child id is kept so a
				// failed delegation can put it back.
				if (hasDelegatedRelationWithChildId(queueItem.getObjectId().getId())) {
					this.removeChildRelative("D2_DELEGATED_WORKITEM", queueItem.getObjectId(), null);
					LOG.debug("Removed relation to queue item : {}", queueItem.getObjectId());
					relationChildIdRemoved=queueItem.getObjectId();
				} else {
					LOG.debug("No delegation relation found.");
				}
			} 
		}
		else {
			if (hasDelegatedRelationWithChildId(workitem.getObjectId().getId())) {
				this.removeChildRelative("D2_DELEGATED_WORKITEM", workitem.getObjectId(), null);
				relationChildIdRemoved=workitem.getObjectId();
			}
		}
		
		// A null id is taken as failure: no audit or alias change follows, only the removed
		// relation is restored.
		IDfId delegatedQueueItemId = d2workItem.delegateTask(fromUser, toUser, queueItem);
		boolean isDelegated = (delegatedQueueItemId != null);
		LOG.debug("Is delegated {} -> {} ? " + isDelegated, fromUser, toUser);
		
		if (isDelegated)
		{			
			auditDelegate(workitem.getObjectId(), sessionAudit, fromUser, toUser, "d2_delegation_undo_delegated_task");
			
			// Unlike delegateTask the tracker is not refetched before its alias is read.
			ID2cWorkflowTracker tracker=D2cWorkflowTracker.getTrackerForWorkflow(workflow);
			if (tracker!=null)
			{
				String performer = activity.getPerformerName();
				LOG.debug("Performer name  : {}", performer);
				if ((performer != null) && (performer.startsWith("%")) ) {
					performer = performer.substring(1);
					D2WorkflowAliasValue aliasValue = tracker.getTrackerAlias(performer);
					   
					if (aliasValue.isListValue()) {					   
						List<String> currentValues =aliasValue.getListValues();
					   
						int fromUserIndex = currentValues.indexOf(fromUser);
					   
						if (!hasOtherTasks)
							currentValues.remove(fromUser);
						if (!currentValues.contains(toUser)) {
							if (fromUserIndex != -1)
								currentValues.add(fromUserIndex, toUser);
							else
								currentValues.add(toUser);
						}
						
						// remove duplicate
						List<String> newValues = new ArrayList<String>();
						for (int iVal=0; iVal < currentValues.size() ;iVal++) {
							if (!newValues.contains(currentValues.get(iVal)))
								newValues.add(currentValues.get(iVal));	
						}
						
						aliasValue.setValue(newValues);						
						LOG.debug("Alias new values : {}", aliasValue.getListValues());
						tracker.updateTrackerAlias(performer, aliasValue);
						tracker.save();
						tracker.updateWorkflowAliasSet();
					} else
						if (aliasValue.isSingleValue()) {
							LOG.info("Alias value overwrite {} -> {}", fromUser, toUser);
							aliasValue.setValue(toUser);
							tracker.updateTrackerAlias(performer, aliasValue);
							tracker.save();
							tracker.updateWorkflowAliasSet();
						}
				}
			}
		}
		else 
		{
			if (relationChildIdRemoved!=null)
			{
				LOG.debug("Delegation failed. Restore removed relation {} with {}.", "D2_DELEGATED_WORKITEM", relationChildIdRemoved);
				this.addChildRelative("D2_DELEGATED_WORKITEM", relationChildIdRemoved, null, false, null);
			}
		}
	}
	
	/**
	 * Ends a current delegation early: hands back every delegated task, then moves the dates so
	 * the delegation stops being current. Each failing task's message is appended to the returned
	 * text and the loop goes on.
	 */
	public static String undoDelegateTask(IDfId delegationId, IDfSession adminSession) throws DfException
	{
		String sError="";
		ID2cDelegation delegation = (ID2cDelegation)adminSession.getObject(delegationId);
		if ((delegation!=null) && delegation.isCurrentDelegation())
		{
			List<IDfQueueItem> queueItems = delegation.getDelegatedQueueItems();
			for (int iDelegate = 0; iDelegate < queueItems.size(); iDelegate++)
			{
				IDfQueueItem queueItem = queueItems.get(iDelegate);
				try {
					LOG.debug("Undo delegating task {}", queueItem.getObjectId());
					delegation.undoDelegateTask(queueItem);
				} catch (DfException de) {
					sError += de.getLocalizedMessage();				
				}
			}

			// Patching end and begin date of delegation
			IDfTime endTime = delegation.getTime("date_end");
			// Hour, minute, second and millisecond are zeroed, so todayDate is local midnight at
			// the start of today.
			Calendar cal=Calendar.getInstance();
			cal.clear(Calendar.HOUR);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			Date todayDate = cal.getTime();
			
			// Only end dates that are unset or today or later are moved. Moving to yesterday makes
			// isExpiredDelegation true and isCurrentDelegation false from today on.
			if (endTime.isNullDate() || (endTime.getDate().compareTo(todayDate) >= 0))
			{
				// end date unset, today or later : move it back to yesterday
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1); // set to yesterday
				DfTime yesterdayDate = new DfTime(cal.getTime());
				// Modify starting date if needed
				IDfTime beginTime = delegation.getTime("date_begin");
				// A begin date today or later is also moved to yesterday, so begin never ends up
				// after end.
				if ((!beginTime.isNullDate()) 
					&& (beginTime.getDate().compareTo(todayDate) >= 0))
				{
					delegation.setTime("date_begin", yesterdayDate);
				}
				delegation.setTime("date_end", yesterdayDate);
				delegation.save();
			}
		}
		return sError;
	}
	
	/**
	 * Delegates the user's pending tasks while the delegation is current and hands them back once
	 * it has expired; a delegation that has not started yet is left unchanged.
	 */
	public static String applyDelegation(IDfId delegationId, IDfSession adminSession) throws DfException
	{
		String sError="";
		ID2cDelegation delegation = (ID2cDelegation)adminSession.getObject(delegationId);
		if (delegation!=null)
		{
			if (delegation.isCurrentDelegation())
			{
				List<IDfQueueItem> queueItems = delegation.getQueueItemsToDelegate();
				for (int iDelegate = 0; iDelegate < queueItems.size(); iDelegate++)
				{
					IDfQueueItem queueItem = queueItems.get(iDelegate);
					try {
						LOG.debug("Delegating task {}", queueItem.getObjectId());
						delegation.delegateTask(queueItem);
					} catch (DfException de) {
						sError += de.getLocalizedMessage();				
					}
				}
			} else if (delegation.isExpiredDelegation()) {
				// Expired delegations hand back what getDelegatedQueueItems still finds open;
				// error messages are appended in order.
				List<IDfQueueItem> queueItems = delegation.getDelegatedQueueItems();
	
				for (int iDelegate = 0; iDelegate < queueItems.size(); iDelegate++)
				{
					IDfQueueItem queueItem = queueItems.get(iDelegate);
					try {
						LOG.debug("Undo delegating task {}", queueItem.getObjectId());
						delegation.undoDelegateTask(queueItem);
					} catch (DfException de) {
						sError += de.getLocalizedMessage();				
					}
				}
			}
		}
		return sError;
	}
	
	/**
	 * Writes the audit entry on this delegation and, when the workitem has a tracker, a second
	 * entry on the tracker itself.
	 */
	private void auditDelegate(IDfId workitemId, IDfSession sessionAudit, String userFrom, String userTo, String event) throws DfException
	{
		IDfWorkitem workitem=(IDfWorkitem)sessionAudit.getObject(workitemId);
		
		ID2cWorkflowTracker tracker=D2cWorkflowTracker.getTrackerForWorkItem(workitem);
		
		IDfWorkflow workflow = (IDfWorkflow)getSession().getObject(workitem.getWorkflowId());		
		// The workflow config, when present, gives the subject label built from the packaged
		// documents.
		ID2WorkflowConfig config = tracker != null ? tracker.getWorkflowConfig() : null; 
		IDfActivity activity=workitem.getActivity();
		
		List<IDfSysObject> sysObjPackaged=D2WorkflowUtils.getPackagedSysObjects(workitem);
		
		String activitySubject=null;
		// Without packaged documents or a config, the plain activity name serves as the subject.
		if ((sysObjPackaged.size())!=0 && config!=null)  
			activitySubject=config.getEvalLabelForActivity(activity.getObjectName(), "task_subject", sysObjPackaged);
		else
			activitySubject=activity.getObjectName();
		
		if (tracker!=null)
			DfAuditTrailEx.create(tracker, event, sessionAudit.getUser(null).getUserName(), activitySubject, getString("description"), userFrom, userTo, null, null, activity.getObjectName());
		
		DfAuditTrailEx.create(this, event, sessionAudit.getUser(null).getUserName(), workitem.getActivity().getObjectName(), workflow.getObjectName(), userFrom, userTo, null, null, workitem.getActivity().getObjectName());
	}
	
	/**
	 * Looks through the workitem's D2_PSEUDO_QUEUE_ITEM children for another queue item named for
	 * the same user. Any one besides excludequeueItem makes it true.
	 */
	private boolean hasOtherTask(ID2Workitem workitem, String user, IDfQueueItem excludequeueItem) throws DfException	{
			// An empty or null user name falls back to the login user of the workitem's session.
			if ((user == null) || (user.length()==0))
				user = workitem.getSession().getLoginUserName();
		IDfCollection col=workitem.getWorkitem().getChildRelatives("D2_PSEUDO_QUEUE_ITEM");
						   
		try
		{
			while(col.next()) {
			try {
			IDfQueueItem queueItem=(IDfQueueItem)workitem.getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
							// Relations to queue items that no longer exist are logged and
							// skipped; other DfExceptions stop the scan and are rethrown.
							if (queueItem.getName().equals(user) && 
								(!excludequeueItem.getObjectId().equals(queueItem.getObjectId()))) 
										return true;
			} catch (DfIdNotFoundException dinf) {
							LOG.debug("Relation points to missing queue item {}", col.getId(DfDocbaseConstants.CHILD_ID).getId());
			}
						}
		} catch (DfException de) {
						throw de;
		} finally {
			if (col!=null) col.close();
			}
	   
			return false;
	}
		
	/**
	 * Links a new object under d2c_delegation before saving, then applies the default ACL once the
	 * save has gone through.
	 */
	@Override
	public void save() throws DfException
	{
		linkIfNew("d2c_delegation");
			super.save();
			D2Config.setDefaultACL(this);
	}
}
