package com.emc.d2.api.config.dictionary;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks a D2DictionaryInfoMap: next() returns the label, getValue() the value it belongs to.
 */
public final class D2DictionaryInfoIterator implements Iterator<String>
{
	private final Iterator<Map.Entry<D2DictionaryInfoValue, String>> m_iterator;
	private D2DictionaryInfoValue m_value;

	D2DictionaryInfoIterator(Iterator<Map.Entry<D2DictionaryInfoValue, String>> iterator)
	{
		m_iterator = iterator;
	}

	public boolean hasNext()
	{
		return m_iterator.hasNext();
	}

	public String next()
	{
		Map.Entry<D2DictionaryInfoValue, String> entry = m_iterator.next();
		m_value = entry.getKey();
		return entry.getValue();
	}

	/**
	 * @return the value of the label last returned by next()
	 */
	public D2DictionaryInfoValue getValue()
	{
		return m_value;
	}
}
