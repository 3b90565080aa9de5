/*
 * Read-only view of a search facet: its values as ID2FacetValue wrappers, its definition, its name
 * and its maximum value count.
 */
package com.emc.d2.api.facets.search.facet;

import com.documentum.fc.client.search.DfFacetDefinition;
import com.emc.d2.api.facets.search.facetvalue.ID2FacetValue;

import java.util.List;

public interface ID2Facet
{

	public List<ID2FacetValue> getValues();

    public DfFacetDefinition getDefinition();

	public String getName();

	public int getFacetMaxCount();    
}
