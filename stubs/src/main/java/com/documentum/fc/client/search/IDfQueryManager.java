/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

public interface IDfQueryManager {
    IDfQueryBuilder newQueryBuilder();
    /** A query given as DQL. */
    IDfQueryDefinition newPassThroughQuery(String dql);
}
