/*
 * Keeps a workflow's repository state in line with the alias values held by its D2 tracker.
 * execute resolves the tracker from the given id and then runs three steps in order: alias-set
 * update, linked-attribute update and pseudo workitem sync. The alias-set step first rewrites some
 * alias values in memory, then writes every alias into the workflow's alias set. Single values are
 * stored directly; list values go into a per-alias group and also rewrite the sequential
 * performers of matching activities. Saves that hit a version mismatch are retried up to
 * MISMATCH_RETRY_MAX attempts. A static flag and a thread-local flag, both set in execute, pick
 * whether performers are rewritten by DQL or through setPerformers.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfAliasSet;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditDump;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.workflows.D2WorkflowAliasValue;
import com.emc.d2.api.workflows.D2WorkflowUtils;
import com.emc.d2.api.workflows.D2Workitem;
import com.emc.d2.api.workflows.D2cWorkflowTracker;
import com.emc.d2.api.workflows.ID2Workitem;
import com.emc.d2.api.workflows.ID2cWorkflowTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implements ID2Method, so execute is the entry point when run as a D2 method; main hands
 * command-line arguments to D2Method.main.
 */
public final class D2WFUpdateWorkflowAliasesMethod implements ID2Method
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WFUpdateWorkflowAliasesMethod.class.getName());

    /**
     * Overwritten by every execute call and shared by all threads; updateSequentialPerformers
     * reads it only when RUN_WITH_TBO has no value on the current thread.
     */
    private static boolean WORKFLOW_WITH_TBO = false;

    /**
     * Per-thread copy of the -workflow_with_tbo argument; it takes precedence over
     * WORKFLOW_WITH_TBO, so concurrent runs on different threads keep their own choice.
     */
    private static final ThreadLocal<Boolean> RUN_WITH_TBO = new ThreadLocal<Boolean>();

    /**
    * Max retry on failure during update of workflow alias set
    */
    public static final int MISMATCH_RETRY_MAX = 5;

	public D2WFUpdateWorkflowAliasesMethod()
		{
		}

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
		{
            // Reads the target id and caller identity from the arguments, resolves the tracker,
            // and always returns null whether or not anything was updated.
            StopWatch swl = new StopWatch(true);
			LOG.info("Running D2WFUpdateWorkflowAliasesMethod.execute...");

		    IDfId idWorkflow = argumentParser.getIdArgument("-id");
			IDfPersistentObject workflow = session.getObject(idWorkflow);

			// The display name falls back to the login when -caller_display_name is missing or
			// empty; it is only used as the user recorded in the audit trail of
			// updateLinkedAttributes.
			String callerUserDisplayName = argumentParser.getStringArgument("-caller_display_name", "");
			if (callerUserDisplayName.equalsIgnoreCase("")) {
				callerUserDisplayName = argumentParser.getStringArgument("-caller_login", "");
			}
			String callerUserLogin = argumentParser.getStringArgument("-caller_login", "");
			String callerUserDomain = argumentParser.getStringArgument("-caller_domain", "");
			// The flag is stored both statically and per thread before any update runs, because
			// updateSequentialPerformers is static and reads it instead of taking it as a
			// parameter.
			boolean workflowWithTbo = argumentParser.getBooleanArgument("-workflow_with_tbo", false);
			WORKFLOW_WITH_TBO = workflowWithTbo;
			RUN_WITH_TBO.set(Boolean.valueOf(workflowWithTbo));

			LOG.debug("D2WFUpdateWorkflowAliasesMethod::WORKFLOW_WITH_TBO  : {} {}", WORKFLOW_WITH_TBO, swl);

		    // The -id may name a workflow, a tracker or a workitem; any other object type leaves
		    // tracker null and nothing is updated.
		    ID2cWorkflowTracker tracker = null;
		    if (workflow instanceof IDfWorkflow) {
		    		tracker = D2cWorkflowTracker.getTrackerForWorkflow((IDfWorkflow) workflow);
		    } else if (workflow instanceof ID2cWorkflowTracker) {
		    		tracker = (ID2cWorkflowTracker) workflow;
		    } else if (workflow instanceof IDfWorkitem) {
		    	 	tracker = D2cWorkflowTracker.getTrackerForWorkItem((IDfWorkitem) workflow);
		    }

		    // Order matters: updateWorkflowAliasSet rewrites and saves the alias values first,
		    // then linked attributes are copied to attachments, then pseudo queue items are
		    // reconciled.
		    if (tracker != null) {
		    		LOG.debug("D2WFUpdateWorkflowAliasesMethod::Tracker found : {} {}", tracker.getObjectName(), swl);
		    		updateWorkflowAliasSet(tracker);
		    		LOG.debug("D2WFUpdateWorkflowAliasesMethod after updateWorkflowAliasSet {}", swl);
		    		updateLinkedAttributes(tracker, callerUserLogin, callerUserDomain, callerUserDisplayName);
		    		LOG.debug("D2WFUpdateWorkflowAliasesMethod after updateLinkedAttributes {}", swl);
		    		updatePseudoWorkitems(tracker);
		    		LOG.debug("D2WFUpdateWorkflowAliasesMethod after updatePseudoWorkitems {}", swl);
		    } else {
		    		LOG.info("Tracker not found. Cannot update.");
		    }
			return null;
		}

	@SuppressWarnings("unchecked")
	public void updateWorkflowAliasSet(ID2cWorkflowTracker tracker) throws DfException
		{
            // Rewrites alias values in the tracker's map for configured external performer aliases
            // and pseudo activities, then persists every alias through the two-argument overload.
            // With an empty map nothing is rewritten or persisted; with no workflow config the
            // values are persisted unchanged.
            StopWatch swl = new StopWatch(true);
			IDfSession session = tracker.getSession();
			Map<String, D2WorkflowAliasValue> aliasValues = tracker.getTrackerAliasesMap();

			LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after getTrackerAliasesMap {}", swl);

			// No aliases for this workflow
			if (aliasValues.size() == 0) {
				return;
			}

			ID2WorkflowConfig config = tracker.getWorkflowConfig();

			LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after getWorkflowConfig {}", swl);

			if (config != null) {
				// Each external performer alias named by the config is looked up in the tracker
				// map. A single-value alias gets one fixed user name. A list alias gets one
				// numbered user per current list entry; for example, three entries become
				// d2_mail_manager_0, d2_mail_manager_1 and d2_mail_manager_2.
				List<String> lExternalAliasNames = config.getExternalPerformerAliasNames();

				LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after getExternalPerformerAliasNames count {} {}", lExternalAliasNames.size(), swl);
				for (int i = 0; i < lExternalAliasNames.size(); i++) {
					D2WorkflowAliasValue aliasValue = aliasValues.get(lExternalAliasNames.get(i));
					if (aliasValue.isSingleValue()) {
						LOG.trace(" Alias Single Value ");
						aliasValue.setValue("d2_mail_manager");
					} else {
						LOG.trace(" Alias List Value ");
						List<String> listValues = aliasValue.getListValues();
						List<String> userNameList = new ArrayList<String>();
						for (int j = 0; j < listValues.size(); j++) {
							String userName = "d2_mail_manager_" + Integer.toString(j);
							LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 before getUser {} {}", userName, swl);
							// A missing numbered user is created on the spot, so the alias never
							// points at a user name absent from the repository.
							if (session.getUser(userName) == null) {
								LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 User not found {}", swl);
								createUser(session, userName);
								LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after create user {}", swl);
							}
							userNameList.add(userName);
						}
						aliasValue.setValue(userNameList);
					}
				}

			    LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after updating aliases {}", swl);
				// For each pseudo activity, the alias named by its performer gets d2_pseudo_user
				// plus, when the activity's transition type is the choose type, one numbered user
				// per output. For example, two outputs give d2_pseudo_user, d2_pseudo_user1 and
				// d2_pseudo_user2; any other transition type gives only d2_pseudo_user.
				List pseudoActivities = config.getPseudoActivities();
				LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after getPseudoActivities count {} {}", pseudoActivities.size(), swl);
				if (pseudoActivities.size() > 0) {
					for (int i = 0; i < pseudoActivities.size(); i++) {
						IDfActivity activity = (IDfActivity) pseudoActivities.get(i);
						String aliasName = config.getActivityPerformerAliasName(activity.getObjectName());
						int iNbOutput = D2WorkflowUtils.getCountOuputs(activity);
						boolean canManualSelectOutput = activity.getTransitionType() == ID2Workitem.DM_TRANSITION_TYPE_CHOOSE;
						List users = new ArrayList();
						users.add("d2_pseudo_user");
						// canManualSelectOutput is part of the loop condition, so for non-choose
						// activities the loop body never runs and no numbered user is created.
						for (int iUser = 0; iUser < iNbOutput && canManualSelectOutput; iUser++) {
							String userName = "d2_pseudo_user" + Integer.toString(iUser + 1);
							users.add(userName);
							LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 before getUser {} {}", userName, swl);
							if (session.getUser(userName) == null) {
								LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 User not found {}", swl);
								createUser(session, userName);
								LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after create user {}", swl);
							}
						}
						// A pseudo activity whose performer alias is not in the tracker map is
						// skipped; its built user list is discarded.
						D2WorkflowAliasValue aliasValue = aliasValues.get(aliasName);
						if (aliasValue != null) {
							aliasValue.setValue(users);
						}
					}
				}
			}
			LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after updating pseudoActivities {}", swl);
			// The values are copied into a list and written one alias at a time; each call runs
			// its own retry loop, so a rethrown error stops the remaining aliases.
			List<D2WorkflowAliasValue> listAliasValues = new ArrayList<D2WorkflowAliasValue>(aliasValues.values());
			for (int i = 0; i < listAliasValues.size(); i++) {
				updateWorkflowAliasSet(tracker, listAliasValues.get(i));
			}
			LOG.debug("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-1 after updating updateWorkflowAliasSet {} {}", listAliasValues.size(), swl);
		}

	private void createUser(IDfSession session, String userName) throws DfException
		{
			// Creates a minimal dm_user whose user name and login name are both userName, with a
			// mail address built from the name, and saves it immediately through the given
			// session.
			IDfUser user = (IDfUser) session.newObject("dm_user");
			user.setUserName(userName);
			user.setUserLoginName(userName);
			user.setUserAddress(userName + "@noaddress.com");
			user.save();
		}

	/**
	 * Update workflow alias
	 *
	 * @param tracker
	 * @param aliasValue
	 * @throws DfException
	 */
	@SuppressWarnings("deprecation")
	public IDfAliasSet updateWorkflowAliasSet(ID2cWorkflowTracker tracker, D2WorkflowAliasValue aliasValue) throws DfException
		{
			// Writes one alias into the workflow's alias set and returns the alias set last
			// loaded, or null when the tracker has no workflow. When every attempt ends in a
			// version mismatch, the loop simply stops and the alias set is still returned without
			// an exception.
			StopWatch swl = new StopWatch(true);
			IDfSession adminSession = tracker.getSession();
			IDfWorkflow workflow = tracker.getWorkflow();
			IDfAliasSet aliasSet = null;
			if (workflow == null) {
				return null;
			}

			LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Update alias '{}' for workflow '{}'({}) {}",
			         aliasValue.getName(), workflow.getObjectName(), workflow.getObjectId(), swl);
			IDfId aliasSetId = workflow.getAliasSetId();
			// A workflow without an alias set gets a new one named alias_wf_ plus the tracker's
			// chronicle id. It is saved before r_alias_set_id is set, so the workflow points at an
			// object that already exists.
			if (aliasSetId.isNull()) {
				LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Alias set is null.");
				aliasSet = (IDfAliasSet) adminSession.newObject("dm_alias_set");
				aliasSet.setObjectName("alias_wf_" + tracker.getChronicleId().getId());
				LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Create new alias :{} {}",  aliasSet.getObjectName(), swl);
				aliasSet.save();
				aliasSetId = aliasSet.getObjectId();
				workflow.setId("r_alias_set_id", aliasSet.getObjectId());
				workflow.save();
			}

		    boolean isNewGroup = false;
		    
			// Retry logic to handle concurrent access problems (version mismatch) during save.
		    LOG.info("updateWorkflowAliasSet :: RetryLogic");
			boolean success = false;
			// Each attempt sets success first; only the mismatch or can't-save branch of the outer
			// catch clears it and causes another pass. Every other outcome, including a caught
			// non-DfException, ends the loop.
			for (int iRetry = 1; iRetry <= MISMATCH_RETRY_MAX && !success; iRetry++) {
				try {
						success = true;
						// The alias set is reloaded at the start of every attempt, so a retry
						// works on the version saved by whoever caused the previous mismatch.
						aliasSet = (IDfAliasSet) adminSession.getObject(aliasSetId);
						LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Alias set found :{} {}", aliasSet.getObjectName(), swl);
						// Rename the alias set when its name starts with its object id prefix
			            if (aliasSet.getObjectName().startsWith(aliasSet.getObjectId().getId().substring(0,2))) {
			                  aliasSet.setObjectName("alias_wf_" + tracker.getChronicleId().getId());
			                  aliasSet.save();
			                  LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Alias renammed :{} {}", aliasSet.getObjectName(), swl);
			            }


						// For a single value, the old entry is removed but its description is kept
						// and passed to the new entry, so replacing the value does not lose the
						// description.
						if (aliasValue.isSingleValue()) {
							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Single value alias. {}", swl);
							String sDescription = "";
							int iPos = aliasSet.findAliasIndex(aliasValue.getName());
							if (iPos >= 0) {
								sDescription = aliasSet.getAliasDescription(iPos);
								aliasSet.removeAlias(aliasValue.getName());
							}
							aliasSet.appendAlias(aliasValue.getName(), aliasValue.getSingleValue(), 3, 0, sDescription);
							aliasSet.save();
							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Set {}={} {}",  aliasValue.getName(), aliasValue.getSingleValue(), swl);
						}
						else {
							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 List values alias. {}", swl);
							// For a list value, the alias points at a group. An existing grp_wf_
							// group named by the current alias value is reused; otherwise a new
							// group is created and the alias is re-appended with that group name.
							IDfGroup group = null;
							String sGroupName = "";
							String sDescription = "";
							// Vérifie que le groupe existe bien
							int iPos = aliasSet.findAliasIndex(aliasValue.getName());
							if (iPos >= 0) {
								// The value is lowercased, and only values starting with grp_wf_
								// are reused as the alias group. Any other value, or a group
								// lookup that throws or finds no group, leads to a new group name below.
								sGroupName = aliasSet.getAliasValue(iPos).toLowerCase();
								sDescription = aliasSet.getAliasDescription(iPos);
								LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Group name :{} {}", sGroupName, swl);
								if (!sGroupName.startsWith("grp_wf_")) {
									sGroupName = "";
								}
								else {
									try {
										group = adminSession.getGroup(sGroupName);
										if (group == null) {
											sGroupName = "";
										}
									} catch (DfException de) {
										sGroupName = "";
										LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Group not found. {}", swl);
									}
								}
								// The old entry is removed here and saved together with the new
								// one when it is appended.
								aliasSet.removeAlias(aliasValue.getName());
							}
							if (sGroupName.length() == 0) {
								// New group names are grp_wf_, the chronicle id, an underscore and
								// the alias name with spaces removed, all lowercased. Names of 32
								// characters or more are cut to 32. While another alias value in
								// this alias set already equals the name, its tail is replaced by
								// a counter: 1 to 9 replace the last character, and 10 onward
								// replace the last two.
								sGroupName = "grp_wf_" + tracker.getChronicleId().getId() + "_" + StringUtil.replaceAll(aliasValue.getName(), " ", "");
								sGroupName = sGroupName.toLowerCase();

				               if (sGroupName.length() >= 32) 
				               {//truncate then check for duplicates
				                   sGroupName = sGroupName.substring(0, 32);
				                   int iInc = 0;
				                   String sInc = "";
				
				                   // Only the alias values of this alias set are checked here; a
				                   // clash with a group elsewhere in the repository is caught when
				                   // the new group is saved.
				                   while (aliasSet.findString("alias_value", sGroupName) >= 0) 
				                   {
				                     iInc++;
				                     sInc = Integer.toString(iInc);
				                     sGroupName = sGroupName.substring(0, 32 - sInc.length()) + sInc;
				                   }
				               }

				               LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Create group :{} {}", sGroupName, swl);
								group = (IDfGroup) adminSession.newObject("dm_group");
								try {
				                        // The flag is set before the save because the members are
				                        // added right here, so the later updateGroup call is
				                        // skipped. It is declared outside the retry loop; a name
				                        // clash clears it so an existing group gets its members synced.
				                        isNewGroup = true;
										group.setGroupName(sGroupName);
										addUsersToGroup(adminSession, group, aliasValue);
										group.save();
									}
								catch(DfException de) {
									// Group name clashing : DM_SAME_GROUP_EXISTS
									if (de.getMessageId().equals(Integer.toString(6413))  || de.getMessage().indexOf("DM_SAME_GROUP_EXISTS") >= 0) {
										group = adminSession.getGroup(sGroupName);
										isNewGroup = false;
									} else {
										throw de;
									}
								}

								LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Group created. {}", swl);
							}

							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 Set {}={} {}",  aliasValue.getName(), sGroupName, swl);
							// The alias is appended with the group name and saved, then the alias
							// set is refetched so the rest of this attempt sees the saved version.
							aliasSet.appendAlias(aliasValue.getName(), sGroupName, 2, 0, sDescription);
							aliasSet.save();
							aliasSet.fetch(null);
							// Existing groups get their members synced here; new groups already
							// got them when created. An RPC error gets one more try. Other errors
							// are rethrown, and a version mismatch starts a new attempt.
							try    {
                                if(!isNewGroup)
                                {
                                    updateGroup(adminSession, group, aliasValue);                            
                                }
    					    } catch (DfException de) {
							    LOG.error("exception: {}", de);
							    LOG.error("Error on save group. Alias is corrupted. {}", swl);
							    LOG.error(de.getMessage());
							    if (de.getMessage().indexOf("DM_SESSION_E_RPC_ERROR") >= 0) {
							        LOG.error("DM_SESSION_E_RPC_ERROR. Retry again. {}", swl);
							        try {
    							        LOG.debug("retry update group");
    									updateGroup(adminSession, group, aliasValue);
    							    } catch (DfException de2) {
    							        LOG.error("exception in retry: {}", de);
    							        LOG.error("Retry failed.");
    							        LOG.error(de2.getMessage());
    							    }
                                } else {
							        LOG.error("other exception: {}", de);
							        throw de;
                                }
							}
							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 after updateGroup {}", swl);
							// Sequential performers are rewritten on every attempt that reaches
							// this point, after group membership has been brought in line.
							updateSequentialPerformers(workflow, aliasValue);
							LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 after updateSequentialPerformers {}", swl);

							}
					if (iRetry > 1) {
						LOG.info("Success after retry."); 
					} 

				} catch (DfException e) {
					// Only messages containing DM_OBJ_MGR_E_VERSION_MISMATCH or
					// DM_SYSOBJECT_E_CANT_SAVE lead to another attempt; any other DfException is
					// rethrown to the caller.
					if (e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") == -1 && e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") == -1) {
						throw e;
					} else {
						success = false;
						if (iRetry < MISMATCH_RETRY_MAX) {
							LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
						}
					}
				} catch (Exception e1) {
					// Any non-DfException is logged and the alias set is reloaded from the
					// repository when one was loaded. Because success is still true, no further
					// attempt follows and the method returns normally.
					LOG.error("Error during SAVE: {}", e1);
					if(aliasSet != null){
                        aliasSet.fetch(null);
					}
				}
			}

			LOG.info("D2WFUpdateWorkflowAliasesMethod::updateWorkflowAliasSet-2 result {}", swl);

			return aliasSet;
		}

	@SuppressWarnings({ "unused", "unchecked" })
	public static void updateSequentialPerformers(IDfWorkflow workflow, D2WorkflowAliasValue aliasValue) throws DfException
		{
			// Finds activities whose performer matches the pattern "%" plus the alias name. For
			// each sequential one whose current performers differ from the alias list, it rebuilds
			// the paired r_performers and r_perf_act_name arrays and writes them back. It is
			// static, so the TBO choice comes from the thread-local flag or the static fallback.
			List<IDfActivity> activities = D2WorkflowUtils.getActivtiesForPerformer(workflow, "%" + aliasValue.getName());
			if ((activities != null) && (activities.size() > 0)) {
				for (int i = 0; i < activities.size(); i++) {
					IDfActivity activity = activities.get(i);
					if (D2WorkflowUtils.isSequentialActivity(activity)) {
						List<String> performers = new ArrayList<String>();
						List<String> actNames = new ArrayList<String>();
						List values = new ArrayList();
						// A null list is treated as empty. In that case the rebuild drops every
						// entry of this activity, because no replacement value is ever available.
						if (aliasValue.getListValues() != null) {
							values = new ArrayList(aliasValue.getListValues());
						}

						// Get workflow sequential performers of this activity
						List currentPerformers = D2WorkflowUtils.getSequentialPerformersForActivity(workflow, activity);
						// List equality is order-sensitive, so the same performers in a different
						// order still trigger a rebuild.
						if (currentPerformers.equals(values)) {
							LOG.info("No sequential performers update needed for activity {}", activity.getObjectName());
						} else {
							// The workflow is refetched so the rebuild starts from the
							// repository's current performer arrays rather than a stale copy.
							workflow.fetch(null);
							// Build new performer and actnames attributes
							LOG.info("Rebuild sequential performers...");
							int iUpdated = 0;
							// Entries of other activities are kept in place. This activity's
							// entries are replaced in order by the alias values, and any surplus
							// old entries are dropped. For example, performers [a,b,c] with
							// activities [A1,S,S] and values [x,y,z] give [a,x,y] with iUpdated 2.
							for (int p = 0; p < workflow.getValueCount("r_performers"); p++) {
								String performer = workflow.getRepeatingString("r_performers", p);
								String actName = workflow.getRepeatingString("r_perf_act_name", p);
								if (actName.equals(activity.getObjectName())) {
									// This is the sequential activity
									if (iUpdated < values.size()) {
										performers.add((String) values.get(iUpdated));
										actNames.add(actName);
										LOG.info("Replace " + actName + " / " + performer + " -> " + values.get(iUpdated));
										iUpdated++;
									}
								} else {
									// Keep performer of the other activities
									performers.add(performer);
									actNames.add(actName);
									LOG.info("Keep {} / {}", actName, performer);
								}
							}
							// Append new values at the end of the current activity performers
							// Find last index where actname = activity

							int insertIndex = actNames.size() - 1;

							// Walks back to the last entry of this activity and inserts after it;
							// if the activity has no entry left, insertIndex ends at 0 and the new
							// values go to the front.
							while (insertIndex >= 0 && !actNames.get(insertIndex).equals(activity.getObjectName())) {
								insertIndex--;
							}
							insertIndex++;

							// The remaining values are inserted one after another at the advancing
							// index. Continuing the example, z goes to index 3, giving performers
							// [a,x,y,z] and activities [A1,S,S,S].
							if (values.size() > iUpdated) {
								for (int p = iUpdated; p < values.size(); p++) {
									performers.add(insertIndex, (String) values.get(p));
									actNames.add(insertIndex, activity.getObjectName());
									LOG.info("Add {} / {}", activity.getObjectName(), values.get(p));
									insertIndex++;
								}
							}

							// Update the workflow
							LOG.info("Update workflow sequential performers...");

							LOG.info("performers={}", performers);
							LOG.info("actNames={}", actNames);
							// A thread-local value wins even when false; only when it was never
							// set on this thread does the static WORKFLOW_WITH_TBO decide.
							Boolean runWithTbo = RUN_WITH_TBO.get();
							if (!(runWithTbo != null ? runWithTbo.booleanValue() : WORKFLOW_WITH_TBO)) {
								LOG.debug("workflowWithTBO is false; no TBO attached, call updatePerformerUsingDql()");
								updatePerformerUsingDql(workflow, performers, actNames);
							} else {
								LOG.debug("workflowWithTBO is true; call updatePerformerUsingSetPerformer()");
								updatePerformerUsingSetPerformer(workflow, performers, actNames, activity);
							}

						}
					}
				}
			}
		}

	private static void updatePerformerUsingDql(IDfWorkflow workflow, List<String> performers, List<String> actNames) throws DfException {
		LOG.debug("updatePerformerUsingDql - start");

		// Truncate values
		String dql = "update dm_workflow objects truncate r_performers, truncate r_perf_act_name where r_object_id='" + workflow.getObjectId().getId() + "'";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			LOG.debug("updatePerformerUsingDql: dm_workflow dql={}", dql);
			query.setDQL(dql);
			col = query.execute(workflow.getSession(), IDfQuery.DF_QUERY);
			col.next();
		} catch (DfException e) {
			LOG.error("DfException error1 ={}", e.getMessage());
			LOG.error("DfException ={}", e.getStackTraceAsString());
		} finally {
			if (col != null)
				col.close();
		}
		LOG.info("Reset done.");
		// Counts the entries written per activity name. For example, activities [A1,S,S,S] give
		// A1=1 and S=3; these counts become the expected workitem totals.
		Map<String, Integer> countForActivity = new HashMap<String, Integer>();
		// Append one by one performers / actnames
		for (int p = 0; p < performers.size(); p++) {
			String performer = performers.get(p);
			String actName = actNames.get(p);
			LOG.info("Append {} / {}", actName, performer);
			// Performer and activity values go through escapeQuote before being placed inside the
			// quoted DQL literals; the object id is inserted as it is.
			dql = "update dm_workflow objects append r_performers='" + StringUtil.escapeQuote(performer) + "', " + "append r_perf_act_name='" + StringUtil.escapeQuote(actName) + "' where r_object_id='" + workflow.getObjectId().getId() + "'";
			query = new DfQuery();
			col = null;
			try {
				LOG.debug("updatePerformerUsingDql: performers dql={}", dql);
				query.setDQL(dql);
				col = query.execute(workflow.getSession(), IDfQuery.DF_QUERY);
				col.next();
			} catch (DfException e) {
				LOG.error("DfException error2 ={}", e.getMessage());
				LOG.error("DfException ={}", e.getStackTraceAsString());
				throw e;
			} finally {
				if (col != null)
					col.close();
			}

			if (countForActivity.containsKey(actName)) {
				countForActivity.put(actName, new Integer(countForActivity.get(actName).intValue() + 1));
			} else
				countForActivity.put(actName, new Integer(1));
		}
		LOG.info("Update sequential performers done. countForActivity={}", countForActivity);
		LOG.info("Change total workitem if needed.");
		// Change totalwotkitems associated with workflow
		for (int a = 0; a < workflow.getActivityCount(); a++) {
			String actName = workflow.getActName(a);
			if (countForActivity.containsKey(actName)) {
				int newCount = countForActivity.get(actName).intValue();
				if (newCount != workflow.getTotalWitem(a)) {
					LOG.info("New workitem count for {} : {}", actName, Integer.valueOf(newCount));

					// The index a used by getActName and getTotalWitem is the same index written
					// into r_total_witem[a].
					dql = "update dm_workflow objects set r_total_witem[" + Integer.toString(a) + "]=" + Integer.toString(newCount) + " where r_object_id='" + workflow.getObjectId().getId() + "'";
					query = new DfQuery();
					col = null;
					try {
						LOG.debug("updatePerformerUsingDql: r_total_witem dql={}", dql);
						query.setDQL(dql);
						col = query.execute(workflow.getSession(), IDfQuery.DF_QUERY);
						col.next();
					} catch (DfException e) {
						LOG.error("DfException error3 ={}", e.getMessage());
						LOG.error("DfException ={}", e.getStackTraceAsString());
					} finally {
						if (col != null)
							col.close();
					}
					// After each DQL change the workflow is refetched, so the in-memory object
					// reflects the new totals.
					workflow.fetch(null);
				} else {
					LOG.info("No count update needed for {}", actName);
				}
			}
		}
		LOG.info("Update worktiem count done.");

	}

	private static void updatePerformerUsingSetPerformer(IDfWorkflow workflow, List<String> performers, List<String> actNames, IDfActivity activity) throws DfException {
		LOG.debug("updatePerformerUsingSetPerformer - start");
		LOG.debug("performers={}", performers);
		LOG.debug("actNames={}", actNames);
		LOG.debug("workflow={}", workflow.getObjectName());
		LOG.debug("activity={}", activity.getObjectName());
		// Clears the performers of the sequential activity, then sets the performers of every
		// activity present in the rebuilt arrays through setPerformers. This includes activities
		// whose performers were only kept. Changed workitem totals are then written with
		// setRepeatingInt, with a save after each change.
		workflow.setPerformers(activity.getObjectName(), new DfList());

		LOG.info("Reset done.");
		Map<String, Integer> countForActivity = new HashMap<String, Integer>();
		// The LinkedHashMap and activityList keep activities in first-seen order. For example,
		// pairs [A1/a, S/x, S/y] give A1=[a] and S=[x,y], and setPerformers is called for A1
		// first, then S.
		Map<String, ArrayList<String>> activityToPerformersMap = new LinkedHashMap<String, ArrayList<String>>();
		ArrayList<String> activityList = new ArrayList<String>();
		// Group performers by activity
		for (int p = 0; p < performers.size(); p++) {
			String performer = performers.get(p);
			String actName = actNames.get(p);
			if (activityToPerformersMap.get(actName) == null) {
				LOG.debug("activityToPerformersMap.get(actName) is null, create new performer list");
				ArrayList<String> performerList = new ArrayList<String>();
				performerList.add(performer);
				activityToPerformersMap.put(actName, performerList);
				activityList.add(actName);
			} else {
				LOG.debug("add performer to activityToPerformersMap");
				activityToPerformersMap.get(actName).add(performer);
			}

			LOG.info("Append {} / {}", actName, performer);

			if (countForActivity.containsKey(actName)) {
				countForActivity.put(actName, new Integer(countForActivity.get(actName).intValue() + 1));
			} else {
				countForActivity.put(actName, new Integer(1));
			}
		}

		for (int p = 0; p < activityList.size(); p++) {
			String actName = activityList.get(p);
			ArrayList<String> performersList = activityToPerformersMap.get(actName);
			DfList actPerformers = new DfList();
			for (int q = 0; q < performersList.size(); q++) {
				actPerformers.appendString(performersList.get(q));
			}
			workflow.setPerformers(actName, actPerformers);
		}

		LOG.info("Update sequential performers done.");
		LOG.info("countForActivity={}", countForActivity);
		LOG.info("activityToPerformersMap={}", activityToPerformersMap);
		LOG.info("activityList={}", activityList);

		LOG.info("Change total workitem if needed.");
		// Change totalwotkitems associated with workflow
		for (int a = 0; a < workflow.getActivityCount(); a++) {
			String actName = workflow.getActName(a);
			if (countForActivity.containsKey(actName)) {
				int newCount = countForActivity.get(actName).intValue();
				if (newCount != workflow.getTotalWitem(a)) {
					LOG.info("New workitem count for {} : {}", actName, Integer.valueOf(newCount));
					// Each changed total is saved on its own. Later getTotalWitem reads use the
					// object as updated in memory and saved here.
					workflow.setRepeatingInt("r_total_witem", a, newCount);
					workflow.save();
				} else {
					LOG.info("No count update needed for {}", actName);
				}
			}
		}
		LOG.info("Update worktiem count done.");
	}

	/**
	 * Replaces the group members with the alias values when they differ.
	 *
	 * @param session
	 * @param group
	 * @param aliasValue
	 * @throws DfException
	 */
	public void updateGroup(IDfSession session, IDfGroup group, D2WorkflowAliasValue aliasValue) throws DfException
		{
            // Membership is compared through getUsersNamesCount and getUsersNames against the
            // alias list. When the sizes match and every name is found in the list, nothing is
            // saved; otherwise all members are removed and re-added.
            StopWatch stopWatch = new StopWatch(true);

			boolean needUpdate = true;
			List listUsersGroups = aliasValue.getListValues();
            LOG.info("D2WFUpdateWorkflowAliasesMethod::updateGroup getListValues {}", stopWatch);

			boolean isMatched = group.getUsersNamesCount() == listUsersGroups.size();
			if (isMatched) {
				List usersGroups = aliasValue.getListValues();

				for (int i = 0; i < group.getUsersNamesCount(); i++) {
					String user = group.getUsersNames(i);
					if (!usersGroups.contains(user) ) {
						isMatched = false;
						break;
					}
				}

				if (isMatched) {
					needUpdate = false;
				}
			}

			if (!needUpdate) {
					LOG.info("No update needed.");
					return;
			}

            LOG.info("D2WFUpdateWorkflowAliasesMethod::updateGroup Update group {}", stopWatch);

			// Remove all users and groups
			group.removeAllGroups();
			group.removeAllUsers();
			group.save();
			group.fetch(null);
			addUsersToGroup(session, group, aliasValue);
            LOG.info("Save group. {}", stopWatch);
			group.save();
            LOG.info("After save group. {}", stopWatch);
			group.fetch(null);
            LOG.info("After fetch group. {}", stopWatch);
		}

	private void addUsersToGroup(IDfSession session, IDfGroup group, D2WorkflowAliasValue aliasValue) throws DfException
		{
            // Skips null or empty values. A name belonging to an existing non-group user is added
            // as a user; any other name, including one with no user found, is added as a group.
            // Nothing is saved here; callers save the group.
            StopWatch stopWatch = new StopWatch(true);
			List listUsersGroups = aliasValue.getListValues();
            LOG.info("D2WFUpdateWorkflowAliasesMethod::addUsersToGroup getListValues {}", stopWatch);

			for (int i = 0; i < listUsersGroups.size(); i++) {
				String sUserGroup = (String) listUsersGroups.get(i);
				if (sUserGroup != null && sUserGroup.length() > 0) {
					IDfUser user = session.getUser(sUserGroup);
					if (user != null && !user.isGroup()) {
						group.addUser(sUserGroup);
						LOG.info("Add user :{} {}", sUserGroup, stopWatch);
					}
					else {
						group.addGroup(sUserGroup);
						LOG.info("Add group :{} {}", sUserGroup, stopWatch);
					}
				}
			}
		}

	/**
	 * Update workflow attachments with new linked attribute listed in workflow configuration object.
	 *
	 * @param tracker
	 * @param callerUserLogin
	 * @param callerUserDomain
	 * @param callerUserDisplayName
	 * @throws DfException
	 */
	private void updateLinkedAttributes(ID2cWorkflowTracker tracker, String callerUserLogin, String callerUserDomain, String callerUserDisplayName) throws DfException
		{
			// Maps each alias with a configured linked attribute to that attribute name. If two
			// aliases share an attribute, the later one in the tracker list wins, and a null
			// workflow config yields no mapping. Each attachment is then compared and saved only
			// when a value differs.
			IDfSession session = tracker.getSession();
			List listAliases = tracker.getTrackerAliases();
			Map updateMap = new HashMap();
			ID2WorkflowConfig workflowConfig = tracker.getWorkflowConfig();
			for (int i = 0; i < listAliases.size(); i++) {
				D2WorkflowAliasValue alias = (D2WorkflowAliasValue) listAliases.get(i);
				String sAliasName = alias.getName();
				String attribute = workflowConfig == null ? null : workflowConfig.getLinkedAttribute(sAliasName);
				if (attribute != null && attribute.length() > 0) {
					LOG.debug("Linked attribute found : {}", attribute);
					updateMap.put(attribute, alias);
				}
			}
			if (updateMap.size() == 0) {
				LOG.info("No linked attribute update needed.");
				return;
			}
			LOG.info("Linked attributes found. Trying to update.");
			List<IDfSysObject> attachments = null;
			attachments = tracker.getAttachments(true, false, null);
			if ((attachments != null) && (attachments.size() != 0)) {
				LOG.debug("Found {} attachments.", Integer.valueOf(attachments.size()));
				for (int iAttach = 0; iAttach < attachments.size(); iAttach++) {
					IDfSysObject sysObject = attachments.get(iAttach);
					DfAuditDump.add(sysObject);
					boolean isCheckedOut = sysObject.isCheckedOut();
					// Saves go through DfAdminSysObject; a checked-out attachment is saved with
					// saveLock instead of save.
					DfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);
					// When no difference is found -> do not call save.
					Iterator iterator = updateMap.entrySet().iterator();
					boolean saveNeeded = false;
					while (iterator.hasNext()) {
						Map.Entry e = (Map.Entry) iterator.next();
						String attrName = (String) e.getKey();
						D2WorkflowAliasValue alias = (D2WorkflowAliasValue) e.getValue();
						if (sysObject.hasAttr(attrName)) {
							if (DfTypeUtil.isAttrRepeating(sysObject, attrName)) {
								List listValues = alias.getListValues();
								boolean updateAttr = false;
								// A repeating attribute counts as unchanged only when its value
								// count matches and each list value is found at its own index. For
								// example, an attribute [a,b] against list [b,a] fails at the
								// first value and is rewritten.
								if (listValues.size() == sysObject.getValueCount(attrName)) {
									for (int i = 0; i < listValues.size(); i++) {
										String value = (String) listValues.get(i);
										if (sysObject.findString(attrName, value) != i) {
											updateAttr = true;
											break;
										}
									}
								} else {
									// List values size is difference
									updateAttr = true;
								}
								if (updateAttr) {
									// List content has changed, update it
									saveNeeded = true;
									// Truncating from index 0 clears all values, so the attribute
									// ends up holding exactly the alias list in its order.
									sysObject.truncate(attrName, 0);
									LOG.debug("--- truncate {}", attrName);
									for (int i = 0; i < listValues.size(); i++) {
										sysObject.appendString(attrName, (String) listValues.get(i));
										LOG.debug("--- append {} = {}", attrName, listValues.get(i));
									}
								}
							}
							else {
								// A single-valued attribute is only set when it currently holds a
								// non-null value that differs from the alias value.
								String value = alias.getSingleValue();
								if (sysObject.getString(attrName) != null && !sysObject.getString(attrName).equals(value)) {
									sysObject.setString(attrName, value);
									LOG.debug("--- set {} = {}", attrName, value);
									saveNeeded = true;
								}
							}
						}
					}
					// Save only if flag is true.
					if (saveNeeded) {
						// After saving, the change is recorded in the audit trail under the
						// caller's display name. D2CoreMethod is then started for the object with
						// the caller's login and domain.
						LOG.debug("Object '{}' is updated. Save and audit.", sysObject.getObjectName());
						if (isCheckedOut) {
							adminSysObject.saveLock();
						} else {
							adminSysObject.save();
						}
						// Audit trail
						D2AuditConfig.apply(sysObject, "d2_properties_save", callerUserDisplayName, workflowConfig.getObjectName(), tracker.getWorkflow().getObjectName(), null, null, null);
						Map<String, Object> arguments = new HashMap<String, Object>();
						arguments.put("-id", sysObject.getObjectId());
						arguments.put("-caller_login", callerUserLogin);
						arguments.put("-caller_domain", callerUserDomain);
						D2Method.start(session, D2CoreMethod.class, Boolean.FALSE, arguments);
					} else {
						// A checked-out attachment is still saved with saveLock even when no
						// attribute changed.
						if (isCheckedOut) {
							adminSysObject.saveLock();
						}
						LOG.debug("Object '{}' is not updated. No save needed if the document is not checked out", sysObject.getObjectName());
					}
				}
			} else {
				LOG.info("Cannot extract attachments. Exit.");
			}

		}

	private void updatePseudoWorkitems(ID2cWorkflowTracker tracker) throws DfException
		{
			// For each running pseudo workitem, reconciles its pseudo queue items with its pseudo
			// user names. Users with both a queue item and a name are left as they are. Names
			// without a queue item get one. Unfinished queue items whose user is no longer named
			// are destroyed.
			IDfWorkflow workflow = tracker.getWorkflow();
			if (workflow != null) {
				List listPseudoWorkitems = D2Workitem.getPseudoRunningWorkitems(workflow);
				for (int i = 0; i < listPseudoWorkitems.size(); i++) {
					ID2Workitem workitem = (ID2Workitem) listPseudoWorkitems.get(i);
					LOG.debug("Workitem found : {}", workitem.getObjectId().getId());
					List removeUsers = new ArrayList();

					List queueItems = workitem.getPseudoQueueItems();
					LOG.debug("Found pseudo queue items linked to workitem : {}", Integer.valueOf(queueItems.size()));
					// addUsers is trimmed while the queue items are scanned, and usersInAlias is
					// only used for lookups, so what remains in addUsers are names that still lack
					// a queue item.
					List addUsers = workitem.getPseudoUsersNames();
					List<String> usersInAlias = workitem.getPseudoUsersNames();
					LOG.debug("List users in alias : {}", usersInAlias);

					for (int j = 0; j < queueItems.size(); j++) {
						IDfQueueItem queueUser = (IDfQueueItem) queueItems.get(j);
						LOG.debug("Queue items : id : {}, name = {} ", queueUser.getObjectId().getId(), queueUser.getName());
						LOG.trace(" Queue dump : {}", queueUser.dump());
						String user = queueUser.getName();
						if (usersInAlias.contains(user))
							addUsers.remove(user);
						else if (DfQueueItemEx.getRuntimeState(queueUser.getTaskState()) < DfQueueItemEx.getRuntimeState("finished"))// Remove unfinished queue items
							removeUsers.add(user);
					}
					for (int j = 0; j < addUsers.size(); j++) {
						LOG.debug("Create a pseudo queue item for workitem {} and user {}", workitem.getObjectId().getId(), addUsers.get(j));
						workitem.createPseudoQueueItem((String) addUsers.get(j));
					}
					for (int j = 0; j < removeUsers.size(); j++) {
						LOG.debug("Destroy pseudo queue item for workitem {} and user {}", workitem.getObjectId().getId(), removeUsers.get(j));
						workitem.destroyPseudoQueueItem((String) removeUsers.get(j));
					}
					// When only removals happened and no pending pseudo queue item is left, the
					// workitem is completed automatically instead of waiting on nobody.
					if(addUsers.size()==0 && removeUsers.size()>0){
						// Sometimes all users can be removed -> in this case automatically complete the activity
						if(workitem.getPseudoPendingQueueItems().size()==0){
							workitem.completePseudoAuto();
						}
					}
				}
			}
		}

	public static void main(String[] args) throws Throwable
		{
			// Command-line entry point: parses the arguments and hands them to D2Method.main.
			ArgumentParser argumentParser = new ArgumentParser(args);
			D2Method.main(argumentParser);
		}
}
