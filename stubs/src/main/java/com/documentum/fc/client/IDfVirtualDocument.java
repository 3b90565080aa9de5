/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfVirtualDocument {
    IDfVirtualDocumentNode getRootNode() throws DfException;
    IDfVirtualDocumentNode addNode(IDfVirtualDocumentNode parentNode, IDfVirtualDocumentNode insertAfterNode, IDfId chronicleId,
            String binding, boolean followAssembly, boolean overrideLateBindingValue) throws DfException;
}
