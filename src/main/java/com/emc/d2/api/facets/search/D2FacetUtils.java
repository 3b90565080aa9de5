package com.emc.d2.api.facets.search;

import com.documentum.fc.client.search.IDfFacet;
import com.documentum.fc.client.search.IDfQueryProcessor;
import com.emc.d2.api.facets.search.facet.D2Facet;
import com.emc.d2.api.facets.search.facet.ID2Facet;

import java.util.ArrayList;
import java.util.List;

public final class D2FacetUtils
{
	private D2FacetUtils()
	{
	}

	/**
	 * The facets computed by a finished search, wrapped in the order the processor gives them.
	 */
	public static List<ID2Facet> getID2Facets(IDfQueryProcessor processor)
	{
		List<ID2Facet> result = new ArrayList<ID2Facet>();
		for (IDfFacet facet : processor.getFacets())
		{
			result.add(new D2Facet(facet));
		}
		return result;
	}
}
