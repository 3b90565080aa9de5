/*
 * Holds a snapshot of a preset configuration and tells whether its application names and value
 * configs still cover those of an older snapshot. D2RecentlyUsedProfile reads its object name and
 * value configs to mark preset profiles invalid. The dictionary names and the operation-type list
 * return null for this type.
 */
package com.emc.d2.api.recentlyused;

import com.emc.d2.api.config.preset.ID2PresetValueConfig;
import com.emc.d2.api.utils.D2Util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class D2PresetConfigValidate implements ID2ConfigValidate {
	private int mProfileType;
	private String mObjectName;
	private List<String> mApplicationNames;
	private boolean mAllowCustomProfile;
	private boolean mAllowRecentlyUsed;
	private Set<ID2PresetValueConfig> mValueConfigs;

	public int getmProfileType() {
		return mProfileType;
	}

	public String getmObjectName() {
		return mObjectName;
	}

	public List<String> getmApplicationNames() {
		return mApplicationNames;
	}

	public boolean ismAllowCustomProfile() {
		return mAllowCustomProfile;
	}

	public boolean ismAllowRecentlyUsed() {
		return mAllowRecentlyUsed;
	}

	public Set<ID2PresetValueConfig> getmValueConfigs() {
		return mValueConfigs;
	}

	public D2PresetConfigValidate(String mObjectName, List<String> mApplicationNames, boolean mAllowCustomProfile,
			boolean mAllowRecentlyUsed, Set<ID2PresetValueConfig> mValueConfigs, int mProfileType) {
		super();
		this.mObjectName = mObjectName;
		this.mApplicationNames = mApplicationNames;
		this.mAllowCustomProfile = mAllowCustomProfile;
		this.mAllowRecentlyUsed = mAllowRecentlyUsed;
		this.mValueConfigs = mValueConfigs;
		this.mProfileType = mProfileType;
	}

	@Override
	public boolean compareToInvalidate(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		D2PresetConfigValidate other = (D2PresetConfigValidate) obj;
		if (!D2Util.compareObjects(mApplicationNames, other.mApplicationNames))
			return false;
		// Uses the same one-way rule as the creation snapshot: each old preset value config needs
		// at least one new config whose validate accepts it. A null old set counts as unchanged,
		// and an empty one leaves returnFlag true.
		if (mValueConfigs == null) {
			if (other.mValueConfigs != null)
				return false;
		} else {
			if (other.mValueConfigs == null)
				return true;
			boolean returnFlag = true;
			for (ID2PresetValueConfig oldValueConfig : other.getmValueConfigs()) {
				List<String> idList = mValueConfigs.stream().filter(valueConfig -> valueConfig.validate(oldValueConfig))
						.map(valuConfig -> valuConfig.getInitParameterName()).collect(Collectors.toList());
				if (idList.size() == 0) {
					returnFlag = false;
					break;
				}
			}
			return returnFlag;
		}
		return true;
	}

	@Override
	public List<String> getmDictionaryNames() {
		return null;
	}

	@Override
	public List<Integer> getAvaliableList(Object obj) {
		return null;
	}
}
