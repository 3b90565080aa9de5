package com.emc.d2.api.recentlyused;

import com.documentum.fc.common.DfException;

/**
 * help to get the deep clone of current instance
 * normally when compare the old instance and new instance will need <b>B = A.getClone()</b>.
 * before the change of the instance's property, must get the clone of the old instance,
 * which will have the same old property with the instance.
 */
public interface ID2ProfileClone {
	/**
	 * Take the clone before changing the instance. It then serves as the old configuration in the
	 * comparison.
	 */
	public ID2ConfigValidate getClone() throws DfException;
}
