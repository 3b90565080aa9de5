/*
 * Keeps d2_workflow_config objects in one shared Ehcache region so that repeated lookups by name
 * can skip the repository query. getCachedValues obtains the region lazily and builds a key from
 * the docbase name, the object name and the application name from D2fsThreadLocal. It then either
 * returns the cached object, rebound to the caller's session manager, or loads the object by name
 * and stores it. refreshCache empties the whole region for every docbase and application at once.
 */
package com.emc.d2.api.config.modules.workflow;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfRuntimeException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.utils.StringUtils;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Caches workflow configuration objects by docbase, object name and application name.
 */
public class D2WorkflowConfigCache
{
	private static final Logger		LOG					= C6Logger.getAPILogger(D2WorkflowConfigCache.class.getName());

	private static final String		WORKFLOW_CONFIG_CACHE	= "workflow_config-cache";
	/**
	 * Filled when the class loads and looked up again by initCache until it is non-null, so every
	 * caller shares one region.
	 */
	private static Ehcache			s_cache				= initCache();
	
	private static final char		SEPARATOR			= '.';
	
	/**
	 * Looks up the region only while s_cache is still null. A DfException is logged and not
	 * rethrown, so the returned value can be null.
	 */
	private static Ehcache initCache()
	{
		try
		{
			if (s_cache == null)
			{
				s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(WORKFLOW_CONFIG_CACHE);
			}
			isCacheEnabled();
			
		}
		catch (DfException e)
		{
			LOG.error(e.getMessage());
		}
		return s_cache;
	}
	
	private static boolean isCacheEnabled() throws DfException
	{
		return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
	}
	
	public static ID2WorkflowConfig getCachedValues(IDfSession session, String objectName) throws DfException
	{
		initCache();
		String keyCache = getCacheKeyName(session.getDocbaseName(), objectName);
		ID2WorkflowConfig workflowConfig = null;
		// When the key is absent or caching is off, the object is read from the repository, and it
		// is stored only if the cache is enabled.
		if (isCacheEnabled() && s_cache.isKeyInCache(keyCache))
		{
			Element elem = s_cache.get(keyCache);
			
			// isKeyInCache can report a key whose element get no longer returns, for example an
			// expired entry, so this branch reloads and re-puts it.
			if (elem != null)
			{
				workflowConfig = (ID2WorkflowConfig) elem.getObjectValue();
				IDfPersistentObject persistentObject = (IDfPersistentObject) workflowConfig;
				try
				{
					// The cached persistent object must be rebound to the current session's
					// manager before use. If that fails, a fresh copy is fetched and replaces the
					// cache entry.
					persistentObject.setSessionManager(session.getSessionManager());
				}
				catch (DfRuntimeException exception)
				{
					// Handle exception try to recover
					LOG.error("Error Occured while assinging sessionManager to cached instance of workflowConfig instance", exception);
					workflowConfig = (ID2WorkflowConfig) DfSessionUtil.getObjectByName(session, "d2_workflow_config", objectName);
					s_cache.put(new Element(keyCache, workflowConfig));
				}
			}
			else
			{
				workflowConfig = (ID2WorkflowConfig) DfSessionUtil.getObjectByName(session, "d2_workflow_config", objectName);
				s_cache.put(new Element(keyCache, workflowConfig));
			}
		}
		else
		{
			workflowConfig = (ID2WorkflowConfig) DfSessionUtil.getObjectByName(session, "d2_workflow_config", objectName);
			if (isCacheEnabled())
			{
				s_cache.put(new Element(keyCache, workflowConfig));
			}
		}
		return workflowConfig;
	}
	
	/**
	 * Joins the non-null parts with '.'. Docbase "repo", object "wf1" and application "D2" give
	 * "repo.wf1.D2", while an empty application gives "repo.wf1". A null docbase yields a null
	 * key.
	 */
	private static String getCacheKeyName(String docbaseName, String keyName)
	{
		String applicationName = D2fsThreadLocal.getApplicationName();
		String result = null;
		if (docbaseName != null)
		{
			StringBuffer key = new StringBuffer(128);
			key.append(docbaseName);

			if (keyName != null)
			{
				key.append(SEPARATOR);
				key.append(keyName);
			}
			if (!StringUtils.isNullOrEmpty(applicationName))
			{
				key.append(SEPARATOR);
				if (applicationName != null)
				{
					key.append(applicationName);
				}
			}
			result = key.toString();
		}
		return result;
	}
	
	public static void refreshCache(IDfSession session)
	{
		if (s_cache != null)
		{
			LOG.debug("Refresh WorkflowConfig cache + size before " + s_cache.getSize());
			s_cache.removeAll();
			LOG.debug("Refresh WorkflowConfig cache + size after " + s_cache.getSize());
		}
		else
		{
			LOG.debug("Refresh WorkflowConfig cache but cache is not present");
		}
	}

	
}
