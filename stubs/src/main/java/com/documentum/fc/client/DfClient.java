/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.client.impl.session.SessionManager;
import com.documentum.fc.client.search.IDfSearchService;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** The local client: session managers over the repositories of dfc.data.dir. */
public class DfClient implements IDfClient {
    private static final DfClient LOCAL = new DfClient();
    private static final String VERSION = "7.0.0000.0000"; // the stand-in's own number; the code only tests that it does not start with "5"

    protected DfClient() {}

    public static IDfClient getLocalClient() throws DfException { return LOCAL; }
    public static String getDFCVersion() { return VERSION; }

    public IDfSessionManager newSessionManager() throws DfException { return new SessionManager(); }

    /** The repository whose id is in the object id (searched among the repositories of the data folder). */
    public String getDocbaseNameFromId(IDfId id) throws DfException {
        int docbaseId = Integer.parseInt(id.getDocbaseId(), 16);
        for (String name : Repository.names())
            if (Repository.get(name).getDocbaseId() == docbaseId) return name;
        throw DfException.of("DM_DOCBROKER_E_NO_DOCBASE", "No repository with id " + docbaseId + ".");
    }

    /** An install owner session on the repository used last in this process. */
    public IDfSession adoptDMCLSession(String dmclSessionId) throws DfException {
        Repository repo = Session.lastUsed();
        if (repo == null) throw DfException.of("DM_SESSION_E_NOT_FOUND", "No session " + dmclSessionId + " to adopt.");
        return Session.trusted(repo, null);
    }

    public IDfSearchService newSearchService(IDfSessionManager sessionManager, String docbaseName) throws DfException {
        return (IDfSearchService) Session.delegate("com.documentum.fc.client.impl.search.SearchService", sessionManager, docbaseName);
    }
}
