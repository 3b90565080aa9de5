/*
 * Describes a structured saved search of repository type d2c_query. Its conditions are held as six
 * lists (attribute, operator, value, logical link, open and close brackets), alongside a full-text
 * condition, searched types, folder paths, result columns, ordering, facets and previous search
 * terms. It also covers operations that build DQL from these parts and file the search as last,
 * private or recent. The constants serve as repository attribute names, XML export tag names and
 * the operator and logical codes stored in the condition lists.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public interface ID2cQuery extends ID2cQueryCommon {

   	/**
   	 * Type name used as the DQL source in D2cQueryOpensearch.saveD2QuerySearch, so that lookup
   	 * matches objects of any d2c_query subtype.
   	 */
   	public static final String D2C_QUERY = "d2c_query";
   	public static final String D2C_QUERY_WIZARD = "d2c_query_wizard";

	public static final String IS_FILTER = "is_filter";

	public static final String CONDITION = "condition";

	public static final String FULLTEXT_CONDITION = "fulltext_condition";

	public static final String FULLTEXT_OPERATOR = "fulltext_operator";

	public static final String FULLTEXT_WORDS = "fulltext_words";

	public static final String CONFIG_NAME = "configuration_name";

	public static final String CONFIG_TYPE = "configuration_type";

	/**
	 * Older single-valued form of the searched type; searched_types holds the list form.
	 */
	public static final String ATTR_SEARCHED_TYPE_OLD = "searched_type";

	/**
	 * Tag names for the XML export of a query.
	 */
	public static final String XML_HIDDEN_OBJECTS = "hidden_objects";

	public static final String XML_ALL_VERSIONS = "all_versions";

	public static final String XML_SEARCH_NAME = "search_name";

	public static final String XML_SHARE_SEARCH = "share_search";

	public static final String XML_WIZARD_SEARCH = "wizard_search";

	public static final String XML_CASE_SENSITIVE = "case_sensitive";

	public static final String XML_DESCEND = "descend";

	public static final String XML_NODE_LIST_PATHS = "list-paths";

	public static final String XML_NODE_LIST_CONDITIONS = "list-conditions";

	/**
	 * Same string as XML_NODE_FULLTEXT_CONDITION and CONDITION; the constants are equal and cannot
	 * be told apart by value.
	 */
	public static final String XML_NODE_LIST_CONDITION = "condition";

	public static final String XML_LOGICAL = "logical";

	public static final String XML_ATTR = "attr";

	public static final String XML_OPERATOR = "operator";

	public static final String XML_BRACKET_OPEN = "bracket_open";

	public static final String XML_BRACKET_CLOSE = "bracket_close";

	public static final String XML_VALUE = "value";

	public static final String XML_NODE_FULLTEXT = "fulltext";

	public static final String XML_NODE_FULLTEXT_CONDITION = "condition";

	public static final String XML_FULLTEXT_OP = "fulltext_operator";

	public static final String XML_FULLTEXT_WORDS = "fulltext_words";

	public static final String XML_NODE_LIST_COLS = "list-cols";

	public static final String XML_COL = "col";

	public static final String XML_PATH = "path";

	/**
	 * Repository attribute names for the parts of a stored query.
	 */
	public static final String ATTR_ALL_VERSIONS = "all_versions";

	public static final String ATTR_CONDITION_ATTRIBUTE = "attr";

	public static final String ATTR_CONDITION_VALUE = "attr_value";

	public static final String ATTR_CONDITION_OPERATOR = "operator";

	public static final String ATTR_CONDITION_BRACKET_OPEN = "bracket_open";

	public static final String ATTR_CONDITION_BRACKET_CLOSE = "bracket_close";

	public static final String ATTR_CONDITION_LOGICAL = "logical";

	public static final String ATTR_COL_NAME = "col_name";

	public static final String ATTR_FOLDER_PATH = "folder_path";

	public static final String ATTR_FOLDER_DESCEND = "folder_descend";

	public static final String ATTR_SEARCHED_TYPES = "searched_types";

	public static final String ATTR_ORDER_BY = "order_by";

	public static final String ATTR_ORDER_BY_DIRECTION = "order_by_direction";

	public static final String ATTR_FULLTEXT_OP = "fulltext_operator";

	public static final String ATTR_FULLTEXT_WORDS = "fulltext_words";

	public static final String ATTR_CASE_SENSITIVE = "case_sensitive";

        public static final String ATTR_FACETS = "facets";

	/**
	 * Operator codes for attribute conditions, stored as text in the operator list.
	 */
	public static final String OP_EQUALS = "equals";

	public static final String OP_IS = "is";

	public static final String OP_IS_NOT = "isNot";

	public static final String OP_NOT_EQUALS = "notEquals";

	public static final String OP_CONTAINS = "contains";

	public static final String OP_BEGIN_WITH = "beginWith";

	public static final String OP_END_WITH = "endWith";

	public static final String OP_NOT_CONTAINS = "notContains";

	public static final String OP_IS_GREATER_THAN = "isGreaterThan";

	public static final String OP_IS_GREATER_OR_EQUALS_THAN = "isGreaterOrEqualsThan";

	public static final String OP_IS_LESS_THAN = "isLessThan";

	public static final String OP_IS_LESS_OR_EQUALS_THAN = "isLessOrEqualsThan";

	/**
	 * Full-text operator codes kept in fulltext_operator.
	 */
	public static final String OP_FT_CONTAINS_WORDS = "any_words";

	public static final String OP_FT_CONTAINS_ALL_WORDS = "all_words";

	public static final String OP_FT_CONTAINS_EXACT_PHRASE = "exact_phrase";

	public static final String OP_FT_WITHOUT_WORDS = "without_words";

	/**
	 * Values allowed in the logical list that joins one condition to the next.
	 */
	public static final String LOGICAL_AND = "and";

	public static final String LOGICAL_OR = "or";

	public static final String ATTR_PREVIOUS_SRCH_TERMS = "previous_srch_terms";


	/**
	 * These six getters return the lists that setSavedConditions writes together; keep them the
	 * same length when editing one.
	 */
	public List<String> getConditionAttributeNameList() throws DfException;

	public List<String> getConditionOperatorList() throws DfException;

	public List<String> getConditionAttributeValueList() throws DfException;

	public List<String> getConditionLogicalList() throws DfException;

	public List<String> getConditionOpenBracketList() throws DfException;

	public List<String> getConditionCloseBracketList() throws DfException;

        public List<String> getFacets() throws DfException;

        public void setFacets(List<String> facets) throws DfException;

	/**
	 * Narrows the raw Map of ID2cQueryCommon to string keys and object values.
	 */
	@Override
	public Map<String, Object> getQueryParameters() throws DfException;

	public void initCol() throws DfException;

	public void setColNames(List<String> listColNames) throws DfException;

	/**
	 * Builds the DQL column list from the owned attributes passed in.
	 */
	public String getDQLColNames(List<String> listOwnedAttributes) throws DfException;

	public void setAllVersions(boolean allVersions) throws DfException;

	public boolean isAllVersions() throws DfException;

	public boolean isXploreSearch() throws DfException;

	public void setDescend(boolean bDescend) throws DfException;

	public boolean getDescend() throws DfException;

	public void setCaseSensitive(boolean caseSensitive) throws DfException;

	public boolean isCaseSensitive() throws DfException;

	public String getCondition() throws DfException;

	public String getFullTextCondition() throws DfException;

	public String getFullTextWords() throws DfException;

	public String getFullTextOperator() throws DfException;

	public void setIsFilter(boolean isFilter) throws DfException;

	public boolean isFilter() throws DfException;

	public void setSearchedTypes(List<String> listObjectTypes) throws DfException;

	public void setCondition(String condition) throws DfException;

	/**
	 * Condition text, operator and words are set together so they stay consistent.
	 */
	public void setFullTextCondition(String fullTextCondition, String fullTextOperator, String fullTextWords) throws DfException;

	public void setPathList(List<String> listPaths) throws DfException;

	public List<String> getPathList() throws DfException;

	/**
	 * Filing operations: as the user's last search, as a named private search, as a last-search
	 * copy, or into the recent searches folder.
	 */
	public void saveAsLastSearch() throws DfException;

	public void saveAsPrivateSearch(String queryName) throws DfException;

	public ID2cQuery duplicateAsLastSearch() throws DfException;

	public ID2cQuery copySearchToRecentFolder(String queryName) throws DfException;

	public String getDQLQueryFrom() throws DfException;

	public boolean isRegisteredTypes() throws DfException;

	/**
	 * Returns a boolean flag for the write of the buffer as content in the given format and page.
	 */
	public boolean setContentEx(ByteArrayOutputStream buf, String strFormat, int pageNo) throws DfException;

	@Override
	public int getPermit() throws DfException;

	@Override
	public String getTypeName() throws DfException;

	/**
	 * Takes all six condition lists at once; the getters above read them back one at a time.
	 */
	public void setSavedConditions(List<String> attributeList, List<String> operatorList,

			List<String> valueList, List<String> logicalList,
			List<String> openBracketList, List<String> closeBracketList)
			throws DfException;

	public String getOrderBy() throws DfException;

	public void setOrderBy(String orderBy) throws DfException;

	public String getOrderByDirection() throws DfException;

	public void setOrderByDirection(String direction) throws DfException;

	/**
	 * Folder ids are read by index from 0 up to getFolderIdCount minus one.
	 */
	public int getFolderIdCount() throws DfException;

	public IDfId getFolderId(int numFolderId) throws DfException;

	/**
	 * Builds the full DQL for the listed result columns, using the given preferences.
	 */
	public String getDql(List<String> listColumns, ID2cPreferences objD2Preferences) throws DfException;

	public String getConfigName() throws DfException;

	public String getConfigType() throws DfException;

	public void setConfig(String configName, String configType) throws DfException;

	/**
	 * Links the query as a last search and returns an id.
	 */
	public IDfId linkLastSearch() throws DfException;

	public IDfSession getSession() throws DfException;

	public List<String> getPreviousSrchTerms() throws DfException;

	public void setPreviousSrchTerms(List<String> listPrevSrchTerms) throws DfException;

}
