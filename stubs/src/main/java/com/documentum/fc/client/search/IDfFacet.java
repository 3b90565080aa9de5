/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

import java.util.List;

public interface IDfFacet {
    DfFacetDefinition getDefinition();
    /** The values, most frequent first. */
    List<IDfFacetValue> getValues();
}
