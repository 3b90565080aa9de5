/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.workflow;

import com.documentum.fc.client.IDfProcess;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkflowBuilder;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;

/** Builds the dormant dm_workflow of a process, with one entry per process activity. */
public class WorkflowBuilder implements IDfWorkflowBuilder {
    private final Session session;
    private final IDfId processId;
    private IDfWorkflow workflow;

    public WorkflowBuilder(Session session, IDfId processId) {
        this.session = session;
        this.processId = processId;
    }

    public IDfId initWorkflow() throws DfException {
        IDfProcess process = (IDfProcess) session.getObject(processId);
        IDfWorkflow wf = (IDfWorkflow) session.newObject("dm_workflow");
        wf.setString("object_name", process.getObjectName());
        wf.setId("process_id", process.getObjectId());
        wf.setString("supervisor_name", session.getLoginUserName());
        wf.setString("r_creator_name", session.getLoginUserName());
        wf.setTime("r_creation_date", new DfTime());
        wf.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_DORMANT);
        wf.setId("r_alias_set_id", DfId.DF_NULLID);
        for (int i = 0; i < process.getActivityCount(); i++) {
            wf.appendString("r_act_name", process.getActivityName(i));
            wf.appendId("r_act_def_id", process.getActivityDefId(i));
            wf.appendInt("r_act_state", 0);
            wf.appendInt("r_act_seqno", 0);
            wf.appendInt("r_total_witem", 0);
        }
        wf.save();
        workflow = wf;
        return wf.getObjectId();
    }

    public IDfWorkflow getWorkflow() throws DfException {
        return workflow;
    }
}
