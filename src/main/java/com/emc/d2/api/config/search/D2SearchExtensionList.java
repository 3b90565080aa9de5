/*
 * Holds search extensions in insertion order in an untyped list. get casts each element back, and
 * both add methods only ever store D2SearchExtension instances.
 */
package com.emc.d2.api.config.search;

import java.util.ArrayList;
import java.util.List;

public class D2SearchExtensionList {

	private List m_list = new ArrayList();

	public int size() {
		return m_list.size();
	}

	public D2SearchExtension get(int pos) {
		return (D2SearchExtension) m_list.get(pos);
	}

	public void add(String name, String value, String type) {
		D2SearchExtension searchExtension = new D2SearchExtension(name, value,
				type);
		add(searchExtension);
	}

	public void add(D2SearchExtension searchExtension) {
		m_list.add(searchExtension);
	}

	@Override
	public String toString() {
		return m_list.toString();
	}
}
