package com.emc.d2.api.config.modules.naming;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The list of regex configurations
 */
public final class D2NamingRegexList implements Iterable<D2NamingRegex> {

	/**
	 * Returns list size
	 * @return int
	 */
	public int size() {
		return m_list.size();
	}

	/**
	 * Gets value at position
	 * @param pos The position in the list
	 * @return D2NamingRegex
	 */
	public D2NamingRegex get(int pos) {
		return m_list.get(pos);
	}

	/**
	 * Adds a new element to the list
	 * @param pattern The regex pattern
	 * @param replace The replace string
	 * @param name The attribute name to apply the replacement
	 */
	public void add(String pattern, String replace, String name) {
		D2NamingRegex regex = new D2NamingRegex(pattern, replace, name);
		add(regex);
	}

	public void add(D2NamingRegex regex) {
		m_list.add(regex);
	}

	@Override
	public Iterator<D2NamingRegex> iterator() {
		// Iterates the backing list itself, so iterator().remove() changes this list.
		return m_list.iterator();
	}

	/*************************************************************************************/
	/*****************************  INSTANCE FIELDS **************************************/
	/*************************************************************************************/

	/** The regex configurations */
	private final List<D2NamingRegex> m_list = new ArrayList<D2NamingRegex>();

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/
	
	@Override
	public String toString() {
		return m_list.toString();
	}

}
