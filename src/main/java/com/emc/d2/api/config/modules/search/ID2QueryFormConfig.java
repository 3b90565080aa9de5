/*
 * Declares the access contract for one query form configuration. Its string constants name the
 * table, the attributes and the containers. Its methods read or write general settings, localized
 * labels, search types with their facet settings, saved conditions, result columns, folder paths,
 * ordering and full-text options. It extends the module document config and IFacetedConfig, so an
 * implementation must also answer the per type and attribute facet queries declared there. Every
 * method declares the checked DfException, so callers must catch or rethrow it.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>Query Form Config Interface. Provides get
 * and set access methods to a query form configuration.</p>
 */
@SuppressWarnings("serial")
public interface ID2QueryFormConfig extends ID2ModuleDocConfig, IFacetedConfig
{
    //Table(d2_queryform_config)
    final String D2_QUERYFORM_CONFIG = "d2_queryform_config" ;
    //general attributes
    final String LABEL = "label" ;
    /**
     * Like every field here, these are implicitly public static final String constants. Changing a
     * value changes the key that every implementation and caller uses.
     */
    final String LOCALE = "locale" ;
    final String PROPERTY_PAGE = "property_page" ;
    final String DEFAULT_VALUE = "default_value" ;
    final String IGNORE_EMPTY_ATTR = "ignore_empty_attr" ;
    final String DQL_VALUE = "dql_value" ;
    final String PATH = "path" ;
    final String DESCRIPTION = "description" ;
    
    //metadata attributes
    final String ADD_MANDATORY_HIDDEN = "add_mandatory_hidden";
    final String ADD_USER_PREF = "add_user_pref";
    final String IS_XPLORE = "is_xplore";
    
    //search types
    final String ATTR_NAME = "attr_name" ;
    /**
     * A search type is identified by its type name and attribute name together. D2SearchType bases
     * equals and hashCode on only those two, so D2SearchTypeList.add drops a second entry with the
     * same pair even when its value or facet settings differ.
     */
    final String SEARCH_TYPE_NAME = "type_name" ;
    final String TYPE = "type" ;
    /**
     * D2SearchType fills only one group from a non-null raw value. A dictionary kind value fills
     * the dictionary name and alias locale, and a DQL kind value fills the qualification. Every
     * other field of the group is left as an empty string, and nothing is set when the value is
     * null.
     */
    final String DICTIONARY_NAME = "dictionary_name" ;
    final String ALIAS_LOCALE_NAME = "alias_locale_name" ;
    final String DQL_QUALIFICATION = "dql_qualification" ;
    final String IS_FACET = "is_facet" ;
    final String FACET_POSITION = "facet_position" ;
    final String FACET_INDENT = "facet_indent" ;
    final String FACET_SORT = "facet_sort" ;
    /**
     * These are four named sort kinds for a facet. getFacetSort returns a plain String, so nothing
     * in these declarations limits it to these values.
     */
    final String FACET_SORT_FREQUENCY = "Frequency";
    final String FACET_SORT_ASCENDING = "Ascending";
    final String FACET_SORT_DESCENDING = "Descending";
    final String FACET_SORT_FIXED = "Fixed";
    
    //fields
    final String ALL_VERSIONS = "all_versions" ;
    /**
     * These keys cover the parts of a saved condition. The six condition getters below return one
     * list per part: attribute, operator, value, logical connector, open bracket and close
     * bracket.
     */
    final String CONDITION_ATTRIBUTE = "attr" ;
    final String CONDITION_VALUE = "attr_value" ;
    final String CONDITION_OPERATOR = "operator" ;

    final String CONDITION_BRACKET_OPEN = "bracket_open" ;
    final String CONDITION_BRACKET_CLOSE = "bracket_close" ;
    
    final String CONDITION_LOGICAL = "logical" ;
    final String COL_NAME = "col_name" ;

    final String FOLDER_PATH = "folder_path" ;
    final String FOLDER_DESCEND = "folder_descend" ;

    final String ORDER_BY = "order_by" ;
    final String ORDER_BY_DIRECTION = "order_by_direction" ;

    final String FULLTEXT_OP = "fulltext_operator" ;
    final String FULLTEXT_WORDS = "fulltext_words" ;

    final String CASE_SENSITIVE = "case_sensitive" ;

    //containers
    final String MAPPING = "queryform_mapping" ;
    /**
     * FACETS and FACET repeat the same values found in ID2SearchConfig.
     */
    final String FACETS = "facets" ;
    final String CRITERIAS = "criterias" ;
    final String CRITERIA = "criteria" ;
    final String FACET = "facet" ;
    
    final String DQL_TYPE = "dql_type" ;
    final String XPLORE_TYPE = "xplore_type" ;
    
