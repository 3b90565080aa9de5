package com.emc.d2.api.recentlyused;

import java.util.List;
import java.util.Set;

/**
 * implemented by configuration objects whose changes can invalidate recently used profiles;
 * the old and new instances of the configuration are compared.
 */
public interface ID2ConfigValidate {
	/**
	 * Name matched against creation_profile_name or preset_profile_config_name when invalidating.
	 */
	String getmObjectName();
	List<String> getmDictionaryNames();
	/**
	 * Elements are cast to the create or preset value config type that matches the profile type.
	 */
	Set<?> getmValueConfigs();
	/**
	 * Selects which invalidation path runs.
	 */
	int getmProfileType();
	/**
	 * compare with the old instance to decide whether profiles should be marked as invalid
	 * @param obj the instance of the same old object.
	 * @return true when the relevant configuration is unchanged, false when the previous profiles should be invalidated
	 */
	boolean compareToInvalidate(Object obj);

	/**
	 * the operation types of the profiles the invalidation applies to
	 * @param obj the instance of the same old object.
	 * @return the operation types, or null when none can be determined
	 */
	List<Integer> getAvaliableList(Object obj);
}
