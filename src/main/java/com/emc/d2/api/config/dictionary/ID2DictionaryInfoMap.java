package com.emc.d2.api.config.dictionary;

/**
 * The values of a dictionary with their labels for one key (locale or alias).
 */
public interface ID2DictionaryInfoMap
{
	/**
	 * Return the label of the value with this name, or null when the dictionary has no such value.
	 */
	public String getLabel(String name);
}
