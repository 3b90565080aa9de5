/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.common.IDfId;

public interface IDfCheckinPackage extends IDfInboundPackage {
    IDfCheckinPackageItem add(IDfId objectId);
    /** Moves the content of the items at execute. */
    void setContentMover(IContentMover contentMover);
}
