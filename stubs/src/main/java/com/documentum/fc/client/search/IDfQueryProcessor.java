/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

import java.util.List;

public interface IDfQueryProcessor {
    void addListener(IDfQueryListener listener);
    /** Runs the search in the background and tells the listeners. */
    void search();
    /** Runs the search and waits for it (at most timeout ms, 0 = no limit). */
    void blockingSearch(long timeout) throws InterruptedException;
    void stop();
    IDfQueryStatus getQueryStatus();
    IDfResultsSet getResults();
    /** The facets of the added facet definitions, computed from the results. */
    List<IDfFacet> getFacets();
}
