package com.emc.d2.api.workflows;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfActivity;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPackage;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.workflow.D2InboxManager;
import com.emc.d2.api.config.modules.workflow.D2WorkflowConfig;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2WFCompletePseudoWorkitemMethod;
import com.emc.d2.api.utils.DfcObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The Class D2Workitem.
 */
public class D2Workitem implements ID2Workitem {
    /** The Constant LOG. */
    private static final Logger LOG = C6Logger.getAPILogger(D2Workitem.class.getName());

    /** The m_workitem. */
    public IDfWorkitem m_workitem = null;

    /** The m_tracker. */
    public ID2cWorkflowTracker m_tracker = null;

    /** The m_queueitem. */
    public IDfQueueItem m_queueitem = null;

    /** The m_output activities */
    public IDfList m_outputs = null;

    /** Can select output value of last call */
    public boolean m_canSelectOutput = true;

    /** The mismatch retry max. */
    public static final int MISMATCH_RETRY_MAX = 5;

    /**
     * Instantiates a new d2 workitem.
     * 
     * @param workitem
     *            the workitem
     */
    private D2Workitem(IDfWorkitem workitem) {
        m_workitem = workitem;
    }

    /**
     * Gets the workflow tracker.
     * 
     * @return the workflow tracker
     * @throws DfException
     *             the df exception
     */
    @Override
    public ID2cWorkflowTracker getWorkflowTracker() throws DfException {
        // Lazy cache. A null result from the tracker lookup is not cached, so the lookup is tried
        // again on the next call.
        if (this.m_tracker == null) {
            this.m_tracker = D2cWorkflowTracker.getTrackerForWorkItem(this.m_workitem);
        }
        return this.m_tracker;
    }

    /**
     * Gets the workitem.
     * 
     * @return the workitem
     */
    @Override
    public IDfWorkitem getWorkitem() {
        return this.m_workitem;
    }

    /**
     * Get Master workitem for the workitem.
     * 
     * @return Master Workitem for the workitem
     * @throws DfException
     */
    @Override
    public ID2Workitem getMasterWorkitem() throws DfException {
        // The master is the workitem of the same workflow and activity whose performer is exactly
        // "d2_pseudo_user". The newest one comes first when there are several. Returns null when
        // none exists.
        IDfWorkitem workItem =
                (IDfWorkitem) (getSession().getObjectByQualification("dmi_workitem where " + "r_workflow_id ='"
                        + getWorkitem().getWorkflowId() + "'" + " and r_act_def_id=" + "'"
                        + getWorkitem().getActDefId() + "'" + " and " + "r_performer_name='"
                        + "d2_pseudo_user" + "'" + " order by "
                        + "r_creation_date desc"));
        if (workItem != null) {
            return getInstance(workItem);
        } else {
            return null;
        }
    }

    /**
     * Gets the queue item.
     * 
     * @return the queue item
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfQueueItem getQueueItem() throws DfException {
        IDfId queueId = getWorkitem().getQueueItemId();
        if ((queueId != null) && (!queueId.isNull())) {
            try {
                // When the queue item id is set but the object is missing, m_queueitem keeps its
                // earlier value, which is null if no earlier call found it.
                this.m_queueitem = (IDfQueueItem) getSession().getObject(queueId);
            } catch (DfIdNotFoundException e) {
                // queue item not found: ignored
            }
        } else {
            // A null or unset queue item id gives null without touching the cached m_queueitem.
            return null;
        }
        return this.m_queueitem;
    }

    /**
     * Gets the session.
     * 
     * @return the session
     */
    @Override
    public IDfSession getSession() {
        return getWorkitem().getSession();
    }

    /**
     * Gets the object id.
     * 
     * @return the object id
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfId getObjectId() throws DfException {
        return getWorkitem().getObjectId();
    }

    /**
     * Gets the d2wf config.
     * 
     * @return the d2wf config
     * @throws DfException
     *             the df exception
     */
    @Override
    public ID2WorkflowConfig getWorkflowConfig() throws DfException {
        ID2cWorkflowTracker tracker = getWorkflowTracker();
        if (tracker != null) {
            return tracker.getWorkflowConfig();
        }
        return null;
    }

    /**
     * Checks if is pseudo.
     * 
     * @return true, if is pseudo
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isPseudo() throws DfException {
        return isPseudo(null);
    }

    /**
     * Checks if is pseudo.
     * 
     * @param workflowConf
     *            the wf config, preloaded or not (passes D2WFConfig or null) .
     *            If not known here, will be loaded anyway
     * @return true, if is pseudo
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isPseudo(ID2WorkflowConfig workflowConf) throws DfException {
        StopWatch stopWatch = new StopWatch(true);
        boolean result = false;

        IDfQueueItem queueItem = this.getQueueItem();

        // A queue item whose name begins with "d2_pseudo_user" marks the workitem as pseudo
        // without loading any configuration. The workflow config is consulted only otherwise.
        if ((queueItem != null) && queueItem.getName().startsWith("d2_pseudo_user")) {
            result = true;
        } else {
            // A preloaded config passed in by the caller spares the lookup through the tracker.
            ID2WorkflowConfig workflowConfig = workflowConf;
            if (workflowConfig == null) {
                workflowConfig = this.getWorkflowConfig();
            }
            // check if simple pseudo activity (not pseudo user associated)
            result = (workflowConfig != null) && workflowConfig.isPseudoActivity(this.getActivity());
        }

        LOG.debug("D2Workitem::isPseudo {} total time: {}", Boolean.valueOf(result), stopWatch);

        return result;
    }

    /**
     * Checks if is sequential.
     * 
     * @return true, if is sequential
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isSequential() throws DfException {
        return D2WorkflowUtils.isSequentialActivity(this.getActivity());
    }

    @Override
    public boolean isDynamicSequential() throws DfException {
        return (getWorkflowConfig() != null) && getWorkflowConfig().isDynamicSequentialActivity(getActivity());
    }

    /**
     * Gets the alias name.
     * 
     * @return the alias name
     * @throws DfException
     *             the df exception
     */
    @Override
    public String getAliasName() throws DfException {
        String result = "";
        IDfActivity activity = getActivity();
        // An activity performer of the form "%alias" yields the alias name, for example
        // "%reviewers" gives "reviewers". Any other performer gives "", never null.
        if (activity.getPerformerName().startsWith("%")) {
            result = activity.getPerformerName().substring(1);
        }
        return result;
    }

