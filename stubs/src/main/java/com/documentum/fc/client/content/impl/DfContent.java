/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.impl;

import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.content.IDfContent;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

/** dmr_content. */
public class DfContent extends DfPersistentObject implements IDfContent {
    /** The stand-in keeps content files in the repository's content folder: there are no storage objects. */
    public IDfId getStorageId() throws DfException {
        return DfId.DF_NULLID;
    }
}
