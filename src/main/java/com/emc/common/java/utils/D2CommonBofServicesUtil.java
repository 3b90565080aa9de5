package com.emc.common.java.utils;

import com.documentum.fc.common.DfException;
import com.emc.common.java.cache.D2CacheManager;

import java.util.Locale;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;

/**
 * Access to the shared services of the process, such as the cache manager.
 */
public final class D2CommonBofServicesUtil {

    private static D2CacheManager s_cacheManager;

    private D2CommonBofServicesUtil() {
    }

    /**
     * The cache manager of the process, created on first use from ehcache.xml on the class path.
     */
    public static synchronized D2CacheManager getD2CacheManager() throws DfException {
        if (s_cacheManager == null) {
            try {
                s_cacheManager = new D2CacheManager(CacheManager.create());
            } catch (final RuntimeException e) {
                throw new DfException(e);
            }
        }
        return s_cacheManager;
    }

    /**
     * True when the cache exists and is running.
     */
    public static boolean isCacheInitialized(final Ehcache cache) {
        return cache != null && cache.getStatus() == Status.STATUS_ALIVE;
    }

    /**
     * Same as isCacheInitialized(cache); the caches hold the entries of every locale.
     */
    public static boolean isCacheInitialized(final Ehcache cache, final Locale locale) {
        return isCacheInitialized(cache);
    }
}
