package com.emc.d2.api.config.modules.naming;

import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Represents an naming interval
 */
public final class D2NamingInterval {
	
	/**
	 * Constructor
	 * @param start The start value
	 * @param end The end value
	 */
	public D2NamingInterval(int start, int end) {
		super();
		// start must be strictly less than end; an equal pair such as [5-5] is rejected.
		if (start >= end) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle(this.getClass().getName(), Locale.ENGLISH);
			String message = resourceBundle.getString("message"); // @skip NLS 
			// Quotes are doubled because MessageFormat treats a single quote as an escape, which
			// would drop it and disable placeholders after it.
			message = MessageFormat.format(StringUtil.replaceAll(message, "'", "''"), new String[] { String.valueOf(start), String.valueOf(end) }); // @skip NLS 
			throw new IllegalArgumentException(message);
		}
		m_start = start;
		m_end	= end;
	}
	
	/**
	 * Gets the start value
	 * @return int
	 */
	public int getStart() {
		return m_start;
	}

	/**
	 * Gets the end value
	 * @return int
	 */
	public int getEnd() {
		return m_end;
	}

	/**
	 * Returns true if there is an overlap between this interval and the specified one
	 * @param interval The interval
	 * @return boolean
	 */
	public boolean intersects(D2NamingInterval interval) {
		// Both directions are needed for containment: [0-10] vs [2-3] is only caught as
		// intersects([2-3],[0-10]).
		return intersects(this, interval) || intersects(interval, this);
	}
	
	/**
	 * Returns true if there is an overlap between interval1 and the interval2.
	 * Checks if the interval 1 starts in the interval 2 or if the interval 1
	 * ends in the interval 2
	 * @param interval1 The first interval
	 * @param interval2 The second interval
	 * @return boolean
	 */
	static public boolean intersects(D2NamingInterval interval1, D2NamingInterval interval2) {
		// Start is tested in [start2, end2) and end in (start2, end2], so touching intervals do
		// not overlap: [1-5] and [5-10] give false.
		return ((interval1.getStart() >= interval2.getStart() && interval1.getStart() < interval2.getEnd()) || (interval1.getEnd() > interval2.getStart() && interval1.getEnd() <= interval2.getEnd()));
	}
	
	/*************************************************************************************/
	/*****************************  INSTANCE FIELDS **************************************/
	/*************************************************************************************/
	
	/** The start and end values */
	private int m_start, m_end;

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append('[');
		result.append(m_start);
		result.append('-');
		result.append(m_end);
		result.append(']');
		return result.toString();
	}
}
