/*
 * Names the repository type and ACL for user task folders, which recursiveTaskFolderCheck never
 * removes.
 */
package com.emc.d2.api.workflows;

public interface ID2cTaskUserFolder extends ID2cTaskFolder {
	// ---------------------------------------------------------------------------------------------------------------
	public static final String D2C_TASK_USER_FOLDER = "d2c_task_user_folder";

	/**
	 * Hides the inherited DEFAULT_ACL, so code in the task folder classes must qualify it to get
	 * this value.
	 */
	public static final String DEFAULT_ACL = "d2_acl_task_user_folder";

}
