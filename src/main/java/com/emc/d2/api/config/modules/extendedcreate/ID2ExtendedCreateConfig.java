package com.emc.d2.api.config.modules.extendedcreate;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.create.ID2CreateValueConfig;
import com.emc.d2.api.config.modules.ID2ModuleConfig;
import com.emc.d2.api.recentlyused.ID2ProfileClone;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Configuration for the extended create module. The String constants below are compile-time
 * constants, so their values are copied into every class that uses them. Changing a value needs
 * every user to be recompiled, or old and new spellings will be mixed.
 */
public interface ID2ExtendedCreateConfig extends ID2ModuleConfig, ID2ProfileClone {
  /**
   * Value used to identify this configuration kind. The filter configuration uses its matching
   * constant as the repository type name in DQL, so keep the spelling exact.
   */
  public static final String D2_EXTENDED_CREATE_CONFIG = "d2_extended_create_config";
  /**
   * The constant name and its value differ in wording. Search for the value, not the name, when
   * looking for where it is stored.
   */
  public static final String CREATE_RELATION = "D2_CREATE";
  /**
   * Flags that say which actions the configuration applies to. Each has a matching is/set pair
   * below and is read as a boolean.
   */
  public static final String IS_FOR_CREATION = "is_for_creation";
  public static final String IS_FOR_IMPORT = "is_for_import";
  public static final String IS_FOR_IMPORT_MOBILE = "is_for_import_mobile";
  /**
   * The values of FOR_PASTE_SINGLE and FOR_PASTE_MULTI are snake case. PASTE_SINGLE_MODE and
   * PASTE_MULTI_MODE below are camel case, so the two sets cannot be used in place of each other.
   */
  public static final String FOR_LINKED_DOCUMENT = "for_linked_document";
  public static final String FOR_PASTE_SINGLE = "for_paste_single";
  public static final String FOR_PASTE_MULTI = "for_paste_multi";
  /**
   * LABEL_VALUE and LABEL_LOCALE are meant to be read together. setLabelValues takes two lists
   * side by side, so the label at one index belongs with the locale at the same index. Keep both
   * lists the same length.
   */
  public static final String LABEL_VALUE = "label_value";
  public static final String LABEL_LOCALE = "label_locale";
  /**
   * DICTIONARY_NAME and ATTR_NAME are read by position through getDictionaryName(index) and
   * getAttrName(index). addDictionary takes both names in one call, so the same index is expected
   * to refer to the same pair.
   */
  public static final String DICTIONARY_NAME = "dictionary_name";
  public static final String ATTR_NAME = "attr_name";
  /**
   * Backs isSkipEditContent and setSkipEditContent, which control the 'Content Information' step
   * in create.
   */
  public static final String SKIP_EDIT_CONTENT = "skip_edit_content";
  /**
   * The four inheritance flags are independent booleans. BLOCK_INHERITANCE_MODIFICAITON controls
   * whether a user may change any of them.
   */
  public static final String INHERITANCE_HIDDEN = "inheritance_hidden";
  public static final String INHERITANCE_PROPERTIES = "inheritance_properties";
  public static final String INHERITANCE_CONTENT = "inheritance_content";
  public static final String INHERITANCE_VD = "inheritance_vd";
  /**
   * The constant name is used as spelled. Its value is shorter than the name,
   * "block_inheritance_mod", so match on the value when searching stored data or queries.
   */
  public static final String BLOCK_INHERITANCE_MODIFICAITON = "block_inheritance_mod";
  /**
   * Backs getConfigProperties and setConfigProperties, which hold the list of properties to show.
   */
  public static final String CONFIG_PROPERTIES = "config_properties";

  /**
   * HEADER and ROW are plain string keys. Changing their values affects every class compiled
   * against them.
   */
  public static final String HEADER = "header";
  public static final String ROW = "row";
  /**
   * Mode names are camel case, such as "pasteSingle". They are a different set of strings from the
   * is_for and for_ flag names above, so keep both sets unchanged together.
   */
  public static final String CREATE_MODE = "create";
  public static final String IMPORT_MODE = "import";
  public static final String EDIT_MODE = "edit";
  public static final String PASTE_SINGLE_MODE = "pasteSingle";
  public static final String PASTE_MULTI_MODE = "pasteMulti";

  /**
   * Get label value for specific locale.
   *
   * @param locale specific locale
   *
   * @return label value for specific locale
   *
   * @throws DfException  if underlying API generates errors
   */
  public String getLabelValue(Locale locale) throws DfException;

