/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** Status of a search: 1 running, 2 done, 6 failed (toString has a Cause= line then). */
public interface IDfQueryStatus {
    int RUNNING = 1, DONE = 2, FAILED = 6;
    int getStatus();
    String getHistory();
}
