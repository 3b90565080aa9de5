package com.emc.d2.api.config.dictionary;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary D2 value implementation of ID2DictionaryValue.
 * 
 * A dictionary value represents a value of the underlying dictionary.
 * For instance, if an entry key is "french" a dictionary value (enclosed in 
 * dictionary_values collection) may have 2 values : "France" and
 * "The sunniest country".
 *
 */
public final class D2DictionaryValue extends D2SysObject implements ID2DictionaryValue
{
	//**************************************************
	// members
	//**************************************************
	
	/**
	 * The linked dictionary for this value.
	 */
	private ID2Dictionary m_dictionary;

	/**
	 * Retrieve a value by it's id and prepare the object with the
	 * associated dictionary owner.
	 * 
	 * @param dictionary
	 * @param valueId
	 * @return the dictionary value
	 * @throws DfException
	 */
	public static ID2DictionaryValue getInstanceById(ID2Dictionary dictionary, IDfId valueId) throws DfException
	{		
		// The owning dictionary is not loaded with the value, so it is attached here. setEnabled,
		// the label accessors and save read m_dictionary.
		ID2DictionaryValue result = (ID2DictionaryValue) dictionary.getSession().getObject(valueId);
		result.setDictionary(dictionary);
		
		return result;
	}

	/**
	 * Retrieve the value with name <code>valueName</code> and with dictionary owner
	 * <code>dictionary</code>.
	 * @param dictionary
	 * @param valueName
	 * @return the dictionary value
	 * @throws DfException
	 * @throws C6ObjectNotFoundByNameException 
	 */
	public static ID2DictionaryValue getInstanceByName(ID2Dictionary dictionary, String valueName) throws DfException, C6ObjectNotFoundByNameException
	{
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		String qualification = dqlManager.getDictionaryValueByName(dictionary.getObjectName(), valueName);			
		
		ID2DictionaryValue result = (ID2DictionaryValue) dictionary.getSession().getObjectByQualification(qualification.toString());
		// A null result means no value of that name in this dictionary. It becomes a not-found
		// exception naming "dictionary.value".
		if (result == null)
			throw new C6ObjectNotFoundByNameException(dictionary.getSession(), "d2_dictionary_value", dictionary.getObjectName() + '.' + valueName);
		
		result.setDictionary(dictionary);
		return result;
	}
	
	/**
	 * Create a new D2 Dictionary Value object.
	 * 
	 * @param dictionary
	 * @param valueName
	 * @return the D2 Dictionary Value object
	 * @throws DfException
	 */
	public static ID2DictionaryValue newObject(ID2Dictionary dictionary, String valueName) throws DfException
	{
		ID2DictionaryValue result = (ID2DictionaryValue) dictionary.getSession().newObject("d2_dictionary_value");
		
		result.setObjectName(valueName);
		((IDfPersistentObject)result).setString("dictionary_name", dictionary.getObjectName());
		result.setDictionary(dictionary);
		
		return result;
	}

