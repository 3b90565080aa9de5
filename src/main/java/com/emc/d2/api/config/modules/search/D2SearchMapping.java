/*
 * Indexes a search configuration's rows by a "type.attribute" key so that a query column can be
 * resolved to its D2SearchType. Resolution checks the queried type first and then each of its
 * super types. The map is filled once in the constructor from getSearchTypes, and afterwards this
 * class only reads it. Serializable lets whole instances be stored in D2SearchMappingCache.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class D2SearchMapping implements Serializable {

	/**
	 * Each key has the form "type_name.attr_name". A later row with the same pair replaces an
	 * earlier one.
	 */
	private Map<String, D2SearchType> m_mapping = new HashMap<String, D2SearchType>();


	public D2SearchMapping(ID2SearchConfig searchConfig) throws DfException {
		initSearchValueMapping(searchConfig);
	}

	// ------------------------------------------------------------------------------------
	public D2SearchType getMappingSearchType(IDfSession session, String typeName, String colName) throws DfException {

		D2SearchType result = null;
		// Any prefix up to the first dot is dropped, so "r.object_name" and "object_name" both
		// look up object_name.
		int pos = colName.indexOf('.');
		String attrName = pos == -1 ? colName : colName.substring(pos + 1);

		// super types of the searched type
		List<String> superTypes = new ArrayList<String>(DfTypeUtil.getListSuperType(session, typeName));

		// add search type at first list index so it is checked before its super types
		superTypes.add(0, typeName);

		// browse super types
		for (int i = 0; i < superTypes.size(); i++) {
			// type hierarchy management
			String tmpObjectType = superTypes.get(i);
			// The first type in the list whose key exists wins, so a mapping on the queried type
			// shadows one on a super type. The result is null when no type matches.
			String key = tmpObjectType + '.' + attrName;
			if (m_mapping.containsKey(key)) {
				D2SearchType searchType = m_mapping.get(key);
				result = searchType;
				if (result != null) {
					return result;
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------------------
	public boolean hasAttr(IDfSession session, String typeName, String colName) throws DfException {

		boolean result = false;
		int pos = colName.indexOf('.');
		String attrName = pos == -1 ? colName : colName.substring(pos + 1);

		// super types of the searched type
		List<String> superTypes = new ArrayList<String>(DfTypeUtil.getListSuperType(session, typeName));

		// add search type at first list index so it is checked before its super types
		superTypes.add(0, typeName);

		// browse super types
		for (int i = 0; i < superTypes.size(); i++) {
			// type hierarchy management
			String tmpObjectType = superTypes.get(i);
			// Walks the same hierarchy as getMappingSearchType but only reports whether any key
			// exists.
			String key = tmpObjectType + '.' + attrName;
			if (m_mapping.containsKey(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------------------
	private void initSearchValueMapping(ID2SearchConfig searchConfig) throws DfException {

		// without a search config the mapping stays empty
		if (searchConfig != null) {

			D2SearchTypeList searchTypes = searchConfig.getSearchTypes();
			for (int i = 0; i < searchTypes.size(); i++) {
				D2SearchType searchType = searchTypes.get(i);
				String key = searchType.getTypeName() + "." + searchType.getAttrName();
				m_mapping.put(key, searchType);
			}
		}
	}

	// ------------------------------------------------------------------------------------
	public boolean isEmpty() {
		return m_mapping.size() == 0;
	}

	// ------------------------------------------------------------------------------------
	public Map<String, D2SearchType> getSearchMappings() {
		// Returns the internal map itself, not a copy, so changes made by the caller alter this
		// mapping.
		return m_mapping;
	}

	// Return only unique type names
	public List<String> getSearchTypeNames() {

		List<String> result = new ArrayList<String>();
		for (Iterator iterator = m_mapping.keySet().iterator(); iterator.hasNext();) {
			// split takes a regex, hence the escaped dot; element 0 is the text before the first
			// dot. The result order follows HashMap key iteration, not the configuration's row
			// order.
			String typeAttrMappings[] = ((String) iterator.next()).split("\\.");
			String typeName = typeAttrMappings[0];
			if (false == result.contains(typeName)) {
				result.add(typeName);
			}
		}
		return result;
	}

}