  /**
   * Returns all the label values of this extended create config.
   *
   * @return all the label values of this extended create config
   *
   * @throws DfException  if underlying API generates errors.
   */
  public Map<String, String> getLabelValues() throws DfException;

  /**
   * Sets the label values for the given locales.
   *
   * @throws DfException  if underlying API generates errors.
   */
  public void setLabelValues(List labelLocales, List labelValues) throws DfException;

  /**
   * Get the reference id of the object.
   *
   * @return reference id of the object
   *
   * @throws DfException if underlying API generates errors
   */
  public String getObjectRefId() throws DfException;

  /**
   * Sets the reference id of the object.
   *
   * @param objectRefId reference id of the object
   *
   * @throws DfException if underlying API generates errors
   */
  public void setObjectRefId(String objectRefId) throws DfException;

  /**
   * Destroy extended create config object.
   *
   * @throws DfException  if underlying API generates errors
   */
  @Override
  public void destroy() throws DfException;

  /**
   * Refetch extended create config itself.
   *
   * @throws DfException  if underlying API generates errors
   */
  public void reset() throws DfException;

  /**
   * Save changes to extended create config.
   *
   * @throws DfException  if underlying API generates errors
   */
  @Override
  public void save() throws DfException;

  /**
   * Adds new dictionary to current extended create config.
   *
   * @param dictionaryName specific dictionary name to add
   * @param attrName specific attribute name
   *
   * @throws DfException  if underlying API generates errors
   */
  public void addDictionary(String dictionaryName, String attrName) throws DfException;

  /**
   * Adds new values to current extended create config.
   *
   * @param typeName type of the objects created with this row
   * @param o2Config specific o2 config name
   * @param propertyConfig specific property config name
   * @param startVersion specific start version labels
   * @param attrInheritance specific inheritance config name
   * @param lifecycle specific lifecycle name
   * @param defaultValue specific default value config name
   * @param workflow specific workflow name
   * @param blockInheritanceModification whether inherited values may not be changed
   * @param dictionaryValues dictionary values of the row, one per header
   * @param objectId id of the row to update, or "newRecord" for a new row
   *
   * @throws DfException  if underlying API generates errors
   */
  public void addValues(String typeName, String o2Config, String propertyConfig, String startVersion,
                        String attrInheritance, String lifecycle, String defaultValue, String workflow, boolean blockInheritanceModification, List<String> dictionaryValues, String objectId)
      throws DfException;

  /**
   * Count used dictionaries of object.
   *
   * @return count of dictionaries used by this object
   *
   * @throws DfException  if underlying API generates errors
   */
  public int getDictionaryCount() throws DfException;

  /**
   * Get used dictionary name at specific position.
   *
   * @param index position of dictionaries
   *
   * @return dictionary name by specific position
   *
   * @throws DfException  if underlying API generates errors
   */
  public String getDictionaryName(int index) throws DfException;

  /**
   * Get used attribute name at specific position.
   *
   * @param index position of attributes
   *
   * @return attribute name by specific position
   *
   * @throws DfException  if underlying API generates errors
   */
  public String getAttrName(int index) throws DfException;

  /**
   * Get specific create configs values.
   *
   * @return a Set of ID2CreateValueConfig
   *
   * @throws DfException  if underlying API generates errors
   */
  public Set<ID2CreateValueConfig> getValues() throws DfException;

  /**
   * Get specific create configs values as tree.
   *
   * @return a Map holding the values as tree
   *
   * @throws DfException  if underlying API generates errors
   */
  public Map getValuesAsTree() throws DfException;

  /**
   * Get create config by path [AttrName][AttrValue][AttrName][AttrValue]
   *
   * @param path create config path of values
   *
   * @return a ID2CreateValueConfig object
   *
   * @throws DfException  if underlying API generates errors
   */
  public ID2CreateValueConfig getCreateValueConfig(List path) throws DfException;

