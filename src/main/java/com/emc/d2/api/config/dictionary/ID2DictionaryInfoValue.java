package com.emc.d2.api.config.dictionary;

/**
 * A dictionary value as lists show it: its name and its enabled and default flags.
 */
public interface ID2DictionaryInfoValue
{
	/**
	 * @return the value name
	 */
	public String getName();

	/**
	 * @return the is enabled flag
	 */
	public boolean isEnabled();

	/**
	 * @return the is default flag
	 */
	public boolean isDefault();
}
