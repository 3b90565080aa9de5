/*
 * Orders conditions by ascending position and puts nulls after all non-null conditions.
 */
package com.emc.d2.api.config.modules.acl;

import java.util.Comparator;

public final class ConditionComparator implements Comparator<Condition> {
	public ConditionComparator() {
	}

	public int compare(Condition condition1, Condition condition2) {
		if (condition1 == null && condition2 == null)
			return 0;
		if (condition1 == null)
			return 1;
		if (condition2 == null)
			return -1;

		// Equal positions give 0 even when the name or value differ, unlike Condition.equals.
		if (condition1.getPosition() == condition2.getPosition())
			return 0;
		if (condition1.getPosition() < condition2.getPosition())
			return -1;
		return 1;
	}
}
