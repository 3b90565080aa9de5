/*
 * Declares an open-search query configuration over the common query contract, with a readable and
 * settable search term, a combined save step, and string constants including two dollar-prefixed
 * aliases.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.common.DfException;

public interface ID2cQueryOpensearch extends ID2cQueryCommon {

	public final static String D2C_QUERY_OPENSEARCH = "d2c_query_opensearch";

	public final static String SEARCH_TERM = "search_term";

	public final static String ALIAS_STARTINDEX = "$STARTINDEX";
	public final static String ALIAS_COUNTINDEX = "$COUNTINDEX";

	public String getSearchTerm() throws DfException;

	public void setSearchTerm(final String searchTerm) throws DfException;

	public void saveAndSecurityLink() throws DfException;

}
