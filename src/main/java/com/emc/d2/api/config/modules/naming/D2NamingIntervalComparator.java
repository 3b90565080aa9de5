package com.emc.d2.api.config.modules.naming;

import java.util.Comparator;

/**
 * The interval comparator to sort the different intervals according there start point
 */
public final class D2NamingIntervalComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		D2NamingInterval interval1 = (D2NamingInterval)o1;
		D2NamingInterval interval2 = (D2NamingInterval)o2;
		Integer int1 = new Integer(interval1.getStart());
		Integer int2 = new Integer(interval2.getStart());
		return int1.compareTo(int2);
	}
}
