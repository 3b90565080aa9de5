/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfWorkflowBuilder {
    /** Creates the dormant workflow of the process. */
    IDfId initWorkflow() throws DfException;
    IDfWorkflow getWorkflow() throws DfException;
}
