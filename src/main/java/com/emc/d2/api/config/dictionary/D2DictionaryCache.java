package com.emc.d2.api.config.dictionary;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOptionEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Static holder of dictionary value lists by "docbase.dictionary.key". A list is kept only when
 * it does not depend on the object: stored values, or a cached DQL without $value(.
 */
public final class D2DictionaryCache {

	private static final Logger LOG = C6Logger.getAPILogger(D2DictionaryCache.class.getName());

	private static final char SEPARATOR = '.';

	private static final Map<String, D2DictionaryInfoMap> s_cacheValues = new ConcurrentHashMap<String, D2DictionaryInfoMap>();

	private D2DictionaryCache() {
	}

	/**
	 * "docbase.dictionary." is the prefix of every key of a dictionary; a null key part is left
	 * empty.
	 */
	private static String getCacheKeyName(String docbaseName, String dictionaryName, String keyName) {
		return docbaseName + SEPARATOR + dictionaryName + SEPARATOR + (keyName == null ? "" : keyName);
	}

	private static boolean isCacheable(ID2Dictionary dictionary) throws DfException {
		if (!dictionary.isDql())
			return true;
		String dql = dictionary.getDql();
		return dictionary.isDqlCache() && (dql == null || dql.indexOf("$value(") == -1);
	}

	/**
	 * Returns the dictionary values with their labels for the key (a locale, an alias or null for
	 * the names). attributes fills the $value( items of a DQL dictionary.
	 */
	public static D2DictionaryInfoMap getCacheValues(IDfSession session, String dictionaryName, String keyName, IDfTypedObject attributes) throws DfException {
		String key = getCacheKeyName(session.getDocbaseName(), dictionaryName, keyName);
		D2DictionaryInfoMap result = s_cacheValues.get(key);
		if (result == null) {
			ID2Dictionary dictionary = D2Dictionary.getInstanceByName(session, dictionaryName);
			result = dictionary.getValues(keyName, attributes);
			if (isCacheable(dictionary))
				s_cacheValues.put(key, result);
		}
		return result;
	}

	/**
	 * Returns the label of value for the key, or value itself when the dictionary has none.
	 */
	public static String getCacheLabel(IDfSession session, String dictionaryName, String keyName, IDfTypedObject attributes, String value) throws DfException {
		return getCacheLabel(session, dictionaryName, keyName, attributes, value, value);
	}

	/**
	 * Returns the label of value for the key, or defaultLabel when the dictionary has none.
	 */
	public static String getCacheLabel(IDfSession session, String dictionaryName, String keyName, IDfTypedObject attributes, String value, String defaultLabel) throws DfException {
		String result = getCacheValues(session, dictionaryName, keyName, attributes).getLabel(value);
		return result == null ? defaultLabel : result;
	}

	/**
	 * Without a session only lists already cached for the docbase are read: value itself is
	 * returned when the list is not cached or has no label for it.
	 */
	public static String getCacheLabel(String docbaseName, String dictionaryName, String keyName, String value) {
		D2DictionaryInfoMap values = s_cacheValues.get(getCacheKeyName(docbaseName, dictionaryName, keyName));
		String result = values == null ? null : values.getLabel(value);
		return result == null ? value : result;
	}

	/**
	 * Returns the DQL of a DQL dictionary, or null for a dictionary of stored values.
	 */
	public static String getDql(IDfSession session, String dictionaryName) throws DfException {
		ID2Dictionary dictionary = D2Dictionary.getInstanceByName(session, dictionaryName);
		return dictionary.isDql() ? dictionary.getDql() : null;
	}

	/**
	 * Returns the values as options: enabled values, and disabled ones that are selected (marked
	 * deprecated). setValues, when given, keeps only the values it names. An editable control
	 * also gets the selected values that the dictionary does not have. Taxonomy levels are listed
	 * the same way; isTaxonomy only tells the caller's case.
	 */
	public static XmlNode getCacheXmlValues(IDfSession session, String dictionaryName, String keyName, IDfTypedObject attributes,
			List<String> selectedValues, Set<?> setValues, boolean isEditable, boolean isTaxonomy) throws DfException {
		XmlNode result = new XmlNodeImpl();
		List<String> selected = selectedValues == null ? new ArrayList<String>() : selectedValues;
		List<String> found = new ArrayList<String>();

		D2DictionaryInfoIterator iterator = getCacheValues(session, dictionaryName, keyName, attributes).iterator();
		while (iterator.hasNext()) {
			String label = iterator.next();
			D2DictionaryInfoValue value = iterator.getValue();
			String name = value.getName();
			if (setValues != null && !setValues.contains(name))
				continue;
			int position = selected.indexOf(name);
			if (value.isEnabled() || position != -1) {
				XmlOptionEx option = new XmlOptionEx(name, label, position != -1);
				if (position != -1) {
					option.setPosition(position);
					found.add(name);
				}
				if (!value.isEnabled())
					option.setDeprecated();
				result.appendXmlNode(option);
			}
		}

		if (isEditable) {
			for (int i = 0; i < selected.size(); i++) {
				String name = selected.get(i);
				if (name != null && name.length() != 0 && !found.contains(name)) {
					XmlOptionEx option = new XmlOptionEx(name, name, true);
					option.setPosition(i);
					found.add(name);
					result.appendXmlNode(option);
				}
			}
		}
		return result;
	}

	/**
	 * Drops the cached lists of the dictionary, then loads its stored values again.
	 * session = null clears everything; dictionaryName = null clears the docbase's lists.
	 */
	public static void refreshCache(IDfSession session, String dictionaryName) throws DfException {
		deleteCache(session, dictionaryName);
		if (session != null && dictionaryName != null && dictionaryName.length() != 0) {
			LOG.debug("reload Dictionary cache of {}", dictionaryName);
			getCacheValues(session, dictionaryName, null, null);
		}
	}

	/**
	 * session = null, delete all dictionaries for all docbases
	 * dictionaryName = null, delete all dictionaries for this docbase
	 * not null, delete one dictionary for this docbase
	 */
	public static void deleteCache(IDfSession session, String dictionaryName) throws DfException {
		if (session == null) {
			s_cacheValues.clear();
			return;
		}
		String startKey = session.getDocbaseName() + SEPARATOR + (dictionaryName == null ? "" : dictionaryName + SEPARATOR);
		s_cacheValues.keySet().removeIf(key -> key.startsWith(startKey));
	}
}