    final String CATEGORY = "category";
    
    String getPropertyPage() throws DfException ;

    void setPropertyPage(String propertyPage) throws DfException ;

    String getDefaultValue() throws DfException ;

    void setDefaultValue(String defaultValue) throws DfException ;

    String getDqlValue() throws DfException ;

    void setDqlValue(String dqlValue) throws DfException ;


    boolean hasIgnoreEmptyAttributes() throws DfException ;

    void setHasIgnoreEmptyAttributes(boolean hasIgnoreEmptyAttributes) throws DfException ;

    boolean hasMandatoryAttributesHidden() throws DfException ;

    void setHasMandatoryAttributesHidden(boolean hasMandatoryAttributesHidden) throws DfException ;

    boolean hasUserPreferences() throws DfException ;

    void setHasUserPreferences(boolean hasUserPreferences) throws DfException ;


    String getPath() throws DfException ;

    void setPath(String path) throws DfException ;

    String getDescription() throws DfException ;

    void setDescription(String description) throws DfException ;



    String getLabel(Locale locale) throws DfException ;

    void setLabel(Locale locale, String label) throws DfException ;

    void setLabel(Map<String, String> labels) throws DfException ;


    void checkDQL() throws DfException ;

    /**
     * The lookups below take a type name and an attribute name, the same pair that identifies a
     * D2SearchType inside its list.
     */
    D2SearchTypeList getSearchTypes() throws DfException ;

    List<String> getSearchTypeNames() throws DfException ;

    /**
     * For a dictionary kind value such as "dico.fr", D2SearchType keeps "dico" as the dictionary
     * name and "fr" as the alias locale. A value without a dot becomes the dictionary name whole
     * and leaves the alias locale empty.
     */
    String getDictionaryName(String typeName, String attrName) throws DfException ;

    String getAliasLocaleName(String typeName, String attrName) throws DfException ;

    String getDQLQualification(String typeName, String attrName) throws DfException ;

    List<String> getAttrNames(String typeName) throws DfException ;

    void setSearchTypes(D2SearchTypeList searchTypes) throws DfException ;


    boolean isFacet(String typeName, String attrName) throws DfException ;

    int getFacetPosition(String typeName, String attrName) throws DfException ;

    int getFacetIndent(String typeName, String attrName) throws DfException ;

    String getFacetSort(String typeName, String attrName) throws DfException ;

    /**
     * getFacets is declared only in this interface and returns a List, while ID2SearchConfig
     * declares a Map version. That difference keeps it out of the shared IFacetedConfig contract.
     */
    List<String> getFacets() throws DfException ;


    //metadata
    List<String> getConditionAttributeNameList() throws DfException ;

    /**
     * A saved condition is spread over six lists, read back one list per getter. Position n in
     * each list plausibly belongs to the same condition, but these declarations do not enforce
     * that.
     */
    List<String> getConditionOperatorList() throws DfException ;

    List<String> getConditionAttributeValueList() throws DfException ;

    List<String> getConditionLogicalList() throws DfException ;

    List<String> getConditionOpenBracketList() throws DfException ;

    List<String> getConditionCloseBracketList() throws DfException ;

    void setColNames(List<String> colNames) throws DfException ;

    List<String> getColNames() throws DfException ;

    void setAllVersions(boolean allVersions) throws DfException ;

    boolean isAllVersions() throws DfException ;

    void setCaseSensitive(boolean caseSensitive) throws DfException ;

    boolean isCaseSensitive() throws DfException ;

    void setDescend(boolean descend) throws DfException ;

    boolean isDescend() throws DfException ;

    String getFullTextWords() throws DfException ;

    String getFullTextOperator() throws DfException ;

    /**
     * Words and operator are written together in one call but read through two separate getters.
     */
    void setFullTextCondition(String words, String operator) throws DfException ;

    void setFolderPathList(List<String> folderPathList) throws DfException ;

    List<String> getFolderPathList() throws DfException ;

    /**
     * All six condition lists are passed in one call, in the same order as the six getters above.
     */
    void setSavedConditions(List<String> conditionAttributeNameList, List<String> conditionOperatorList, List<String> conditionAttributeValueList,
            List<String> conditionLogicalList, List<String> conditionOpenBracketList, List<String> conditionCloseBracketList) throws DfException ;

    String getOrderBy() throws DfException ;

    void setOrderBy(String orderBy) throws DfException ;

    String getOrderByDirection() throws DfException ;

    void setOrderByDirection(String orderByDirection) throws DfException ;

    void setXploreType(boolean bIsXplore) throws DfException ;

    boolean isXploreType() throws DfException ;
}
