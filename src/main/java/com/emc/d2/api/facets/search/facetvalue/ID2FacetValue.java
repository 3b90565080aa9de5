/*
 * One facet value with its count and any nested sub-facet values of the same type.
 */
package com.emc.d2.api.facets.search.facetvalue;

import java.util.List;

public interface ID2FacetValue {

	public String getValue();

	public int getCount();

	public boolean hasSubFacetValues();

	public List<ID2FacetValue> getSubFacetValues();

}
