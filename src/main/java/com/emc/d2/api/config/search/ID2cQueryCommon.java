/*
 * Defines the contract shared by every saved search type, including the structured d2c_query and
 * the full-text opensearch query. It covers name, visibility, last-search test, searched types,
 * result columns, order, permit, and root-aware link and unlink. Its constants fix the last-search
 * name, the recent-search cap, the migration version stamped on new objects, and the system
 * attributes every result row must carry.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.ID2StandardMethods;
import com.emc.d2.api.preferences.DqlOrder;

import java.util.List;
import java.util.Map;

public interface ID2cQueryCommon extends ID2StandardMethods {
	public static final String IS_PUBLIC = "is_public";

	/**
	 * Reserved object name for a user's last search; D2cQueryOpensearch compares it ignoring case.
	 */
	public static final String DEFAULT_NAME = "lastSearch";

	public static final String TEMP_SEARCH_NAME = "tempSearch";

    /**
     * Upper bound on kept recent searches.
     */
    public static final int MAX_RECENT_SEARCHES = 5;

    public static final String MIGRATE_VERSION = "migrate_version";

	/**
	 * Written to migrate_version on each new object by D2cQueryOpensearch.
	 */
	public static final int CURRENT_MIGRATE_VERSION = 2;

	public static final String MANDATORY_ATTRIBUTES =
	"i_contents_id,r_object_id,r_object_type,a_content_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_immutable_flag,r_frozen_flag";

	/**
	 * Split once at class load into the nine attribute names above.
	 */
	public static final List LIST_MANDATORY_ATTRIBUTES = StringUtil.split(MANDATORY_ATTRIBUTES, ',');

	public IDfId getObjectId() throws DfException;

	public Map getQueryParameters() throws DfException;

	public String getObjectName() throws DfException;

	public void setObjectName(String objectName) throws DfException;

	public boolean isPublic() throws DfException;

	public void setIsPublic(boolean flag) throws DfException;

	public boolean isLastSearch() throws DfException;

	public List<String> getSearchedTypes() throws DfException;

	public List<String> getColNames() throws DfException;

	@Override
	public void save() throws DfException;

	public void destroy() throws DfException;

	public DqlOrder getDqlOrder() throws DfException;

	/**
	 * Compared against IDfACL permit levels, for example write and delete, before a search is
	 * overwritten or replaced.
	 */
	public int getPermit() throws DfException;

	public String getTypeName() throws DfException;

	/**
	 * Special link which take root folder in consideration
	 * @param folderSpec
	 */
	public void link(String folderSpec) throws DfException;

	/**
	 * Special unlink which take root folder in consideration
	 * @param folderSpec
	 */
	public void unlink(String folderSpec) throws DfException;
}
