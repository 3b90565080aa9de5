/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

import com.documentum.fc.common.IDfId;

public interface IDfInboundPackageItem {
    IDfId getObjectId();
    IDfClientServerFile getFile();
}
