/*
 * Adapts a search facet to the ID2Facet interface by holding it and forwarding each call.
 * getValues wraps every underlying facet value in a new D2FacetValue, while the name and maximum
 * count are read from the facet's definition.
 */
package com.emc.d2.api.facets.search.facet;

import com.documentum.fc.client.search.DfFacetDefinition;
import com.documentum.fc.client.search.IDfFacet;
import com.documentum.fc.client.search.IDfFacetValue;
import com.emc.d2.api.facets.search.facetvalue.D2FacetValue;
import com.emc.d2.api.facets.search.facetvalue.ID2FacetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class that wraps an IDfFacet.
 * 
 */
public class D2Facet implements ID2Facet
{

	private IDfFacet										m_facet				= null;

	/**
	 * A wrapper class that wraps an IDfFacet.
	 * 
	 * @param facet
	 *            The facet object to wrap
	 */
	public D2Facet(IDfFacet facet)
	{
		m_facet = facet;
	}

	@Override
    public List<ID2FacetValue> getValues()
	{
		List<ID2FacetValue> result = new ArrayList<ID2FacetValue>();
		
		// Builds a fresh list on each call, with one wrapper per value in the facet's own order.
		List<IDfFacetValue> facetValues = m_facet.getValues();
		for (IDfFacetValue value : facetValues)
		{
			result.add(new D2FacetValue(value));
		}
		
		return result;
	}

	@Override
    public DfFacetDefinition getDefinition()
	{
		return m_facet.getDefinition();
	}

	@Override
    public String getName()
	{
		// Name and max count both go through getDefinition, so they reflect whatever definition
		// the wrapped facet returns at call time.
		return m_facet.getDefinition().getName();
	}

	@Override
    public int getFacetMaxCount()
	{
		return m_facet.getDefinition().getMax();
	}

	@Override
    public String toString()
	{
		return m_facet.toString();
	}
}
