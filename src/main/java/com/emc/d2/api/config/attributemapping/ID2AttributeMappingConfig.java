package com.emc.d2.api.config.attributemapping;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2PersistentConfig;

import java.util.List;

/**
 * The D2 Attribute Mapping Config interface. 
 * 
 */
public interface ID2AttributeMappingConfig extends ID2PersistentConfig
{

	/**
	 * Names both the repository type checked for installation and the qualification used to fetch
	 * its instance. The object stores its mappings as parallel repeating attributes: type_name,
	 * attr_name, dictionary_name and alias_locale_name. Values at the same index form one entry,
	 * so the setters and setValue must keep the four lists aligned. Lookups by type and attribute
	 * compare exactly and return the first matching entry.
	 */
	public final static String D2_ATTRIBUTE_MAPPING_CONFIG = "d2_attribute_mapping_config";	

   /**
    * D2 Attribute Mapping Config attribute for object type             
    */
	public final static String TYPE_NAME = "type_name";
	
   /**
    * D2 Attribute Mapping Config attribute name attribute              
    */
	public final static String ATTR_NAME = "attr_name";
	
   /**
    * D2 Attribute Mapping Config attribute name for dictionary         
    */
	public final static String DICTIONARY_NAME = "dictionary_name";
	
	
   /**
    * D2 Attribute Mapping Config attribute name for alias locale name         
    */
	public final static String ALIAS_LOCALE_NAME = "alias_locale_name";
	
	/**
     * Returns the alias locale name for the given objectType and attributeName.                 
     */	
	public String getAliasLocaleName(final String objectType, final String attributeName) throws DfException;

	/**
     * Returns the d2_attribute_mapping_config alias locale names.           
     */		
	public List getAliasLocaleNames() throws DfException;
	
	/**
     * Returns the d2_attribute_mapping_config attribute names.              
     */		
	public List getAttrNames() throws DfException;
	
	/**
     * Returns a list of attributeNames found for the given objectType.
     * 
     * @param objectType The objectType for which the attributes should be found
     */		
	public List getAttrNamesForType(String objectType) throws DfException;
	
	/**
     * Returns a the dictionaryname based on the given objectType and attributeName.
     * 
     * @param objectType The objectType for which the attributes should be found
     *                   this value must match exactly the stored type name
     * @param attributeName The name of the attribute
     */	
	public String getDictionaryName(final String objectType, final String attributeName) throws DfException;
	
	/**
     * Returns the d2_attribute_mapping_config dictionary names.                 
     */	
	public List getDictionaryNames() throws DfException;
	
	/**
     * Returns a List of all type names, stored for this d2_attribute_mapping_config
     */	
	public List<String> getTypeNames() throws DfException;
	
	/**
     * Sets the LocaleNames for a new d2_attribute_mapping_config                
     */	
	public void setAliasLocaleName(List aliasLocaleNames) throws DfException;
	
	/**
     * Sets the attrnames for a new d2_attribute_mapping_config                
     */		
	public void setAttrName(List attrNames) throws DfException;
	
	/**
     * Sets the dictionary names for a new d2_attribute_mapping_config                
     */		
	public void setDictionaryName(List dictionaryNames) throws DfException;
	
	/**
     * Sets the type names for a new d2_attribute_mapping_config                
     */	
	public void setTypeName(List typeNames) throws DfException;

	/**
	 * Removes all values from this d2_attribute_mapping_config.
     * Post condition: The config is identical to a new and empty d2_attribute_mapping_config
	 */
	public void reset() throws DfException;
	
	/**
     * Sets an entry (type/attrName/dictionaryName/localeName) to the config list,
     * without setting separate lists.
     */		
	public void setValue(
						 final String typeName, 
						 final String attrName, 
						 final String dictionaryName,
						 final String localeName) throws DfException;
		
}
