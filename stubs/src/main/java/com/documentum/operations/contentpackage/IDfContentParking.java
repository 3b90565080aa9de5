/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

/** Parks content on a transfer server before the operation runs. */
public interface IDfContentParking {
    enum Mode { ACS_ONLY, BOCS_ONLY }
    void park(IDfSession session, IDfInboundPackageItem item, Mode mode) throws DfException;
}
