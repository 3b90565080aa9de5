/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfVersionTreeLabels {
    IDfId getObjectIdFromVersionLabel(String versionLabel) throws DfException;
}
