package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.common.DfException;

import java.util.List;

/**
 * Task folder contract. Implementations resolve paths under "<user resource folder>/Tasks".
 */
public interface ID2cTaskFolder extends IDfFolder {
	// ---------------------------------------------------------------------------------------------------------------
	public static final String D2C_TASK_FOLDER = "d2c_task_folder";

	/**
	 * This is the last segment of every user's task root path. Changing it makes existing roots
	 * unreachable by path.
	 */
	public static final String BASE_TASK_FOLDER_NAME = "Tasks";

	/**
	 * This name is also repeated once per level in the ACL path built when folders are created.
	 */
	public static final String DEFAULT_ACL = "d2_acl_task_folder";

	/**
	 * Stored as relation_name in dm_relation, and both names are matched by the pending-task
	 * queries. Renaming either one hides tasks already linked under the old name.
	 */
	public static final String RELATION_TASK_AUTO_FOLDER = "D2_TASK_AUTO_FOLDER";

	public static final String RELATION_TASK_USER_FOLDER = "D2_TASK_USER_FOLDER";

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the direct children task folders of the current TaskFolder.
	 * 
	 * @return the task folder children
	 * @throws DfException
	 *             the df exception
	 */
	List<ID2cTaskFolder> getTaskFolderChildren() throws DfException;

	/**
	 * Removes the task folder.
	 * 
	 * @throws DfException
	 *             the df exception
	 */
	void removeTaskFolder() throws DfException;

	/**
	 * Check if there is any task need to be handle under the current folder.
	 * 
	 * @return true, if successful
	 * @throws DfException
	 *             the df exception
	 */
	boolean hasTaskItem() throws DfException;

	/**
	 * Recursive task folder check and Destroyed empty task folders and their parents in the same path.
	 * 
	 * @return the int
	 * @throws DfException
	 *             the df exception
	 */
	int recursiveTaskFolderCheck() throws DfException;
}
