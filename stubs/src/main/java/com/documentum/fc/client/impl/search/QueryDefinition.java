/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.search;

import com.documentum.fc.client.search.DfFacetDefinition;
import com.documentum.fc.client.search.IDfQueryDefinition;
import java.util.ArrayList;
import java.util.List;

/** A query given as DQL (pass-through); QueryBuilder builds the DQL instead. */
public class QueryDefinition implements IDfQueryDefinition {
    private final String dql;
    int maxResultCount;
    final List<DfFacetDefinition> facets = new ArrayList<DfFacetDefinition>();

    QueryDefinition(String dql) { this.dql = dql; }

    public void addSelectedSource(String source) {}
    public void setMaxResultCount(int max) { maxResultCount = max; }

    String dql() { return dql; }
}
