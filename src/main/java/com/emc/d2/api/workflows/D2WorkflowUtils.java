/*
 * Static helpers over repository workflow objects. They gather the documents attached to workitems
 * and workflows, walk a process's activity links, read sequential-performer data, rebuild packages
 * and decide which task actions the session user may take. Workitem lookups read package rows,
 * resolve each component at its package version label, and branch on the workflow tracker found
 * for the workitem. Workflow-level lookups query the workflow's workitems and merge their results
 * by object id. A per-thread attribute map carries a "non-d2" flag into the workitem lookup, which
 * clears the map on normal return, so the flag must be set just before each call. The queue-item
 * checks are combined into one permission map.
 */
package com.emc.d2.api.workflows;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPackage;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class D2WorkflowUtils
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WorkflowUtils.class.getName());
	/**
	 * One map per thread. Each packaged-object lookup by workitem clears it on normal return, so
	 * an entry set here affects the thread's next lookup only.
	 */
	private static ThreadLocal<Map<String, Object>> attributeMap = ThreadLocal.withInitial(HashMap::new);
	
	/**
	 * Keeps the first value set for a key until the map is reset. For example, setting "non-d2" to
	 * true and then to false leaves true in place.
	 */
	public static void setAttribute(String key, Object value)
	{
		attributeMap.get().putIfAbsent(key, value);
	}
	
	/**
	 * Drops the thread's map entirely; the next get() builds a fresh empty HashMap through
	 * withInitial.
	 */
	public static void resetAttributeMap()
	{
		attributeMap.remove();
	}
	
	/**
	 * Uses the workitem's own session and no tracker, so the tracker is looked up from the
	 * workitem itself.
	 */
	public static List<IDfSysObject> getPackagedSysObjects(IDfWorkitem workitem) throws DfException
	{
		IDfSession session = workitem.getSession();
		return getPackagedSysObjects(workitem, session, null);
	}
	
	/**
	 * 
	 * @param workitem
	 * @return
	 * The list of packaged objects 
	 */
	public static List<IDfSysObject> getPackagedSysObjects(IDfWorkitem workitem, ID2cWorkflowTracker wfTracker) throws DfException
	{
		IDfSession session = workitem.getSession();
		return getPackagedSysObjects(workitem, session, wfTracker);
	}
	
	public static List<IDfSysObject> getPackagedSysObjects(IDfWorkitem workitem, IDfSession session) throws DfException
	{
		return getPackagedSysObjects(workitem, session, null);
	}
	
	/**
	 * 
	 * @param workitem
	 * @return
	 * The list of packaged objects 
	 */
	public static List<IDfSysObject> getPackagedSysObjects(IDfWorkitem workitem, IDfSession session, ID2cWorkflowTracker wfTracker) throws DfException
	{
		StopWatch stopWatch = new StopWatch(true);
		List<IDfId> firstChronicleId = new ArrayList<>();
		// A caller-supplied tracker skips the lookup. With none, the tracker found for the
		// workitem decides which of the three branches below resolves each component; a null
		// tracker leaves only the non-d2 branch.
		ID2cWorkflowTracker tracker = wfTracker;
		if(tracker == null)
			tracker = D2cWorkflowTracker.getTrackerForWorkItem(workitem);
		LOG.debug("D2WorkflowUtils::getPackagedSysObjects after getTrackerForWorkItem time: {}", stopWatch);
		if (tracker != null)
		{
			// Chronicle ids taken from the tracker. The first packaged object whose chronicle id
			// is in this list is moved to the front of the result.
			firstChronicleId = tracker.getRelatedChronicleIds(true, false);
		}
		// Ensures only one object goes to index 0, even when several components match
		// firstChronicleId.
		boolean firstAssigned = false;
		LOG.debug("D2WorkflowUtils::getPackagedSysObjects after getRelatedChronicleIds time: {}", stopWatch);
		List<IDfSysObject> listSysObjs = new ArrayList<>();
		List<String> listChronIDs = new ArrayList<>();
		IDfCollection col = null;
		try
		{
			// Each row is one package. Its r_component_id, r_package_label and
			// r_component_chron_id are repeating values read in parallel by index i.
			col = workitem.getPackages("r_package_label,r_component_chron_id");
			LOG.debug("D2WorkflowUtils::getPackagedSysObjects after getPackages time: {}", stopWatch);
			while (col.next())
			{
				for (int i = 0; i < col.getValueCount("r_component_id"); i++)
				{
					IDfId compID = col.getRepeatingId("r_component_id", i);
					// A component with no label entry at its index takes the CURRENT label. For
					// example, three components but two labels gives the third component CURRENT.
					String sLabel = DfDocbaseConstants.CURRENT;
					if (col.getValueCount("r_package_label") > i)
					{
						sLabel = col.getRepeatingString("r_package_label", i);
					}
					String sChronID = col.getRepeatingString("r_component_chron_id", i);
					// Standard branch: components are deduplicated by chronicle id, so two
					// versions of one document across packages yield a single object, the first
					// one seen.
					if (tracker != null && !tracker.isOptionalPackage(workitem))
					{
						if (!listChronIDs.contains(sChronID))
						{
							listChronIDs.add(sChronID);

							IDfPersistentObject perObj = null;
							try
							{
								// Loads the exact packaged version, then checks that it still
								// carries the package label. A miss throws, so the catch falls
								// back to whichever version now holds the label.
								perObj = session.getObject(compID);
								if (sLabel != null && sLabel.length()>0 && perObj.findString(DfDocbaseConstants.R_VERSION_LABEL, sLabel)<0)
									throw new DfException("wrong version.");
							}
							catch (DfException de)
							{
								if (sLabel != null && sLabel.length()>0)
								{
									// Searches all versions of the same chronicle for the one
									// carrying the label, doubling single quotes in the label. If
									// the label is empty and the load failed, perObj stays null
									// and nothing is added.
									perObj = session.getObjectByQualification("dm_sysobject (all) where i_chronicle_id='"+sChronID+"' and any r_version_label='"+sLabel.replace("'", "''")+"'");
								}
							}

							if (perObj != null)
							{
								// Packaged objects that are not sysobjects are skipped.
								if (perObj instanceof IDfSysObject)
								{
									if(firstChronicleId.contains(new DfId(sChronID)) && firstAssigned == false)
									{
										listSysObjs.add(0, (IDfSysObject) perObj);
										firstAssigned = true;
									}
									else
									{
										listSysObjs.add((IDfSysObject) perObj);
									}
								}
							}
						}
					}
					else
						if (tracker != null && tracker.isOptionalPackage(workitem))
					{
						// Optional-package branch: each component id is loaded as it is, with an
						// all-versions qualification. There is no chronicle dedup and no label
						// check, so the same object can appear more than once.
						IDfPersistentObject perObj = null;
						perObj = session.getObjectByQualification("dm_sysobject (all) where r_object_id='"+compID.toString()+"'");
						if (perObj != null)
						{
							if (perObj instanceof IDfSysObject)
								listSysObjs.add((IDfSysObject) perObj);
						}
					}
					else if(tracker == null && attributeMap.get().containsKey("non-d2") && (boolean) attributeMap.get().get("non-d2"))
					{
						// Reached only with no tracker and a true "non-d2" flag in this thread's
						// attribute map. Components are loaded by id and cast without label or
						// duplicate checks. With no tracker and no flag, every component is
						// dropped and the result is empty.
						listSysObjs.add((IDfSysObject) session.getObject(compID));
					}
				}
			}

			LOG.debug("D2WorkflowUtils::getPackagedSysObjects after getObjects time: {}", stopWatch);
		}
		finally
		{
			if (col!=null)
				col.close();
		}
		// Runs only on normal return, which makes the non-d2 flag apply to a single call. An
		// exception above leaves the map as it was for the thread's next call.
		resetAttributeMap();
		return listSysObjs;
	}

	/**
	 * 
	 * @param workitem
	 * @return
	 * The number of packaged objects 
	 */
	public static int getPackagedSysObjectsCount(IDfWorkitem workitem) throws DfException
	{
		workitem.getSession();
		IDfCollection col = null;
		// Counts distinct component object ids across all packages. Unlike getPackagedSysObjects,
		// versions are not collapsed, so two versions of one document count as two.
		List<String> compIds = new ArrayList<>();
		try
		{
			col = workitem.getPackages("r_package_label,r_component_chron_id");
			while (col.next())
			{
				for (int i = 0; i < col.getValueCount("r_component_id"); i++)
				{
					IDfId compID = col.getRepeatingId("r_component_id", i);
					if (!compIds.contains(compID.getId()))
					{
						compIds.add(compID.getId());
					}
				}
			}
		}
		finally
		{
			if (col!=null)
				col.close();
		}
		return compIds.size();
	}
	
	public static List<IDfId> getPackIDs(IDfWorkitem workitem)throws DfException
	{
		List<IDfId> listIDs = new ArrayList<>();
		IDfCollection col = null;
		try
		{
			// With an empty attribute list, each row's r_object_id is the package object's own id.
			// The result therefore holds one id per package, not per component.
			col = workitem.getPackages("");
			while (col.next())
			{
				listIDs.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
			}
		}
		finally
		{
			if (col!=null)
				col.close();
		}
		return listIDs;
	}
	
	public static List<IDfSysObject> getPackagedSysObjects(IDfWorkflow workflow) throws DfException
	{
		List<IDfSysObject> listSysObjs = new ArrayList<>();
		List<IDfId> listSysObjIDs = new ArrayList<>();
		if(workflow == null)
			return listSysObjs;
		List<IDfPersistentObject> listWorkitems = new ArrayList<>();

		IDfSession session = workflow.getSession();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from dmi_workitem where r_workflow_id='");
		// Selects the workflow's workitems in the listed runtime states, newest first. This order
		// decides which instance is kept when several workitems carry the same object id.
		dql.append(workflow.getObjectId()).append("' and r_runtime_state in (0, 1, 2, 5) order by r_creation_date desc, r_runtime_state desc");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while(col.next())
				listWorkitems.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
		}
		finally
		{
			if(col!=null)
				col.close();
		}
		
		// The flag is read once here because each inner workitem call clears the map; it is set
		// again before every such call.
		boolean isNonD2 = false;
		if(attributeMap.get().containsKey("non-d2") && (boolean) attributeMap.get().get("non-d2"))
			isNonD2 = true;
		for(int i=0; i<listWorkitems.size(); i++)
		{
			IDfWorkitem workitem = (IDfWorkitem) listWorkitems.get(i);
			// setAttribute uses putIfAbsent on a map the previous iteration just cleared, so every
			// workitem sees the same flag value.
			setAttribute("non-d2", isNonD2);
			List<IDfSysObject> listWorkitemSysobjs = getPackagedSysObjects(workitem);
			for(int j=0; j<listWorkitemSysobjs.size(); j++)
			{
				IDfSysObject sysObject = listWorkitemSysobjs.get(j);
				// Merges by object id in query order, so the first workitem to supply an object
				// wins.
				if(!listSysObjIDs.contains(sysObject.getObjectId()))
				{
					listSysObjIDs.add(sysObject.getObjectId());
					listSysObjs.add(sysObject);
				}
			}
		}
		// Also clears the map when there are no workitems, a case where no inner call would have
		// done it.
		resetAttributeMap();
		return listSysObjs;
	}

	/**
	 * Same merge as the workflow-level getPackagedSysObjects, but over workitems with
	 * r_runtime_state below 2, and the non-d2 flag is not set again. Only the first workitem call
	 * sees a flag the caller set. Returns merged document object ids, not package ids.
	 */
	public static List<IDfId> getPackIDs(IDfWorkflow workflow) throws DfException
	{
		List<IDfSysObject> listSysObjs = new ArrayList<>();
		List<IDfId> listSysObjIDs = new ArrayList<>();
		if(workflow == null)
			return listSysObjIDs;
		List<IDfPersistentObject> listWorkitems = new ArrayList<>();

		IDfSession session = workflow.getSession();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select r_object_id from dmi_workitem where r_workflow_id='");
		dql.append(workflow.getObjectId()).append("' and r_runtime_state<2");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while(col.next())
				listWorkitems.add(session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID)));
		}
		finally
		{
			if(col!=null)
				col.close();
		}
		for(int i=0; i<listWorkitems.size(); i++)
		{
			IDfWorkitem workitem = (IDfWorkitem) listWorkitems.get(i);
			List<IDfSysObject> listWorkitemSysobjs = getPackagedSysObjects(workitem);
			for(int j=0; j<listWorkitemSysobjs.size(); j++)
			{
				IDfSysObject sysObject = listWorkitemSysobjs.get(j);
				if(!listSysObjIDs.contains(sysObject.getObjectId()))
				{
					listSysObjIDs.add(sysObject.getObjectId());
					listSysObjs.add(sysObject);
				}
			}
		}
		return listSysObjIDs;
	}

	/**
	 * @param process The workflow process to run
	 * @param sActivityName current activity
	 * @param setAlreadyBrowsed get already browsed activity for not to go through it again
	 * @return the set of the following activities
	 */
	public static Set<String> getAllNextActivitiesNames(final IDfProcess process, String sActivityName, Set<String> setAlreadyBrowsed) throws DfException
	{
		// Depth-first walk over process links: each destination of a link leaving the activity is
		// added and expanded once, and the shared set stops cycles. The start activity is marked
		// browsed, so it is not returned even on a loop back to it. For example, links A->B, B->C,
		// C->A from A give {B, C}. A caller-supplied set is modified and ends up holding every
		// visited name.
		if (setAlreadyBrowsed == null) setAlreadyBrowsed = new HashSet<>();
		setAlreadyBrowsed.add(sActivityName);
		String sActivitySrc, sActivityDest;
		Set<String> setAct = new HashSet<>();
		int iNbLink = process.getProcessLinkCount();		
		for (int i=0; i<iNbLink; i++)
		{
			sActivitySrc = process.getLinkSrcActivity(i);
			sActivityDest = process.getLinkDestActivity(i);
			if (sActivitySrc.equals(sActivityName)){
				if (!setAlreadyBrowsed.contains(sActivityDest) ){
					setAct.add(sActivityDest);
					setAct.addAll(getAllNextActivitiesNames(process, sActivityDest, setAlreadyBrowsed));
				}
			}
		}		
		return setAct;
	}
	
	public static List<String> getNextForwardManualActivitiesNames(IDfProcess process, String sActivityName)throws DfException{
		return getNextForwardManualActivitiesNames(process, sActivityName, null);
	}

	/**
	 * @param process The workflow process to run
	 * @param sActivityName current activity
	 * @param listAlreadyBrowsed get already browsed activity for not to go through it again
	 * @return the list of the return activities
	 */
	private static List<String> getNextForwardManualActivitiesNames(final IDfProcess process, String sActivityName, List<String> listAlreadyBrowsed) throws DfException
	{
		// Forward search for the nearest manual activities. A manual activity is returned itself;
		// otherwise the walk follows links into input ports. An unknown name or missing definition
		// gives an empty list. The shared browsed list means an activity reached twice is expanded
		// only once.
		List<String> lReturn = new ArrayList<>();
		if (listAlreadyBrowsed == null) listAlreadyBrowsed = new ArrayList<>();
		listAlreadyBrowsed.add(sActivityName);
		int iAct = process.findString("r_act_name", sActivityName);
		if (iAct <0) return lReturn;
		IDfActivity activity = (IDfActivity) process.getSession().getObject(process.getActivityDefId(iAct));
		if (activity == null) return lReturn;
		// manual activity: stop browsing here
		if (activity.getExecType() == 0)
		{
			lReturn.add(sActivityName);
			return lReturn;		
		}
		else
		{
			String sActivitySrc, sActivityDest, sActivityDestPort;
			int iNbLink = process.getProcessLinkCount();
			for (int i=0; i<iNbLink; i++){
				sActivitySrc = process.getLinkSrcActivity(i);
				sActivityDest = process.getLinkDestActivity(i);
				sActivityDestPort = process.getLinkDestPort(i);
				if (sActivitySrc.equals(sActivityName)){
					if (!listAlreadyBrowsed.contains(sActivityDest) ){
						int iActDest = process.findString("r_act_name", sActivityDest);
						IDfActivity activityDest = (IDfActivity) process.getSession().getObject(process.getActivityDefId(iActDest));
						// The destination port is found by name on the destination activity. Only
						// links arriving at an INPUT port are followed.
						int iPort = activityDest.findString("r_port_name", sActivityDestPort);
						if (activityDest.getPortType(iPort).equalsIgnoreCase("INPUT")){
							lReturn.addAll(getNextForwardManualActivitiesNames(process, sActivityDest, listAlreadyBrowsed));
						}
					}
				}
			}
		}
		return lReturn;
	}

	/**
	 * Counts the ports whose type equals OUTPUT, ignoring case. A null activity gives 0.
	 */
	public static int getCountOuputs(IDfActivity activity) throws DfException{
		int result = 0;
		if(activity == null) return 0;
		for (int i=0; i< activity.getPortCount(); i++)
			if (activity.getPortType(i).equalsIgnoreCase("OUTPUT")) result++;
		return result;
	}

	/**
	 * @param workflow
	 * @param activity activity to get workitems off
	 * @return
	 * @throws DfException
	 */
	public static List<IDfPersistentObject> getWorkitems(IDfWorkflow workflow, IDfActivity activity) throws DfException
	{
		// Returns the workflow's workitems in any state, or only those of one activity definition
		// when activity is non-null. Ids that no longer resolve are logged and skipped.
		List<IDfPersistentObject> result = new ArrayList<>();
		IDfSession session = workflow.getSession();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select ").append("r_object_id").append(" from ").append("dmi_workitem");
		dql.append(" where ").append("r_workflow_id").append("='").append(workflow.getObjectId().getId()).append("'");
		if (activity != null) {
			dql.append(" and ").append("r_act_def_id").append("='")
			.append(activity.getObjectId()).append("'");
		}
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				try {
					result.add(session.getObject(col.getId("r_object_id")));
				} catch (DfIdNotFoundException e) {
					LOG.error("{}",e);
				}
			}
		} finally {
			if (col != null) col.close();
		}
		return result;
	}
	
	public static List<IDfActivity> getActivtiesForPerformer(IDfWorkflow workflow, String performer) throws DfException{
		IDfSession session = workflow.getSession();
		return getActivtiesForPerformer((IDfProcess)session.getObject(workflow.getProcessId()), performer);
	}
	
	/**
	 * Compares the activity performer name exactly. A definition that fails to load is logged and
	 * skipped, so the remaining activities are still checked.
	 */
	public static List<IDfActivity> getActivtiesForPerformer(IDfProcess process, String performer) throws DfException{
		IDfSession session = process.getSession();
		List<IDfActivity> result = new ArrayList<>();
		for (int i=0; process != null && i<process.getActivityCount(); i++){
			try {
				IDfActivity activity = (IDfActivity) session.getObject(process.getActivityDefId(i));
				String actPerformer = activity.getPerformerName();
				if (actPerformer != null && actPerformer.equals(performer))
					result.add(activity);
			} catch (DfException e) {
				LOG.error("{}",e);
			}
		}
		return result;
	}
	
	public static boolean isRunningActivity(IDfWorkflow workflow, IDfActivity activity) throws DfException
	{
		// True when any workitem of the activity is unfinished, with a pseudo workitem judged by
		// its master's state. An activity with no workitems counts as not running.
		List<IDfPersistentObject> workitems = D2WorkflowUtils.getWorkitems(workflow, activity);
		if (workitems.size() > 0) {
			for (int j=0; j<workitems.size(); j++) {
				ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem)workitems.get(j));
				if (workitem.isPseudo()) {
					workitem = workitem.getMasterWorkitem();
				}
				if (workitem.getWorkitem().getRuntimeState() < DfQueueItemEx.getRuntimeState("finished")) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isSequentialActivity(IDfActivity activity) throws DfException {
		if(activity == null)
			return false;
		// 9: sequential performer type
		return activity.getPerformerType() == 9;
	}
	
	/**
	 * Matches the activity's object name against the workflow's activity names and returns the
	 * first match's sequence number. No match or a read error gives 0.
	 */
	public static int getWorkflowSeqNo(IDfWorkflow workflow, IDfActivity activity) {
		int result = 0;
		try {
			for (int i=0; i<workflow.getActivityCount(); i++) {
				if (workflow.getActName(i).equals(activity.getObjectName())) {
					return workflow.getActSeqno(i);
				}
			}
		} catch (DfException e) {
			LOG.error("{}",e);
		}
		return result;
	}
	
	public static int getActivitySequentialNo(IDfWorkflow workflow, IDfActivity activity) {
		// Returns the 1-based position of the unfinished workitem's performer among the workflow
		// performers listed for this activity. It gives 0 when the activity is absent, none of its
		// workitems is unfinished, the performer is unlisted, or a read fails.
		int result = 0;
		try {
			for (int i=0; i<workflow.getActivityCount(); i++) {
				if (workflow.getActName(i).equals(activity.getObjectName())) {
					List<IDfPersistentObject> workitems = getWorkitems(workflow, activity);
					if (workitems == null || workitems.size() == 0) {
						return 0;
					}
					IDfWorkitem currentWorkitem = null;
					// When several workitems are unfinished, the last one in query order is kept.
					for (int w = 0; w<workitems.size(); w++) {
						ID2Workitem workitem = D2Workitem.getInstance((IDfWorkitem)workitems.get(w));
						if (workitem.getWorkitem().getRuntimeState() < DfQueueItemEx.getRuntimeState("finished")) {
							currentWorkitem = workitem.getWorkitem();
						}
					}
					if (currentWorkitem == null) {
						return 0;
					}
					String lastPerformer = currentWorkitem.getPerformerName();
					int iPerformerIndex = 0;
					// r_performers and r_perf_act_name are parallel lists. With (u1,Review),
					// (u2,Approve), (u3,Review) and u3 performing Review, the counter reaches 2 at
					// u3, so 2 is returned.
					for (int p=0; p < workflow.getValueCount("r_performers"); p++) {
						String performer = workflow.getRepeatingString("r_performers", p);
						String actName = workflow.getRepeatingString("r_perf_act_name", p);
						if (actName.equals(activity.getObjectName())) {
							iPerformerIndex++;
							if (performer.equals(lastPerformer)) { 
								return iPerformerIndex;
							}
						}
					}
					return 0;
				}
			}
		} catch (DfException e) {
			LOG.error("{}",e);
		}
		return result;
	}

	public static List<String> getSequentialPerformersForActivity(IDfWorkflow workflow, IDfActivity activity) throws DfException {
		// Performers come in order from the workflow's parallel r_performers and r_perf_act_name
		// lists. Only when the workflow lists no performers at all does the code fall back to the
		// activity's performer_name values.
		List<String> result = new ArrayList<>();
		for (int p=0; p < workflow.getValueCount("r_performers"); p++) {
			String performer = workflow.getRepeatingString("r_performers", p);
			String actName = workflow.getRepeatingString("r_perf_act_name", p);
			if (actName.equals(activity.getObjectName())) {
				result.add(performer);
			}
		}
		int performers = workflow.getValueCount("r_performers");
		if (performers == 0) {
			int count = activity.getValueCount("performer_name");
			for (int p=0; p < count;  p++) {
				String performer = activity.getRepeatingString("performer_name", p);
				// performer_name values starting with % are left out of the fallback list.
				if (performer.startsWith("%")) {
					continue;
				}
				result.add(performer);
			}
		}
		return result;
	}

	public static boolean isLastSequentialPerformerForActivity(IDfWorkflow workflow, IDfActivity activity, String user) throws DfException {
		// A null user means the session's current user. The result is true when the user equals
		// the last listed performer, and also true when no performers are listed.
		boolean result = true;
		List<String> performers = getSequentialPerformersForActivity(workflow, activity);
		IDfSession session = workflow.getSession();
		if (user == null) {
			user = (session.getUser(null)).getUserName();
		}
		if (performers != null && performers.size() > 0) {
			result = user.equals(performers.get(performers.size()-1));
		}
		return result;
	}

	public static IDfActivity getActivity(IDfProcess process, String activityName) throws DfException {
		// Null when the process has no activity of that name.
		IDfActivity result = null;
		int actIndex = process.findString("r_act_name", activityName);
		if (actIndex >= 0)  {
			result = (IDfActivity) process.getSession().getObject(process.getActivityDefId(actIndex));
		}
		return result;
	}
	
	public static IDfId setPackageComponents(IDfWorkitem workitem, String packageName, String packageType,
			List<IDfSysObject> sysObjs) throws DfException {
		// Replaces a package's components with the given objects and returns the id from
		// addPackage. An existing package's own name and type override both the arguments and the
		// Package0 and dm_sysobject defaults.
		IDfId result = null;
		// The lookup runs before the defaults are applied, so a null or empty name picks the
		// workitem's first package rather than one named Package0.
		IDfPackage packageWorkitem = D2WorkflowUtils.getPackage(workitem, packageName);
		if (packageName == null || packageName.length() == 0) {
			packageName = "Package0";
		}
		if (packageType == null || packageType.length() == 0) {
			packageType = "dm_sysobject";
		}
		if (packageWorkitem != null) {
			packageName = packageWorkitem.getPackageName();
			packageType = packageWorkitem.getPackageType();
		}
		IDfList componentsId =  new DfList();
		for (IDfSysObject sysObj : sysObjs) {
			componentsId.append(sysObj.getObjectId());
		}
		// Removal happens only when the package was found; a new name is simply added.
		if (packageWorkitem != null) {
			workitem.removePackage(packageName);
		}
		result =  workitem.addPackage(packageName, packageType, componentsId);
		return result;
	}
	
	public static IDfPackage getPackage(IDfWorkitem workitem, String packageName) throws DfException {
		// Returns the first package whose name equals packageName, or the first package of any
		// name when packageName is null or empty, and null when none matches. Returning inside the
		// loop still closes the collection through finally.
		IDfPackage result = null;
		IDfCollection col = null;
		try {
			col = workitem.getPackages("r_object_id,r_package_name");
			while (col.next()) {
				if (packageName == null || packageName.length() == 0 || col.getString("r_package_name").equals(packageName)) {
					result =  (IDfPackage) workitem.getSession().getObject(col.getId("r_object_id"));
					return result;
				}
			}
		} finally {
			if (col != null) col.close();
		}
		return result;
	}
	
	public static boolean isTaskOwner(IDfQueueItem queueItem, IDfSession session) throws Exception
	{
		// The user owns the task when the queue item name is their user name or names a group they
		// belong to. A name that is not a group gives false.
		boolean result = true;
		String name = queueItem.getName();
		String userName = session.getUser(null).getUserName();
		
		if (!userName.equals(name))
		{
			IDfGroup grp = session.getGroup(name);
			if ((grp == null) || (grp != null && !grp.isUserInGroup(userName)))
			{
				// user doesn't have permission on the task
				result =  false;
				LOG.warn("** User doesn't have permission on the task **");
			}
		}
		
		
		return result;
	}
	
	public static boolean isWorkflowSuperVisor(IDfQueueItem queueItem, IDfSession session) throws Exception
	{
		// Only an exact match of the session user name against the supervisor name counts.
		// Superusers get no special treatment here, unlike in canAbortWorkflow.
		boolean result = true;
		String name = queueItem.getSupervisorName();
		String userName = session.getUser(null).getUserName();
		
		if (!userName.equals(name))
		{
			// user is not the supervisor of the task
			result =  false;
			LOG.warn("** User is not the supervisor of the task **");
		}
		
		return result;
	}
	
	public static boolean isTaskAcquired(IDfQueueItem queueItem) throws Exception
	{
		// True for a queue item whose task state is acquired, ignoring case, and whose workitem
		// loads. Any exception while loading is logged and reported as false.
		boolean result = false;
		
		if (queueItem != null)
		{
			try
			{
				IDfWorkitem workItem = queueItem.getWorkitem();
				
				result = (workItem != null && queueItem.getTaskState().equalsIgnoreCase("acquired"));
				
			}
			catch (Exception e)
			{
				LOG.warn("** Error : WorkItem Not Found **");
			}
		}
		
		return result;
	}
	
	public static boolean canForwardTask(IDfQueueItem queueItem) throws Exception
	{
		// Requires an acquired task. Forwarding is allowed when the workitem has forward
		// activities, or when it has neither forward nor reject activities. A workitem with only
		// reject activities cannot be forwarded.
		boolean result = false;
		
		if (queueItem != null)
		{
			if (queueItem.getTaskState().equalsIgnoreCase("acquired"))
			{
				try
				{
					IDfWorkitem workItem = queueItem.getWorkitem();
					
					if (workItem != null)
					{
						IDfList lstAct = workItem.getForwardActivities();
						
						result = (lstAct != null && lstAct.getCount() > 0);
						
						// With no forward targets, forwarding is allowed only if there is also no
						// reject target, so a task with no outgoing activities can still be
						// completed.
						if (!result)
						{
							lstAct = workItem.getRejectActivities();
							
							result = (lstAct == null || lstAct.getCount() == 0);
						}
					}
				}
				catch (Exception e)
				{
					LOG.warn("** Error : WorkItem Not Found **");
				}
			}
		}
		
		return result;
	}
	
	public static boolean canRejectTask(IDfQueueItem queueItem) throws Exception
	{
		// Requires an acquired task whose workitem has at least one reject activity.
		boolean result = false;
		
		if (queueItem != null)
		{
			if (queueItem.getTaskState().equalsIgnoreCase("acquired"))
			{
				try
				{
					IDfWorkitem workItem = queueItem.getWorkitem();
					
					if (workItem != null)
					{
						IDfList lstAct = workItem.getRejectActivities();
						
						result = (lstAct != null && lstAct.getCount() > 0);
					}
				}
				catch (Exception e)
				{
					LOG.warn("** Error : WorkItem Not Found **");
				}
			}
		}
		
		return result;
	}
	
	public static boolean canAbortWorkflow(IDfQueueItem queueItem, IDfSession session) throws Exception
	{
		// Requires an acquired task with a workflow id. Allowed for the workflow supervisor, a
		// superuser or a system administrator; load failures are logged and give false.
		boolean result = false;
		
		if (queueItem != null)
		{
			if (queueItem.getTaskState().equalsIgnoreCase("acquired"))
			{
				try
				{
					IDfWorkitem workItem = queueItem.getWorkitem();
					
					if (workItem != null && !workItem.getWorkflowId().isNull())
					{
						IDfWorkflow workflow = (IDfWorkflow)session.getObject(workItem.getWorkflowId());
						IDfUser user = session.getUser(null);
						
						result = (user.getUserName().equals(workflow.getSupervisorName()))
								|| user.isSuperUser() || user.isSystemAdmin();
					}
				}
				catch (Exception e)
				{
					LOG.warn("** Error : WorkItem Not Found **");
				}
			}
		}
		
		return result;
	}
	
	public static boolean canDelegateTask(IDfQueueItem queueItem) throws Exception
	{
		// Unlike the other checks, this one does not require an acquired task; the answer is the
		// workitem's delegatable flag.
		boolean result = false;
		
		if (queueItem != null)
		{
			try
			{
				IDfWorkitem workItem = queueItem.getWorkitem();
				
				if (workItem != null)
				{
					result = workItem.isDelegatable();
				}
			}
			catch (Exception e)
			{
				LOG.warn("** Error : WorkItem Not Found **");
			}
		}
		
		return result;
	}
	
	public static boolean canAddTaskNote(IDfQueueItem queueItem) throws Exception
	{
		// True for an acquired task whose workitem loads.
		boolean result = false;
		
		if (queueItem != null)
		{
			if (queueItem.getTaskState().equalsIgnoreCase("acquired"))
			{
				try
				{
					IDfWorkitem workItem = queueItem.getWorkitem();
					
					result = (workItem != null);
				}
				catch (Exception e)
				{
					LOG.warn("** Error : WorkItem Not Found **");
				}
			}
		}
		
		return result;
	}
	
	public static boolean isManualAcquisitionTask(IDfQueueItem queueItem, IDfSession session) throws Exception
	{
		// True when the tracker configuration of the workflow has a non-empty
		// task_manual_acquisition option for the workitem's activity. No tracker or no
		// configuration gives false.
		boolean result = false;
		
		if (queueItem != null)
		{
			ID2Workitem workItem = null;
			IDfWorkflow workflow = null;
			
			try
			{
				workItem = D2Workitem.getInstance(queueItem);
				workflow = (IDfWorkflow)session.getObject(workItem.getWorkflowId());
			}
			catch (Exception e)
			{
				LOG.warn("** Error : WorkItem Not Found **");
			}
			
			ID2WorkflowConfig config = null;
            ID2cWorkflowTracker tracker = D2cWorkflowTracker.getTrackerForWorkflow(workflow);
            if ( tracker != null )
            {
                config = tracker.getWorkflowConfig();
            }
            // The empty default makes a missing option read as false.
            result = (config != null && config.getStringActivityConfigOption(workItem.getActivity().getObjectName(), "task_manual_acquisition", "").length()>0 ) ;
		}
		
		return result;
	}
	
	public static Map<String, Boolean> populateTaskPermissions(IDfQueueItem queueItem, IDfSession session) throws Exception
	{
		// Each entry comes from an independent check on the same queue item, so an exception
		// thrown by one check aborts the whole map.
		Map<String, Boolean> taskPermissionMap = new HashMap<>();
		
		// Populate Task Permissions
		taskPermissionMap.put("isTaskAcquired", isTaskAcquired(queueItem));
		// canForwardTask includes canAcceptTask
		taskPermissionMap.put("canAccept", canForwardTask(queueItem));
		taskPermissionMap.put("canReject", canRejectTask(queueItem));
		taskPermissionMap.put("canAbort", canAbortWorkflow(queueItem, session));
		taskPermissionMap.put("canDelegate", canDelegateTask(queueItem));
		taskPermissionMap.put("canAddNote", canAddTaskNote(queueItem));
		
		return taskPermissionMap;
	}

	public static List<String> getCheckedoutMasterDocuments(ID2Workitem workitem, IDfSession session)
	{
		List<IDfSysObject> masterDocs = null;
		try
		{
			masterDocs = D2WorkflowUtils.getPackagedSysObjects(workitem.getWorkitem(), session);
		}
		catch (DfException e1)
		{
			LOG.error("Error while fetching master documents {}\n {}", e1.toString(), e1.getStackTraceAsString());
		}
		List<String> checkedOutMasterDocuments = new ArrayList<>();
		if(masterDocs != null)
		{
			for (IDfSysObject sysObject : masterDocs)
			{
				String objectName = "";
				String userName = "";
				IDfTime date = null;
				boolean checkedOut = false;
				try
				{
					objectName = sysObject.getObjectName();
					checkedOut = sysObject.isCheckedOutBy(null);
					userName = sysObject.getLockOwner();
					date = sysObject.getLockDate();
				}
				catch (DfException e)
				{
					checkedOutMasterDocuments.add( objectName  +"\u00ac"+ userName +"\u00ac"+ date);
					continue;
				}
				if (checkedOut)
				{
					checkedOutMasterDocuments.add(objectName+"\u00ac"+ userName +"\u00ac"+ date);
				}
			}
		}
		
		return checkedOutMasterDocuments;
	}
	
	public static List<String> getCheckedOutMasterDocObjectIds(ID2Workitem workitem, IDfSession session)
	{
		// Unlike the name list above, this returns object ids and accepts any non-empty lock
		// owner, not only the session user. A document whose check fails is logged and left out.
		List<IDfSysObject> masterDocs = null;
		try
		{
			masterDocs = D2WorkflowUtils.getPackagedSysObjects(workitem.getWorkitem(), session);
		}
		catch (DfException e)
		{
			LOG.error("Error while fetching master documents {}\n {}", e.toString(), e.getStackTraceAsString());
		}
		List<String> checkedOutMasterDocuments = new ArrayList<>();
		if(masterDocs != null)
		{
			for (IDfSysObject sysObject : masterDocs)
			{
				String objectId = "";
				try
				{
					objectId = sysObject.getObjectId().getId();
					String userName = sysObject.getLockOwner();

					if (!StringUtil.isNullOrEmpty(userName) )
					{
						checkedOutMasterDocuments.add(objectId);
					}
				}
				catch (DfException e)
				{
					LOG.error("Error while checking lock owner for object id {}, error: {}", objectId, e.toString());
				}
			}
		}

		return checkedOutMasterDocuments;
		
	}
	
	/**
	 * Arrays.asList returns a fixed-size list, so callers cannot add or remove column names.
	 */
	public static List<String> getMandatoryColumnPreferenceForRest() {
		return Arrays.asList("r_object_id", "task_name", "supervisor_name", "task_state", "task_category_id", "dependency_type");
	}
	
	/**
	 * Same fixed-size list behavior as the mandatory columns.
	 */
	public static List<String> getDefaultTasksWidgetColumnPreference() {
		return Arrays.asList("task_subject", "due_date", "priority", "sent_by", "date_sent", "supervisor_name");
	}
	
	/**
	 * Same fixed-size list behavior as the mandatory columns.
	 */
	public static List<String> getTaskFolderAttributeList() {
		return Arrays.asList("r_object_id", "object_name", "i_folder_id");
	}
}
