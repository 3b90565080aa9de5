/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSessionManagerConfig;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfLoginInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Identities per repository; getSession shares one session per repository, newSession opens another. */
public class SessionManager implements IDfSessionManager, java.io.Serializable {
    private final Map<String, IDfLoginInfo> identities = new HashMap<String, IDfLoginInfo>();
    private final transient Map<String, Session> shared = new HashMap<String, Session>();
    private final transient Set<Repository> used = new LinkedHashSet<Repository>();
    private final Config config = new Config();
    private String locale;
    private boolean transaction;

    private static final class Config implements IDfSessionManagerConfig, java.io.Serializable {
        private String timeZone = "";
        public void setTimeZone(String timeZoneId) { timeZone = timeZoneId == null ? "" : timeZoneId; }
        public String getTimeZone() { return timeZone; }
    }

    private static String key(String docbase) { return docbase == null ? "" : docbase.trim().toLowerCase(); }

    /**
     * An identity already set for the repository is replaced here, and its shared session is
     * dropped so the next getSession signs in with the new one; DFC's setIdentity instead throws
     * an exception when the repository already has an identity.
     */
    public synchronized void setIdentity(String docbaseName, IDfLoginInfo loginInfo) throws DfException {
        identities.put(key(docbaseName), loginInfo);
        shared.remove(key(docbaseName));
    }

    public synchronized IDfLoginInfo getIdentity(String docbaseName) {
        IDfLoginInfo i = identities.get(key(docbaseName));
        return i != null ? i : identities.get("*");
    }

    public synchronized boolean hasIdentity(String docbaseName) { return identities.containsKey(key(docbaseName)); }

    public synchronized void clearIdentity(String docbaseName) {
        identities.remove(key(docbaseName));
        shared.remove(key(docbaseName));
    }

    public synchronized void clearIdentities() {
        identities.clear();
        shared.clear();
    }

    public synchronized IDfSession getSession(String docbaseName) throws DfException {
        Session s = shared.get(key(docbaseName));
        if (s == null) {
            s = (Session) newSession(docbaseName);
            shared.put(key(docbaseName), s);
        }
        return s;
    }

    public synchronized IDfSession newSession(String docbaseName) throws DfException {
        IDfLoginInfo identity = getIdentity(docbaseName);
        if (identity == null) throw DfException.of("DM_SESSION_E_NO_IDENTITY", "No identity for repository " + docbaseName + ".");
        Repository repo = Repository.get(docbaseName);
        Session s = Session.open(repo, this, identity);
        used.add(repo);
        if (transaction) repo.begin();
        return s;
    }

    /** Sessions stay usable (and so do their objects); the shared one is kept for the next getSession. */
    public void release(IDfSession session) {}

    public synchronized void flushSessions() { shared.clear(); }

    public synchronized void setLocale(String locale) {
        this.locale = locale;
        for (Session s : shared.values()) {
            try {
                s.getSessionConfig().setString("session_locale", locale);
            } catch (DfException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getLocale() { return locale; }
    public IDfSessionManagerConfig getConfig() { return config; }

    public synchronized void beginTransaction() throws DfException {
        if (transaction) throw DfException.of("DM_SESSION_E_TRANSACTION_ACTIVE", "A transaction is already active.");
        transaction = true;
        for (Repository r : used) r.begin();
    }

    public synchronized void commitTransaction() throws DfException {
        transaction = false;
        for (Repository r : new ArrayList<Repository>(used)) r.commit();
    }

    public synchronized void abortTransaction() throws DfException {
        transaction = false;
        for (Repository r : new ArrayList<Repository>(used)) r.rollback();
    }

    public synchronized boolean isTransactionActive() {
        if (transaction) return true;
        for (Repository r : used) if (r.inTransaction()) return true;
        return false;
    }
}
