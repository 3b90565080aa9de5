/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.common.DfException;
import com.documentum.operations.contentpackage.IDfCheckinPackage;

/** Checks in checked-out objects. Versions: 0 next major, 1 next minor, 2 same version, 3 branch. */
public interface IDfCheckinOperation extends IDfOperation {
    int NEXT_MAJOR = 0, NEXT_MINOR = 1, SAME_VERSION = 2, BRANCH_VERSION = 3;
    IDfCheckinNode add(IDfSysObject sysObject) throws DfException;
    IDfCheckinNode add(IDfCheckinPackage checkinPackage) throws DfException;
    void setCheckinVersion(int version);
    void setRetainLock(boolean retainLock);
    void setKeepLocalFile(boolean keepLocalFile);
    void disableRegistryUpdates(boolean disable);
    IDfAcsTransferPreferences getAcsTransferPreferences();
    void setAcsTransferPreferences(IDfAcsTransferPreferences preferences);
}