    /**
     * Gets the pseudo users names.
     * 
     * @return the pseudo users names
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<String> getPseudoUsersNames() throws DfException {
        List<String> result = new ArrayList<String>();
        String aliasName = getAliasName();
        // An activity with no alias has no pseudo users to list, so the result is an empty list.
        if ((aliasName == null) || (aliasName.length() == 0)) {
            // this is a simple pseudo workitem with no alias defined
            return result;
        }
        ID2cWorkflowTracker tracker = getWorkflowTracker();
        D2WorkflowAliasValue aliasValue = tracker.getTrackerAlias(aliasName);
        result = aliasValue.getListValues();
        return result;
    }

    /**
     * Gets the d2 workitem.
     * 
     * @param workitem
     *            the workitem
     * @return the instance
     */
    public static ID2Workitem getInstance(IDfWorkitem workitem) {
        return new D2Workitem(workitem);
    }

    /**
     * Gets the d2 workitem.
     * 
     * @param queueItem
     *            the queue item
     * @return the instance
     * @throws DfException
     */
    public static ID2Workitem getInstance(IDfQueueItem queueItem) throws DfException {
        if (queueItem == null) {
            return null;
        }
        IDfWorkitem workitem = queueItem.getWorkitem();
        return getInstance(workitem);
    }

    /**
     * Gets the packaged sys objects.
     * 
     * @return the packaged sys objects
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<IDfSysObject> getPackagedSysObjects() throws DfException {
        return getPackagedSysObjects(null);
    }

    /**
     * Gets the packaged sys objects.
     * 
     * @param tracker
     *            the tracker
     * @return the packaged sys objects
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<IDfSysObject> getPackagedSysObjects(ID2cWorkflowTracker tracker) throws DfException {
        return D2WorkflowUtils.getPackagedSysObjects(this.getWorkitem(), tracker);
    }

    /**
     * Gets the pack ids.
     * 
     * @return the pack ids
     * @throws DfException
     */
    @Override
    public List<IDfId> getPackIDs() throws DfException {
        return D2WorkflowUtils.getPackIDs(this.getWorkitem());
    }

    /**
     * Gets the pseudo queue items for a specific user.
     * 
     * @param user
     *            the user
     * @return the pseudo queue item
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<IDfQueueItem> getPseudoQueueItems(String user) throws DfException {
        List<IDfQueueItem> result = new ArrayList<IDfQueueItem>();
        // A null or empty user means the session's login user. Only items named for that user with
        // an empty dequeued_by, meaning not yet taken, are returned.
        if ((user == null) || (user.length() == 0)) {
            user = getSession().getLoginUserName();
        }
        IDfCollection col = getWorkitem().getChildRelatives("D2_PSEUDO_QUEUE_ITEM");

        try {
            while (col.next()) {
                try {
                    IDfQueueItem queueItem =
                            (IDfQueueItem) getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
                    if (queueItem.getName().equals(user) && (queueItem.getDequeuedBy().length() == 0)) {
                        result.add(queueItem);
                    }
                } catch (DfIdNotFoundException e) {
                    //if not found accept and go to next element
                    LOG.debug("Relation points to missing queue item {}", col.getId(DfDocbaseConstants.CHILD_ID).getId());
                }
            }
        } catch (DfException de) {
            throw de;
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * Gets the pseudo queue items.
     * 
     * @return the pseudo queue items
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<IDfQueueItem> getPseudoQueueItems() throws DfException {
        List<IDfQueueItem> result = new ArrayList<IDfQueueItem>();
        IDfCollection col = getWorkitem().getChildRelatives("D2_PSEUDO_QUEUE_ITEM");

        try {
            while (col.next()) {
                try {
                    IDfQueueItem queueItem =
                            (IDfQueueItem) getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
                    result.add(queueItem);

                } catch (DfIdNotFoundException e) {
                    LOG.info("DfIdNotFoundException.. do nothing");
                    // relation points to a missing queue  Item
                } catch (DfException dfe) {
                    String message = dfe.getMessage();
                    LOG.error("Exception Message -  " + message);
                    if ((message != null) && message.contains("DM_API_E_BADID")) {
                        continue;
                    } else {
                        throw dfe;
                    }
                }
            }
        } catch (DfException de) {
            throw de;
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    @Override
    public List<IDfQueueItem> getPseudoPendingQueueItems() throws DfException {
        List<IDfQueueItem> result = new ArrayList<IDfQueueItem>();
        List<IDfQueueItem> queueItems = getPseudoQueueItems();
        for (int i = 0; i < queueItems.size(); i++) {
            IDfQueueItem queueItem = queueItems.get(i);
            // Pending means not finished, not dequeued, and pointing at an item. A null item_id is
            // left out.
            if (!queueItem.getTaskState().equals("finished")
                    && (queueItem.getDequeuedBy().length() == 0)) {
                // ignore null queue items
                if (queueItem.getItemId().isNull()) {
                    LOG.info("null queue item, ignore");
                } else {
                    result.add(queueItem);
                }
            }
        }
        return result;
    }

    @Override
    public List<IDfQueueItem> getPseudoFinishedQueueItems() throws DfException {
        List<IDfQueueItem> result = new ArrayList<IDfQueueItem>();
        List<IDfQueueItem> queueItems = getPseudoQueueItems();
        for (int i = 0; i < queueItems.size(); i++) {
            IDfQueueItem queueItem = queueItems.get(i);
            // Only the task state is checked here. Dequeued items count as finished when their
            // state says so.
            if (queueItem.getTaskState().equals("finished")) {
                result.add(queueItem);
            }
        }
        return result;
    }

    /**
     * Gets the pseudo queue item.
     * 
     * @param user
     *            the user
     * @return the pseudo queue item
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfQueueItem getPseudoQueueItem(String user) throws DfException {
        IDfQueueItem result = null;
        if ((user == null) || (user.length() == 0)) {
            user = getSession().getLoginUserName();
        }
        IDfCollection col = getWorkitem().getChildRelatives("D2_PSEUDO_QUEUE_ITEM");
        try {
            while (col.next()) {
                try {
                    IDfQueueItem queueItem =
                            (IDfQueueItem) getSession().getObject(col.getId(DfDocbaseConstants.CHILD_ID));
                    // The first open item named for the user wins, and the loop stops there. The
                    // result is null when there is none.
                    if (queueItem.getName().equals(user) && (queueItem.getDequeuedBy().length() == 0)) {
                        result = queueItem;
                        break;
                    }
                } catch (DfIdNotFoundException e) {
                    LOG.debug("Relation D2_PSEUDO_QUEUE_ITEM from {} points to missing queue item {}",
                            col.getId(DfDocbaseConstants.CHILD_ID).getId(),
                            col.getId(DfDocbaseConstants.CHILD_ID).getId());
                }
            }
        } catch (DfException de) {
            throw de;
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * Creates the pseudo queue item.
     * 
     * @param user
     *            the user
     * @return the pseudo queue item
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfQueueItem createPseudoQueueItem(String user) throws DfException {
        IDfQueueItem result = null;
        IDfId queueId =
                DfUserUtil.sendNotification(getSession(), getWorkitem().getObjectId().getId(), getWorkitem()
                        .getDueDate(), user, "d2_startedpseudoworkitem",
                        "D2_PSEUDO", 0, true);
        // Null when the notification produced no queue item or the created item cannot be loaded.
        if ((queueId != null) && (!queueId.isNull())) {
            try {
                result = (IDfQueueItem) getSession().getObject(queueId);
            } catch (DfIdNotFoundException e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Adds the pseudo workitem.
     * 
     * @param queueItem
     *            the queue item
     * @param event
     *            the event to set on the queue item
     * @throws DfException
     *             the df exception
     */
    @Override
    public synchronized void addPseudoWorkitem(IDfQueueItem queueItem, String event) throws DfException {
        // if a workitem exist for the queueItem then return
        List<IDfQueueItem> queueItems = getPseudoQueueItems();
        // A queue item already related to this workitem is not added twice. Delegated items skip
        // this check, since delegateTask has already related them.
        for (int i = 0; i < queueItems.size(); i++) {
            IDfQueueItem item = queueItems.get(i);
            if ((item.getObjectId().equals(queueItem.getObjectId()))
                    && !queueItem.getEvent().equals("d2_delegatedpseudoworkitem")) {
                LOG.debug("Pseudo QueueItem already exist, RETURN.");
                return;
            }
        }
        // Refetch the master workitem so that the relation and the master queue item id read below
        // come from its stored version, not a stale cached copy.
        getWorkitem().fetch(null);

        // Delegated queue items get no new relation here, because delegateTask adds the
        // D2_PSEUDO_QUEUE_ITEM relation itself.
        if (!queueItem.getEvent().equals("d2_delegatedpseudoworkitem")) {
            LOG.debug("Create relation between Master Workitem and pseudo queueItem.");
            IDfRelation relation =
                    getWorkitem().addChildRelative("D2_PSEUDO_QUEUE_ITEM", queueItem.getObjectId(),
                            null, true, null);
            LOG.debug("Relation Id : {}", relation.getObjectId());
        }

        IDfQueueItem masterItem = getQueueItem();

        // create and save queueItem contents
        saveQueueItem(queueItem, masterItem, event);
        // audit

        ID2cWorkflowTracker tracker = getWorkflowTracker();
        if (tracker != null) {
            IDfActivity activity = getActivity();
            ID2WorkflowConfig config = tracker.getWorkflowConfig();
            List<IDfSysObject> sysObjPackage = tracker.getAttachments(getWorkitem());
            // The audit entry is written only when a tracker exists and the workitem has
            // attachments. The label falls back to the activity object name when the evaluated
            // "task_subject" label is empty.
            if (sysObjPackage.size() != 0) {
                // compute activity name
                String activityName =
                        config.getEvalLabelForActivity(activity.getObjectName(),
                                "task_subject", sysObjPackage);

                if (activityName.length() == 0) {
                    activityName = activity.getObjectName();
                }
                DfAuditTrailEx.create(tracker, "d2_workflow_added_pseudo_task", queueItem.getName(), activityName, null,
                        null, null, null, null, activity.getObjectName());
            }
        }
    }

