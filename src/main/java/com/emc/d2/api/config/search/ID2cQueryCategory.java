/*
 * Declares a search category object of repository type d2c_query_category, with a public flag,
 * reader groups, ACL setup, title and folder linking. It also names the folders that hold public,
 * private and recent searches and the repository path of the public one.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

import java.util.List;

public interface ID2cQueryCategory {
	public static final String D2C_QUERY_CATEGORY = "d2c_query_category";

	/**
	 * Same attribute name as ID2cQueryCommon.IS_PUBLIC.
	 */
	public static final String IS_PUBLIC = "is_public";

	public static final String READER_GROUPS = "reader_groups";

	public static final String FOLDER_PUBLIC_SEARCHES = "Public searches";

	public static final String FOLDER_PRIVATE_SEARCHES = "Private searches";

	public static final String FOLDER_RECENT_SEARCHES = "Recent searches";

    public static final String PUBLIC_ROOT_PATH = "/Resources/D2";

    /**
     * Evaluates to "/Resources/D2/Public searches".
     */
    public static final String FOLDER_PUBLIC_SEARCHES_PATH = PUBLIC_ROOT_PATH + "/" + FOLDER_PUBLIC_SEARCHES;

    public void save() throws DfException;

	public void setObjectName(String objectName) throws DfException;

	public void setTitle(String title) throws DfException;

	public void setPublic(boolean bPublic) throws DfException;

	public void link(String strLinkFolder) throws DfException;

	public void setReaderGroupsNames(List<String> listGroups) throws DfException;

	public List<String> getReaderGroupsNames() throws DfException;

	/**
	 * Builds the category's access list, presumably from the public flag and reader groups set
	 * before it.
	 */
	public void initACL() throws DfException;

	public void setOwnerName(String ownerName) throws DfException;

	public IDfId getObjectId() throws DfException;

	public boolean isPublic() throws DfException;
}
