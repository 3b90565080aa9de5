/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfVirtualDocumentNode {
    int getChildCount() throws DfException;
    IDfVirtualDocumentNode getChild(int index) throws DfException;
    IDfId getChronId() throws DfException;
    void setBinding(String versionLabel) throws DfException;
}
