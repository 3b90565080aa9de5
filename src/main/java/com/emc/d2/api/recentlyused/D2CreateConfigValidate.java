/*
 * Holds a snapshot of a creation configuration and compares it with another snapshot to decide
 * whether recently used profiles built from it still hold. Instances are filled once through the
 * constructor and only read afterwards. D2RecentlyUsedProfile uses the m-prefixed getters to take
 * the dictionary names, object name, value configs and profile type when it builds its update
 * statements. compareToInvalidate gives the overall verdict of changed or unchanged, and
 * getAvaliableList narrows which operation types a change touches.
 */
package com.emc.d2.api.recentlyused;

import com.emc.d2.api.config.create.ID2CreateValueConfig;
import com.emc.d2.api.utils.D2Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class D2CreateConfigValidate implements ID2ConfigValidate {
	/**
	 * Read by D2RecentlyUsedProfile.invalidate to choose its branch; it is expected to be one of
	 * the ID2RecentlyUsedProfile type constants.
	 */
	private int mProfileType;
	private String mObjectName;
	private String mTitle;

	private boolean mForCreation;
	private boolean mForImport;
	private boolean mForImportMobile;
	private boolean mForLinked;
	private boolean mForSingle;
	private boolean mForMulti;
	private boolean mSkipContent;

	private boolean mInheritanceContent;
	private boolean mInheritanceProperties;
	private boolean mInheritanceHidden;
	private boolean mInheritanceVd;
	private boolean mBlockInheritanceModification;
	private List<String> mFolderProperties;
	private List<String> mApplicationNames;
	private String mUserGroupName;
	private Map<String, String> mLabelValues;
	/**
	 * Elements are matched against the other snapshot's set through ID2CreateValueConfig.validate,
	 * not through equals.
	 */
	private Set<ID2CreateValueConfig> mValueConfigs;
	/**
	 * Read by position: the entry at index i pairs with the i-th dictionary value of each value
	 * config in the update statements of D2RecentlyUsedProfile.
	 */
	private List<String> mDictionaryNames;

	private List<String> mAttributeNames;

	public int getmProfileType() {
		return mProfileType;
	}

	public String getmObjectName() {
		return mObjectName;
	}

	public String getmTitle() {
		return mTitle;
	}

	public boolean ismForCreation() {
		return mForCreation;
	}

	public boolean ismForImport() {
		return mForImport;
	}

	public boolean ismForImportMobile() {
		return mForImportMobile;
	}

	public boolean ismForLinked() {
		return mForLinked;
	}

	public boolean ismForSingle() {
		return mForSingle;
	}

	public boolean ismForMulti() {
		return mForMulti;
	}

	public boolean ismSkipContent() {
		return mSkipContent;
	}

	public boolean ismInheritanceContent() {
		return mInheritanceContent;
	}

	public boolean ismInheritanceProperties() {
		return mInheritanceProperties;
	}

	public boolean ismInheritanceHidden() {
		return mInheritanceHidden;
	}

	public boolean ismInheritanceVd() {
		return mInheritanceVd;
	}

	public boolean ismBlockInheritanceModification() {
		return mBlockInheritanceModification;
	}

	public List<String> getmFolderProperties() {
		return mFolderProperties;
	}

	public List<String> getmApplicationNames() {
		return mApplicationNames;
	}

	public String getmUserGroupName() {
		return mUserGroupName;
	}

	public Map<String, String> getmLabelValues() {
		return mLabelValues;
	}

	public Set<ID2CreateValueConfig> getmValueConfigs() {
		return mValueConfigs;
	}

	public List<String> getmDictionaryNames() {
		return mDictionaryNames;
	}

	public List<String> getmAttributeNames() {
		return mAttributeNames;
	}

	@Override
	public boolean compareToInvalidate(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		D2CreateConfigValidate other = (D2CreateConfigValidate) obj;
		if (!D2Util.compareObjects(mApplicationNames, other.mApplicationNames))
			return false;
		if (mBlockInheritanceModification != other.mBlockInheritanceModification)
			return false;
		if (!D2Util.compareObjects(mFolderProperties, other.mFolderProperties))
			return false;
		if (mForCreation != other.mForCreation)
			return false;
		if (mForImport != other.mForImport)
			return false;
		if (mForImportMobile != other.mForImportMobile)
			return false;
		if (mInheritanceContent != other.mInheritanceContent)
			return false;
		if (mInheritanceHidden != other.mInheritanceHidden)
			return false;
		if (mInheritanceProperties != other.mInheritanceProperties)
			return false;
		if (mInheritanceVd != other.mInheritanceVd)
			return false;

		if (!D2Util.compareObjects(mLabelValues, other.mLabelValues))
			return false;

		if (mSkipContent != other.mSkipContent)
			return false;

		if (!D2Util.compareObjects(mDictionaryNames, other.mDictionaryNames))
			return false;
		if (!D2Util.compareObjects(mAttributeNames, other.mAttributeNames))
			return false;
		// Value configs match one way: every config of the other (old) snapshot needs at least one
		// config here whose validate accepts it, and extra configs here do not matter. For
		// example, old {A, B} against new {A', C}, where only A' validates A, gives false because
		// B has no match.
		if (mValueConfigs == null) {
			if (other.mValueConfigs != null)
				return false;
		} else {
			// An old snapshot without value configs counts as unchanged here, whatever the new set
			// holds.
			if (other.mValueConfigs == null)
				return true;
			boolean returnFlag = true;
			for (ID2CreateValueConfig oldValueConfig : other.mValueConfigs) {
				// Only whether idList is empty is used; the collected object ref ids themselves
				// are discarded.
				List<String> idList = mValueConfigs.stream().filter(valueConfig -> valueConfig.validate(oldValueConfig))
						.map(valueConfig -> valueConfig.getObjectRefId()).collect(Collectors.toList());
				if (idList.size() == 0) {
					returnFlag = false;
					break;
				}
			}
			// An empty old set never enters the loop, so returnFlag stays true.
			return returnFlag;
		}
		return true;
	}

	/**
	 * The given collections are stored by reference, so later changes made to them by the caller
	 * show through the getters and comparisons.
	 */
	public D2CreateConfigValidate(String mObjectName, String mTitle, boolean mForCreation, boolean mForImport,
			boolean mForImportMobile, boolean mForLinked, boolean mForSingle, boolean mForMulti, boolean mSkipContent,
			boolean mInheritanceContent, boolean mInheritanceProperties, boolean mInheritanceHidden,
			boolean mInheritanceVd, boolean mBlockInheritanceModification, List<String> mFolderProperties,
			List<String> mApplicationNames, String mUserGroupName, Map<String, String> mLabelValues,
			Set<ID2CreateValueConfig> mValueConfigs, List<String> mDictionaryNames, List<String> mAttributeNames,
			int mProfileType) {
		super();
		this.mObjectName = mObjectName;
		this.mTitle = mTitle;
		this.mForCreation = mForCreation;
		this.mForImport = mForImport;
		this.mForImportMobile = mForImportMobile;
		this.mForLinked = mForLinked;
		this.mForSingle = mForSingle;
		this.mForMulti = mForMulti;
		this.mSkipContent = mSkipContent;
		this.mInheritanceContent = mInheritanceContent;
		this.mInheritanceProperties = mInheritanceProperties;
		this.mInheritanceHidden = mInheritanceHidden;
		this.mInheritanceVd = mInheritanceVd;
		this.mBlockInheritanceModification = mBlockInheritanceModification;
		this.mFolderProperties = mFolderProperties;
		this.mApplicationNames = mApplicationNames;
		this.mUserGroupName = mUserGroupName;
		this.mLabelValues = mLabelValues;
		this.mValueConfigs = mValueConfigs;
		this.mDictionaryNames = mDictionaryNames;
		this.mAttributeNames = mAttributeNames;
		this.mProfileType = mProfileType;
	}

	@Override
	public List<Integer> getAvaliableList(Object obj) {
		List<Integer> availableFor = new ArrayList<Integer>();
		if (this == obj)
			return null;
		if (obj == null)
			return null;
		if (getClass() != obj.getClass())
			return null;

		D2CreateConfigValidate old = (D2CreateConfigValidate) obj;
		if (mForCreation != old.mForCreation) {
			// invalidate for creation
			availableFor.add(ID2RecentlyUsedProfile.CREATION_TYPE);
		}
		if (mForImport != old.mForImport) {
			// invalidate for import;
			availableFor.add(ID2RecentlyUsedProfile.EXTENDED_TYPE);
		}
		return availableFor;
	}
}
