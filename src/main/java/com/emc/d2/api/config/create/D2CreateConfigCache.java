package com.emc.d2.api.config.create;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Static per-repository cache of create config lookups. Keys are parts joined with '.', plus the
 * thread's application name when one is set. A miss reads from the server and stores the result
 * only when the cache is initialized.
 */
public class D2CreateConfigCache
{
	private static final Logger LOG = C6Logger.getAPILogger(D2CreateConfigCache.class.getName());
	private static final String CREATE_CONFIG_CACHE = "create_config-cache";
	/**
	 * Set during class load. The lookup methods call initCache again, so a cache that was
	 * unavailable at load time can still be picked up later.
	 */
	private static Ehcache s_cache = initCache();
	private static final char SEPARATOR = '.';
	
	/**
	 * Initialize the Ehcache.
	 * @return - cache
	 */
	private static Ehcache initCache() {
		// A DfException from the cache manager is only logged, so s_cache may stay null. Callers
		// check isCacheEnabled before using it.
		try {
			if(s_cache == null) {
				s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(CREATE_CONFIG_CACHE);
			}
			isCacheEnabled();
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		return s_cache;
	}
	
	/**
	 * Is the cache object initialized or not.
	 * @return - true/false
	 * @throws DfException
	 */
	private static boolean isCacheEnabled() throws DfException {
		return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
	}
	
	public static List<D2CreateConfig.D2CreateConfigInfo> getValidConfigNames(IDfSession session, String sMode) throws DfException {
		initCache();
		// Keyed per repository, login user and mode, so each user and mode gets its own list.
		String keyCache = getCacheKeyName(session.getDocbaseName(), session.getLoginUserName(), sMode, "config_names");
		List<D2CreateConfig.D2CreateConfigInfo> result = new ArrayList<D2CreateConfig.D2CreateConfigInfo>();

		// get is checked as well as isKeyInCache because Ehcache can still list the key of an
		// expired element while get returns null for it.
		Element elem;
		if (isCacheEnabled() && s_cache.isKeyInCache(keyCache) && (elem = s_cache.get(keyCache)) != null) {
			result = (List<D2CreateConfig.D2CreateConfigInfo>) elem.getObjectValue();
		} else {
			result = D2CreateConfig.findValidConfigNamesFromServer(session, sMode);
			
			if(isCacheEnabled()) {
				s_cache.put(new Element (keyCache, result));
			}
		}
		
		return result;
	}
	
	/**
	 * get the create time field values from the cache; if not present: get from server and put to the cache
	 * @param session
	 * @param objectId - d2_create_config objectId
	 * @return set with configured create time field values
	 * @throws DfException
	 */
	public static Set<ID2CreateValueConfig> getCreateValueConfigs(IDfSession session, IDfId objectId) throws DfException {
		initCache();
		// Example: repository "repo", id X and application "D2" give "repo.X.create_values.D2".
		String keyCache = getCacheKeyName(session.getDocbaseName(), objectId.toString(), "create_values", null);
		Set<ID2CreateValueConfig> result = new TreeSet<ID2CreateValueConfig>(new D2CreateValueConfigComparator());
		
		Element elem;
		if (isCacheEnabled() && s_cache.isKeyInCache(keyCache) && (elem = s_cache.get(keyCache)) != null) {
			result = (Set<ID2CreateValueConfig>)elem.getObjectValue();
		} else {
			result = D2CreateConfig.getValuesFromServer(session, objectId);
			if(isCacheEnabled()) {
				s_cache.put(new Element (keyCache, result));
			}
		}
		return result;
	}
	
	/**
	 * removes the configured create time field values for the provided parent ID
	 * @param session
	 * @param objectId - parent id for create time field
	 * @throws DfException
	 */
	public static void resetCreateValueConfig(IDfSession session, IDfId objectId) throws DfException {
		String keyCache = getCacheKeyName(session.getDocbaseName(), objectId.toString(), "create_values", null);
		if (isCacheEnabled() && s_cache.isKeyInCache(keyCache)) {
			s_cache.remove(keyCache);
		}
	}
	
	/**
	 * Get the key name for cache.
	 * 
	 * @param docbaseName
	 * @param userName
	 * @param sMode
	 * @param type
	 * @return docbaseName.userName.sMode.type.appName
	 */
	private static String getCacheKeyName(String docbaseName, String userName, String sMode, String type)
	{
		String result = null;
		
		if(docbaseName != null) {
			StringBuffer key = new StringBuffer(128);
			key.append(docbaseName);
			if (userName != null) {
				key.append(SEPARATOR).append(userName);
				if (sMode != null) {
					key.append(SEPARATOR).append(sMode);
					if(type != null) {
						key.append(SEPARATOR).append(type);
					}	
				}
			}
			String applicationName = D2fsThreadLocal.getApplicationName();
			if (!StringUtils.isNullOrEmpty(applicationName)) {
				key.append(SEPARATOR).append(applicationName);
			}
			result = key.toString();
		}
		
		return result;
	}
	
	/**
	 * Clear the cache 
	 * @param session 
	 */
	public static void refreshCache(IDfSession session) {
		if(s_cache != null) {
			LOG.debug("Refresh CreateConfig cache + size before "+s_cache.getSize());
			s_cache.removeAll();
			LOG.debug("Refresh CreateConfig cache + size after "+s_cache.getSize());
		}else {
			LOG.debug("Refresh CreateConfig cache but cache is not present");
		}
	}
}
