/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfTime;

/** The task of one performer in one activity of a workflow (dmi_workitem). */
public interface IDfWorkitem extends IDfPersistentObject {
    IDfId getWorkflowId() throws DfException;
    IDfId getActDefId() throws DfException;
    IDfActivity getActivity() throws DfException;
    String getPerformerName() throws DfException;
    /** 0 dormant, 1 acquired, 2 finished. */
    int getRuntimeState() throws DfException;
    IDfId getQueueItemId() throws DfException;
    IDfTime getDueDate() throws DfException;
    boolean isDelegatable() throws DfException;
    boolean isRepeatable() throws DfException;
    boolean isSignOffRequired() throws DfException;
    void acquire() throws DfException;
    void complete() throws DfException;
    void delegateTask(String user) throws DfException;
    /** Activities reached through the normal output links (IDfActivity elements). */
    IDfList getForwardActivities() throws DfException;
    /** Activities reached through links into REVERT ports (IDfActivity elements). */
    IDfList getRejectActivities() throws DfException;
    void setOutputByActivities(IDfList activities) throws DfException;
    /** The packages of the workflow, with r_object_id and the given attributes. */
    IDfCollection getPackages(String attrNames) throws DfException;
    IDfCollection getMissingOutputPackages() throws DfException;
    IDfPackage getPackage(IDfId packageId) throws DfException;
    IDfId addPackage(String packageName, String packageType, IDfList componentIds) throws DfException;
    void removePackage(String packageName) throws DfException;
    void removeChildRelative(String relationTypeName, IDfId childId, String childLabel) throws DfException;
}
