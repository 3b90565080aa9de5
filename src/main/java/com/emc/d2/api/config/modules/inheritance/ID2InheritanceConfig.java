package com.emc.d2.api.config.modules.inheritance;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;
import java.util.Locale;

/**
 * The inheritance config object definition.
 */
public interface ID2InheritanceConfig extends ID2ModuleConfig {
  
	/**
	 * Type name used to look up, create and link these config objects.
	 */
	public static final String D2_INHERITANCE_CONFIG	      	= "d2_inheritance_config";
	/**
	 * Repeating attribute holding the names of the attributes to copy in apply().
	 */
	public static final String ATTR_NAME             	        = "attr_name";
  /**
   * DQL qualification appended after "and" in the queries of canInheritVdStructure. When empty,
   * the check is skipped.
   */
  public static final String VD_RESTRICTED_CONDITION        = "vd_restricted_condition";
  
  /**
   * Optional attribute. Its accessors check hasAttr, so types without it still work.
   */
  public static final String RELATION_INHERIT_TYPE        	= "relation_inherit_type";
  public static final String RELATION_INHERIT_NAME        	= "relation_inherit_name";
  /**
   * The mode values are compared ignoring case. Any value other than "none" or "other", including
   * this empty default, counts as the default mode.
   */
  public static final String RELATION_NONE                	= "none";
  public static final String RELATION_OTHER               	= "other";
  public static final String RELATION_DEFAULT             	= "";

  /**
   * Repeating list of language codes. It pairs by index with vd_restricted_warning.
   */
  public static final String VD_RESTRICTED_WARNING_LOCALE   = "vd_restricted_warning_local";
  /**
   * Repeating list of warning texts. Entry i belongs to the locale at index i.
   */
  public static final String VD_RESTRICTED_WARNING          = "vd_restricted_warning";
  
  /**
   * Gets the number of inherit attribute names.
   * 
   * @return the number of inherit attribute names
   * @throws DfException
   */
  int getInheritAttrCount() throws DfException;
  
  /**
   * Gets the inherit attribute name for position pos
   *  
   * @param pos position number (index of attribute)
   * @return the name of the inherited attribute
   * @throws DfException
   */
  String getInheritAttrName(int pos) throws DfException;

  /**
   * Sets inherit attribute for the inheritance config object
   *   
   * @param listAttrNames the list of attribute names
   * @throws DfException
   */
  void setInheritAttrNames(List listAttrNames) throws DfException;
  
  /**
   * Gets the condition that must be checked to allow inheritance
   * 
   * @return the condition (dql qualification) as a String
   * @throws DfException
   */
  String getVdRestrictedCondition() throws DfException;
  
  /**
   * Sets the condition that must be checked to allow inheritance
   * 
   * @param condition the condition (dql qualification)
   * @throws DfException
   */
  void setVdRestrictedCondition(String condition) throws DfException;
  
  /**
   * Gets the warning message for vd restricted inheritance
   * 
   * @param locale the locale object
   * @return the warning message
   * @throws DfException
   */
  String getVdRestrictedWarning(Locale locale) throws DfException;
  
  /**
   * Sets localized warning message for vd restricted inheritance
   * 
   * @param locale the locale to set warning message 
   * @param warning the warning message
   * @throws DfException
   */
  void setVdRestrictedWarning(Locale locale, String warning) throws DfException;
  
  /**
   * Sets localized warning message for vd restricted inheritance
   *  
   * @param warnings a List of warnings per locale (index)
   * @throws DfException
   */
  void setVdRestrictedWarning(List warnings) throws DfException;
  
  /**
   * Gets warning message for vd restricted inheritance based on locale index 
   * 
   * @param pos position index (locale code)
   * @return warning for pos locale code
   * @throws DfException
   */
  String getVdRestrictedWarning(int pos) throws DfException;
  
  /**
   * Sets the locales of the vd restricted inheritance warning messages
   * 
   * @param locales a List of locales
   * @throws DfException
   */
  void setVdRestrictedWarningLocale(List locales) throws DfException;
  
  /**
   * Gets warning locale based on index pos
   * 
   * @param pos index position
   * @return warning locale as String at index pos
   * @throws DfException
   */
  String getVdRestrictedWarningLocale(int pos) throws DfException;
  
  /**
   * Gets the count of vd restricted warning locales
   * 
   * @return number of restricted warning
   * @throws DfException
   */
  int getVdRestrictedWarningLocaleCount() throws DfException;

  /**
   * Checks whether the virtual document structure of the object may be inherited
   * 
   * @param sysObject the object to check
   * @return true if the structure can be inherited
   * @throws DfException
   */
  boolean canInheritVdStructure(IDfSysObject sysObject) throws DfException;

  /**
   * Sets relation inheritance type
   * 
   * @param mode relation inheritance type e.g. ID2InheritanceConfig.RELATION_OTHER
   * @throws DfException
   */
  void setRelationInheritanceType(String mode) throws DfException;
  
  /**
   * Gets relation inheritance type.
   * 
   * @return relation inheritance type
   * @throws DfException
   */
  String getRelationInheritanceType() throws DfException;

  /**
   * Sets the name of the inheritance relation
   * 
   * @param name the relation name to use
   * @throws DfException
   */
  void setRelationInheritanceName(String name) throws DfException;
  
  /**
   * Gets the name of the inheritance relation
   * 
   * @return relation name
   * @throws DfException
   */
  String getRelationInheritanceName() throws DfException;
  
  /**
   * Checks whether we set the default value for inheritance
   * 
   * @return true if default value is set or false otherwise
   */
  public boolean isRelationInheritanceDefault();

  /**
   * Checks whether we set the 'none' value for inheritance
   * 
   * @return true if 'none' value is set or false otherwise
   */
  public boolean isRelationInheritanceNone();

  /**
   * Checks whether we set the 'other' value for inheritance
   * 
   * @return true if 'other' value is set or false otherwise
   */
  public boolean isRelationInheritanceOther();
  
  /**
   * Perform inheritance between the two objects passed in argument
   *  
   * @param sysObject the object to update
   * @param inheritedObject the object to inherit from
   * @throws DfException
   */
  void apply(IDfSysObject sysObject, IDfSysObject inheritedObject) throws DfException;
}
