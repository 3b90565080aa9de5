package com.emc.d2.api.config.application;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.ID2Options;
import com.emc.d2.api.config.modules.ID2ModuleConfig;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Ehcache-backed, per-docbase cache of d2_application attributes and of config-to-application
 * mappings.
 */
public class D2ApplicationCache {
	
	public static final String APPLICATION_ATTRIBUTES ="r_object_id, object_name, accessor_name, accessor_permit, app_parameter, is_included_at_login, label_locale, label_value, parents_config";
	
	public static final String D2_APPLICATION_TYPE = "d2_application";

	private static final Logger LOG = C6Logger.getAPILogger(D2ApplicationCache.class.getName());
	
	/**
	 * One-shot logging flag, re-armed by refreshCache.
	 */
	static boolean reportMatrixEvaluation= true;
	
	private static final String D2_APPLICATION_CACHE = "d2_application-cache";

	/**
	 * If the cache manager cannot supply the cache, this stays null and every public call retries
	 * through initCache.
	 */
	private static Ehcache s_cache = initCache();
	
	// Constants for the cache key management
	private static final char SEPARATOR = '.';
	
	private static Ehcache initCache() {
		
		try {
			if (s_cache == null) {
				s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(D2_APPLICATION_CACHE);
			}
			isCacheEnabled();
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		
		return s_cache;
	}
	
	/**
	 * Checks if the application cache is correctly initialized.
	 * 
	 * @return true if the application cache is correctly initialized, false
	 *         otherwise
	 */
	private static boolean isCacheEnabled() throws DfException {

		return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
	}
	
	/**
	 * Cached per docbase and config object id. Null is returned, and cached, when the object is
	 * neither a module config nor a module doc config.
	 */
	public static List<String> getApplicationNames(IDfSession session,
			String moduleConfigType, String configName) throws DfException {
		List<String> applicationNames = null;

		initCache();

		IDfId objectId = DfSessionUtil.getObjectIdByNameWithCache(session,
				moduleConfigType, configName);

		String docbase = session.getDocbaseName();
		String keyCache = getCacheKeyName(docbase, objectId);

		Element cachedElement = isCacheEnabled() ? s_cache.get(keyCache) : null;
		boolean useCache = cachedElement != null;

		if (useCache) {
			applicationNames = (List<String>) cachedElement
					.getObjectValue();
		} else {
			IDfPersistentObject persistentObject = DfSessionUtil.getObjectByName(session, moduleConfigType, configName);
			if (persistentObject instanceof ID2ModuleConfig) {
				applicationNames = ((ID2ModuleConfig) persistentObject)
						.getApplicationNames();
			}
			else if (persistentObject instanceof ID2ModuleDocConfig) {
				applicationNames = ((ID2ModuleDocConfig) persistentObject)
						.getApplicationNames();
			}
			if (isCacheEnabled())
				s_cache.put(new Element(keyCache, applicationNames));
		}
		return applicationNames;
	}
	
	
	/**
	 * Returns the d2_application attribute values keyed by application name for the session's docbase.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getCachedValues(IDfSession session) throws DfException {
		return getCachedValues(session,session.getDocbaseName());
	}
	
	/**
	 * Returns the d2_application attribute values keyed by application name, cached per docbase.
	 * Returns null if the values are not cached and the session is null.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getCachedValues(IDfSession session, String docbase) throws DfException {

		initCache();
		// Rows are ordered by object id, then i_position descending, so each object's repeating
		// values arrive together.
		final String dql =  "select " + APPLICATION_ATTRIBUTES+ " from d2_application order by r_object_id, i_position desc";
		Map allValues = null;
		// Fixed key name, giving one entry per docbase, for example "repo1.D2Application".
		String keyCache = getCacheKeyName(docbase, "D2Application");

		Element cachedElement = isCacheEnabled() ? s_cache.get(keyCache) : null;
		boolean useCache = cachedElement != null;

		// Get the object if needed (outside of the synchronized block to
		// minimize lock contention)
		if (useCache) {
			allValues = (Map)cachedElement.getObjectValue();
		} else {
			// With a cold cache and no session, null is returned and nothing is cached.
			if (session == null) {
				return allValues;
			}
			// Map keyed by object_name. Each value is that application's attribute map.
			allValues = DfQueryUtil.getAllValues(session, dql, DfDocbaseConstants.OBJECT_NAME);
			if (isCacheEnabled()) {
				s_cache.put(new Element(keyCache, allValues));
			}
		}
		// Only the first call after class load or a refresh logs the matrix mode and the names.
		// The flag is guarded by the class lock.
		synchronized (D2ApplicationCache.class) {
			if (reportMatrixEvaluation) {
				reportMatrixEvaluation = false;
				D2OptionsHelper d2Options = D2OptionsCache.getCachedValues(session);
				if (d2Options != null) {
					if (d2Options.getMatrixEvaluationMode() == ID2Options.APPLICATION_MATRIX_EVALUATION) {
						LOG.info("Matrix application evaluation mode is enabled. Default application name is [" + d2Options.getDefaultApplicationName() + "]");
					}
					LOG.info("Application names " + allValues.keySet());
				}
			}
		}
		return allValues;
	}
	/**
	 * Get the D2_Application object by its name
	 * 
	 * @param dfSession
	 * @param applicationName
	 *            to search
	 * @return the application found according to it's name
	 * @throws DfException
	 */
	@SuppressWarnings("rawtypes")
	public static D2CachedApplication getCachedApplicationByName(IDfSession dfSession, String applicationName) throws DfException {
		return getCachedApplicationByName(dfSession, dfSession.getDocbaseName(), applicationName);		
	}
	
	/**
	 * Get the D2_Application object by its name
	 * 
	 * @param dfSession
	 * @param applicationName
	 *            to search
	 * @return the application found according to it's name
	 * @throws DfException
	 */
	@SuppressWarnings("rawtypes")
	public static D2CachedApplication getCachedApplicationByName(IDfSession dfSession, String docBase, String applicationName) throws DfException {
		Map<String,Map> applications = getCachedValues(dfSession, docBase);
		// Null is returned when no application has this exact name.
		Map application = applications != null ? applications.get(applicationName) : null;
		if (application != null) {
			return new D2CachedApplication(application);
		}
		return null;
	}
	
	/**
	 * Get the list of all cached applications defined in the repository
	 * 
	 * @param dfSession
	 *            the session
	 * @return a list of cached applications.
	 * @throws DfException
	 */
	public static List<D2CachedApplication> getCachedApplications(IDfSession dfSession) throws DfException {
		return getCachedApplications(dfSession,dfSession.getDocbaseName());
	}
		
	/**
	 * Get the list of all cached applications defined in the repository
	 * 
	 * @param dfSession
	 *            the session
	 * @return a list of cached applications.
	 * @throws DfException
	 */
	public static List<D2CachedApplication> getCachedApplications(IDfSession dfSession, String docbase) throws DfException {
		List<D2CachedApplication> list = new ArrayList<>();
		Map<String,Map> applications = getCachedValues(dfSession, docbase);
		if (applications == null) {
			return list;
		}
		Set<String> applicationNames = applications.keySet();
		Iterator<String> it = applicationNames.iterator();
		while (it.hasNext()) {
			list.add(new D2CachedApplication(applications.get(it.next())));
		}
		return list;
	}
	
	/**
	 * Get the names of all cached applications defined in the repository
	 * 
	 * @param dfSession
	 *            the session
	 * @return a set of cached application names.
	 * @throws DfException
	 */
	@SuppressWarnings("rawtypes")
	public static Set<String> getCachedApplicationNames(IDfSession dfSession) throws DfException {

		Map<String,Map> applications = getCachedValues(dfSession);
		return applications.keySet();
	}
	
	/**
	 * Get an application name from an application parameter
	 * 
	 * @param dfSession
	 *            the session
	 * @param appParameter
	 *            the application parameter
	 * @return the application name or null if not found
	 * @throws DfException
	 */
	public static String getApplicationNameFromAppParameter(
			IDfSession dfSession, String appParameter) throws DfException {
		return getApplicationNameFromAppParameter(dfSession,dfSession.getDocbaseName(),appParameter);
	}
	
	/**
	 * Get an application name from an application parameter
	 * 
	 * @param dfSession
	 *            the session
	 * @param appParameter
	 *            the application parameter
	 * @return the application name or null if not found
	 * @throws DfException
	 */
	public static String getApplicationNameFromAppParameter(
			IDfSession dfSession, String docbase, String appParameter) throws DfException {
		for (D2CachedApplication app : getCachedApplications(dfSession, docbase)) {
			// Returns the first application whose app_parameter equals the argument exactly, in
			// the map's iteration order.
			if (app.getAppParameter().equals(appParameter)) {
				return app.getApplicationName();
			}
		}
		return null;
	}
	
	/**
	 * Return a cache sub key for caching from a configuration name.
	 * 
	 * @param docbaseName
	 *            the docbase name
	 * @param keyName
	 *            the cache key
	 * @return a cache sub key for caching from a configuration name.
	 */
	private static String getCacheKeyName(String docbaseName, String keyName) {

		String result = null;

		if (docbaseName != null) {
			StringBuffer key = new StringBuffer(128);

			key.append(docbaseName);

			key.append(SEPARATOR);
			
			if (keyName != null) {
				key.append(keyName);
			}

			result = key.toString();
		}

		return result;
	}

	/**
	 * Return a cache sub key for caching from a config id.
	 * 
	 * @param docbaseName
	 *            the docbase name
	 * @param objectId
	 *            the object id
	 * @return a cache sub key for caching from a config id.
	 */
	private static String getCacheKeyName(String docbaseName, IDfId objectId) {

		String result = null;

		if (docbaseName != null) {
			StringBuffer key = new StringBuffer(128);

			key.append(docbaseName);

			key.append(SEPARATOR);

			if (objectId != null) {
				key.append(objectId.toString());
			}

			result = key.toString();
		}

		return result;
	}
	
	/**
	 * Clears the cache.
	 */
	public static void refreshCache() {
		if (s_cache != null) {
			LOG.debug("Refresh D2Application cache + size before " + s_cache.getSize());
			s_cache.removeAll();
			reportMatrixEvaluation= true;
			LOG.debug("Refresh D2Application cache + size after " + s_cache.getSize());
		} else {
			LOG.debug("Refresh D2Application cache but cache is not present");
		}
	}
}
