/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfFolder extends IDfSysObject {
    String getFolderPath(int index) throws DfException;
    int getFolderPathCount() throws DfException;
}
