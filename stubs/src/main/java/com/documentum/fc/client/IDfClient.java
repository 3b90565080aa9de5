/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.search.IDfSearchService;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfClient {
    IDfSessionManager newSessionManager() throws DfException;
    String getDocbaseNameFromId(IDfId id) throws DfException;
    IDfSession adoptDMCLSession(String dmclSessionId) throws DfException;
    IDfSearchService newSearchService(IDfSessionManager sessionManager, String docbaseName) throws DfException;
}
