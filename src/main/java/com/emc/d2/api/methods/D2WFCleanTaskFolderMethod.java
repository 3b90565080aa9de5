package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.workflows.D2cTaskFolder;
import com.emc.d2.api.workflows.ID2cTaskFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class D2WFCleanTaskFolderMethod implements ID2Method
{
	private static final Logger LOG = C6Logger.getAPILogger(D2WFCleanTaskFolderMethod.class.getName());

	public static final String ARG_GROUP = "-group";
	public static final String ARG_USERS = "-users";

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
	{
		// ===== DISPLAY INFORMATION =====
		StopWatch watch = new StopWatch(true);

		LOG.info("==== START CLEANING TASK FOLDER ==========================================================");

		// ===== RETRIEVE ARGUMENTS =====
		String group = null;
		List<String> users = null;

		// When run as a job, job arguments are read; otherwise command-line arguments are.
		if (job != null)
		{
			group = DfJobEx.getJobArgumentString(job, ARG_GROUP, null);
			users = DfJobEx.getJobArgumentList(job, ARG_USERS);
		}
		else
		{
			group = argumentParser.getStringArgument(ARG_GROUP, null);
			users = argumentParser.getListArgument(ARG_USERS, null);
		}
		LOG.debug("Arguments : -group {}, -users {}", group, users);
		// ===== EXECUTE CLEAN =====
		int counter = execute(session, group, users);

		// ===== DISPLAY INFORMATION =====
		LOG.info("{} TaskFolder(s) found empty and destroyed", counter);
		LOG.info("==== END CLEANING TASK FOLDER (Job done in {}) ===================================", watch);

		return null;
	}

	/**
	 * Returns the names of all non-group users, read with a read-only query.
	 */
	private static List<String> getAllUsersInDocbase(IDfSession session) throws DfException
	{
		// ===== LIST TO RETURN =====
		List<String> usersList = new ArrayList<String>();

		// ===== VARIABLES =====
		StringBuilder dql = new StringBuilder(128);
		dql.append("select user_name from dm_user where r_is_group = false");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		try
		{
			query.setDQL(dql.toString());

			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next())
			{
				usersList.add(col.getString("user_name"));
			}

			return usersList;
		}
		finally
		{
			if (col != null)
				col.close();
		}
	}

	/**
	 * Cleans the task folders of the given users
	 *
	 * @param session
	 *           the main docbase session
	 * @param groupName
	 *           the group name to check users in. If null, and users null, all user of the docbase will be checked
	 * @param users
	 *           the list of users to check. if null, and group null, all user of the docbase will be checked
	 * @return int counter
	 */

	private static int execute(IDfSession session, String groupName, List<String> users) throws Exception
	{
		// ===== VARIABLES =====
		int counter = 0;
		int countNoRoot = 0;

		// ===== CHECK IF ALL DOCBASE USERS HAVE TO BE CHECKED =====
		List<String> usersList = null;

		// Only when both group and users are absent is every user of the docbase checked.
		// Otherwise the given users and the group's members are combined.
		if (groupName == null && users == null)
		{
			usersList = getAllUsersInDocbase(session);
		}
		else
		{
			// ===== GET USERS TO CHECK =====
			if (users != null)
			{
				// The passed list itself is used, so group members below are appended to the
				// caller's list.
				usersList = users;
			}
			else
			{
				usersList = new ArrayList<String>(); // IMPORTANT to allow group to be added
			}

			if (groupName != null)
			{
				List<String> UsersNames = DfUserUtil.getAllUsersNames(session, groupName);

				for (String userName : UsersNames)
				{
					// Group members already listed are not added twice. Duplicates within -users
					// itself are kept.
					if (!usersList.contains(userName))
					{
						usersList.add(userName);
					}
				}
			}
		}

		LOG.info("{} Users will be cleaned.", usersList.size());

		LOG.debug(" Users : {}", usersList);
		
		// ===== CHECK EACH USER =====
		for (String userName : usersList)
		{
			if (userName == null)
			{
				// skip missing user names
				continue;
			}
			else
			{
				ID2cTaskFolder rootTaskFolder = D2cTaskFolder.getUserTaskFolderRoot(session, userName, false);
				if(rootTaskFolder!=null)
				{
					// The counter sums the per-user results of recursiveTaskFolderCheck, which are
					// logged as empty task folders destroyed.
					counter+= rootTaskFolder.recursiveTaskFolderCheck();
				}
				else
				{
					// Users without a root task folder are counted only for the summary below.
					countNoRoot++;
				}
			}
		}
		// The summary is logged only when at least one user had no root task folder.
		if(!usersList.isEmpty() && countNoRoot>0)
		{
			LOG.info("{} Users have a Root TaskFolder, {} have no Root TaskFolder/Resource Folder at all.",usersList.size()-countNoRoot,countNoRoot);
		}
		return counter;
	}

	/**
	 * Main batch method
	 */
	public static void main(String[] args) throws Throwable
	{
		ArgumentParser argumentParser = new ArgumentParser(args);
		// Command-line entry point: wraps the arguments and delegates to D2Method.main.
		D2Method.main(argumentParser);
	}
}
