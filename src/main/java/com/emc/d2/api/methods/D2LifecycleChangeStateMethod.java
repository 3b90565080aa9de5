/*
 * Changes the lifecycle state of one repository object on behalf of a calling user. execute opens
 * a session as that caller, using a login ticket obtained through the admin session. If the first
 * connect fails, it retries once after flushing caches, then passes both sessions to execute2 and
 * releases the user session afterwards. execute2 loads the object through the user session, builds
 * a lifecycle manager for it, gathers extra attribute values and applies the transition. Anything
 * but a success result is raised as an exception instead of being returned.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleManager;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleReturn;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <p>
 * Change states of the object specified by ID.
 * </p>
 * <br>
 *
 * <code>D2LifecycleChangeStateMethod</code>
 */
public final class D2LifecycleChangeStateMethod implements ID2Method2
{
	/** Logger **/
	private static final Logger LOG = C6Logger.getAPILogger(D2LifecycleChangeStateMethod.class.getName());

	/**
	 * Argument names read by execute2; each is looked up with its leading dash.
	 */
	public static final String ARG_TARGET_STATE = "-target_state";
	public static final String ARG_TRANSITION_TYPE = "-transition_type";
	public static final String ARG_EVENT = "-event";
	public static final String ARG_VALID_CONFIGS = "-valid_configs";
	public static final String ARG_ATTR_LIST = "-list";

	/**
	 * @see com.emc.d2.api.methods.ID2Method#execute(com.documentum.fc.client.IDfSession, com.documentum.fc.client.IDfSysObject, java.util.Locale,
	 *      com.emc.common.java.utils.ArgumentParser)
	 *
	 * @param sessionAdmin
	 *            In admin session
	 * @param job
	 *            Job object managing this method
	 * @param locale
	 *            Used to retrieve error message
	 * @param argumentParser
	 *            argumentParser to query arguments of the method
	 * @return D2methodBean
	 * @throws Exception
	 *             the exception
	 */
	@Override
	public D2methodBean execute(final IDfSession sessionAdmin, final IDfSysObject job, final Locale locale, final ArgumentParser argumentParser) //
			throws Exception
	{
		// The stopwatch appears only in log lines, to show elapsed time.
		final StopWatch stopWatch = new StopWatch(true);

		D2methodBean result = null;

		IDfSession sessionUser = null;
		IDfSessionManager sessMgrUser = null;

		LOG.info("Assuming user {}", stopWatch);

		// Absent arguments default to an empty string, so a missing -client_locale skips the
		// locale update below.
		final String sCallerLogin = argumentParser.getStringArgument("-caller_login", "");
		final String sCallerDomain = argumentParser.getStringArgument("-caller_domain", "");
		final String sClientLocale = argumentParser.getStringArgument("-client_locale", "");
		final String sClientApplicationName = argumentParser.getStringArgument("-application", "");

		final IDfLoginInfo loginCaller = new DfLoginInfo();

		LOG.debug("User login : {}", sCallerLogin);
		LOG.debug("User domain : {}", sCallerDomain);
		LOG.debug("User ApplicationName {}", sClientApplicationName);

		loginCaller.setUser(sCallerLogin);
		// A login ticket issued through the admin session stands in for the caller's password, so
		// no user password is needed.
		loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(sessionAdmin, sCallerLogin));
		loginCaller.setDomain(sCallerDomain);

		D2fsThreadLocal.setApplicationName(sClientApplicationName);

		LOG.info("New session manager creation.");

		// A separate session manager keeps the caller's identity and session apart from the admin
		// session.
		sessMgrUser = sessionAdmin.getClient().newSessionManager();

		LOG.info("Session manager set identity.");

		sessMgrUser.setIdentity(sessionAdmin.getDocbaseName(), loginCaller);

		LOG.info("Session manager get session.");

		try
		{
			sessionUser = sessMgrUser.getSession(sessionAdmin.getDocbaseName());

			if (sClientLocale.length() > 0)
			{
				LOG.info("Updating session user locale : {}", sClientLocale);
				DfSessionUtil.setLocale(sessionUser, LocaleUtil.getLocale(sClientLocale));
			}
		}
		catch (DfException de)
		{
			// The retry below runs once only; a second failure in getSession is not caught and
			// propagates out of execute.
			LOG.info("!!!!!!! Catched exception on new session. This error can occurs if the java method server is not restarted after a docbase restart (sesssion cache not refreshed).");
			LOG.info("Trying to reconnect after flush cache.");

			// A session that was obtained before the failure is released before the identity is
			// rebuilt.
			if (sessionUser != null)
			{
				sessMgrUser.release(sessionUser);
				sessionUser = null;
			}

			sessionAdmin.flushCache(true);

			sessMgrUser.clearIdentities();
			// The identity is cleared and a new ticket is requested after the flush, rather than
			// reusing the first ticket.
			loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(sessionAdmin, sCallerLogin));

			sessMgrUser.setIdentity(sessionAdmin.getDocbaseName(), loginCaller);

			sessionUser = sessMgrUser.getSession(sessionAdmin.getDocbaseName());

