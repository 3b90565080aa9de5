/*
 * Immutable bundle of a numeric base permit, an extended permit and a string of IRM permit names.
 * The three constructors differ only in whether the extended permit arrives as an object, a bit
 * value or a string of names.
 */
package com.emc.d2.api.config.modules.acl;

import com.emc.common.dctm.objects.DfAclXPermit;

public final class Permit {
	private final int m_permitValue;
	private final DfAclXPermit m_xPermit;
	private final String m_irmPermitNames;

	public Permit(int permitValue, DfAclXPermit xPermit, String irmPermitNames) {
		m_permitValue = permitValue;
		m_xPermit = xPermit;
		m_irmPermitNames = irmPermitNames;
	}

	public Permit(int permitValue, int xPermit, String irmPermitNames) {
		m_permitValue = permitValue;
		m_xPermit = new DfAclXPermit(xPermit);
		m_irmPermitNames = irmPermitNames;
	}

	public Permit(int permitValue, String xPermitNames, String irmPermitNames) {
		m_permitValue = permitValue;
		m_xPermit = new DfAclXPermit(xPermitNames);
		m_irmPermitNames = irmPermitNames;
	}

	public int getPermitValue() {
		return m_permitValue;
	}

	public DfAclXPermit getXPermit() {
		return m_xPermit;
	}

	/**
	 * getXValue and getXNames both read through the stored extended permit object.
	 */
	public int getXValue() {
		return m_xPermit.getValue();
	}

	public String getXNames() {
		return m_xPermit.getNames();
	}

	public String getIrmNames() {
		return m_irmPermitNames;
	}

	/**
	 * Joins the parts with '-': first the base value, then the extended names if they are
	 * non-empty, then the IRM names if they are non-null and non-empty. For example, value 3 with
	 * no names gives "3".
	 */
	public String toString() {
		final StringBuffer result = new StringBuffer();
		result.append(m_permitValue);

		final String xPermitNames = m_xPermit.getNames();
		if (xPermitNames.length() != 0) {
			result.append('-');
			result.append(xPermitNames);
		}

		if (m_irmPermitNames != null && m_irmPermitNames.length() != 0) {
			result.append('-');
			result.append(m_irmPermitNames);
		}

		return result.toString();
	}
}
