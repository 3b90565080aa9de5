/*
 * Records, per location key, which object ids have already been handled, so a caller can skip
 * repeats. Both add and contains go through getIdsForLocation, so even a contains query on an
 * unknown location leaves an empty set behind.
 */
package com.emc.d2.api.config.modules.bocs;

import com.documentum.fc.common.IDfId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class D2BocsMethodCache
{
	private static final String BOCS_CACHE = "bocs-cache";

	private final Map m_cache = new HashMap();

	public void add( String location, IDfId objectId )
	{
		final Set ids = getIdsForLocation( location );

		ids.add( objectId );
	}

	public boolean contains( String location, IDfId objectId )
	{
		return getIdsForLocation( location ).contains( objectId );
	}

	private Set getIdsForLocation( String location )
	{
		Set result = (Set) m_cache.get( location );

		// An unknown location gets an empty set that is stored at once, so later adds for that
		// location land in the same set.
		if ( result == null )
		{
			result = new HashSet();
			m_cache.put( location, result );
		}

		return result;
	}
}
