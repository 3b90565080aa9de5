package com.emc.d2.api.config.attributemapping;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.d2.api.config.D2PersistentConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The D2 Attribute Mapping Config class. 
 * 
 */
public final class D2AttributeMappingConfig extends D2PersistentConfig implements ID2AttributeMappingConfig
{
	
    /**
     * Returns the variable representing the attribute mapping.              
     */
    public static ID2AttributeMappingConfig getInstance(IDfSession session) throws DfException
    {
        // Returns null when the d2_attribute_mapping_config type is not installed. Otherwise it
        // returns the existing object, or creates one when none is found.
        ID2AttributeMappingConfig result = null;
        if(DfTypeUtil.isInstalled(session,D2_ATTRIBUTE_MAPPING_CONFIG))
        {
            result = (ID2AttributeMappingConfig) session.getObjectByQualification(D2_ATTRIBUTE_MAPPING_CONFIG);
            if(result == null)
            {
                result = (ID2AttributeMappingConfig) session.newObject(D2_ATTRIBUTE_MAPPING_CONFIG);
                // The new object is saved at once, so the next call finds it by qualification and
                // does not create another.
                result.save();
            }
        }
        return result;
    }
    
	/**
     * Returns the d2_attribute_mapping_config alias locale name                
     */	
	public List getAliasLocaleNames() throws DfException
	{
		List result = new ArrayList();
		int count = getValueCount(ALIAS_LOCALE_NAME);
		for(int i = 0; i < count; i++)
		{
			result.add(getRepeatingString(ALIAS_LOCALE_NAME, i));
		}
		return result;
	}
	
	/**
     * Returns the d2_attribute_mapping_config attribute name                
     */	
	public List getAttrNames() throws DfException
	{
		List result = new ArrayList();
		int count = getValueCount(ATTR_NAME);
		for(int i = 0; i < count; i++)
		{
			result.add(getRepeatingString(ATTR_NAME, i));
		}
		return result;		
	}
	
	/**
     * Returns the d2_attribute_mapping_config attribute names found for the given object type. 
     */	
	public List getAttrNamesForType(final String typeName) throws DfException
	{
		// Entries are stored as four parallel repeating attributes. Index i in type_name,
		// attr_name, dictionary_name and alias_locale_name forms one entry. Blank or null
		// attribute names are skipped. Example: type_name [a, b, a] and attr_name [x, y, ""] give
		// [x] for "a".
		final List result = new ArrayList();
		final int count = getValueCount(ATTR_NAME);
		for(int i = 0; i < count; i++)
		{
			final String tmpObjectType = getRepeatingString(TYPE_NAME, i);
			// The stored type must equal typeName exactly. A null typeName matches no entry.
			if( tmpObjectType.equals(typeName) )
			{
				final String attrName = getRepeatingString(ATTR_NAME, i);
				if ( attrName != null && !attrName.isEmpty())
				{
					result.add( attrName );
				}
			}
		}
		return result;		
	}
	
	public String getDictionaryName(String objectType, String attributeName) throws DfException
	{
		// The first entry whose type and attribute both match exactly wins. Returns null when none
		// matches.
		String result = null;
		int count = getValueCount(DICTIONARY_NAME);
		for(int i = 0; i < count; i++)
		{
			if(getRepeatingString(TYPE_NAME, i).equals(objectType) && getRepeatingString(ATTR_NAME, i).equals(attributeName))
			{
				result = getRepeatingString(DICTIONARY_NAME, i);
				break;
			}
		}
		return result;
	}
	
	public String getAliasLocaleName(String objectType, String attributeName) throws DfException
	{
		// Same matching as getDictionaryName: the first exact type and attribute match wins,
		// otherwise null.
		String result = null;
		int count = getValueCount(ALIAS_LOCALE_NAME);
		for(int i = 0; i < count; i++)
		{
			if(getRepeatingString(TYPE_NAME, i).equals(objectType) && getRepeatingString(ATTR_NAME, i).equals(attributeName))
			{
				result = getRepeatingString(ALIAS_LOCALE_NAME, i);
				break;
			}
		}
		return result;
	}
	
	/**
     * Returns the d2_attribute_mapping_config dictionnary names                
     */	
	public List getDictionaryNames() throws DfException
	{
		List result = new ArrayList();
		int count = getValueCount(DICTIONARY_NAME);
		for(int i = 0; i < count; i++)
		{
			result.add(getRepeatingString(DICTIONARY_NAME, i));
		}
		return result;		
	}
 