    /**
     * Copies the master queue item values onto the queueItem and saves it.
     * 
     * @param queueItem
     *            the queue item
     * @param masterItem
     *            the master queue item
     * @param event
     *            The event value to set on the queueItem
     * @return true, if save was successful
     * @throws DfException
     *             the df exception in case of unhandled error (pass-through)
     */
    private boolean saveQueueItem(IDfQueueItem queueItem, IDfQueueItem masterItem, String event) throws DfException {
        boolean success = false;

        // retry to save if error
        for (int iRetry = 1; (iRetry <= MISMATCH_RETRY_MAX) && (!success); iRetry++) {
            try {
                // if no errors then consider as saved
                success = true;
                if (iRetry > 1) {
                    LOG.info("Failed to save the queueItem. Retrying to save the queueItem.");
                }
                queueItem.setString("event", event);
                queueItem.setString("item_type", masterItem.getItemType());
                queueItem.setString("router_id", masterItem.getRouterId().getId());
                queueItem.setString("supervisor_name", masterItem.getSupervisorName());
                queueItem.setString("task_name", masterItem.getTaskName());
                queueItem.setString("task_number", masterItem.getTaskNumber());
                queueItem.setString("task_type", "D2_PSEUDO");
                queueItem.setString("task_subject", masterItem.getTaskSubject());
                // Every copied item starts dormant with task type D2_PSEUDO, whatever the master's
                // own state and type are.
                queueItem.setString("task_state", "dormant");
                // sent_by is not copied for delegated workitems
                if (!"dm_delegatedworkitem".equals(event)) {
                    queueItem.setString("sent_by", masterItem.getSentBy());
                }
                // A null due date on the master is not copied, so the item keeps whatever due date
                // it already had.
                if (!masterItem.getDueDate().isNullDate()) {
                    queueItem.setTime("due_date", masterItem.getDueDate());
                }
                queueItem.save();
            } catch (DfException e) {
                // if we are in concurrent access
                if ((e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") == -1)
                        && (e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") == -1)) {
                    throw e;
                }
                // else retry
                success = false;
                if (iRetry >= MISMATCH_RETRY_MAX) {
                    // before failing, log it
                    LOG.error("Concurrent access problem detected during save. Max number of attempts reached. Save failed.");
                    // rethrow exception at the end
                    throw e;
                }
                LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(iRetry));
                // fetch to get a more recent version
                try {
                    // Refetch so the next attempt writes over the stored version. A fetch failure
                    // is only logged and the next attempt goes ahead anyway.
                    queueItem.fetch(null);
                } catch (DfException e1) {
                    // ignore this one (probably if object doesn't exist anymore
                    LOG.info("Error during fetch: {}", e1);
                }
            }
        }
        return success;
    }

    /**
     * Gets the pseudo first output workitem.
     * 
     * @return the first pseudo output workitem
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfWorkitem getPseudoFirstOutputWorkitem() throws DfException {
        // Same criteria as getPseudoAllOutputWorkitems, but returns only the first matching
        // workitem, or null when none match.
        return (IDfWorkitem) getSession().getObjectByQualification(
                "dmi_workitem where r_workflow_id='" + getWorkitem().getWorkflowId()
                        + "' and " + "r_act_def_id" + "='" + getWorkitem().getActDefId() + "' and "
                        + "r_performer_name" + " like '"
                        + "d2_pseudo_user" + "_%' and "
                        + "r_runtime_state" + "<=" + DfQueueItemEx.WI_STATE_ACQUIRED.toString());
    }

    /**
     * Gets the pseudo all output workitems.
     * 
     * @return the pseudo output workitems
     * @throws DfException
     *             the df exception
     */
    @Override
    public List<IDfWorkitem> getPseudoAllOutputWorkitems() throws DfException {
        List<IDfWorkitem> result = new ArrayList<IDfWorkitem>();
        StringBuffer dql = new StringBuffer(128);

        dql.append("select ").append("r_object_id").append(" from ")
                .append("dmi_workitem");
        dql.append(" where ").append("r_workflow_id").append("='")
                .append(getWorkitem().getWorkflowId()).append("' and ");
        dql.append("r_act_def_id").append("='")
                .append(getWorkitem().getActDefId()).append("' and ");
        // In DQL LIKE, "_" matches one character, so 'd2_pseudo_user_%' needs at least one
        // character after the prefix. The master performer, exactly "d2_pseudo_user", never
        // matches, while a name such as "d2_pseudo_user1" does.
        dql.append("r_performer_name").append(" like '")
                .append("d2_pseudo_user").append("_%' and ");
        dql.append("r_runtime_state").append("<=")
                .append(DfQueueItemEx.WI_STATE_ACQUIRED.toString());

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                try {
                    IDfWorkitem workitem =
                            (IDfWorkitem) getSession().getObject(col.getId("r_object_id"));
                    result.add(workitem);
                } catch (DfIdNotFoundException e) {
                    // do nothing
                }
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * Acquire workitem/queue item.
     * 
     * @param user
     *            the user
     * @throws DfException
     *             the df exception
     */
    @Override
    public void acquire(String user) throws DfException {
        acquire(user, null);
    }

    /**
     * Acquire workitem/queue item.
     * 
     * @param user
     *            the user
     * @param pseudoQueueItem
     *            the pseudoQueueItem (can be null)
     * @throws DfException
     *             the df exception
     */
    @Override
    public void acquire(String user, IDfQueueItem pseudoQueueItem) throws DfException {
        if (isPseudo()) {
            if ((user == null) || (user.length() == 0)) {
                user = getSession().getLoginUserName();
            }
            IDfQueueItem queueItem = pseudoQueueItem;
            if (queueItem == null) {
                LOG.debug("Search pseudo queue item from user and workitem : {} / {}", user, getObjectId().getId());
                queueItem = getPseudoQueueItem(user);
            }
            if (queueItem != null) {
                LOG.debug("Trying to acquire with queue item : {}", queueItem.getObjectId().getId());
                IDfUser currentUser = getSession().getUser(null);
                // check if we are in admin case (do the job on behalf)
                if (!user.equals(currentUser.getUserName()) && !currentUser.isSuperUser()
                        && getWorkflow().getSupervisorName().equals(currentUser.getUserName())) {
                    // it is handled by admin, do the job for the user
                    IDfSession adminSession = null;
                    try {
                        adminSession = D2Session.getAdminSession(getSession(), false);
                        IDfQueueItem queueItemAdmin =
                                (IDfQueueItem) adminSession.getObject(queueItem.getObjectId());
                        queueItemAdmin.setString("task_state", "acquired");
                        queueItemAdmin.save();
                    } finally {
                        if (adminSession != null) {
                            IDfSessionManager adminSessionManager = adminSession.getSessionManager();
                            if (null != adminSessionManager) {
                                adminSessionManager.release(adminSession);
                            }
                        }
                        // Runs whether or not the admin save succeeded, so the caller's copy is
                        // reloaded after the admin session wrote to it.
                        queueItem.fetch(null);
                    }
                } else {
                    queueItem.setString("task_state", "acquired");
                    queueItem.save();
                }
            }
        } else {
            // A non-pseudo workitem is acquired directly. The user argument is not used on this
            // path.
            getWorkitem().acquire();
        }
    }

    /**
     * Signoff.
     * 
     * @param user
     *            the user
     * @param userLogin
     *            the user login
     * @param os_password
     *            the os_password
     * @param reason
     *            the reason
     * @throws DfException
     *             the df exception
     */
    @Override
    public void signoff(String user, String userLogin, String os_password, String reason) throws DfException {
        if (isPseudo()) {
            if ((user == null) || (user.length() == 0)) {
                user = getSession().getLoginUserName();
            }
            IDfQueueItem queueItem = getPseudoQueueItem(user);
            if (queueItem != null) {
                // The pseudo item is marked acquired and the sign-off is audited before the single
                // save. When the user has no open pseudo item, nothing is signed off.
                queueItem.setString("task_state", "acquired");

                DfcObjectUtils.auditSignOff(queueItem, userLogin, os_password, reason, true,
                        "d2_workflow_signoff_failure");
                queueItem.save();
            }
        } else {
            DfcObjectUtils.auditSignOff(getWorkitem(), userLogin, os_password, reason, true,
                    "d2_workflow_signoff_failure");
        }

    }

    /**
     * Gets the package.
     * 
     * @param packageId
     *            the package id
     * @return the package
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfPackage getPackage(IDfId packageId) throws DfException {
        return getWorkitem().getPackage(packageId);
    }

    /**
     * add pseudo completed outputs. Call when activity is completed.
     * 
     * @param activities
     *            the completed output activities
     * @throws DfException
     */
    @Override
    public void addPseudoCompletedOutputs(IDfList activities) throws DfException {
        // One D2_PSEUDO_WORKITEM_OUTPUT relation is added per activity, and repeated calls can
        // relate the same activity again. A null or empty list adds nothing.
        if ((activities != null) && (activities.getCount() != 0)) {
            for (int i = 0; i < activities.getCount(); i++) {
                IDfActivity activity = (IDfActivity) activities.get(i);
                IDfRelation relation =
                        getWorkitem().addChildRelative("D2_PSEUDO_WORKITEM_OUTPUT",
                                activity.getObjectId(), null, true, null);
                relation.save();
            }
        }
    }

    /**
     * get pseudo completed outputs.
     * 
     * @return the completed output activities
     * @throws DfException
     */
    @Override
    public IDfList getPseudoCompletedOutputs() throws DfException {
        IDfList result = new DfList();
        List<IDfId> ids = new ArrayList<IDfId>();
        IDfCollection col = getWorkitem().getChildRelatives("D2_PSEUDO_WORKITEM_OUTPUT");
        try {
            while (col.next()) {
                IDfId activityId = col.getId(DfDocbaseConstants.CHILD_ID);
                // Duplicate relations to the same activity collapse to one entry, kept in
                // first-seen order. The collection is closed before the activities are loaded.
                if (!ids.contains(activityId)) {
                    ids.add(activityId);
                }
            }
        } catch (DfException de) {
            throw de;
        } finally {
            if (col != null) {
                col.close();
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            try {
                // Activities that no longer exist are dropped from the result.
                result.append(getSession().getObject(ids.get(i)));
            } catch (DfIdNotFoundException e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Complete. A pseudo queue item is completed through the
     * D2WFCompletePseudoWorkitemMethod method.
     * 
     * @param queueItem
     *            the pseudo queueItem
     * @throws DfException
     *             the df exception
     */
    @Override
    public void complete(IDfQueueItem queueItem) throws DfException {
        // A pseudo workitem is completed by the D2WFCompletePseudoWorkitemMethod server method.
        // Only the names of the chosen output activities and the m_canSelectOutput flag are passed
        // to it.
        if ((queueItem != null) && isPseudo()) {
            // handle special case for pseudo queueItem
            List<String> outputActNames = new ArrayList<String>();
            if ((m_outputs != null) && (m_outputs.getCount() > 0)) {
                for (int i = 0; i < m_outputs.getCount(); i++) {
                    outputActNames.add(((IDfActivity) m_outputs.get(i)).getObjectName());
                }
            }

            // completePseudoWorkItem method
            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("-id", queueItem.getObjectId());
            arguments.put(D2WFCompletePseudoWorkitemMethod.ARG_OUTPUT_ACTIVITIES, outputActNames);
            arguments.put(D2WFCompletePseudoWorkitemMethod.ARG_CAN_SELECT_OUTPUT, m_canSelectOutput);
            D2Method.startWithCallerInfo(getSession(), D2WFCompletePseudoWorkitemMethod.class, Boolean.FALSE,
                    arguments);
            // Reload the queue item after the method ran, so the caller sees the changes it made.
            queueItem.fetch(null);

        } else {
            // Outputs chosen with setOutputByActivities are applied only when the user may select
            // them. Otherwise the workitem completes with its default output.
            if ((m_outputs != null) && (m_outputs.getCount() > 0) && m_canSelectOutput) {
                this.getWorkitem().setOutputByActivities(m_outputs);
            }
            this.getWorkitem().complete();
        }
    }

    /**
     * Delegate task.
     * 
     * @param user
     *            the user
     * @param toUser
     *            the to user
     * @return true, if successful
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean delegateTask(String user, String toUser) throws DfException {
        // True when a queue item id came back, which for a non-pseudo workitem is always the case
        // because DF_NULLID is returned.
        IDfId notificationId = delegateTask(user, toUser, null);
        return notificationId != null;
    }

    /**
     * Delegate task.
     * 
     * @param user
     *            the user
     * @param toUser
     *            the to user
     * @param pseudoQueueItem
     *            the pseudoQueueItem (can be null)
     * @return the delegated queue item id
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfId delegateTask(String user, String toUser, IDfQueueItem pseudoQueueItem) throws DfException {
        IDfId resultId = null;

        LOG.debug("Delegating {} -> {} ", user, toUser);

        if (isPseudo()) {
            LOG.debug("Pseudo workitem detected");
            if ((user == null) || (user.length() == 0)) {
                user = getSession().getLoginUserName();
            }
            IDfQueueItem queueItem = pseudoQueueItem;
            if (queueItem == null) {
                queueItem = getPseudoQueueItem(user);
            }
            if (queueItem == null) {
                LOG.debug("Queue item is NULL, not possible to delegate : {} -> {}", user, toUser);
                return null;
            }
            LOG.debug("Pseudo queue item found : {}", queueItem.getObjectId().getId());
            LOG.trace("Queue item dump : {}", queueItem.dump());

            // create a new pseudo queue item for the delegate
            IDfId delegatedQueueId =
                    DfUserUtil.sendNotification(getSession(), getWorkitem().getObjectId().getId(), toUser,
                            "d2_delegatedpseudoworkitem", "D2_PSEUDO",
                            0, true);
            resultId = delegatedQueueId;
            // The new relation is added before the old one is removed, so the workitem keeps a
            // pseudo queue item relation throughout the switch.
            IDfRelation rel =
                    getWorkitem().addChildRelative("D2_PSEUDO_QUEUE_ITEM", delegatedQueueId, null,
                            true, null);
            LOG.debug("Created relation {} : {} (from : {} to : {})", new Object[] {rel.getRelationName(),
                            rel.getObjectId().getId(), rel.getParentId().getId(), rel.getChildId().getId()});
            // Removing preceding relation
            LOG.debug("Removing preceding relation to queue item : {}", queueItem.getObjectId());
            getWorkitem().removeChildRelative("D2_PSEUDO_QUEUE_ITEM", queueItem.getObjectId(), null);

            // finish queue item
            IDfUser currentUser = getSession().getUser(null);

            IDfSession adminSession = null;
            // sent_by is set through an admin session to the delegating login user. Any failure
            // here is only logged, and delegation goes on to finish the old item.
            adminSession = D2Session.getAdminSession(this.getSession(), false);
            IDfQueueItem newQueueItem = null;
            try {
                newQueueItem = (IDfQueueItem) adminSession.getObject(resultId);
                newQueueItem.setString("sent_by", this.getSession().getLoginUserName());
                newQueueItem.save();
                LOG.debug("newQueueItem is " + newQueueItem.getObjectId());
                LOG.debug("newQueueItem sent_by " + this.getSession().getLoginUserName());
            } catch (Exception e) {
                LOG.debug("Exception occured while saving " + e);
            } finally {
                if (adminSession != null) {
                    IDfSessionManager adminSessionManager = adminSession.getSessionManager();
                    if (null != adminSessionManager) {
                        adminSessionManager.release(adminSession);
                    }
                    LOG.debug("Released the admin session");
                }
            }

            // Supervisor case: the caller is neither the named user nor a superuser but supervises
            // the workflow. The old item is then finished through an admin session on the user's
            // behalf.
            if (!user.equals(currentUser.getUserName()) && !currentUser.isSuperUser()
                    && getWorkflow().getSupervisorName().equals(currentUser.getUserName())) {
                // admin case
                try {
                    adminSession = D2Session.getAdminSession(getSession(), false);
                    IDfQueueItem queueItemAdmin =
                            (IDfQueueItem) adminSession.getObject(queueItem.getObjectId());

                    queueItemAdmin.setString("task_state", "finished");
                    queueItemAdmin.setString("dequeued_by", user);
                    queueItemAdmin.setTime("dequeued_date", new DfTime());
                    queueItemAdmin.save();
                } finally {
                    if (adminSession != null) {
                        IDfSessionManager adminSessionManager = adminSession.getSessionManager();
                        if (null != adminSessionManager) {
                            adminSessionManager.release(adminSession);
                        }
                    }
                    // Refetch after the admin save so the caller's copy of the queue item reflects
                    // the finished state.
                    queueItem.fetch(null);
                }
            } else {
                // regular user case
                queueItem.setString("task_state", "finished");
                queueItem.setString("dequeued_by", user);
                queueItem.setTime("dequeued_date", new DfTime());
                queueItem.save();
            }
        } else {
            // delegate master workitem
            getWorkitem().delegateTask(toUser);
            // DF_NULLID rather than null, so the boolean overload reports success for a delegated
            // master workitem.
            resultId = DfId.DF_NULLID;
        }

        return resultId;
    }

    /**
     * Update newly assigned task with distinct label.
     * 
     * @param session
     * @param toUser
     * @throws DfException
     */
    private void updateTaskLabel(IDfSession session, String toUser) throws DfException {
        // get the latest queue item created for that workitem and that event

        StringBuilder dqlQualif = new StringBuilder("dmi_queue_item where ");
        dqlQualif.append("item_id");
        dqlQualif.append("='");
        dqlQualif.append(getWorkitem().getObjectId());
        dqlQualif.append("' and ");
        dqlQualif.append("event");
        dqlQualif.append("='");
        dqlQualif.append("dm_delegatedworkitem");
        dqlQualif.append("' and ");
        dqlQualif.append("name");
        dqlQualif.append("='");
        dqlQualif.append(StringUtil.escapeQuote(toUser));
        dqlQualif.append("' order by ");
        dqlQualif.append("date_sent");
        dqlQualif.append(" DESC");

        IDfQueueItem queueItem =
                (IDfQueueItem) session.getObjectByQualification(dqlQualif.toString());
        if (queueItem != null) {
            // A computed marker equal to ATTR_COMPUTED_VALUE is cleared and saved before the label
            // is checked.
            if (queueItem.getString(D2InboxManager.ATTR_COMPUTED).equals(D2InboxManager.ATTR_COMPUTED_VALUE)) {
                queueItem.setString(D2InboxManager.ATTR_COMPUTED, "");
                queueItem.save();
            }
            String subject = queueItem.getString("task_subject");
            // re-evaluate task label if label not set or computing failure
            // during creation
            if ((subject.length() == 0) || subject.contains("$value(") || subject.contains("$alias(")) {
                D2WorkflowConfig.updateSingleTaskLabel(queueItem, this);
            }
        }
    }

    /**
     * Gets the activity.
     * 
     * @return the activity
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfActivity getActivity() throws DfException {
        return this.getWorkitem().getActivity();
    }

    /**
     * Gets the forward activities.
     * 
     * @return the forward activities
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfList getForwardActivities() throws DfException {
        IDfActivity activity = this.getActivity();
        // sequential activity with remaining performers: forward to itself
        if (D2WorkflowUtils.isSequentialActivity(activity)
                && !D2WorkflowUtils.isLastSequentialPerformerForActivity(this.getWorkflow(), activity, null)) {
            IDfList listforwardAct = new DfList();
            listforwardAct.append(activity);
            return listforwardAct;
        } else {
            // else go to normal computation of forward activities
            return this.getWorkitem().getForwardActivities();
        }
    }

    /**
     * Gets the missing output packages.
     * 
     * @return the missing output packages
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfCollection getMissingOutputPackages() throws DfException {
        return this.getWorkitem().getMissingOutputPackages();
    }

    /**
     * Gets the reject activities.
     * 
     * @return the reject activities
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfList getRejectActivities() throws DfException {
        return this.getWorkitem().getRejectActivities();
    }

    /**
     * Gets the workflow id.
     * 
     * @return the workflow id
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfId getWorkflowId() throws DfException {
        return this.getWorkitem().getWorkflowId();
    }

    /**
     * Gets the workflow.
     * 
     * @return the workflow
     * @throws DfException
     *             the df exception
     */
    @Override
    public IDfWorkflow getWorkflow() throws DfException {
        IDfWorkflow result = null;
        try {
            // Any DfException, not only a missing object, makes this return null.
            result = (IDfWorkflow) getSession().getObject(getWorkflowId());
        } catch (DfException e) {
            // do nothing
        }
        return result;
    }

    /**
     * Checks if is delegatable.
     * 
     * @return true, if is delegatable
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isDelegatable() throws DfException {
        return this.getWorkitem().isDelegatable();
    }

    /**
     * Checks if is repeatable.
     * 
     * @return true, if is repeatable
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isRepeatable() throws DfException {
        return this.getWorkitem().isRepeatable();
    }

    /**
     * Checks if is sign off required.
     * 
     * @return true, if is sign off required
     * @throws DfException
     *             the df exception
     */
    @Override
    public boolean isSignOffRequired() throws DfException {
        return this.getWorkitem().isSignOffRequired();
    }

    /**
     * Sets the output by activities.
     * 
     * @param activities
     *            the new output by activities
     * @throws DfException
     *             the df exception
     */
    @Override
    public void setOutputByActivities(IDfList activities) throws DfException {
        // The list is only stored here. It takes effect in complete().
        m_outputs = activities;
    }

    /**
     * Get runtime state for either pseudo workitem or workitem
     * 
     * @param user
     * @return
     * @throws DfException
     */
    @Override
    public int getRuntimeState(String user) throws DfException {
        int result = 0;
        if (this.isPseudo()) {
            if ((user == null) || (user.length() == 0)) {
                user = getSession().getLoginUserName();
            }
            // The pseudo runtime state comes from the user's own open queue item. It is 0 when
            // that user has none.
            IDfQueueItem queueItem = this.getPseudoQueueItem(user);
            if (queueItem != null) {
                result = DfQueueItemEx.getRuntimeState(queueItem.getTaskState());
            }
        } else {
            // get runtime state from master workitem
            result = this.getWorkitem().getRuntimeState();
        }
        return result;
    }

    /**
     * Get workitem performer name.
     * 
     * @return
     * @throws DfException
     */
    @Override
    public String getPerformerName() throws DfException {
        return this.getWorkitem().getPerformerName();
    }

    public static List<ID2Workitem> getPseudoRunningWorkitems(IDfWorkflow workflow) throws DfException {
        List<ID2Workitem> result = new ArrayList<ID2Workitem>();
        IDfSession session = workflow.getSession();
        StringBuffer dql = new StringBuffer(128);

        dql.append("select ").append("r_object_id").append(" from ")
                .append("dmi_workitem");
        dql.append(" where ").append("r_workflow_id").append("='")
                .append(workflow.getObjectId().getId()).append("' and ");
        // Strictly below the finished runtime state, so finished masters are left out.
        dql.append("r_runtime_state").append("<")
                .append(DfQueueItemEx.getRuntimeState("finished")).append(" and ");
        // Exact match, unlike the LIKE patterns above, so only the master pseudo workitems are
        // returned, not their per-user output workitems.
        dql.append("r_performer_name").append("='")
                .append("d2_pseudo_user").append("'");

        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                try {
                    result.add(getInstance((IDfWorkitem) session.getObject(col
                            .getId("r_object_id"))));
                } catch (DfIdNotFoundException e) {
                    LOG.error("{}", e);
                }
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    @Override
    public IDfQueueItem destroyPseudoQueueItem(String user) throws DfException {
        // The audit entry reads the queue item's name, so it is written before the item is
        // destroyed. The method always returns null.
        IDfQueueItem queueItem = this.getPseudoQueueItem(user);
        // audit the removal, then destroy the pseudo queue item
        ID2cWorkflowTracker tracker = getWorkflowTracker();
        if (tracker != null && queueItem != null) {
            IDfActivity activity = getActivity();
            ID2WorkflowConfig config = tracker.getWorkflowConfig();
            List<IDfSysObject> sysObjPackage = tracker.getAttachments(getWorkitem());
            if (sysObjPackage.size() != 0) {
                // compute activity name
                String activityName =
                        config.getEvalLabelForActivity(activity.getObjectName(),
                                "task_subject", sysObjPackage);
                if (activityName.length() == 0) {
                    activityName = activity.getObjectName();
                }
                DfAuditTrailEx.create(tracker, "d2_workflow_removed_pseudo_task", queueItem.getName(), activityName,
                        null, null, null, null, null, activity.getObjectName());
            }
        }
        if (queueItem != null) {
            queueItem.destroy();
        }
        return null;
    }

    /**
     * Gets the first forward activity, or the first reject activity if there
     * is no forward one.
     */
    private IDfList getPseudoDefaultOutputs() throws DfException {
        // Returns one activity: the first forward activity, or else the first reject activity.
        IDfList result = new DfList();
        IDfList forwards = getForwardActivities();
        if ((forwards != null) && (forwards.getCount() > 0)) {
            result.append(forwards.get(0));
        } else {
            result.append(getRejectActivities().get(0));
        }
        return result;
    }

    @Override
    public void completePseudoAuto() throws DfException {
        if (isPseudo()) {
            Map<String, Object> arguments = new HashMap<String, Object>();
            // The master workitem's queue item id is passed together with the auto-complete flag.
            // No output activities are sent.
            arguments.put("-id", this.getQueueItem().getObjectId());
            arguments.put(D2WFCompletePseudoWorkitemMethod.ARG_COMPLETE_AUTO, true);
            D2Method.startWithCallerInfo(getSession(), D2WFCompletePseudoWorkitemMethod.class, Boolean.FALSE,
                    arguments);
        }
    }

    /**
     * Get user queue items for current workflow
     * 
     * @return list of user queue items
     * @throws DfException
     */
    @Override
    public List<IDfQueueItem> getUserQueueItems() throws DfException {
        List<IDfQueueItem> result = new ArrayList<IDfQueueItem>();
        // For a pseudo workitem only the current login user's open pseudo item is returned.
        // Otherwise the unread queue items of every workitem of the same workflow and activity are
        // returned.
        if (isPseudo()) {
            IDfQueueItem queueItem = getPseudoQueueItem(null);
            if (queueItem != null) {
                result.add(queueItem);
            }
        } else {
            IDfSession session = getSession();
            StringBuffer dql = new StringBuffer(128);

            dql.append("select r_queue_item_id from dmi_workitem,dmi_queue_item where ");
            dql.append("r_workflow_id").append("='")
                    .append(getWorkflowId());
            dql.append("' and r_act_def_id='")
                    .append(getActivity().getObjectId());
            dql.append("' and r_queue_item_id=dmi_queue_item.r_object_id and dmi_queue_item.read_flag=false");
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                query.setDQL(dql.toString());
                col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    try {
                        IDfQueueItem queueItem =
                                (IDfQueueItem) session.getObject(col.getId("r_queue_item_id"));
                        if (queueItem != null) {
                            result.add(queueItem);
                        }
                    } catch (DfIdNotFoundException e) {
                        // skip unfound object
                    }
                }
            } finally {
                if (col != null) {
                    col.close();
                }
            }

        }
        return result;
    }

    /**
     * Complete pending Queue Items on Completion of
     * dm_PseudoCompletedWorkItem
     * 
     * @throws DfException
     */
    @Override
    public void completeQueueItemOnDmPseudoCompletedWorkItem() throws DfException {
        if (isPseudo()) {

            List<IDfQueueItem> result = getPseudoPendingQueueItems();
            IDfQueueItem queueItem = null;
            for (int i = 0; i < result.size(); i++) {

                LOG.info("completeQueueItemOnDmPseudoCompletedWorkItem :: RetryLogic");
                boolean success = false;
                // Same retry rule as saveQueueItem. Each attempt refetches first, so the write
                // goes onto the latest version. Only version mismatch and cant-save errors are
                // retried. After MISMATCH_RETRY_MAX failed attempts the loop moves on to the next
                // pending item without throwing.
                for (int iRetry = 1; (iRetry <= MISMATCH_RETRY_MAX) && (!success); iRetry++) {

                    try {
                        success = true;
                        // The item is fetched again on every attempt, not just after a failure. A
                        // stale copy from getPseudoPendingQueueItems would fail the save.
                        queueItem = result.get(i);
                        queueItem.fetch(null);
                        queueItem.setString("task_state", "finished");
                        queueItem.setString("dequeued_by", getSession().getLoginUserName());
                        queueItem.setTime("dequeued_date", new DfTime());
                        queueItem.save();
                        if (iRetry > 1) {
                            LOG.info("Success after retry. queueItem :" + queueItem.toString());
                        }
                    } catch (DfException e) {
                        if ((e.getMessage().indexOf("DM_OBJ_MGR_E_VERSION_MISMATCH") == -1)
                                && (e.getMessage().indexOf("DM_SYSOBJECT_E_CANT_SAVE") == -1)) {
                            throw e;
                        }
                        success = false;
                        if (iRetry < MISMATCH_RETRY_MAX) {
                            LOG.info("Concurrent access problem detected during save. Retry number {}", new Integer(
                                    iRetry));
                        }
                    }

                    catch (Exception e) {
                        // fetch to get a more recent version
                        LOG.error("Error during queueItem.save: {}", e);
                        if (null != queueItem) {
                            queueItem.fetch(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set flag that indicates whether the current user is permitted to choose
     * the output of the last complete() method call
     * 
     * @param bCanSelectOutput
     * @throws DfException
     */
    @Override
    public void setCanSelectOutput(boolean bCanSelectOutput) throws DfException {
        // Read by complete(). It defaults to true.
        m_canSelectOutput = bCanSelectOutput;
    }

    /**
     * Indicate whether the current user is permitted to choose the output
     * 
     * @return the can select output
     * @throws DfException the df exception
     */
    @Override
    public boolean canSelectOutput() throws DfException {
        IDfActivity activity = getActivity();
        // The user may choose the output only when the activity's transition type is 1.
        return (activity.getTransitionType() == DM_TRANSITION_TYPE_CHOOSE);
    }

    /**
     * Check if alias name has linked attribute
     *
     * @return true if the alias has a linked attribute
     * @throws DfException the df exception
     */
    @Override
    public boolean hasLinkedAttribute() throws DfException {
        ID2WorkflowConfig workflowConfig = this.getWorkflowConfig();
        if (workflowConfig == null) {
            return false;
        }
        String aliasName = this.getAliasName();
        String linkedAttribute = workflowConfig.getLinkedAttribute(aliasName);
        // False when there is no workflow config or when the alias has a null or empty linked
        // attribute.
        return (linkedAttribute != null) && !("".equals(linkedAttribute));
    }

    protected List<String> getPortTypes() throws DfException {
        // Port names are collected in port order, so an index in this list is the port index
        // expected by getPackageName.
        int portCount = getActivity().getPortCount();
        ArrayList<String> portTypes = new ArrayList<String>();
        for (int i = 0; i < portCount; i++) {
            String portName = getActivity().getPortName(i);
            portTypes.add(portName);
        }
        return portTypes;
    }

    @Override
    public boolean hasMissingPackage() throws DfException {

        boolean isMissing = false;
        IDfCollection col = getMissingOutputPackages();
        // performer type 9 with a REVERT port without package is not evaluated
        boolean ignoreEvaluation = false;
        // For performer type 9 with a "REVERT" port, the first such port is checked. If its
        // package name is empty, missing output packages are not reported. The collection is
        // closed on both paths.
        if (getActivity().getPerformerType() == 9) {

            List<String> portTypes = getPortTypes();
            if (portTypes.contains("REVERT")) {
                int portNum = portTypes.indexOf("REVERT");
                String packageName = getActivity().getPackageName(portNum);

                if (packageName.isEmpty()) {
                    ignoreEvaluation = true;
                }
            }
        }

        if (!ignoreEvaluation) {
            isMissing = col.next();
        }
        col.close();
        LOG.debug("hasMissingPackage - " + isMissing);

        return isMissing;
    }

    /**
     * Is optional package.
     *
     * @return true, if the last input port of the activity has no package label
     */
    @Override
    public boolean isOptionalPackage() {

        boolean isOptional = false;
        LOG.debug("isOptionalPackage workitem id is " + m_workitem);
        String packageLabel = null;
        IDfActivity activity;
        try {
            activity = m_workitem.getActivity();

            // Only the last INPUT port decides. An empty or null package label there means
            // optional. Without any INPUT port, or on a DfException, the result is false.
            for (int cntrPort = 0; cntrPort < activity.getPortCount(); cntrPort++) {
                if (activity.getPortType(cntrPort).equals("INPUT")) {
                    packageLabel = activity.getPackageLabel(cntrPort);
                    LOG.debug("workitem packageLabel - " + packageLabel);
                    if ((packageLabel != null) && !"".equals(packageLabel) && !packageLabel.isEmpty()) {
                        isOptional = false;
                    } else {
                        isOptional = true;
                    }
                    LOG.debug("workitem isOptional - " + isOptional);
                }
            }

        } catch (DfException e) {
            e.printStackTrace();
        }
        return isOptional;
    }
}
