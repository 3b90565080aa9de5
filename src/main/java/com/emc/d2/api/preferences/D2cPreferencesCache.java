package com.emc.d2.api.preferences;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfRuntimeException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.utils.StringUtils;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Helper for manipulating user preferences in cache.
 */
public class D2cPreferencesCache {

    private static final Logger LOG = C6Logger.getAPILogger(D2cPreferencesCache.class.getName());

    private static final String D2CPREFERENCES_CACHE = "d2cpreferences-cache";

    private static Ehcache s_cache = initCache();

    private static final char SEPARATOR = '.';

    private static Ehcache initCache() {
        try {
            if (s_cache == null) {
                s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(D2CPREFERENCES_CACHE);
            }
            isCacheEnabled();
        }
        catch (DfException e) {
            LOG.error(e.getMessage());
        }

        return s_cache;
    }

    private static boolean isCacheEnabled() throws DfException {
        return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
    }

    /**
     * clears the cached preferences instance of the session user from the cache
     * 
     * @param session
     * @throws DfException
     */
    public static void clearCachedValue(IDfSession session) throws DfException {
        final String keyCache = getCacheKeyName(session.getDocbaseName(), session.getLoginUserName());
        // The key combines docbase, login user and the thread's application name, so only this
        // user's entry for the current application is removed.
        if (isCacheEnabled() && s_cache.isKeyInCache(keyCache)) {
            s_cache.remove(keyCache);
        }
    }

    /**
     * returns the preferences cached for the given session (or a fresh
     * one if not yet cached)
     * 
     * @param session
     * @return
     * @throws DfException
     */
    public static ID2cPreferences getCachedValues(IDfSession session) throws DfException {
        // Retries the lookup in case the cache manager was not ready when the class loaded.
        initCache();
        final String keyCache = getCacheKeyName(session.getDocbaseName(), session.getLoginUserName());
        ID2cPreferences preferences = null;
        if (isCacheEnabled() && s_cache.isKeyInCache(keyCache)) {
            final Element elem = s_cache.get(keyCache);
            if (elem != null) {
                preferences = (ID2cPreferences) elem.getObjectValue();
                // we need to set the session manager to the cached object
                preferences.setTimeZone(session.getSessionManager().getConfig().getTimeZone());
                IDfPersistentObject persistentObject = (IDfPersistentObject) preferences;
                try {
                    persistentObject.setSessionManager(session.getSessionManager());
                }
                catch (final DfRuntimeException r) {
                    LOG.error("Error Occured while assinging sessionManager to cached instance of Preferences instance",r);
                      preferences =
                              D2cPreferences.getInstance(session);
                      s_cache.put(new Element(keyCache, preferences));
                }
            }
        else{
            // The key was present but get returned null, so a fresh instance is loaded and stored.
            preferences =
                    D2cPreferences.getInstance(session);
            s_cache.put(new Element(keyCache, preferences));
        }
        }
        else {
            LOG.debug("D2cPreferences element not for in cache for user: "
                    + keyCache);
            // With the cache disabled, each call loads a new instance and nothing is stored.
            preferences = D2cPreferences.getInstance(session);
            if (isCacheEnabled()) {
                s_cache.put(new Element(keyCache, preferences));
            }
        }

        return preferences;
    }

    /**
     * Compute the key name for a given docbase and user name.
     * 
     * @param docbaseName
     *            docbase name
     * @param keyName
     *            a varying element in the name, use null to have a key
     *            which is shared among all users of a given docbase
     * @return key name, or null if the docbase name is null
     */
    private static String getCacheKeyName(String docbaseName, String keyName) {
        // Returns null when the docbase name is null. Docbase "db1", user "u1" and application
        // "app" give "db1.u1.app". With no application name the key is "db1.u1".
        String result = null;
        if (docbaseName != null) {
            final StringBuffer key = new StringBuffer(128);
            key.append(docbaseName);
            if (keyName != null) {
                key.append(SEPARATOR);
                key.append(keyName);
            }
            final String applicationName = D2fsThreadLocal.getApplicationName();
            if (!StringUtils.isNullOrEmpty(applicationName)) {
                key.append(SEPARATOR);
                key.append(applicationName);
            }
            result = key.toString();
        }
        return result;
    }

    /**
     * Removes all entries from the preferences cache.
     */
    public static void refreshCache(IDfSession session) {
        if (s_cache != null) {
            LOG.debug("Refresh D2cPreferences cache + size before "
                    + s_cache.getSize());
            s_cache.removeAll();
            LOG.debug("Refresh D2cPreferences cache + size after "
                    + s_cache.getSize());
        }
        else {
            LOG.debug("Refresh D2cPreferences cache but cache is not present");
        }
    }

}
