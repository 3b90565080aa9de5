package com.emc.d2.api.config.dictionary;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.ID2SysObject;

import java.util.List;

/**
 * A value of a D2 dictionary (d2_dictionary_value): its name, its enabled flag, its order and its
 * labels, one per locale and per alias of the owning dictionary.
 */
public interface ID2DictionaryValue extends ID2SysObject
{
	/**
	 * Attach the owning dictionary; the label accessors, setEnabled and save read it.
	 */
	public void setDictionary(ID2Dictionary dictionary);

	public ID2Dictionary getDictionary();

	public String getObjectName() throws DfException;

	public void setObjectName(String objectName) throws DfException;

	public boolean isEnabled() throws DfException;

	/**
	 * Enable or disable the value; a change is audited when the dictionary is audited.
	 */
	public void setEnabled(boolean isEnabled) throws DfException;

	public int getOrderNo() throws DfException;

	public void setOrderNo(int orderNo) throws DfException;

	/**
	 * Return true when a taxonomy uses this value.
	 */
	public boolean isUsed() throws DfException;

	/**
	 * Return the names of the taxonomies that use this value.
	 */
	public List<String> getTaxonomiesNames() throws DfException;

	/**
	 * Return the label at position pos of the dictionary locales, "" when none.
	 */
	public String getLocaleValue(int pos) throws DfException;

	/**
	 * Return the label at position pos of the dictionary aliases, "" when none.
	 */
	public String getAliasValue(int pos) throws DfException;

	/**
	 * Return the label for the locale, null when the dictionary has no such locale.
	 */
	public String getLocaleValue(String localeName) throws DfException;

	/**
	 * Return the label for the alias, null when the dictionary has no such alias.
	 */
	public String getAliasValue(String aliasName) throws DfException;

	/**
	 * Return the label for a key of the type "locale" or "alias", null when the dictionary has
	 * no such key.
	 */
	public String getValueByType(String type, String keyName) throws DfException;

	public void setLocaleValue(String localeName, String localeValue) throws DfException;

	public void setAliasValue(String aliasName, String aliasValue) throws DfException;

	/**
	 * Set the label for a key whose type (locale or alias) is told by its name.
	 */
	public void setLabelValue(String keyName, String keyValue) throws DfException;

	/**
	 * Set the label for a key of the type "locale" or "alias"; an unknown key is added to the
	 * dictionary.
	 */
	public void setValueByType(String type, String keyName, String keyValue) throws DfException;

	public void save() throws DfException;

	/**
	 * Destroy the value; refused while configurations or taxonomies use it.
	 */
	public void destroy() throws DfException;
}
