/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.search;

import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.search.IDfQueryBuilder;
import com.documentum.fc.client.search.IDfQueryDefinition;
import com.documentum.fc.client.search.IDfQueryManager;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.documentum.fc.client.search.IDfSearchService;

/** The search service: queries become DQL run on the repository through the session manager. */
public class SearchService implements IDfSearchService {
    private final IDfSessionManager sessionManager;
    private final String docbaseName;

    public SearchService(IDfSessionManager sessionManager, String docbaseName) {
        this.sessionManager = sessionManager;
        this.docbaseName = docbaseName;
    }

    public IDfQueryManager newQueryMgr() {
        return new IDfQueryManager() {
            public IDfQueryBuilder newQueryBuilder() { return new QueryBuilder(); }
            public IDfQueryDefinition newPassThroughQuery(String dql) { return new QueryDefinition(dql); }
        };
    }

    public IDfQueryProcessor newQueryProcessor(IDfQueryDefinition query, boolean removeDuplicates) {
        return new QueryProcessor(sessionManager, docbaseName, (QueryDefinition) query);
    }
}
