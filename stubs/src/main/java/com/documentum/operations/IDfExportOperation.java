/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.common.DfException;

/** Writes the content of objects to local files. */
public interface IDfExportOperation extends IDfOperation {
    IDfExportNode add(IDfSysObject sysObject) throws DfException;
    void setAcsTransferPreferences(IDfAcsTransferPreferences preferences);
}
