/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** A content object (dmr_content). */
public interface IDfContent extends IDfPersistentObject {
    IDfId getStorageId() throws DfException;
}
