/*
 * Declares access to the search configuration. This covers search types keyed by type name and
 * attribute name, with their dictionary, alias locale, DQL and facet settings, plus facet
 * summaries and the default search type. It extends the module config and IFacetedConfig, marking
 * the redeclared facet queries with @Override. Every method declares the checked DfException.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>Search Config Interface. Provides get
 * and set access methods to the search configuration (search types, facets
 * and default search type).</p>
 */
public interface ID2SearchConfig extends ID2ModuleConfig, IFacetedConfig
{
    /**
     * Several of these keys have the same values as those in ID2QueryFormConfig, such as
     * attr_name, type_name and facet_sort.
     */
    final String D2_SEARCH_CONFIG = "d2_search_config" ;
    final String ATTR_NAME = "attr_name" ;
    final String TYPE_NAME = "type_name" ;
    final String DICTIONARY_NAME = "dictionary_name" ;
    final String ALIAS_LOCALE_NAME = "alias_locale_name" ;
    final String DQL_QUALIFICATION = "dql_qualification" ;
    final String IS_FACET = "is_facet" ;
    final String FACET_POSITION = "facet_position" ;
    final String FACET_INDENT = "facet_indent" ;
    final String FACET_SORT = "facet_sort" ;
    final String FACET_SORT_FREQUENCY = "Frequency";
    final String FACET_SORT_ASCENDING = "Ascending";
    final String FACET_SORT_DESCENDING = "Descending";
    final String FACET_SORT_FIXED = "Fixed";
    /**
     * IS_DEFAULT_FACET has no counterpart constant in ID2QueryFormConfig.
     */
    final String IS_DEFAULT_FACET = "is_default_facet";

    final String DEFAULT_SEARCH_TYPE = "default_search_type";
    final String DEFAULT_SEARCH = "default";
    final String TYPE = "type" ;

    final String FACETS = "facets" ;
    final String FACET = "facet" ;
    
    final String DEFAULT_TYPE_FOR_ADVANCED_SEARCH = "default_type_for_advanced_search";
    
    /**
     * The returned D2SearchTypeList refuses a second entry with the same type name and attribute
     * name.
     */
    D2SearchTypeList getSearchTypes() throws DfException;

    @Override
    List<String> getSearchTypeNames() throws DfException;

    String getDictionaryName(String typeName, String attrName) throws DfException;

    String getAliasLocaleName(String typeName, String attrName) throws DfException;

    String getDQLQualification(String typeName, String attrName) throws DfException;

    @Override
    List<String> getAttrNames(String typeName) throws DfException;

    void setSearchTypes(D2SearchTypeList searchTypes) throws DfException;

    @Override
    boolean isFacet(String typeName, String attrName) throws DfException;

    @Override
    int getFacetPosition(String typeName, String attrName) throws DfException;

    @Override
    int getFacetIndent(String typeName, String attrName) throws DfException;

    @Override
    String getFacetSort(String typeName, String attrName) throws DfException;

    @Override
    boolean isDefaultFacet(String typeName, String attrName) throws DfException;

    /**
     * getDefaultFacets returns a Collection, while getFacets returns a Map here but a List in
     * ID2QueryFormConfig.
     */
    Collection<String> getDefaultFacets() throws DfException;

    Map<String, String> getFacets() throws DfException;
    
    /**
     * A single default type and a list form are both offered, while setDefaultSearchType takes
     * only one string.
     */
    String getDefaultSearchType() throws DfException;
    List<String> getDefaultSearchTypeList() throws DfException;

    void setDefaultSearchType(String defaultSearchType) throws DfException;
}
