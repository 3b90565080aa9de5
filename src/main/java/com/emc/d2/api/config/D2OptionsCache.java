/*
 * Keeps two kinds of configuration in the shared Ehcache region "d2options-cache": one
 * repository-info map under a fixed key, and one D2OptionsHelper per docbase keyed by the docbase
 * name. Both getters read through the cache. They look up the key, and on a miss they build the
 * value from its source and store it if the cache reports as initialized. The static cache
 * reference is first resolved at class load and is resolved again on each getter call while it is
 * still null. refreshCache empties the whole region, so both kinds of entry are rebuilt on their
 * next request.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;

import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

public class D2OptionsCache
{
    private static final Logger LOG = C6Logger.getAPILogger(D2OptionsCache.class.getName());
    private static final String D2OPTIONS_CACHE = "d2options-cache";
    /**
     * Runs during static initialization; if resolving the cache throws DfException, the error is
     * only logged and s_cache stays null until a later getter call resolves it again.
     */
    private static Ehcache s_cache = initCache();

    private static Ehcache initCache()
    {
        try
        {
            // The null check keeps the first cache found, so repeated calls from every getter only
            // cost a field read.
            if (s_cache == null)
            {
                s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(D2OPTIONS_CACHE);
            }
            // The boolean is discarded; the only effect is that a DfException raised by the check
            // is logged here instead of reaching the caller.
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


    public static Map<String, RepoInfo> getD2Info(Map<String, Map<String, String>> docbases) throws DfException
    {
        initCache();
        // A single key serves all docbases, so on a hit the docbases argument is ignored and the
        // map built on the first miss is returned until refreshCache clears it.
        String keyCache = "@D2RepoInfo";
        Map<String, RepoInfo> d2Info = null;
        Element elem = null;

        // Check if there is a D2Info object in cache
        if (isCacheEnabled() && s_cache.isKeyInCache(keyCache) && (elem = s_cache.get(keyCache)) != null)
        {
            d2Info = (Map<String, RepoInfo>) elem.getObjectValue();
        }
        else
        {
            // No D2Info object found in cache
            LOG.debug("D2Info element not for in cache");
            // Without docbases nothing can be fetched, return null
            if (docbases == null)
            {
                LOG.error("Trying to fetch D2Info before it's been set");
                return null;
            }
            // A null result from fetchD2Info is not stored, so the next call fetches again.
            d2Info = D2Info.fetchD2Info(docbases);

            // Add the freshly retrieved object to cache
            if (d2Info != null && isCacheEnabled())
                s_cache.put(new Element(keyCache, d2Info));
        }

        return d2Info;
    }

    public static D2OptionsHelper getCachedValues(IDfSession session) throws DfException
    {
        // session must be non-null here because the docbase name is read from it before any null
        // handling.
        return getCachedValues(session, session.getDocbaseName());
    }

    public static D2OptionsHelper getCachedValues(IDfSession session, String docbase) throws DfException
    {
        initCache();
        // The key is the docbase name itself, for example "repo1" gives the key "repo1"; a null
        // docbase gives a null key.
        String keyCache = getCacheKeyName(docbase);
        D2OptionsHelper optionsHelper = null;
        Element elem = null;

        // Check if there is a D2Options object in cache
        if (isCacheEnabled() && s_cache.isKeyInCache(keyCache) && (elem = s_cache.get(keyCache)) != null)
        {
            optionsHelper = (D2OptionsHelper) elem.getObjectValue();
        }
        else
        {
            // No D2Options object found in cache
            LOG.debug("D2Options element not for in cache for docbase: " + keyCache);
            // Without a session nothing can be retrieved, return null
            if (session == null)
                return optionsHelper;

            // The options are loaded through the session, not through docbase, and stored under
            // docbase. On a miss with a null session, null is returned and nothing is stored;
            // otherwise optionsHelper is put even when it is null.
            ID2Options options = D2Options.getInstance(session);
            if (options != null)
                optionsHelper = new D2OptionsHelper(options);

            // Add the freshly retrieved object to cache
            if (isCacheEnabled())
                s_cache.put(new Element(keyCache, optionsHelper));
        }

        return optionsHelper;
    }

    private static String getCacheKeyName(String docbaseName)
    {
        String result = null;
        if (docbaseName != null)
        {
            StringBuffer key = new StringBuffer(128);
            key.append(docbaseName);
            result = key.toString();
        }
        return result;

    }

    /**
     * Refresh cache by removing all its entries.
     */
    public static void refreshCache()
    {
        if (s_cache != null)
        {
            LOG.debug("Refresh D2Options cache + size before " + s_cache.getSize());
            // Clears the per-docbase helpers and the shared repository-info entry alike.
            s_cache.removeAll();
            LOG.debug("Refresh D2Options cache + size after " + s_cache.getSize());
        }
        else
        {
            LOG.debug("Refresh D2Options cache but cache is not present");
        }
    }
}
