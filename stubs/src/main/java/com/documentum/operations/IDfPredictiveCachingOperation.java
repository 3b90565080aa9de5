/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

/** Pushes contents to the caches of network locations. */
public interface IDfPredictiveCachingOperation extends IDfOperation {
    void setNetworkLocationIds(IDfList networkLocationIds);
    IDfPredictiveCachingNode add(IDfSysObject sysObject) throws DfException;
}
