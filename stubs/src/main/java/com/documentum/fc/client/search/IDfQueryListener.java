/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

public interface IDfQueryListener {
    void onResultChange(IDfQueryProcessor processor, int from, int to);
    void onStatusChange(IDfQueryProcessor processor, IDfQueryEvent event);
    void onQueryCompleted(IDfQueryProcessor processor);
}