  /**
   * Whether to skip edit 'Content Information' step in create or not.
   *
   * @return whether to skip edit 'Content Information'
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isSkipEditContent() throws DfException;

  /**
   * Set to skip or not to skip edit 'Content Information' step in create.
   *
   * @param value to skip 'Content Information' step in create or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setSkipEditContent(boolean value) throws DfException;

  /**
   * Whether to hide or not to hide inherited attributes.
   *
   * @return whether to hide or not to hide attributes
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isInheritanceHidden() throws DfException;

  /**
   * Set to hide or not to hide inherited attributes
   *
   * @param value to hide or not to hide inherited attributes
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setInheritanceHidden(boolean value) throws DfException;

  /**
   * Whether to refresh or not to refresh inherited attributes.
   *
   * @return whether to refresh or not to refresh attributes
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isInheritanceProperties() throws DfException;

  /**
   * Set to refresh or not to refresh inherited attributes
   *
   * @param value to refresh or not to refresh inherited attributes
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setInheritanceProperties(boolean value) throws DfException;

  /**
   * Whether to inherite or not content from source document
   *
   * @return whether to inherite or not content
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isInheritanceContent() throws DfException;

  /**
   * Set to inherite or not content from source document
   *
   * @param value to inherite or not to content
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setInheritanceContent(boolean value) throws DfException;

  /**
   * Whether to inherite or not virtual document relationships
   *
   * @return whether to inherite or not virtual document relationships
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isInheritanceVd() throws DfException;

  /**
   * Set to inherite or not virtual document relationships
   *
   * @param value to inherite or not virtual document relationships
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setInheritanceVd(boolean value) throws DfException;

  /**
   * Returns whether to block user to change any inheritance item or not
   *
   * @return whether to block user to change any inheritance item
   *
   * @throws DfException if underlying API generates errors
   */
  public boolean isBlockInheritanceModification() throws DfException;

  /**
   * Sets if to block user to change any inheritance item
   *
   * @param value whether to block inheritance modification
   *
   * @throws DfException if underlying API generates errors
   */
  public void setBlockInheritanceModification(boolean value) throws DfException;

  /**
   * Whether to create new document or not.
   *
   * @return whether to create new document or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForCreation() throws DfException;

  /**
   * Set if the configuration is allowed to create new document or not
   *
   * @param value whether to create new document or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setIsForCreation(boolean value) throws DfException;

  /**
   * Whether to import new document or not.
   *
   * @return whether to import new document or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForImport() throws DfException;

  /**
   * Set if the configuration is allowed to import new document or not
   *
   * @param value whether to import new document or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setIsForImport(boolean value) throws DfException;

  /**
   * Whether to import new document or not for mobile.
   *
   * @return whether to import new document or not for mobile
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForImportMobile() throws DfException;

  /**
   * Set if the configuration is allowed to import new document or not for mobile
   *
   * @param value whether to import new document or not for mobile
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setIsForImportMobile(boolean value) throws DfException;

  /**
   * Whether to shows the configuration for linked documents
   *
   * @return whether to shows the configuration for linked documents
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForLinkedDocument() throws DfException;

  /**
   * Set if the configuration is allowed show for linked documents.
   *
   * @param value whether to shows the configuration for linked documents
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setForLinkedDocument(boolean value) throws DfException;

  /**
   * Get if the configuration for paste single object.
   *
   * @return whether to paste a single object
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForPasteSingle() throws DfException;

  /**
   * Set if the configuration is allowed to paste single object or not.
   *
   * @param value whether to allow to paste single object
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setForPasteSingle(boolean value) throws DfException;

  /**
   * Get if the configuration for paste multiple objects.
   *
   * @return whether to paste multiple objects
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean isForPasteMulti() throws DfException;

  /**
   * Set if the configuration is allowed to paste multiple objects or not.
   *
   * @param value whether to allow to paste multiple objects
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setForPasteMulti(boolean value) throws DfException;

  /**
   * Returns the list of properties to show.
   *
   * @return the list of properties to show
   *
   * @throws DfException  if underlying API generates errors
   */
  public List<String> getConfigProperties() throws DfException;

  /**
   * Set the list of properties to show.
   *
   * @param value the list of properties to show
   *
   * @throws DfException  if underlying API generates errors
   */
  public void setConfigProperties(List<String> value) throws DfException;

  /**
   * Whether the dictionary can be removed or not.
   *
   * @param newArtifactsHeader the headers to compare, as dictionary and attribute names
   *
   * @return whether the dictionary can be removed or not
   *
   * @throws DfException  if underlying API generates errors
   */
  public boolean validateChange(String newArtifactsHeader) throws DfException;

  /**
   * Removes specific child from  dictionaries
   *
   * @param objectId id of the child to remove
   *
   * @throws DfException  if underlying API generates errors
   */

  public void removeChild(String objectId) throws DfException;

  /**
   * Reset extended create config component dictionary;
   *
   * @throws DfException if underlying api generates errors
   */
  public void resetDictionary() throws DfException;
  /**
   * Unlike reset and resetDictionary, this declares no DfException. Implementations therefore
   * cannot throw checked repository errors from it.
   */
  public void resetCache();
}
