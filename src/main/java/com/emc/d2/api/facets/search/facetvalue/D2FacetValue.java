package com.emc.d2.api.facets.search.facetvalue;

import com.documentum.fc.client.search.IDfFacetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class that wraps an IDfFacetValue.
 * 
 */
public class D2FacetValue implements ID2FacetValue{

    /**
     * Never null-checked, so every accessor throws NullPointerException if constructed with null.
     */
    private IDfFacetValue	m_facetValue	= null;

    /**
     * A wrapper class that wraps an IDfFacetValue.
     * 
     * @param facetValue
     *            The facet value object to wrap
     */
    public D2FacetValue(IDfFacetValue facetValue)
    {
        m_facetValue = facetValue;
    }

    @Override
    public int getCount()
    {
        return m_facetValue.getCount();
    }

    @Override
    public String getValue()
    {
        return m_facetValue.getValue();
    }

    @Override
    public boolean hasSubFacetValues()
    {
        return m_facetValue.hasSubFacetValues();
    }

    /**
     * Returns the sub facet values for this value.
     * 
     * @return the sub facet values
     */
    @Override
    public List<ID2FacetValue> getSubFacetValues()
    {
    	// Returns a new list on each call. Only one level is wrapped here, and deeper levels are
    	// wrapped when a child's getSubFacetValues is called.
    	List<ID2FacetValue> d2FacetValues = new ArrayList<ID2FacetValue>();
    	for (IDfFacetValue value : m_facetValue.getSubFacetValues()) {
    		D2FacetValue d2Value = new D2FacetValue(value);
    		d2FacetValues.add(d2Value);
    	}
        return d2FacetValues;
    }

    @Override
    public String toString()
    {
        return m_facetValue.toString();
    }
}
