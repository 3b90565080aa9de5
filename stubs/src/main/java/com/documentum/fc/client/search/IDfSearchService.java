/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

import com.documentum.fc.common.DfException;

/** Runs searches against the repository of the service. */
public interface IDfSearchService {
    IDfQueryManager newQueryMgr();
    /** A query builder is a query definition too. */
    IDfQueryProcessor newQueryProcessor(IDfQueryDefinition query, boolean removeDuplicates) throws DfException;
}
