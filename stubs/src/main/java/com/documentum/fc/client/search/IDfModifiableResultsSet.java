/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

public interface IDfModifiableResultsSet extends IDfResultsSet {
    void add(IDfResultEntry entry);
    /** A sorted copy (by the string form of the attribute, compared in the locale). */
    IDfResultsSet sort(String attrName, boolean ascending, String locale);
}
