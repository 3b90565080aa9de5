package com.emc.d2.api.methods;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Update a set of preferences stored in Documentum.
 * <p>
 * The parameter {@value #ARG_USER_NAMES} can be used to have the method executed on the list of user.
 * </p>
 * <p>
 * The parameter {@value #ARG_GROUP_NAMES} can be used to have the method executed on the users part of group.
 * </p>
 * <p>
 * The parameter {@value #ARG_DEFAULT} indicate if we want to recreate the "Default" preferences.
 * </p>
 * <p>
 * The parameter {@value #ARG_COL_TYPES} contains the list of colTypes we want to update.
 * </p>
 * <p>
 * The parameter {@value #ARG_CALLER_DOMAIN} contains the domain used to open the user sessions.
 * </p>
 * 
 * <code>D2PreferencesUpdateMethod</code>
 */
public final class D2PreferencesUpdateMethod implements ID2Method
{
	/** Logger **/
	private static final Logger LOG = C6Logger.getAPILogger(D2PreferencesUpdateMethod.class.getName());

	/**
	 * Option names read from the method arguments, or from the job when a job launches the method.
	 */
	public static final String ARG_USER_NAMES = "-user_names";
	public static final String ARG_GROUP_NAMES = "-group_names";
	public static final String ARG_DEFAULT = "-default";
	public static final String ARG_COL_TYPES = "-col_types";
	public static final String ARG_CALLER_DOMAIN = "-caller_domain";

	/**
	 * Update a set of preferences stored in Documentum.
	 * 
	 * @param session
	 *            Session where the method will be executed
	 * @param job
	 *            The job used to call the method.
	 * @param locale
	 *            Locale used to retrieve error message
	 * @param argumentParser
	 *            arguments in a readable way
	 * @return the result of the method
	 */
	@Override
	public D2methodBean execute(final IDfSession session, final IDfSysObject job, final Locale locale, final ArgumentParser argumentParser) throws Exception
	{
		LOG.info("Running D2PreferencesUpdateMethod.execute...");

		D2methodBean result = null;

		// A set, so users found both in a group and in the user list are updated once.
		final Set<String> preferencesNames = new HashSet<String>();
		
		// Method arguments are read first; when a job is present, all five values are overwritten
		// by the job's arguments.
		boolean resetDefault = argumentParser.getBooleanArgument(ARG_DEFAULT, false);
		List<String> paramGroupNames = argumentParser.getListArgument(ARG_GROUP_NAMES, null);
		List<String> paramPreferencesNames = argumentParser.getListArgument(ARG_USER_NAMES, null);
		List<String> paramColTypes = argumentParser.getListArgument(ARG_COL_TYPES, null);
		String callerDomain = argumentParser.getStringArgument(ARG_CALLER_DOMAIN, null);

		if (job != null)
		{
			LOG.info("Launched by job : {}", job.getObjectName());
			resetDefault = DfJobEx.getJobArgumentBoolean(job, ARG_DEFAULT, false);
			paramGroupNames = DfJobEx.getJobArgumentList(job, ARG_GROUP_NAMES);
			paramPreferencesNames = DfJobEx.getJobArgumentList(job, ARG_USER_NAMES);
			paramColTypes = DfJobEx.getJobArgumentList(job, ARG_COL_TYPES);
			callerDomain = DfJobEx.getJobArgumentString(job, ARG_CALLER_DOMAIN, null);
		}
		else
		{
			LOG.info("Launched directly");
		}		

		// Init preferencesNames using all users in input groups
		if (paramGroupNames != null && !paramGroupNames.isEmpty())
		{
			StopWatch stopWatch = new StopWatch(true);
			StopWatch stopWatch2 = new StopWatch();

			for (String groupName : paramGroupNames)
			{
				// stopWatch2 restarts per group so each debug line shows one group's resolution
				// time; stopWatch covers the whole loop.
				stopWatch2.start();
				
				if (StringUtil.isNullOrEmpty(groupName))
				{
					continue;
				}
				List<String> userInGroup = DfUserUtil.getAllUsersNames(session, groupName);
				
				if(!userInGroup.isEmpty()){
					LOG.debug("user resolution for group {} ({})", groupName, stopWatch2);
					preferencesNames.addAll(userInGroup);
				}
				else{
					LOG.debug("group {} has no user", groupName);
				}
			}

			LOG.info("Init D2cPreferences list using user list from group resolution ({})", stopWatch);
			
		}

		// Init preferencesNames using input users
		if (paramPreferencesNames != null && !paramPreferencesNames.isEmpty())
		{
			LOG.info("Init D2cPreferences list using user list");
			preferencesNames.addAll(paramPreferencesNames);
		}

		// Remove default from reference list. If Default was provided in preferencesNames, we consider to have resetDefault set to true
		boolean isDefaultListed = preferencesNames.contains("Default");

		// "Default" is taken out of the user list and handled by the reset block below instead;
		// listing it has the same effect as -default true.
		if (isDefaultListed)
		{
			preferencesNames.remove("Default");
		}

		// Update default preferences
		if (resetDefault || isDefaultListed)
		{
			StopWatch stopWatch = new StopWatch(true);

			LOG.info("Updating Default preferences.");

			try
			{
				// Default is destroyed, then recreated in the finally block, so it is recreated
				// whether or not it existed; an unexpected error is raised only after the
				// recreation.
				ID2cPreferences defaultPref = D2cPreferences.getInstanceByName(session, "Default");

				((IDfPersistentObject) defaultPref).destroy();

				LOG.info("Default preferences found and destroyed. Re-Creating \"{}\".", "Default");
			}
			catch (C6ObjectNotFoundByNameException ex)
			{
				LOG.warn("Default preferences not found. Creating Default \"{}\".", "Default");
			}
			finally
			{

				D2cPreferences.createDefaultInstance(session, "Default");

				LOG.info("Default preferences created ({})", stopWatch);

			}

			// Recreate the default preferences of each user preferences configuration
			String dql = "select object_name from d2_user_preferences_config";
			// Each user preferences config has a preferences object named "@" plus the config
			// name, e.g. "Sales" gives "@Sales". Only existing ones are destroyed and recreated;
			// missing ones are just logged.
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try
			{
				query.setDQL(dql);
				col = query.execute(session, IDfQuery.DF_READ_QUERY);

				while (col.next())
				{
					String userConfigName = col.getString("object_name");
					String configName = "@" + userConfigName;
					try
					{
						ID2cPreferences userConfigPref = D2cPreferences.getInstanceByName(session, configName);
						((D2cPreferences) userConfigPref).destroy();
						LOG.info("Default preferences from D2UserPreferencesConfig \"{}\" found and destroyed. Re-Creating \"{}\".", userConfigName,
								configName);

						D2cPreferences.createDefaultInstance(session, configName);
						LOG.info("Default preferences from D2UserPreferencesConfig created ({})", stopWatch);
					}
					catch (C6ObjectNotFoundByNameException ex)
					{
						LOG.warn("D2UserPreferencesConfig \"{}\" not found", userConfigName);
					}
				}
			}

			finally
			{
				if (col != null)
				{
					col.close();
				}
			}

		}

		// Update each preferences in the list
		if (preferencesNames.isEmpty())
		{
			LOG.info("No D2cPreferences to update.");
		}
		else
		{
			StopWatch stopWatch = new StopWatch(true);
			StopWatch stopWatch2 = new StopWatch();

			// Each user gets its own session opened with a login ticket, so that user's
			// preferences are read and saved as that user.
			for (String preferencesName : preferencesNames)
			{
				stopWatch2.start();

				LOG.debug("----------------------------------------------------------------------");
				LOG.debug("D2cPreferences : \"{}\"", preferencesName);

				IDfSessionManager callerSessionManager = null;
				IDfSession callerSession = null;

				try
				{					
					String userLoginName = null;
					
					IDfQuery query = new DfQuery();
					
					IDfCollection col = null;
					
					// Quotes are doubled to keep the name a DQL literal
					String dql = "select user_login_name from dm_user where user_name='" + String.valueOf(preferencesName).replace("'", "''") + "'";
					
					try
					{
						query.setDQL(dql);
						col = query.execute(session, IDfQuery.DF_READ_QUERY);
						// If several rows match, the last login name read is used.
						while (col.next())
						{
							userLoginName = col.getString("user_login_name");					
						}
					}
					finally
					{
						if (col != null)
						{
							col.close();
						}
					}
					
					// A name with no dm_user row is logged and skipped without opening a session.
					if (userLoginName != null)
					{
					
						final String callerTicket = session.getLoginTicketForUser(userLoginName);
						
						final IDfClient client = DfClient.getLocalClient();
						
						callerSessionManager = client.newSessionManager();
						
						final IDfLoginInfo loginInfo = new DfLoginInfo();
						
						loginInfo.setUser(userLoginName);
						loginInfo.setPassword(callerTicket);
						
						// The domain is set only when a caller domain was given.
						if (callerDomain != null)
						{
							loginInfo.setDomain(callerDomain);
						}
						
						callerSessionManager.setIdentity(session.getDocbaseName(), loginInfo);
						
						callerSession = callerSessionManager.getSession(session.getDocbaseName());
						
						D2Session.initTBO(callerSession);
											
						ID2cPreferences preference = D2cPreferences.getInstanceByUserName(callerSession, preferencesName);
						boolean changed = false;
															
						// Given col types restore only those columns from Default; otherwise every
						// col type is restored.
						if (paramColTypes != null && !paramColTypes.isEmpty())
						{
							if (LOG.isDebugEnabled())
							{
								LOG.debug("Updating preference \"{}\" for colTypes ({}) using Default preferences.", preferencesName,
										Arrays.toString(paramColTypes.toArray()));
							}
							
							changed = preference.restoreColDefaults(paramColTypes);
						}
						else
						{
							LOG.debug("Updating preference \"{}\" for ALL colTypes using Default preferences.", preferencesName);
							
							changed = preference.restoreColDefaults();
						}
						
						// Saved only when restoreColDefaults reports a change.
						if (changed)
						{
							preference.save();

							LOG.debug("D2cPreferences \"{}\" updated ({})", preferencesName, stopWatch2);
						}
					
					}
					else
					
					{
						LOG.warn("Not a valid user: {}", preferencesName);
					}
				
				}
				catch (C6ObjectNotFoundByNameException e)
				{
					// A user without preferences is logged and the loop goes on; any other
					// exception ends the method.
					LOG.warn("D2cPreferences \"{}\" not found", preferencesName);
				}
				finally
				{
					// Runs for every user, including failures, so sessions do not build up across
					// the loop.
					if (callerSessionManager != null)
					{

						if (callerSession != null)
						{
							callerSessionManager.release(callerSession);
						}					
						
						callerSessionManager.flushSessions();
					}

				}
			}

			LOG.info("D2cPreferences updated ({})", stopWatch);
		}

		// Always null when the method returns normally.
		return result;
	}
}
