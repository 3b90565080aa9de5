/*
 * Applies one or more virtual-document templates to a source object on behalf of the calling user,
 * driven by command-line style arguments. execute first opens a session as the caller through a
 * dedicated session manager, using a login ticket issued by the method's own session, and retries
 * once after flushing caches if that connect fails. It then loads the source and either a template
 * list or a single template, and hands them to the configuration named by -config_name. If
 * anything fails and an async operation id was supplied, that operation is marked failed before
 * the exception is rethrown; the user session is released in a finally block.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.methods.D2AsyncOperation;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.LocaleUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.modules.vdtemplate.D2VDTemplateConfig;
import com.emc.d2.api.config.modules.vdtemplate.ID2VDTemplateConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Apply a disassociated virtual D2 document template on a source
 *
 * <br>
 * <b>id</b> : source ID. <br>
 * <b>template_id</b> : disassociated virtual D2 document template ID. <br>
 * <b>config_name</b> : D2Config name that a virtual D2 document template belongs to. <br>
 */

public final class D2VDTemplateMethod implements ID2Method
{

	/**
	 * Argument keys read through the ArgumentParser; -template_list takes precedence over
	 * -template_id whenever it yields a non-empty list.
	 */
	public static String ARG_TEMPLATE_ID       = "-template_id";
	public static String ARG_TEMPLATE_LIST     = "-template_list";
	public static String ARG_POSITION          = "-position";
	public static String ARG_CONFIG_NAME       = "-config_name";
	/**
	 * When present, this id is forwarded to apply() and is also used to record failure status in
	 * the catch block.
	 */
	public static String ARG_ASYNC_OBJECT_ID   = "-async_object_id";
	private static final Logger LOG = C6Logger.getAPILogger(D2VDTemplateMethod.class.getName());

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
	{
		LOG.info("Running D2VDTemplateMethod.execute...");

		IDfSession sessionUser = null;
		// Filled with the caller's login, domain and a ticket in place of a password, then
		// registered as the session manager's identity for the repository.
		IDfLoginInfo loginCaller = new DfLoginInfo();

		// ===== GET PARAMETERS =====
		String sCallerLogin = argumentParser.getStringArgument("-caller_login", "");
		String sCallerDomain = argumentParser.getStringArgument("-caller_domain", "");
		String sClientLocale = argumentParser.getStringArgument("-client_locale", "");
		// Defaults to null rather than empty, so the later != null checks tell an absent async id
		// apart from a supplied one.
		String asyncObjectId = argumentParser.getStringArgument(D2VDTemplateMethod.ARG_ASYNC_OBJECT_ID, null);
		
		LOG.debug("User login : {}", sCallerLogin);
		LOG.debug("User domain : {}", sCallerDomain);

		// ===== MANAGE DOCTICKET AUTHENTICATION =====
		loginCaller.setUser(sCallerLogin);
		// The ticket is issued through the method's own session, so the caller's password is never
		// needed; the retry path fetches a fresh ticket.
		loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(session, sCallerLogin));
		loginCaller.setDomain(sCallerDomain);
		LOG.info("New session manager creation.");
		// A separate session manager keeps the caller's identity apart from the method's own
		// session.
		IDfSessionManager sessMgrUser = session.getClient().newSessionManager();
		LOG.info("Session manager set identity.");
		sessMgrUser.setIdentity(session.getDocbaseName(), loginCaller);

		LOG.info("Session manager get session.");
		try
		{
			sessionUser = sessMgrUser.getSession(session.getDocbaseName());
			// An empty -client_locale, which is the default, leaves the session locale unchanged.
			if (sClientLocale.length() > 0)
			{
				LOG.debug("Updating session user locale :{}", sClientLocale);
				DfSessionUtil.setLocale(sessionUser, LocaleUtil.getLocale(sClientLocale));
			}
		}
		catch (DfException de)
		{
			// connection to docbase failed for subsequent tickets -> trying flushing cache to allow them to be considered
			if (sessionUser != null)
			{
				// sessionUser is non-null here only if getSession succeeded and the locale update
				// threw; it is released before the retry obtains a new one.
				sessMgrUser.release(sessionUser);
				sessionUser = null;
			}
			LOG.info("!!!!!!! Catched exception on new session. This error can occurs if the java method server is not restarted after a docbase restart (sesssion cache not refreshed).");
			LOG.info("Trying to reconnect after flush cache.");
			// Flushing the cache, clearing identities and reissuing the ticket lets the second
			// getSession start from fresh state; an exception on this retry is not caught and
			// propagates to the caller.
			session.flushCache(true);
			sessMgrUser.clearIdentities();
			loginCaller.setPassword(DfSessionUtil.getLoginTicketForUser(session, sCallerLogin));
			sessMgrUser.setIdentity(session.getDocbaseName(), loginCaller);
			sessionUser = sessMgrUser.getSession(session.getDocbaseName());
			if (sClientLocale.length() > 0)
			{
				LOG.debug("Updating session user locale :{}", sClientLocale);
				DfSessionUtil.setLocale(sessionUser, LocaleUtil.getLocale(sClientLocale));
			}
		}

