/*
 * Names the attributes, defaults and accessors of the d2_query_config repository type, which
 * configures searching. It covers full-text and quick search switches, result and async limits,
 * and the groups allowed to save public searches. It also holds external search engine settings
 * (URL, engine type, HTTP method, XSLT, window mode), search extensions, facets and wildcard and
 * highlight options. Each String constant is an attribute name, and the get and set pairs read and
 * write those attributes.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

public interface ID2QueryConfig extends ID2StandardMethods {
	public static final String D2_QUERY_CONFIG = "d2_query_config";

	public static final String D2_OBJECT_TYPE = "object_type";

	public static final String ATTR_NAME = "attr_name";

	public static final String ATTR_TYPE = "attr_type";

	public static final String DEFAULT_OBJECT_TYPE = "default_object_type";

	public static final String FULLTEXT_ENABLED = "full_text_search_enabled";

	public static final String QUICK_SEARCH_ALL = "quick_search_all";

	public static final String RETURN_TOP_MAX = "return_top_max";

	public static final String ASYNC_SEARCH_MAX = "async_search_max";

	public static final String PUBLIC_SECURITY_GROUP = "public_security_group";

	/**
	 * Default for the limit named by return_top_max.
	 */
	public static final int RETURN_TOP_MAX_DEFAULT_VALUE = 100;

	/**
	 * Default for the limit named by async_search_max.
	 */
	public static final int ASYNC_SEARCH_MAX_DEFAULT_VALUE = 10;

	public static final String OBJECT_TYPE_DICTIONARY = "object_type_dictionary";

	public static final String OBJECT_TYPE_ALIASLOCALE = "object_type_aliaslocale";

	public static final String SEARCH_ENGINE_URL = "search_engine_url";

	public static final String OPEN_NEW_WINDOW = "open_new_window";

	public static final String XSLT_NAME = "xslt_name";

	public static final String HTTP_METHOD = "http_method";

	/**
	 * The two values accepted for the http_method attribute.
	 */
	public static final String METHOD_POST = "POST";

	public static final String METHOD_GET = "GET";

	public static final String SEARCH_ENGINE = "search_engine";

	public static final String SEARCH_ENGINE_TYPE = "search_engine_type";

	/**
	 * Integer codes held in search_engine_type and returned by getSearchEngineType.
	 */
	public static final int FAST_ENGINE = 0;

	public static final int OPENSEARCH_ENGINE = 1;

	public static final int XPLORE_ENGINE = 2;

	public static final String SEARCH_EXTENSION = "search_extension";

	public static final String SEARCH_EXTENSION_NAME = "search_extension_name";

	public static final String SEARCH_EXTENSION_VALUE = "search_extension_value";

	public static final String SEARCH_EXTENSION_TYPE = "search_extension_type";

	/**
	 * Values for search_extension_type, matching the type argument of getSearchExtensions(String).
	 */
	public static final String TYPE_REFINE = "refine";

	public static final String TYPE_PARAM = "param";

	public static final String COUNT_MAX = "count_max";

	/**
	 * Default for the count named by count_max.
	 */
	public static final int COUNT_MAX_DEFAULT_VALUE = 10;

	public static final String IS_FACET_ENABLED = "is_facet_enabled";
	public static final String IS_FT_ENABLED_ALL_SEARCHES = "is_ft_enabled_all_searches";

	public static final String FACET_MAX_NUMBER = "facet_max_number";

	public static final String FAST_WILDCARD_COMPATIBLE = "fast_wildcard_compatible";

	public static final String IS_DICTIONARY_KEY_HIGHLIGHT = "is_dictionary_key_highlight";

	public void destroy() throws DfException;

	public boolean isFullTextEnabled() throws DfException;

	public void setFullTextEnabled(boolean enabled) throws DfException;

	public boolean isQuickSearchAll() throws DfException;

	public void setQuickSearchAll(boolean enabled) throws DfException;

	public int getReturnTopMax() throws DfException;

	public void setReturnTopMax(int max) throws DfException;

	public int getAsyncSearchMax() throws DfException;

	public void setAsyncSearchMax(int max) throws DfException;

	/**
	 * Result depends on the groups listed in public_security_group, counted by
	 * getPublicSecurityGroupCount.
	 */
	public boolean canSavePublicSearch() throws DfException;

	public int getPublicSecurityGroupCount() throws DfException;

	public IDfGroup getPublicSecurityGroup(int numGroup) throws DfException;

	public String getPublicSecurityGroupName(int numGroup) throws DfException;

	public void setPublicSecurityGroupNames(List listGroupNames) throws DfException;

	public String getObjectTypeDictionary() throws DfException;

	public String getObjectTypeDictionaryAliasLocale() throws DfException;

	/**
	 * Dictionary and alias locale are set as a pair in one call.
	 */
	public void setObjectTypeDictionaryAndAliasLocale(String objectTypeDictionary, String objectTypeAliasLocale) throws DfException;

	public D2SearchExtensionList getSearchExtensions() throws DfException;

	public D2SearchExtensionList getSearchExtensions(String type) throws DfException;

	/**
	 * Replaces the whole extension list rather than adding to it.
	 */
	public void setSearchExtensions(D2SearchExtensionList listExtension) throws DfException;

	public String getHttpMethod() throws DfException;

	public boolean isFtEnabledInAllSearches() throws DfException;

	public void setIsFtEnabledInAllSearches(boolean flag) throws DfException;

	public boolean isFacetsEnabled() throws DfException;

	public void setIsFacetsEnabled(boolean flag) throws DfException;

	public int getFacetMaxNumber() throws DfException;
	public void setFacetMaxNumber(int nb) throws DfException;

	public boolean isFastWildcardCompatible() throws DfException;

	/**
	 * The method name is negated relative to the attribute is_dictionary_key_highlight, so read
	 * its true value with care.
	 */
	public boolean isDictionaryKeyNotHighlight() throws DfException;
        public void setIsDictionaryKeyNotHighlight(boolean flag) throws DfException;

	public void setHttpMethod(String httpMethod) throws DfException;

	public String getXsltName() throws DfException;

	public void setXsltName(String xsltName) throws DfException;

	public String getSearchEngineURL() throws DfException;

	public void setSearchEngineURL(String searchEngineURL) throws DfException;

	public int getSearchEngineType() throws DfException;

	public void setSearchEngineType(int searchEngineType) throws DfException;

	public int getSearchCountMax() throws DfException;

	public void setSearchCountMax(int nbCount) throws DfException;

	public void setOpenNewWindow(boolean openNewWindow) throws DfException;

	public boolean isOpenNewWindow() throws DfException;

	public boolean isLocked() throws DfException;

	public void setLocked(boolean isLocked) throws DfException;

	/**
	 * Persists all attribute changes made through the setters above.
	 */
	public void save() throws DfException;

	public void reset() throws DfException;

}
