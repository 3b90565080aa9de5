/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.IDfList;

public interface IDfAuditData {
    String getAttributeName();
    IDfList getOldValues();
    IDfList getNewValues();
}