	//**************************************************
	// From ID2DictionaryValue
	//**************************************************	

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void destroy() throws DfException
	{
		// All dependency checks run before anything is removed. A value still used by a create
		// config, an extended create config or a taxonomy throws and is left intact.
		List<String> result = D2CreateConfig.getCreateValueConfigDependencies(getSession(), "dictionary_value", getObjectName(), getString("dictionary_name"), true);
		if (result.size() != 0)
			throw new D2DependenciesException(getSession(), getObjectName(), result, "d2_create_config");
		
		result = D2ExtendedCreateConfig.getCreateValueConfigDependencies(getSession(), "dictionary_value", getObjectName(), getString("dictionary_name"), true);
		if (result.size() != 0)
			throw new D2DependenciesException(getSession(), getObjectName(), result, "d2_extended_create_config");
		
		List<String> listTaxonomiesNames = getTaxonomiesNames();
		if (listTaxonomiesNames.size() != 0)
			throw new D2DependenciesException(getSession(), getObjectName(), listTaxonomiesNames, "d2_taxonomy");
		
		// Orphan relations are removed before the object itself is destroyed.
		DfObjectUtil.destroyOrphanRelations(this);
		super.destroy();
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void setDictionary(ID2Dictionary dictionary)
	{
		m_dictionary = dictionary;
	}
	
	/**
	 * See ID2DictionaryValue for more details.
	 */
	public ID2Dictionary getDictionary()
	{
		return m_dictionary;
	}

	//**************************************************
	// From ID2DictionaryValue (D2 identification)
	//**************************************************	

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public String getObjectName() throws DfException
	{
		return getString(DfDocbaseConstants.OBJECT_NAME);
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void setObjectName(String objectName) throws DfException
	{
		setString(DfDocbaseConstants.OBJECT_NAME, objectName);
	}

	//**************************************************
	// From ID2DictionaryValue (add on for D2 dictionary)
	//**************************************************	

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public boolean isEnabled() throws DfException
	{
		return getBoolean("is_enabled");
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void setEnabled(boolean isEnabled) throws DfException
	{
		// An unchanged flag does nothing, not even an audit. Enabling a new, unsaved value is not
		// audited, while disabling is audited even for a new value.
		if (isEnabled() != isEnabled)
		{
			if (isEnabled)
			{
				if (!isNew() && m_dictionary.isAudit())
					/* Audit that the value was enabled. */
					DfAuditTrailEx.create((IDfPersistentObject)m_dictionary, "d2_dictionary_enabled_value", getObjectName(), null, null, null, null, null);
			}
			else
				/* The value was disabled. */
				if (m_dictionary.isAudit())
					DfAuditTrailEx.create((IDfPersistentObject)m_dictionary, "d2_dictionary_disabled_value", getObjectName(), null, null, null, null, null);
			setBoolean("is_enabled", isEnabled);
		}
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public int getOrderNo() throws DfException
	{
		return getInt("order_no");
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void setOrderNo(int orderNo) throws DfException
	{
		// Writes only when the number differs, so setting the same order does not touch the
		// attribute.
		if (orderNo != getOrderNo())
			setInt("order_no", orderNo);
	}

	/**
	 * See IDictionaryValue for more details.
	 */
	public boolean isUsed() throws DfException
	{
		StringBuffer qualification = new StringBuffer(128);
		qualification.append("dm_relation where relation_name = '");
		qualification.append("D2_TAXONOMY");
		qualification.append("' and child_id = '");
		qualification.append(getObjectId());
		qualification.append("'");

		// Any D2_TAXONOMY relation with this value as child marks it as used. A null id means none
		// was found.
		IDfId testId = getSession().getIdByQualification(qualification.toString());

		return !testId.isNull();
	}
	
	/**
	 * See IDictionaryValue for more details.
	 * @throws DfException 
	 */
	public List<String> getTaxonomiesNames() throws DfException
	{
		List<String> result = new ArrayList<String>();
		
		StringBuffer dql = new StringBuffer(128);
		dql.append("select distinct description from dm_relation where relation_name = '");
		dql.append("D2_TAXONOMY");
		dql.append("' and child_id = '");
		dql.append(getObjectId());
		dql.append("'");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		try {
			query.setDQL(dql.toString());

			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);

			while (col.next())
			{
				String description = col.getString(DfDocbaseConstants.DESCRIPTION);
				
				// The taxonomy name is the part of the description before its last dot, so
				// "geo.region" gives "geo". A description with no dot makes substring throw.
				int pos = description.lastIndexOf('.');
				
				String taxonomyName = description.substring(0, pos);
				
				// DISTINCT applies to whole descriptions, and several can share one taxonomy name,
				// so repeats are dropped here.
				if (result.indexOf(taxonomyName) == -1)
					result.add(taxonomyName);
			}
		} finally {
			if (col != null) { col.close(); }
		}
		return result;
	}
	
	/**
	 * See ID2DictionaryValue for more details.
	 */
	public String getLocaleValue(int pos) throws DfException
	{
		return getValueByType("locale", pos);
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public String getAliasValue(int pos) throws DfException
	{
		return getValueByType("alias", pos);
	}

	/**
	 * Retrieve value of locale/alias for key position pos.
	 * @param type
	 * @param pos
	 * @return the value
	 * @throws DfException
	 */
	public String getValueByType(String type, int pos) throws DfException
	{
		String attrName = type + "_value";
		
		String result;
		// The value list may be shorter than the dictionary's key list. Positions past its end
		// read as an empty string instead of failing.
		if (pos >= getValueCount(attrName))
			result = "";
		else
			result = getRepeatingString(attrName, pos);
		
		return result;
	}
	
	/**
	 * See ID2DictionaryValue for more details.
	 */
	public String getLocaleValue(String localeName) throws DfException
	{
		return getValueByType("locale", localeName);
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public String getAliasValue(String aliasName) throws DfException
	{
		return getValueByType("alias", aliasName);
	}

	/**
	 * Retrieve value of locale/alias according to the type.
	 * @param type
	 * @param keyName
	 * @return locale/alias value
	 * @throws DfException
	 */
	public String getValueByType(String type, String keyName) throws DfException
	{
		String result = null;

		String attrName = type + "_name";
		// Key positions come from the dictionary's <type>_name list, and this value's <type>_value
		// list is indexed in parallel. An unknown key returns null, while a known key with no
		// stored value returns "".
		String currentKeyName = keyName;
		/* Locale names are stored in lower case. */
		if (type.equals("locale") && currentKeyName != null)
			currentKeyName = currentKeyName.toLowerCase();
		int posValue = ((IDfPersistentObject)m_dictionary).findString(attrName, currentKeyName);
		if (posValue != -1)
			result = getValueByType(type, posValue);
		
		return result;
	}
	
	/**
	 * See ID2DictionaryValue for more details.
	 * @param localeName name of locale
	 */
	public void setLocaleValue(String localeName, String localeValue) throws DfException
	{
		setValueByType("locale", localeName, localeValue);
	}

	/**
	 * See ID2DictionaryValue for more details.
	 * @param aliasName name of alias
	 */
	public void setAliasValue(final String aliasName, final String aliasValue) throws DfException
	{
		setValueByType("alias", aliasName, aliasValue);
	}

	/**
	 * See ID2DictionaryValue for more details.
	 * @param keyName name of key
	 */
	public void setLabelValue(final String keyName, final String keyValue) throws DfException
	{
		String type = D2Dictionary.getKeyType(keyName); 
		setValueByType(type, keyName, keyValue);
	}

	/**
	 * 
	 * See ID2DictionaryValue for more details.
	 */
	public void setValueByType(final String type, final String keyName, final String keyValue) throws DfException
	{
		if (keyName == null || keyName.length() == 0)
			throw new IllegalArgumentException(keyName + "Alias/locale invalid.");
		
		boolean isModify = true;
		
		String currentKeyName = keyName;
		
		/* Locale names are stored in lower case. */
		if (type.equals("locale"))
			currentKeyName = currentKeyName.toLowerCase();

		String attrName = type + "_name";
		String attrNameValue = type + "_value";

		// An unknown key is appended to the dictionary's own name list, and its position is the
		// new last index.
		int posValue = ((IDfPersistentObject)m_dictionary).findString(attrName, currentKeyName);
		if (posValue == -1)
		{
			((IDfPersistentObject)m_dictionary).appendString(attrName, currentKeyName);
			posValue = ((IDfPersistentObject)m_dictionary).getValueCount(attrName) - 1;
			// isModify is false for a new key or a padded slot, so a first assignment is not
			// audited as a modification.
			isModify = false;
		}

		int count = getValueCount(attrNameValue);

		// Pads the value list with empty strings so that posValue exists. For example, count 2 and
		// posValue 4 append slots 2, 3 and 4.
		if (posValue >= count)
		{
			for (int i = count; i < posValue + 1; i++)
				appendString(attrNameValue, "");
			
			isModify = false;
		}

		// A freshly padded slot holds "", so setting "" there changes nothing.
		String oldKeyValue = getRepeatingString(attrNameValue, posValue);

		/* Only modify label if there is a real change. */
		if (!oldKeyValue.equals(keyValue))
		{
			/* The value was modified. */
			if (isModify && m_dictionary.isAudit())
			DfAuditTrailEx.create((IDfPersistentObject)m_dictionary, "d2_dictionary_modify_value", getObjectName(), type, currentKeyName, oldKeyValue, keyValue, null);
			
			setRepeatingString(attrNameValue, posValue, keyValue);
		}
	}

	/**
	 * See ID2DictionaryValue for more details.
	 */
	public void save() throws DfException
	{
		linkIfNew("d2_dictionary_value");
		
		// new values should share the same acl domain and name as the parent dictionary
		DfSysObject dictionary = (DfSysObject)getDictionary();
		
		// Without an attached dictionary, no ACL is copied. A null or empty dictionary domain or
		// name leaves the value's own setting in place.
		if (dictionary != null)
		{
			String dictionaryAclName   = dictionary.getACLName();
			String dictionaryAclDomain = dictionary.getACLDomain();
			
			if (dictionaryAclDomain != null && dictionaryAclDomain.length() > 0)
				setACLDomain(dictionaryAclDomain);
				
			if (dictionaryAclName != null && dictionaryAclName.length() > 0)
				setACLName(dictionaryAclName);
		}
		
		super.save();
	}
}
