/*
 * Keeps one D2AttributeMapping per repository, keyed by docbase name, in the Ehcache named
 * attribute_mapping-cache. getMapping returns the cached instance, or builds one from the session
 * under a lock and stores it. updateMapping and refreshCache rebuild the entry and overwrite it.
 * Each call checks whether the cache may be used for the session's locale; when it may not, a new
 * mapping is built every time and nothing is stored.
 */
package com.emc.d2.api.config.attributemapping;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;

import java.util.Locale;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

public final class D2AttributeMappingCache
{
  private static final Logger LOG = C6Logger.getAPILogger(D2AttributeMappingCache.class);

  private static final String ATTRIBUTE_MAPPING_CACHE = "attribute_mapping-cache";
  /**
   * Set by initCache during class initialization. If obtaining the cache throws DfException, the
   * error is only logged and the field stays null.
   */
  private static volatile Ehcache s_cache = initCache();
  private static volatile boolean bCacheEnabled = false;

  private static Ehcache initCache() {
		try {
			if (s_cache == null)
				s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(ATTRIBUTE_MAPPING_CACHE);
			isCacheEnabled(null);
 		} catch (DfException e) {
 			LOG.error(e.getMessage());
 		}
    return s_cache;
  }

	private static boolean isCacheEnabled(Locale locale) throws DfException {
		if (locale == null)
			return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
		return D2CommonBofServicesUtil.isCacheInitialized(s_cache, locale);
	}

  public static D2AttributeMapping getMapping(IDfSession session) throws DfException {
    String key = session.getDocbaseName();
    D2AttributeMapping result = null;
    Ehcache local_s_cache = s_cache;
    Element cached = null;
    boolean local_bCacheEnabled = isCacheEnabled(DfSessionUtil.getLocale(session));
    bCacheEnabled = local_bCacheEnabled;

    // Fast path without the lock: a hit on an enabled cache returns the stored mapping.
    if ((local_bCacheEnabled) && ((cached = local_s_cache.get(key)) != null)) {
      local_s_cache = s_cache;
      result = (D2AttributeMapping)cached.getObjectValue();
    } else {
      // On a miss, the lookup is repeated under the lock, so callers that all missed for the same
      // repository find the first one's stored mapping instead of each building their own.
      synchronized (D2AttributeMapping.class) {
        local_s_cache = s_cache;
        local_bCacheEnabled = isCacheEnabled(DfSessionUtil.getLocale(session));
        bCacheEnabled = local_bCacheEnabled;

        if ((local_bCacheEnabled) && ((cached = local_s_cache.get(key)) != null)) {
          result = (D2AttributeMapping)cached.getObjectValue();
        } else {
          result = new D2AttributeMapping(session);
          // Enablement is checked again after the build, which may be slow, and the result is
          // stored only if the cache is still enabled.
          local_bCacheEnabled = isCacheEnabled(DfSessionUtil.getLocale(session));
          bCacheEnabled = local_bCacheEnabled;
          if (local_bCacheEnabled)
            local_s_cache.put(new Element(key, result));
        }
      }
    }
     return result; }

  public static void updateMapping(ID2AttributeMappingConfig mappingConfig) throws DfException {
    IDfSession session = ((IDfPersistentObject)mappingConfig).getSession();
     String key = session.getDocbaseName();
    // Built from the given configuration object rather than reloaded from the repository, then
    // stored under the docbase name of that object's session.
    D2AttributeMapping value = new D2AttributeMapping(mappingConfig);

    if (isCacheEnabled(DfSessionUtil.getLocale(session)))
      s_cache.put(new Element(key, value));
  }

  public static void refreshCache(IDfSession session) throws DfException
  {
    String key = session.getDocbaseName();
    D2AttributeMapping value = new D2AttributeMapping(session);
    if (isCacheEnabled(DfSessionUtil.getLocale(session)))
      s_cache.put(new Element(key, value));
  }
}
