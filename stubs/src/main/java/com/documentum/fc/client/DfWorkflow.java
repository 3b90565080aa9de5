/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.workflow.WorkflowEngine;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import java.util.ArrayList;
import java.util.List;

/** dm_workflow: state, per activity r_act_name/r_act_def_id/r_act_state/r_act_seqno/r_total_witem, performers. */
public class DfWorkflow extends DfPersistentObject implements IDfWorkflow {
    public String getObjectName() throws DfException { return getString("object_name"); }
    public IDfId getProcessId() throws DfException { return getId("process_id"); }
    public String getSupervisorName() throws DfException { return getString("supervisor_name"); }
    public IDfId getAliasSetId() throws DfException { return getId("r_alias_set_id"); }
    public int getRuntimeState() throws DfException { return getInt("r_runtime_state"); }
    public int getActivityCount() throws DfException { return getValueCount("r_act_name"); }
    public String getActName(int index) throws DfException { return getRepeatingString("r_act_name", index); }
    public int getActState(int index) throws DfException { return getRepeatingInt("r_act_state", index); }
    public int getActSeqno(int index) throws DfException { return getRepeatingInt("r_act_seqno", index); }
    public int getTotalWitem(int index) throws DfException { return getRepeatingInt("r_total_witem", index); }

    /** Replaces the performers of the activity (r_performers / r_perf_act_name) and saves. */
    public void setPerformers(String activityName, IDfList performers) throws DfException {
        for (int i = getValueCount("r_perf_act_name") - 1; i >= 0; i--) {
            if (getRepeatingString("r_perf_act_name", i).equals(activityName)) {
                remove("r_perf_act_name", i);
                remove("r_performers", i);
            }
        }
        for (int i = 0; i < performers.getCount(); i++) {
            appendString("r_perf_act_name", activityName);
            appendString("r_performers", performers.getString(i));
        }
        save();
    }

    /** Starts a dormant workflow: the start activities get their workitems and queue items. */
    public void execute() throws DfException {
        if (getRuntimeState() != DF_WF_STATE_DORMANT)
            throw new DfException("The workflow " + getObjectId() + " is not dormant.");
        IDfProcess process = (IDfProcess) getSession().getObject(getProcessId());
        setInt("r_runtime_state", DF_WF_STATE_RUNNING);
        setTime("r_start_date", new DfTime());
        List<IDfWorkitem> automatic = new ArrayList<IDfWorkitem>();
        for (int i = 0; i < getActivityCount(); i++) {
            if (process.getActivityType(i) == 1)
                WorkflowEngine.startActivity(this, i, automatic);
        }
        save();
        WorkflowEngine.runAutomatic(automatic);
        fetch(null);
    }

    /** Terminates the workflow; the open tasks leave the inboxes. */
    public void abort() throws DfException {
        setInt("r_runtime_state", DF_WF_STATE_TERMINATED);
        save();
        WorkflowEngine.closeQueueItems(this);
    }

    /** Removes the workitems, packages and queue items of the workflow with it. */
    public void destroy() throws DfException {
        WorkflowEngine.removeRuntimeObjects(this);
        super.destroy();
    }

    public IDfId addPackage(String activityName, String inputPortName, String packageName, String packageType,
            String noteText, boolean notePersistent, IDfList componentIds) throws DfException {
        boolean first = !WorkflowEngine.hasPackages(this);
        IDfPackage pkg = WorkflowEngine.newPackage(this, packageName, packageType, componentIds);
        pkg.setString("r_act_name", activityName == null ? "" : activityName);
        pkg.setString("r_port_name", inputPortName == null ? "" : inputPortName);
        pkg.save();
        if (first) WorkflowEngine.mailTasks(this);
        if (noteText != null && noteText.length() > 0)
            pkg.appendNote(noteText, notePersistent);
        return pkg.getObjectId();
    }
}
