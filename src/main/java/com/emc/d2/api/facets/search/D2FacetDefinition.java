package com.emc.d2.api.facets.search;

import com.documentum.fc.client.search.DfFacetDefinition;

/**
 * A wrapper class that wraps a DfFacetDefinition, handed to the query builder.
 */
public class D2FacetDefinition
{
	private final DfFacetDefinition m_definition;

	public D2FacetDefinition(DfFacetDefinition definition)
	{
		m_definition = definition;
	}

	public DfFacetDefinition getDfFacetDefinition()
	{
		return m_definition;
	}
}
