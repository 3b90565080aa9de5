package com.emc.d2.api.config.documentset;

/**
 * Module configuration bean (type and name) associated to a document set.
 * {@link #toString()} renders it as "type (name)".
 */
public class D2ModuleBean {

    private final String m_type;
    private final String m_name;

    public D2ModuleBean(final String type, final String name) {
	this.m_type = type;
	this.m_name = name;
    }

    /**
     * A null type or name prints as "null", as in "null (x)".
     */
    public String toString() {
	final StringBuffer buffer = new StringBuffer();

	buffer.append(m_type);
	buffer.append(" (");
	buffer.append(m_name);
	buffer.append(")");

	return buffer.toString();
    }
}