		LOG.info("Session user retrieved.");

		// Declared outside the try so that the catch block can load and update the async operation
		// object.
		IDfPersistentObject asyncObject= null;
		
		try
		{
			D2Session.initTBO(sessionUser);

			// ===== GET SOURCE =====
			IDfSysObject sourceRoot = (IDfSysObject) sessionUser.getObject(argumentParser.getIdArgument("-id"));

			// A missing source ends the method with a null result and no exception, so the
			// catch-block failure marking does not run.
			if (sourceRoot == null)
			{
				LOG.warn("Source not found with ID : {}", argumentParser.getIdArgument("-id"));
				return null;
			}
			else
			{
				LOG.info("Source : {} [{}]", sourceRoot.getObjectName(), sourceRoot.getObjectId());
			}

			// ===== APPLY TEMPLATE =======
			String configName = argumentParser.getStringArgument(D2VDTemplateMethod.ARG_CONFIG_NAME, "");
			LOG.debug("Config name : {}", configName);
			// Resolved under the caller's session; when -config_name is absent, an empty name is
			// passed through unchanged.
			ID2VDTemplateConfig config = D2VDTemplateConfig.getInstanceByName(sessionUser, configName);

			List<IDfId> templateList = argumentParser.getListIdsArgument(D2VDTemplateMethod.ARG_TEMPLATE_LIST);

			List<IDfSysObject> templateObjectList = new ArrayList<IDfSysObject>();;

			// -1 is used when -position is absent; the value is passed only to the list form of
			// apply().
			int position = argumentParser.getIntArgument(D2VDTemplateMethod.ARG_POSITION, -1);

			// Each id is fetched under the caller's session, so the object list keeps the order
			// given in -template_list.
			for (int i = 0; i < templateList.size(); i++)
			{
				templateObjectList.add((IDfSysObject) sessionUser.getObject(templateList.get(i)));

			}
			
			// A non-empty list selects the multi-template path; otherwise the single -template_id
			// path below runs.
			if (templateList != null && templateList.size() != 0)
			{
				LOG.info("--- Applying template...");

				if (asyncObjectId != null)
				{
					// The async id is wrapped in a DfId only when one was supplied; the false flag
					// is passed unchanged in both forms.
					config.apply(sourceRoot, templateObjectList, position, false,new DfId(asyncObjectId));
				}
				else
				{
					config.apply(sourceRoot, templateObjectList, position, false);
				}
				LOG.info("-- Done.");

			}
			else
			{
				// ===== GET TEMPLATE =====
				IDfSysObject template = (IDfSysObject) sessionUser.getObject(argumentParser.getIdArgument(D2VDTemplateMethod.ARG_TEMPLATE_ID));

				if (template != null)
				{
					LOG.info("Template : {} [{}]", template.getObjectName(), template.getObjectId());

				}
				else
				{
					LOG.warn("Template not found with ID : {}", argumentParser.getIdArgument(D2VDTemplateMethod.ARG_TEMPLATE_ID));
					// As with a missing source, a missing template returns null without marking
					// the async operation.
					return null;
				}

				// ===== APPLY TEMPLATE =======
				LOG.info("--- Applying template...");

				if (asyncObjectId != null)
				{
					config.apply(sourceRoot, template, false,new DfId(asyncObjectId));
				}
				else
				{
					config.apply(sourceRoot, template, false);
				}
				LOG.info("-- Done.");
			}

			// Both successful branches return null, so callers get no result bean from this
			// method.
			return null;
		}
		catch (Exception e)
		{
			// Unlike the != null checks in the try body, this check also skips an empty async id.
			if(!StringUtil.isNullOrEmpty(asyncObjectId))
			{
				// Loaded through the method's own session rather than the caller's session.
				asyncObject = session.getObject(new DfId(asyncObjectId));
				// if the error is not traited before
				if (asyncObject.getInt("status")!=D2AsyncOperation.OPERATION_STATUS.FAILED.getStatusValue())
				{
					// A DfException contributes its message id and any other exception its
					// toString text, together with the source id.
					if (e instanceof DfException){
						D2VDTemplateConfig.setAsyncOperationFailedStatus(asyncObject , argumentParser.getIdArgument("-id").toString(),  ((DfException) e).getMessageId());
					}
					else{
						D2VDTemplateConfig.setAsyncOperationFailedStatus(asyncObject , argumentParser.getIdArgument("-id").toString(),  e.toString());
					}
						
				}
			}
			// The original exception is rethrown after the status update, so the caller still sees
			// the failure.
			throw e;
		}
		finally
		{
			// Releases the caller's session to its dedicated manager, whether execution returned
			// normally or threw.
			if (sessMgrUser != null && sessionUser != null)
			{
				sessMgrUser.release(sessionUser);
			}
		}
	}
}
