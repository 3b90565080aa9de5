/*
 * Sorts accessor names with dm_world first, dm_owner second, and all other names after them in
 * case-insensitive alphabetical order.
 */
package com.emc.d2.api.config.modules.acl;

import java.util.Comparator;

public final class AccessorComparator implements Comparator<String> {
	public int compare(String value1, String value2) {
		boolean isDmWorldValue1 = value1.equals("dm_world");
		boolean isDmWorldValue2 = value2.equals("dm_world");
		if (isDmWorldValue1 && !isDmWorldValue2)
			return -1;
		if (!isDmWorldValue1 && isDmWorldValue2)
			return 1;
		boolean isDmOwnerValue1 = value1.equals("dm_owner");
		boolean isDmOwnerValue2 = value2.equals("dm_owner");
		if (isDmOwnerValue1 && !isDmOwnerValue2)
			return -1;
		if (!isDmOwnerValue1 && isDmOwnerValue2)
			return 1;

		// Reached when neither or both names are the same special name; e.g. "Bob" against "alice"
		// gives a positive value, so alice comes first.
		return value1.compareToIgnoreCase(value2);
	}
}
