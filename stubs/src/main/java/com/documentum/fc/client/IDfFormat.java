/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfFormat extends IDfPersistentObject {
    String getName() throws DfException;
    String getDOSExtension() throws DfException;
}
