/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.workflow.WorkflowEngine;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;

/** dmi_workitem: r_workflow_id, r_act_def_id, r_act_seqno, r_performer_name, r_runtime_state, r_queue_item_id. */
public class DfWorkitem extends DfPersistentObject implements IDfWorkitem {
    public IDfId getWorkflowId() throws DfException { return getId("r_workflow_id"); }
    public IDfId getActDefId() throws DfException { return getId("r_act_def_id"); }
    public IDfActivity getActivity() throws DfException { return (IDfActivity) getSession().getObject(getActDefId()); }
    public String getPerformerName() throws DfException { return getString("r_performer_name"); }
    public int getRuntimeState() throws DfException { return getInt("r_runtime_state"); }
    public IDfId getQueueItemId() throws DfException { return getId("r_queue_item_id"); }
    public IDfTime getDueDate() throws DfException { return getTime("r_due_date"); }
    public boolean isDelegatable() throws DfException { return getActivity().getBoolean("delegatable"); }
    public boolean isRepeatable() throws DfException { return getActivity().getBoolean("repeatable_invoke"); }
    public boolean isSignOffRequired() throws DfException { return getActivity().getSignoffRequired(); }

    public void acquire() throws DfException {
        if (getRuntimeState() != 0)
            throw new DfException("The workitem " + getObjectId() + " is not dormant.");
        setInt("r_runtime_state", 1);
        save();
        WorkflowEngine.setTaskState(getSession(), getQueueItemId(), "acquired");
    }

    /** Finishes the task and moves the workflow along the chosen (or all forward) output links. */
    public void complete() throws DfException {
        // Only a finished workitem (state 2 or more) is refused here, so this stub also completes
        // a dormant workitem (state 0) that was never acquired; the library expects the workitem
        // to be acquired first (state 1).
        if (getRuntimeState() >= 2)
            throw new DfException("The workitem " + getObjectId() + " is already finished.");
        setInt("r_runtime_state", 2);
        save();
        WorkflowEngine.finishQueueItem(getSession(), getQueueItemId(), getSession().getLoginUserName());
        DfWorkflow workflow = (DfWorkflow) getSession().getObject(getWorkflowId());
        workflow.fetch(null);
        List<IDfWorkitem> automatic = new ArrayList<IDfWorkitem>();
        WorkflowEngine.workitemFinished(workflow, this, automatic);
        workflow.save();
        WorkflowEngine.runAutomatic(automatic);
    }

    /** Hands the task to another user: a new queue item (event dm_delegatedworkitem) replaces the old one. */
    public void delegateTask(String user) throws DfException {
        WorkflowEngine.finishQueueItem(getSession(), getQueueItemId(), getSession().getLoginUserName());
        setString("r_performer_name", user);
        setInt("r_runtime_state", 0);
        save();
        IDfPersistentObject queueItem = WorkflowEngine.newQueueItem(this, user, "dm_delegatedworkitem");
        setId("r_queue_item_id", queueItem.getObjectId());
        save();
        WorkflowEngine.mail(queueItem);
    }

    public IDfList getForwardActivities() throws DfException { return WorkflowEngine.nextActivities(this, false); }
    public IDfList getRejectActivities() throws DfException { return WorkflowEngine.nextActivities(this, true); }

    /** Keeps the names of the chosen activities (r_output_act) for complete(). */
    public void setOutputByActivities(IDfList activities) throws DfException {
        removeAll("r_output_act");
        for (int i = 0; i < activities.getCount(); i++)
            appendString("r_output_act", ((IDfActivity) activities.get(i)).getObjectName());
        save();
    }

    /** The packages of the workflow: r_object_id, r_package_name, r_package_type, r_component_id and the given attributes. */
    public IDfCollection getPackages(String attrNames) throws DfException {
        Set<String> cols = new LinkedHashSet<String>(Arrays.asList("r_object_id", "r_package_name", "r_package_type", "r_component_id"));
        for (String a : (attrNames == null ? "" : attrNames).split(","))
            if (a.trim().length() > 0) cols.add(a.trim());
        return WorkflowEngine.query(getSession(), "select " + String.join(", ", cols) + " from dmi_package where r_workflow_id = '"
            + getWorkflowId().getId() + "'");
    }

    /** Packages are shared by the whole workflow, so no output package is ever missing. */
    public IDfCollection getMissingOutputPackages() throws DfException {
        return WorkflowEngine.query(getSession(), "select r_object_id, r_package_name from dmi_package where r_object_id = '"
            + "0000000000000000'");
    }

    public IDfPackage getPackage(IDfId packageId) throws DfException { return (IDfPackage) getSession().getObject(packageId); }

    public IDfId addPackage(String packageName, String packageType, IDfList componentIds) throws DfException {
        IDfWorkflow workflow = (IDfWorkflow) getSession().getObject(getWorkflowId());
        IDfPackage pkg = WorkflowEngine.newPackage(workflow, packageName, packageType, componentIds);
        pkg.save();
        return pkg.getObjectId();
    }

    public void removePackage(String packageName) throws DfException {
        destroyAll("dmi_package where r_workflow_id = '" + getWorkflowId().getId() + "' and r_package_name = '"
            + packageName.replace("'", "''") + "'");
    }

    public void removeChildRelative(String relationTypeName, IDfId childId, String childLabel) throws DfException {
        String q = "dm_relation where relation_name = '" + relationTypeName.replace("'", "''") + "' and parent_id = '"
            + getObjectId().getId() + "' and child_id = '" + childId.getId() + "'";
        if (childLabel != null)
            q += " and child_label = '" + childLabel.replace("'", "''") + "'";
        destroyAll(q);
    }

    private void destroyAll(String qualification) throws DfException {
        for (String id : WorkflowEngine.ids(getSession(), qualification))
            getSession().getObject(new DfId(id)).destroy();
    }
}
