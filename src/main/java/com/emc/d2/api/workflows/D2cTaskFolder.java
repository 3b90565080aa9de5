package com.emc.d2.api.workflows;

import com.documentum.fc.client.DfFolder;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfQueueItem;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfQueueItemEx;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Folder type for a user's task tree, rooted at "<user resource folder>/Tasks". Queue items attach
 * to these folders through the D2_TASK_AUTO_FOLDER and D2_TASK_USER_FOLDER relations.
 */
public class D2cTaskFolder extends DfFolder implements ID2cTaskFolder {
	// ----------------------------------------------------------------------------------------------------------------
	private static final Logger LOG = C6Logger.getAPILogger(D2cTaskFolder.class.getName());

	/** -- Static API section for Retrieving Task Folder -- */
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the user task folder root.
	 *
	 * @param session
	 *            the session
	 * @param userName
	 *            the user name
	 * @param create
	 *            the create
	 * @return the user task folder root
	 * @throws DfException
	 *             the df exception
	 */
	public static ID2cTaskFolder getUserTaskFolderRoot(IDfSession session, String userName, boolean create) throws DfException {
		// The root path is always computed from userName. When create is false and the root does
		// not exist, this returns null.
		String rootTaskPath = getUserTaskFolderRootPath(session, userName, create);
		ID2cTaskFolder taskFolderRoot = (ID2cTaskFolder) session.getFolderByPath(rootTaskPath);
		if (taskFolderRoot == null && create) {
			taskFolderRoot = (ID2cTaskFolder) session.newObject(D2C_TASK_FOLDER);
			taskFolderRoot.setObjectName(BASE_TASK_FOLDER_NAME);
			DfObjectUtil.setACL(taskFolderRoot, DEFAULT_ACL);
			try {
				// At depth 0 the type path is "/dm_cabinet/dm_folder/d2c_task_folder" and the ACL
				// path is "/d2_acl_task_folder/d2_acl_task_folder".
				DfObjectUtil.forceLink(taskFolderRoot, DfUserUtil.getUserResourceFolderPath(session, userName, create), buildDefaultTypePath(0, D2C_TASK_FOLDER), buildDefaultAclPath(0, DEFAULT_ACL), false);
				taskFolderRoot.save();
			} catch (DfException e) {
				// A link or save failure, such as the folder having appeared in the meantime, is
				// retried once as a plain lookup. Create is false there, so this call cannot
				// create anything or recurse again.
				taskFolderRoot = getUserTaskFolderRoot(session, userName, false);
				if (taskFolderRoot == null) {
					// This is reached only when the lookup also finds nothing. The original link
					// or save exception is then rethrown.
					LOG.warn("Folder path was already existing, we tried at once to re-get the folder by path, but still we could not retrieve the folder object: {}", e);
					throw e;
				}
			}
		}
		return taskFolderRoot;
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
		// In the type and ACL paths, intermediate levels use d2c_task_folder and the base task
		// folder ACL.
		return getTaskFolder(session, pathFromRootTaskFolder, create, D2C_TASK_FOLDER, DEFAULT_ACL);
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
	 * @param typeCreatedFolder
	 *            the type created folder
	 * @param aclCreatedFolder
	 *            the acl created folder
	 * @return the task folder
	 * @throws DfException
	 *             the df exception
	 */
	protected static ID2cTaskFolder getTaskFolder(IDfSession session, String pathFromRootTaskFolder, boolean create, String typeCreatedFolder, String aclCreatedFolder) throws DfException {
		// remove leading and ending "/"
		pathFromRootTaskFolder = cleanPath(pathFromRootTaskFolder);
		// base folder
		String rootTaskPath = getUserTaskFolderRootPath(session, session.getLoginUserName(), create);
		// After cleaning, "A/B" becomes "<root>/A/B". A path with no segments leaves a trailing
		// "/", which gives an empty folder name below.
		String folderFullPath = rootTaskPath + "/" + pathFromRootTaskFolder;
		ID2cTaskFolder taskFolder = (ID2cTaskFolder) session.getObjectByPath(folderFullPath);
		if (taskFolder == null && create) {
			// This splits at the last slash, so "<root>/A/B" gives parent "<root>/A" and name "B".
			String folderShortPath = folderFullPath.substring(0, folderFullPath.lastIndexOf("/"));
			String folderName = folderFullPath.substring(folderShortPath.length() + 1);
			taskFolder = (ID2cTaskFolder) session.newObject(typeCreatedFolder);
			taskFolder.setObjectName(folderName);
			DfObjectUtil.setACL(taskFolder, aclCreatedFolder);
			try {
				// Depth is the segment count of the parent's full repository path, as
				// StringUtil.split returns it.
				DfObjectUtil.forceLink(taskFolder, folderShortPath, buildDefaultTypePath(folderShortPath, typeCreatedFolder), buildDefaultAclPath(folderShortPath, aclCreatedFolder), false);
				taskFolder.save();
			} catch (DfException e) {
				// This is the same single retry as for the root. Create is false, so the lookup
				// returns either the folder or null without recursing further.
				taskFolder = getTaskFolder(session, pathFromRootTaskFolder, false, typeCreatedFolder, aclCreatedFolder);
				if (taskFolder == null) {
					LOG.warn("Folder path was already existing, we tried at once to re-get the folder by path, but still we could not retrieve the folder object: {}", e);
					throw e;
				}
			}
		}
		return taskFolder;
	}

	/**
	 * Removes the task folder.
	 *
	 * @throws DfException
	 *             the df exception
	 */
	@Override
	public void removeTaskFolder() throws DfException {
		// Any permit other than exactly DELETE, including a higher one, causes DELETE to be
		// granted to the login user. That grant is saved before destroy.
		try {
			if (getPermit() != IDfACL.DF_PERMIT_DELETE) {
				grant(getSession().getLoginUserName(), IDfACL.DF_PERMIT_DELETE, null);
				save();
			}
			destroy();
		} catch (DfException e) {
			// Failures are only logged and swallowed, so callers, including
			// recursiveTaskFolderCheck, cannot tell whether the folder was destroyed.
			LOG.error("ERROR Removing TaskFolder: {} [{}]", getObjectName(), getObjectId());
			LOG.error("{}", e);
		}
	}

	/**
	 * Checks for task item.
	 *
	 * @return true, if successful
	 * @throws DfException
	 *             the df exception
	 */
	@Override
	public boolean hasTaskItem() throws DfException {
		// Only queue items related directly to this folder count, not those of its subfolders.
		// Dequeued or deleted items are excluded.
		StringBuffer qualification = new StringBuffer(128);
		qualification.append("dmi_queue_item where r_object_id in (");
		qualification.append("select parent_id from dm_relation ");
		qualification.append("where relation_name in ('");
		qualification.append(RELATION_TASK_AUTO_FOLDER).append("', '").append(RELATION_TASK_USER_FOLDER).append("') ");
		qualification.append("and child_id = '").append(getObjectId()).append("') ");
		qualification.append("and dequeued_by is nullstring and delete_flag = false");
		// getIdByQualification yields a null id when nothing matches, so any single match makes
		// this true.
		return !getSession().getIdByQualification(qualification.toString()).isNull();
	}

	/**
	 * Recursive task folder check and Destroyed empty task folders and their parents in the same path.
	 *
	 * @return the int
	 * @throws DfException
	 *             the df exception
	 */
	@Override
	public int recursiveTaskFolderCheck() throws DfException {
		// The walk is depth first: each child is cleaned before it is tested, so a chain of empty
		// folders is removed bottom-up in one call. The folder this is called on is never removed
		// here.
		int counter = 0;
		List<ID2cTaskFolder> childrenFolders = getTaskFolderChildren();
		for (ID2cTaskFolder childTaskFolder : childrenFolders) {
			if (childTaskFolder == null) {
				continue;
			}
			// The counter counts removeTaskFolder calls, including ones whose destroy failed and
			// was only logged.
			counter += childTaskFolder.recursiveTaskFolderCheck();
			// User folders are recursed into but never removed, even when empty. Other folders are
			// removed only if they hold no child folder or document and no pending task.
			if (!(childTaskFolder instanceof ID2cTaskUserFolder) && !DfObjectUtil.hasChildFolderOrDocument(getSession(), childTaskFolder.getObjectId(), true, null, null) && !childTaskFolder.hasTaskItem()) {
				childTaskFolder.removeTaskFolder();
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Gets the task folder children.
	 *
	 * @return the task folder children
	 * @throws DfException
	 *             the df exception
	 */
	@Override
	public List<ID2cTaskFolder> getTaskFolderChildren() throws DfException {
		// Only direct children are returned, because folder() is used without descend. Rows of
		// d2c_task_user_folder also come back and are told apart by r_object_type. "order by 2"
		// sorts by object_name.
		List<ID2cTaskFolder> taskFolders = new ArrayList<>();
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		IDfSession session = getSession();
		try {
			StringBuffer dql = new StringBuffer(128);
			dql.append("select r_object_id, object_name, r_object_type from ").append(D2C_TASK_FOLDER);
			dql.append(" where folder(id('");
			dql.append(getObjectId());
			dql.append("'))");
			dql.append(" order by 2");
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				IDfId folderID = col.getId("r_object_id");
				if (D2cTaskUserFolder.D2C_TASK_USER_FOLDER.equals(col.getString("r_object_type"))) {
					taskFolders.add((ID2cTaskUserFolder) session.getObject(folderID));
				} else {
					taskFolders.add((ID2cTaskFolder) session.getObject(folderID));
				}
			}
		} finally {
			// The collection is closed even when fetching one of the objects fails.
			if (col != null) {
				col.close();
			}
		}
		return taskFolders;
	}

	/**
	 * Creates a task folder.
	 *
	 * @param session
	 *            the session
	 * @param folderName
	 *            the folder name
	 * @param parentFolder
	 *            the parent folder
	 * @return the i d2c task folder
	 * @throws DfException
	 *             the df exception
	 */
	public static ID2cTaskFolder createTaskFolder(IDfSession session, String folderName, ID2cTaskFolder parentFolder) throws DfException {
		// A null parentFolder creates nothing and returns null.
		ID2cTaskFolder taskSubFolder = null;
		if (parentFolder != null) {
			taskSubFolder = (ID2cTaskFolder) session.newObject(D2C_TASK_FOLDER);
			taskSubFolder.setObjectName(folderName);
			// The new folder is linked only under the parent's first folder path, and no type or
			// ACL paths are passed.
			DfObjectUtil.forceLink(taskSubFolder, parentFolder.getFolderPath(0), null, null, false);
			DfObjectUtil.setACL(taskSubFolder, DEFAULT_ACL);
			taskSubFolder.save();
		}
		return taskSubFolder;
	}

	/**
	 * Gets the user task folder root path.
	 *
	 * @param session
	 *            the session
	 * @param userName
	 *            the user name
	 * @param create
	 *            the create
	 * @return the user task folder root path
	 */
	public static String getUserTaskFolderRootPath(IDfSession session, String userName, boolean create) throws DfException {
		// For resource folder "/Cab/Res" this returns "/Cab/Res/Tasks". The create flag is passed
		// on when resolving the resource folder.
		String userResourcesFolderPath = DfUserUtil.getUserResourceFolderPath(session, userName, create);
		return new StringBuilder().append(userResourcesFolderPath).append("/").append(BASE_TASK_FOLDER_NAME).toString();
	}

	/**
	 * Builds the default ACL path.
	 *
	 * @param pathDepthFromRootTaskFolder
	 *            the path depth from root task folder
	 * @param aclType
	 *            the acl type
	 * @return the string
	 */
	private static String buildDefaultAclPath(int pathDepthFromRootTaskFolder, String aclType) {
		// Depth d gives d + 2 copies of aclType; for example, depth 1 gives three
		// "/d2_acl_task_folder" segments. The capacity uses DEFAULT_ACL's length only as a sizing
		// hint.
		StringBuilder sb = new StringBuilder((2 + pathDepthFromRootTaskFolder) * (DEFAULT_ACL.length() + 1));
		for (int i = 0; i < pathDepthFromRootTaskFolder + 2; i++) {
			sb.append("/");
			sb.append(aclType);
		}
		return sb.toString();
	}

	/**
	 * Builds the default ACL path.
	 *
	 * @param pathFromRootTaskFolder
	 *            the path from root task folder
	 * @param aclType
	 *            the acl type
	 * @return the string
	 */
	private static String buildDefaultAclPath(String pathFromRootTaskFolder, String aclType) {
		// A null path gives a null ACL path.
		if (pathFromRootTaskFolder != null) {
			@SuppressWarnings("unchecked")
			List<String> aPath = StringUtil.split(pathFromRootTaskFolder, '/');
			return buildDefaultAclPath(aPath.size(), aclType);
		}
		return null;
	}

	/**
	 * Builds the default type path.
	 *
	 * @param pathDepthFromRootTaskFolder
	 *            the path depth from root task folder
	 * @param taskFolderType
	 *            the task folder type
	 * @return the string
	 */
	private static String buildDefaultTypePath(int pathDepthFromRootTaskFolder, String taskFolderType) {
		// Depth d gives "/dm_cabinet/dm_folder" plus d + 1 copies of the type; for example, depth
		// 0 gives "/dm_cabinet/dm_folder/d2c_task_folder". For the same depth, this path is always
		// one segment longer than the ACL path.
		StringBuilder sb = new StringBuilder((3 + pathDepthFromRootTaskFolder) * (D2C_TASK_FOLDER.length() + 1));
		sb.append("/").append("dm_cabinet").append("/").append("dm_folder");
		for (int i = 0; i < pathDepthFromRootTaskFolder + 1; i++) {
			sb.append("/").append(taskFolderType);
		}
		return sb.toString();
	}

	/**
	 * Builds the default type path.
	 *
	 * @param pathFromRootTaskFolder
	 *            the path from root task folder
	 * @param taskFolderType
	 *            the task folder type
	 * @return the string
	 */
	private static String buildDefaultTypePath(String pathFromRootTaskFolder, String taskFolderType) {
		// A null path gives a null type path.
		if (pathFromRootTaskFolder != null) {
			@SuppressWarnings("unchecked")
			List<String> aPath = StringUtil.split(pathFromRootTaskFolder, '/');
			return buildDefaultTypePath(aPath.size(), taskFolderType);
		}
		return null;
	}

	/**
	 * Clean path.
	 *
	 * @param incomingPath
	 *            the incoming path
	 * @return the string
	 */
	private static String cleanPath(String incomingPath) {
		// remove leading and ending "/"
		if (incomingPath.startsWith("/")) {
			// Only one slash is removed at each end, so "//A/" becomes "/A". A null path throws
			// NullPointerException at the first check.
			incomingPath = incomingPath.substring(1);
		}
		if (incomingPath.endsWith("/")) {
			incomingPath = incomingPath.substring(0, incomingPath.length() - 1);
		}
		// Non-breaking spaces become plain spaces, so a name containing U+00A0 resolves to the
		// same folder as one with plain spaces.
		incomingPath = incomingPath.replace("\u00A0", " ");
		return incomingPath;
	}

	/**
	 * Gets the unread tasks count.
	 *
	 * @param folder
	 *            the folder
	 * @return the unread tasks count
	 * @throws DfException
	 *             the df exception
	 */
	// ----------------------------------------------------------------------------------------------------------------
	public static int getUnreadTasksCount(ID2cTaskFolder folder) throws DfException {
		// This counts pending queue items linked to this folder or to any task folder below it
		// (descend). The item_id prefix and the workflow runtime state limit the count further.
		int result = 0;
		StringBuffer dql = new StringBuffer(128);
		dql.append("select stamp as r_object_id, task_state, ").append("instruction_page");
		dql.append(" from dmi_queue_item where  delete_flag=false and dequeued_by is nullstring and task_state<>'finished' and item_id like '4a%' and router_id in (select r_object_id from dm_workflow where r_runtime_state<4)");
		dql.append(" and r_object_id in (select parent_id from dm_relation where relation_name in ('");
		dql.append(RELATION_TASK_AUTO_FOLDER).append("', '").append(RELATION_TASK_USER_FOLDER).append("') and ");
		dql.append("(child_id='").append(folder.getObjectId().toString()).append("' or child_id in (select r_object_id from ").append(D2C_TASK_FOLDER).append(" where folder(ID('");
		dql.append(folder.getObjectId().toString()).append("'),descend))))");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(folder.getSession(), IDfQuery.DF_READ_QUERY);
			// Each matching queue item is counted once, because the IN subqueries do not multiply
			// rows.
			while (col.next()) {
				// acquired tasks flagged in instruction_page are not counted as unread
				if (col.getString("task_state").equals("acquired") && DfQueueItemEx.isFlagOn(1, col.getInt("instruction_page"))) {
					continue;
				}
				result++;
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Gets the linked task folders.
	 *
	 * @param queueItem
	 *            the queue item
	 * @param relationType
	 *            the relation type
	 * @return the linked task folders
	 * @throws DfException
	 *             the df exception
	 */
	// ----------------------------------------------------------------------------------------------------------------
	/** -- Static API section for Task to Folder Linking section -- */
	public static List<IDfId> getLinkedTaskFolders(IDfQueueItem queueItem, String relationType) throws DfException {
		// Returns the child ids of the queue item's relations of relationType, in collection
		// order. The list is empty when there are none.
		List<IDfId> result = new ArrayList<IDfId>();
		IDfCollection col = null;
		try {
			col = queueItem.getChildRelatives(relationType);
			while (col.next()) {
				result.add(col.getId(DfDocbaseConstants.CHILD_ID));
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Link task to folders.
	 *
	 * @param queueItem
	 *            the queue item
	 * @param relationType
	 *            the relation type
	 * @param folderIds
	 *            the folder ids
	 * @throws DfException
	 *             the df exception
	 */
	public static void linkTaskToFolders(IDfQueueItem queueItem, String relationType, List<IDfId> folderIds) throws DfException {
		// A null or empty list does nothing.
		if (folderIds == null || folderIds.size() == 0) {
			return;
		}
		for (int i = 0; i < folderIds.size(); i++) {
			IDfId folderId = folderIds.get(i);
			try {
				// Each link is tried on its own. A failure is logged, the remaining folders are
				// still linked, and earlier links are not rolled back.
				queueItem.addChildRelative(relationType, folderId, null, false, null);
			} catch (DfException de) {
				LOG.warn(de.getMessage());
				LOG.warn("Failed to task {} to folder {}", queueItem.getObjectId(), folderId);
			}
		}
	}
}
