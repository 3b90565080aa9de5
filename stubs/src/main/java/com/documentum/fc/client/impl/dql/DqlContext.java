/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.dql;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.common.DfException;

/** What the DQL engine needs from a session. */
public interface DqlContext {
    Repository repository();

    String userName();

    IDfPersistentObject newObject(String type) throws DfException;

    DqlResult doMethod(String methodName, String arguments) throws DfException;
}
