/*
 * Immutable attribute test made of a name, a value and a position. Equality and hashing use only
 * the text form, so two conditions with the same name and value are equal whatever their
 * positions.
 */
package com.emc.d2.api.config.modules.acl;

public final class Condition {
	private final int m_pos;
	private final String m_attrName;
	private final String m_attrValue;

	public Condition(int pos, String attrName, String attrValue) {
		m_pos = pos;
		m_attrName = attrName;
		m_attrValue = attrValue;
	}

	public int getPosition() {
		return m_pos;
	}

	public String getAttrName() {
		return m_attrName;
	}

	public String getAttrValue() {
		return m_attrValue;
	}

	public String toString() {
		// For example, name status and value draft give "(status==draft)".
		return '(' + m_attrName + "==" + m_attrValue + ')';
	}

	public boolean equals(Object obj) {
		return obj instanceof Condition && toString().equals(obj.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
