/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

public interface IDfAuditTrail extends IDfPersistentObject {
    /** One IDfAuditData per attribute named in attribute_list / attribute_list_old. */
    IDfList getAuditData() throws DfException;
}
