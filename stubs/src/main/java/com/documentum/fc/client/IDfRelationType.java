/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfRelationType extends IDfPersistentObject {
    String getParentType() throws DfException;
    String getChildType() throws DfException;
    boolean getPermanentLink() throws DfException;
}