	/**
     * Returns a List containing all unique Strings of all type_names stored
     * with d2_attribute_mapping_config
     */	
	public List<String> getTypeNames() throws DfException
	{
		// Duplicates are dropped and first-occurrence order is kept. Example: [a, b, a] gives [a,
		// b].
		final List<String> result = new ArrayList<String>();
		final int count = getValueCount(TYPE_NAME);
		for( int i = 0; i < count; i++ )
		{
			final String typeName = getRepeatingString(TYPE_NAME, i);
			if ( !result.contains( typeName ) )
			{
				result.add( typeName );
			}
		}
		return result;		
	}
	
	/**
     * saves the d2_attribute_mapping_config object 
     */			
	public void save() throws DfException
	{
		linkIfNew(D2_ATTRIBUTE_MAPPING_CONFIG);
		// If super.save() throws, the cache update below does not run and the cache keeps its
		// earlier mapping.
		super.save();		
		// the actual values saved in the DB must be loaded into Cache
		D2AttributeMappingCache.updateMapping(this);
	}	
	
	/**
     * Sets the alias locale names for a new d2_attribute_mapping_config                
     */				
	public void setAliasLocaleName(List aliasLocaleNames) throws DfException
	{
		// Replaces every value of the attribute, and a null list leaves it empty. Lookups pair the
		// four lists by index, so all four need the same length and order.
		removeAll(ALIAS_LOCALE_NAME);
		if(aliasLocaleNames != null)
		{
			for(int i = 0; i < aliasLocaleNames.size(); i++)
			{				
			    String value = (String) aliasLocaleNames.get(i);			    
		        appendString(ALIAS_LOCALE_NAME, value);			 				    
			}
		}
	}

	/**
     * Sets the attrnames for a new d2_attribute_mapping_config                
     */		
	public void setAttrName(List attrNames) throws DfException
	{
		removeAll(ATTR_NAME);
		if(attrNames != null)
		{
			for(int i = 0; i < attrNames.size(); i++)
			{				
			    String value = (String) attrNames.get(i);			    
		        appendString(ATTR_NAME, value);			 				    
			}
		}
	}
	
	/**
     * Sets the dictionary names for a new d2_attribute_mapping_config                
     */		
	public void setDictionaryName(List dictionaryNames) throws DfException
	{
		removeAll(DICTIONARY_NAME);
		if(dictionaryNames != null)
		{
			for(int i = 0; i < dictionaryNames.size(); i++)
			{				
			    final String value = (String) dictionaryNames.get(i);			    
		        appendString(DICTIONARY_NAME, value);			 				    
			}
		}
	}
	
	/**
     * Sets the typenames for a new d2_attribute_mapping_config                
     */		
	public void setTypeName(List typeNames) throws DfException
	{
		removeAll(TYPE_NAME);
		if(typeNames != null)
		{
			for(int i = 0; i < typeNames.size(); i++)
			{				
			    final String value = (String) typeNames.get(i);			    
		        appendString(TYPE_NAME, value);			 				    
			}
		}
	}

	/**
	 * Removes all values from this d2_attribute_mapping_config.
     * Post condition: The config is identical to a new and empty d2_attribute_mapping_config
	 */
	public void reset() throws DfException
	{
		// Changes only the in-memory object. Nothing is persisted until save().
		removeAll(TYPE_NAME);		
		removeAll(ATTR_NAME);
		removeAll(DICTIONARY_NAME);
		removeAll(ALIAS_LOCALE_NAME);
	}
	
	/**
     * Adds an entry (type/attrName/dictionaryName/alias) to the config list,
     * without setting separate lists.
     */	
	public void setValue(final String typeName, 
						 final String attrName, 
						 final String dictionaryName, 
						 final String alias) throws DfException{

		// Appends one value to each list in the same call, so the entry shares one index across
		// all four. An existing entry with the same type and attribute is not replaced. Lookups
		// return the first match, so the older entry still wins.
		appendString(TYPE_NAME, typeName);		
		appendString(ATTR_NAME, attrName);
		appendString(DICTIONARY_NAME, dictionaryName);
		appendString(ALIAS_LOCALE_NAME, alias);
		
	}
	
}
