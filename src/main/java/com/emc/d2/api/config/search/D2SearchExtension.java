package com.emc.d2.api.config.search;

/**
 * One search extension of a query config: its name, value and type, read from the parallel
 * search_extension_* attributes.
 */
public class D2SearchExtension {

	private final String m_name;
	private final String m_value;
	private final String m_type;

	public D2SearchExtension(String name, String value, String type) {
		m_name = name;
		m_value = value;
		m_type = type;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}

	public String getType() {
		return m_type;
	}

	@Override
	public String toString() {
		return m_name + '=' + m_value + " (" + m_type + ')';
	}
}
