package com.emc.d2.api.recentlyused;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

/**
 * this API help to mark the profiles as invalid for creation configuration, extended configuration
 * and preset configuration, when they are updated in a way that makes <b>invalid</b> the recently used profiles
 */
public interface ID2RecentlyUsedProfile {
	/**
	 * Used as the profile_type filter. CREATION_TYPE and EXTENDED_TYPE also serve as
	 * operation_type values from getAvaliableList. Creation and extended share one invalidation
	 * path, and preset has its own.
	 */
	public static final int CREATION_TYPE = 0;
	public static final int EXTENDED_TYPE = 1;
	public static final int PRESET_TYPE = 2;

	/**
	 * @param profileType one of {@link #CREATION_TYPE}, {@link #EXTENDED_TYPE}, {@link #PRESET_TYPE}
	 */
	public void setProfileType(Integer profileType);

	/**
	 * @param oldConfig this is normally the {@link ID2ConfigValidate}
	 */
	public void setOldConfig(ID2ConfigValidate oldConfig);

	/**
	 * @param newConfig this is normally the {@link ID2ConfigValidate}
	 */
	public void setNewConfig(ID2ConfigValidate newConfig);

	/**
	 * mark the recently used profiles or preset profiles built from the old configuration as invalid
	 */
	public void invalidate(IDfSession session) throws DfException;
}
