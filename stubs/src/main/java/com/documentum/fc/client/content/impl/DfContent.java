/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.impl;

import com.documentum.fc.client.DfPersistentObject;
import com.documentum.fc.client.content.IDfContent;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

/** dmr_content; the stand-in keeps content files in the repository's content folder (no storage objects). */
public class DfContent extends DfPersistentObject implements IDfContent {
    public IDfId getStorageId() throws DfException {
        return hasAttr("storage_id") ? getId("storage_id") : DfId.DF_NULLID;
    }
}
