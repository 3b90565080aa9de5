package com.emc.d2.api.config.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dictionary values with their labels. With manual order the values keep the order in which they
 * were put; otherwise they are listed by label, ignoring case.
 */
public final class D2DictionaryInfoMap implements ID2DictionaryInfoMap, Serializable
{
	private final boolean m_isManualOrder;
	private final Map<D2DictionaryInfoValue, String> m_values = new LinkedHashMap<D2DictionaryInfoValue, String>();

	public D2DictionaryInfoMap(boolean isManualOrder)
	{
		m_isManualOrder = isManualOrder;
	}

	/**
	 * Adds a value, or replaces the label and flag of a value already put under that name.
	 */
	public void put(boolean isEnabled, String name, String label)
	{
		D2DictionaryInfoValue value = new D2DictionaryInfoValue(isEnabled, name);
		m_values.remove(value);
		m_values.put(value, label);
	}

	public String getLabel(String name)
	{
		return m_values.get(new D2DictionaryInfoValue(name));
	}

	/**
	 * Iterates the labels in list order; getValue() gives the value of the last label returned.
	 */
	public D2DictionaryInfoIterator iterator()
	{
		List<Map.Entry<D2DictionaryInfoValue, String>> entries = new ArrayList<Map.Entry<D2DictionaryInfoValue, String>>(m_values.entrySet());
		if (!m_isManualOrder)
			Collections.sort(entries, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getValue(), b.getValue()));
		return new D2DictionaryInfoIterator(entries.iterator());
	}
}
