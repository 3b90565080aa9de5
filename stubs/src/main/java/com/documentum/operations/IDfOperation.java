/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

/** A client-side operation over nodes; execute() does the work and collects IDfOperationError entries. */
public interface IDfOperation {
    IDfSession getSession();
    void setSession(IDfSession session);
    boolean execute() throws DfException;
    IDfList getErrors();
}
