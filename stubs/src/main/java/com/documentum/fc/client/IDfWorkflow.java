/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;

/** A running instance of a process (dm_workflow). */
public interface IDfWorkflow extends IDfPersistentObject {
    /**
     * The library also defines a halted runtime state, value 3, which has no constant in this
     * stub.
     */
    int DF_WF_STATE_DORMANT = 0, DF_WF_STATE_RUNNING = 1, DF_WF_STATE_FINISHED = 2, DF_WF_STATE_TERMINATED = 4;
    String getObjectName() throws DfException;
    IDfId getProcessId() throws DfException;
    String getSupervisorName() throws DfException;
    IDfId getAliasSetId() throws DfException;
    int getRuntimeState() throws DfException;
    int getActivityCount() throws DfException;
    String getActName(int index) throws DfException;
    /** 0 dormant, 1 active, 2 finished. */
    int getActState(int index) throws DfException;
    int getActSeqno(int index) throws DfException;
    int getTotalWitem(int index) throws DfException;
    void setPerformers(String activityName, IDfList performers) throws DfException;
    void execute() throws DfException;
    void abort() throws DfException;
    IDfId addPackage(String activityName, String inputPortName, String packageName, String packageType, String noteText,
        boolean notePersistent, IDfList componentIds) throws DfException;
}