			if (sClientLocale.length() > 0)
			{
				LOG.info("Updating session user locale : {}", sClientLocale);
				DfSessionUtil.setLocale(sessionUser, LocaleUtil.getLocale(sClientLocale));
			}
		}

		LOG.info("Session user retrieved.");

		// TBO setup runs on the user session before execute2 works with it.
		D2Session.initTBO(sessionUser);

		LOG.info("Session created {}", stopWatch);
		LOG.info("User : {}", sessionUser.getLoginInfo().getUser());

		try
		{
			result = execute2(sessionAdmin, sessionUser, job, locale, argumentParser);
		}
		finally
		{
			// The user session is released even when execute2 throws, which it does on every
			// failed transition.
			sessMgrUser.release(sessionUser);
		}

		return result;
	}

	/**
	 * @see com.emc.d2.api.methods.ID2Method2#execute2(com.documentum.fc.client.IDfSession, com.documentum.fc.client.IDfSession,
	 *      com.documentum.fc.client.IDfSysObject, java.util.Locale, com.emc.common.java.utils.ArgumentParser)
	 *
	 * @param sessionAdmin
	 *            In admin session
	 * @param sessionUser
	 *            User session
	 * @param job
	 *            Job object managing this method
	 * @param locale
	 *            Used to retrieve error message
	 * @param argumentParser
	 *            argumentParser to query arguments of the method
	 * @return D2methodBean
	 * @throws Exception
	 *             the exception
	 */
	@Override
	public D2methodBean execute2(final IDfSession sessionAdmin, final IDfSession sessionUser, final IDfSysObject job, final Locale locale,
			final ArgumentParser argumentParser) throws Exception
	{

		D2methodBean result = null;
		boolean bRet = false;
		String sError = "";

		final StopWatch stopWatch = new StopWatch(true);

		LOG.info("{}-Start method D2LifecycleChangeStateMethod ", stopWatch);

		// Object ID
		final IDfId objectId = argumentParser.getIdArgument("-id");
		LOG.info("{}-Getting object {}", stopWatch, objectId);

		// Arguments
		final String sTargetState = argumentParser.getStringArgument(ARG_TARGET_STATE, "");
		final String sTransitionType = argumentParser.getStringArgument(ARG_TRANSITION_TYPE, "");
		final String sEvent = argumentParser.getStringArgument(ARG_EVENT, "");
		// With no -valid_configs argument, null is passed to the manager.
		final List<String> listNames = argumentParser.getListArgument(ARG_VALID_CONFIGS, null);

		// Getting the object
		final IDfSysObject sysObject = (IDfSysObject) sessionUser.getObject(objectId);

		// Round trip to retrieve all attributes.
		sysObject.fetch(null);

		LOG.info("{}-Object {}, {}", stopWatch, objectId, sysObject.getObjectName());

		// D2Lifecycle
		LOG.info("{}-Loading lifecycle manager", stopWatch);
		// The manager is built from the fetched object and the optional list of config names.
		final D2LifecycleManager manager = new D2LifecycleManager(sysObject, listNames);

		// Dynamic attributes are retrieved.
		LOG.info("Adding additionnal parameters... {}", stopWatch);
		// Names are split on the not sign. For example, -list "a¬b" makes the loop read -a and -b
		// and map each name to its value, or to null when that argument is absent.
		final List listAttrName = StringUtil.split(argumentParser.getStringArgument(ARG_ATTR_LIST, null), "\u00ac");
		final Map mapSetAttr = new HashMap();
		String sAttr = null;
		String sVal = null;

		for (int i = 0; i < listAttrName.size(); i++)
		{
			sAttr = (String) listAttrName.get(i);
			sVal = argumentParser.getStringArgument("-" + sAttr, null);
			mapSetAttr.put(sAttr, sVal);

			LOG.info("  Added : {} = {}  {}", sAttr, sVal, stopWatch);
		}

		// Display configs
		List<ID2LifecycleConfig> configs = manager.getLifecycleConfigsForNextState(sysObject, sTargetState, sTransitionType, sEvent);

		// The configs found here are only logged; they are not passed to apply.
		if ( configs!=null && configs.size() > 0)
		{
			LOG.info("Lifecycles found by the lifecycle manager :", stopWatch);

			for ( int i = 0; configs != null && i < configs.size(); ++i)
			{
				LOG.info("Lifecycle '{}' - {} -Loaded ", configs.get(i).getObjectName(), stopWatch);

				LOG.debug("################# LifeCycle Structure ###################");
				LOG.debug("{}" , configs.get(i).getXmlContent());
				LOG.debug("################# END LifeCycle Structure ###################");
			}
		}
		else
		{
			LOG.info("No lifecycle found by the lifecycle manager.", stopWatch);
		}

		// Applying the action with all the attributes retrieve in parameters.
		LOG.info("Applying actions {}", stopWatch);
		// Both sessions and the attribute map go to apply; the outcome is judged only from the
		// returned object.
		final ID2LifecycleReturn actionReturn = manager.apply(	sysObject, sTargetState, sTransitionType, sEvent, sessionAdmin, sessionUser, mapSetAttr,
																false);
		LOG.info("Action applyed {}", stopWatch);

		// A null return counts as a failure with an empty error message.
		if (actionReturn == null)
		{
			bRet = false;
		}
		else if (actionReturn.isFailed())
		{
			bRet = false;
			sError = actionReturn.getError();
		}
		else if (actionReturn.isSuccess())
		{
			bRet = true;
		}

		// A return that is neither failed nor successful also ends here, with an empty message.
		if (!bRet)
		{
			LOG.info("Error : {}", sError);

			result = new D2methodBean(D2Method.RETURN_FATAL, sError);

			// The error text travels in the exception; the bean built just above is not returned.
			throw new Exception(sError);
		}

		// Reached only on success, where result is still null.
		return result;
	}
}
