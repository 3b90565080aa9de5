package com.emc.d2.api.config.modules.naming;

import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The naming interval list
 */
public final class D2NamingIntervalList {

	/**
	 * Gets the list size
	 * @return int
	 */
	public int size() {
		return m_list.size();
	}

	/**
	 * Gets value at specified position
	 * @param pos the position
	 * @return D2NamingInterval
	 */
	public D2NamingInterval get(int pos) {
		return (D2NamingInterval) m_list.get(pos);
	}

	/**
	 * Adds naming interval at the end of the list specified by its start and end positions
	 * @param start The start position
	 * @param end The end position
	 */
	public void add(int start, int end) {
		D2NamingInterval interval = new D2NamingInterval(start, end);
		add(interval);
	}

	/**
	 * Adds naming interval at the end of the list
	 * @param interval The naming interval
	 */
	public void add(D2NamingInterval interval) {
		for (int i = 0; i < m_list.size(); i++) {
			D2NamingInterval tmpInterval = (D2NamingInterval) m_list.get(i);
			if (tmpInterval.intersects(interval)) {
				ResourceBundle resourceBundle = ResourceBundle.getBundle(this.getClass().getName(), Locale.ENGLISH);
				String message = resourceBundle.getString("message"); // @skip NLS 
				// The same quote doubling as in D2NamingInterval keeps apostrophes in the bundle
				// text literal.
				message = MessageFormat.format(StringUtil.replaceAll(message, "'", "''"), new Object[] { tmpInterval, String.valueOf(interval) }); // @skip NLS 
				throw new IllegalArgumentException(message);
			}
		}

		m_list.add(interval);
		Collections.sort(m_list, new D2NamingIntervalComparator());
	}

	/**
	 * Gets the next valid value for the specified input value
	 * Returns -1 if no valid value
	 * @param value The input value
	 * @return int
	 */
	public int getNextValue(int value) {
		// Intervals [1-5],[10-20]: 3 -> 4, 5 -> 10 (jump to the next start), 20 -> -1. Each end
		// value is itself handed out.
		int result = -1;

		if (this.size() == 0) {
			// No interval specified
			if (value != Integer.MAX_VALUE) {
				result = value + 1;
			}
		} else {
			int i = 0;
			for (i = 0; i < m_list.size(); i++) {
				D2NamingInterval tmpInterval = (D2NamingInterval) m_list.get(i);
				if (value < tmpInterval.getStart()) {
					result = tmpInterval.getStart();
					break;
				} else if (value >= tmpInterval.getStart() && value < tmpInterval.getEnd()) {
					result = value + 1;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the remaining count
	 * @param value The current value
	 * @return int
	 */
	public int getRemainingCount(int value) {
		// Intervals [1-5],[10-20], value 3: (5-3) + (20-10+1) = 13. Intervals wholly below the
		// value add nothing.
		int result = 0;
		if (this.size() == 0) {
			// No interval specified
			result = Integer.MAX_VALUE - value;
		} else {
			for (int i = 0; i < m_list.size(); i++) {
				D2NamingInterval tmpInterval = (D2NamingInterval) m_list.get(i);
				if (value >= tmpInterval.getStart() && value < tmpInterval.getEnd()) {
					result = result + (tmpInterval.getEnd() - value);
				} else if (value < tmpInterval.getStart()) {
					result = result + (tmpInterval.getEnd() - tmpInterval.getStart()) + 1;
				}
			}
		}
		return result;
	}

	/*************************************************************************************/
	/*****************************  INSTANCE FIELDS **************************************/
	/*************************************************************************************/

	/** The intervals list */
	private List m_list = new ArrayList();

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/

	public String toString() {
		return m_list.toString();
	}
}
