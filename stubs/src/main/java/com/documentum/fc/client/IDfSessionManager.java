/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfLoginInfo;

/** Identities per repository; sessions are opened with them. */
public interface IDfSessionManager {
    void setIdentity(String docbaseName, IDfLoginInfo loginInfo) throws DfException;
    IDfLoginInfo getIdentity(String docbaseName);
    boolean hasIdentity(String docbaseName);
    void clearIdentity(String docbaseName);
    void clearIdentities();
    IDfSession getSession(String docbaseName) throws DfException;
    IDfSession newSession(String docbaseName) throws DfException;
    void release(IDfSession session);
    void flushSessions();
    void setLocale(String locale);
    IDfSessionManagerConfig getConfig();
    void beginTransaction() throws DfException;
    void commitTransaction() throws DfException;
    void abortTransaction() throws DfException;
    boolean isTransactionActive();
}
