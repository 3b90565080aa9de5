/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** Results with a cursor: next() moves to the next entry, getResult() reads it. */
public interface IDfResultsSet {
    boolean next();
    IDfResultEntry getResult();
    IDfResultEntry getResultAt(int index);
    IDfResultEntry getResultByKey(String key);
    int size();
    void reset();
}
