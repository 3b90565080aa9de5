/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface ISession extends IDfSession {
    IDfPersistentObject getUncachedObject(IDfId objectId, String currencyCheck) throws DfException;
}
