package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfObjectUtil;

/**
 * A task folder that recursiveTaskFolderCheck keeps even when empty. It is created as
 * d2c_task_user_folder with its own ACL.
 */
public class D2cTaskUserFolder extends D2cTaskFolder implements ID2cTaskUserFolder {
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Creates the task folder.
	 *
	 * @param session
	 *            the session
	 * @param folderName
	 *            the folder name
	 * @param parentFolder
	 *            the parent folder
	 * @return the id2c task user folder
	 * @throws DfException
	 *             the df exception
	 */
	public static ID2cTaskUserFolder createTaskFolder(IDfSession session, String folderName, ID2cTaskFolder parentFolder) throws DfException {
		// A null parentFolder creates nothing and returns null.
		ID2cTaskUserFolder taskSubFolder = null;
		if (parentFolder != null) {
			taskSubFolder = (ID2cTaskUserFolder) session.newObject(D2C_TASK_USER_FOLDER);
			taskSubFolder.setObjectName(folderName);
			DfObjectUtil.forceLink(taskSubFolder, parentFolder.getFolderPath(0), null, null, false);
			// The name is qualified because this class inherits DEFAULT_ACL from both
			// ID2cTaskFolder and ID2cTaskUserFolder. A bare DEFAULT_ACL would be ambiguous and
			// would not compile.
			DfObjectUtil.setACL(taskSubFolder, ID2cTaskUserFolder.DEFAULT_ACL);
			taskSubFolder.save();
		}
		return taskSubFolder;
	}

	/**
	 * Gets the task folder.
	 *
	 * @param session
	 *            the session
	 * @param pathFromRootTaskFolder
	 *            the path from root task folder
	 * @param create
	 *            the create
	 * @return the task folder
	 * @throws DfException
	 *             the df exception
	 */
	public static ID2cTaskFolder getTaskFolder(IDfSession session, String pathFromRootTaskFolder, boolean create) throws DfException {
		// The folder is created with the user folder type and ACL.
		return getTaskFolder(session, pathFromRootTaskFolder, create, D2C_TASK_USER_FOLDER, ID2cTaskUserFolder.DEFAULT_ACL);
	}
}
