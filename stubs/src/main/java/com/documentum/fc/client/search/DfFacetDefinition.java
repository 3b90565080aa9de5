/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** A facet: the results grouped by the values of one attribute, at most max values (0 = all). */
public class DfFacetDefinition {
    private final String attributeName;
    private final int max;

    public DfFacetDefinition(String attributeName, int max) {
        this.attributeName = attributeName;
        this.max = max;
    }

    public String getName() { return attributeName; }
    public int getMax() { return max; }
}
