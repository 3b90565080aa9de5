/*
 * Holds one immutable dictionary entry: a name plus enabled and default flags. Equality, ordering
 * and hash code depend on the name alone, so two entries with the same name but different flags
 * count as equal. Both equals and compareTo also accept a plain String name.
 */
package com.emc.d2.api.config.dictionary;

import java.io.Serializable;

/**
 * Dictionary infos value object.
 */
public final class D2DictionaryInfoValue implements Comparable, Serializable, ID2DictionaryInfoValue
{
	//**************************************************
	// members
	//**************************************************

	private final String m_name;
	private final boolean m_isDefault;
	private final boolean m_isEnabled;

	/**
	 * Name-only form: the entry is enabled and is not the default.
	 */
	public D2DictionaryInfoValue(String name)
	{
		m_isEnabled = true;
		
		m_name = name;
		m_isDefault = false;
	}
	
	/**
	 * The default flag is always false here.
	 */
	public D2DictionaryInfoValue(boolean isEnabled, String name)
	{
		m_isEnabled = isEnabled;
		
		m_name = name;
		m_isDefault = false;
	}

	public D2DictionaryInfoValue(boolean isEnabled, String name, boolean isDefault)
	{
		m_isEnabled = isEnabled;
		
		m_name = name;
		m_isDefault = isDefault;
	}
	
	/**
	 * @return the is default
	 */
	public boolean isDefault() {
		return m_isDefault;
	}
	
	/**
	 * @return the is enabled flag
	 */
	public boolean isEnabled() {
		return m_isEnabled;
	}

	/**
	 * @return the value name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 *  From Object
	 */
	@Override
	public boolean equals(Object object) {
		boolean result;
		
		// Only names are compared, and the flags are ignored, which keeps equals consistent with
		// hashCode.
		if (object instanceof D2DictionaryInfoValue)
		{
			ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) object;
			result = m_name.equals(infoValue.getName());
		}
		else if (object instanceof String)
		{
			// A bare String matches when it equals the name, so new
			// D2DictionaryInfoValue("fr").equals("fr") is true.
			String name = (String) object;
			result = m_name.equals(name);
		}
		else
			result = super.equals(object);

		return result;
	}

	/**
	 * Comparaison of value names.
	 */
	public int compareTo(Object object)
	{
		// An argument that is neither an info value nor a String falls through and compares as
		// equal, returning 0.
		int result = 0;
		if (object instanceof D2DictionaryInfoValue)
		{
			ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) object;
			result = m_name.compareTo(infoValue.getName());
		}
		else if (object instanceof String)
		{
			String name = (String) object;
			result = m_name.compareTo(name);
		}
		return result;
	}

	/**
	 * The hash code is the name hash code.
	 */
	@Override
	public int hashCode()
	{
		// Entries with equal names share a hash code; a null name throws here, as it does in
		// equals and compareTo.
		return m_name.hashCode();
	}
	
	@Override
	public String toString()
	{
		return m_name;
	}
}
