package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.utils.StringUtils;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Caches, per repository, user, module config type and application, the config names found valid
 * without a persistent object.
 */
public class D2DocumentSetSwitchCache {

    private static final Logger LOG = C6Logger.getAPILogger(D2DocumentSetSwitchCache.class.getName());

    private static final String DOCUMENT_SET_SWITCH_CACHE = "document_set_switch-cache";

    private static Ehcache s_cache = initCache();

    private static final char SEPARATOR = '.';

    private static Ehcache initCache() {
	try {
	    if (s_cache == null) {
		s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(DOCUMENT_SET_SWITCH_CACHE);
	    }

	    isCacheEnabled();

	} catch (final DfException e) {
	    LOG.error(e.getMessage());
	}

	return s_cache;
    }

    private static boolean isCacheEnabled() throws DfException {
	return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getCachedValues(final IDfPersistentObject persistentObject, final IDfSession session,
	    String userName, final ID2DocumentSetSwitch documentSetSwitch, final String moduleConfigType)
		    throws DfException {
	initCache();
	List<String> result = null;

	// Used to separate object from the same docbase, from tab which may
	// pollute.
	String docBaseName = "";
	// Without a session the docbase part is "", so keys start with the separator, as in
	// ".jdoe.type".
	if (session != null) {
	    docBaseName = session.getDocbaseName();
	}
	// A null user is replaced by the login user before building the key, so the lookup and the key
	// name the same user.
	if (userName == null && session != null) {
	    userName = session.getLoginUserName();
	}

	// Results for a specific object are never read from or written to the cache. documentSetSwitch
	// must be non-null on this path.
	if (persistentObject != null) {
	    // Here we assume the persistent object (i.e document, task, ...)
	    // can not be cached
	    return documentSetSwitch.findValidConfigNames(persistentObject, userName, null, moduleConfigType);
	}
	final String keyCache = getCacheKeyName(docBaseName, userName, moduleConfigType);

	boolean useCache = isCacheEnabled();
	// A key that is present but maps to a null element falls through to a fresh lookup.
	final Element cached = useCache && s_cache.isKeyInCache(keyCache) ? s_cache.get(keyCache) : null;
	useCache = cached != null;
	if (useCache) {
	    // The map is grabbed from cache.
	    result = (List<String>) cached.getObjectValue();
	} else {
	    if (documentSetSwitch != null) {
		result = documentSetSwitch.findValidConfigNames(null, userName, null, moduleConfigType);
	    } else {
		// The empty list is immutable, and it is cached like any other result.
		result = Collections.emptyList();
	    }
	    if (isCacheEnabled()) {
		s_cache.put(new Element(keyCache, result));
	    }

	}

	return result;
    }

    /**
     * Null parts are skipped without a placeholder. So user "x" with a null type and a null user
     * with type "x" both give "repo.x" (application name "app" gives "repo.x.app").
     */
    private static String getCacheKeyName(final String docbaseName, final String userName, final String moduleConfigType) {
	String result = null;
	// -----------------------------------------------------
	// IMPL NOTES
	// -----------------------------------------------------
	// The cache is organized as a hashmap where each object
	// is associated to a key, composed by the consecutive
	// concatenation of such words :
	// docbaseName.user.moduleConfigType.applicationName

	if (docbaseName != null) {
	    final StringBuffer key = new StringBuffer(128);

	    // Build on first part : the docbase name.
	    key.append(docbaseName);

	    // Then the user name.
	    if (userName != null) {
		key.append(D2DocumentSetSwitchCache.SEPARATOR);
		key.append(userName);
	    }

	    // Then the type of module configuration associated to this set.
	    if (moduleConfigType != null) {
		key.append(D2DocumentSetSwitchCache.SEPARATOR);
		key.append(moduleConfigType);
	    }

	    // Finally the application name.
	    final String applicationName = D2fsThreadLocal.getApplicationName();
	    if (!StringUtils.isNullOrEmpty(applicationName)) {
		key.append(D2DocumentSetSwitchCache.SEPARATOR);
		key.append(applicationName);
	    }

	    result = key.toString();
	}

	return result;
    }

    /**
     * The session is not used. Entries for every user and application are cleared.
     */
    public static void refreshCache(final IDfSession session) {

	if (s_cache != null) {
	    LOG.debug("Refresh D2DocumentSetSwitch cache + size before " + s_cache.getSize());

	    s_cache.removeAll();

	    LOG.debug("Refresh D2DocumentSetSwitch cache + size after " + s_cache.getSize());
	} else {
	    LOG.debug("Refresh D2DocumentSetSwitch cache but cache is not present");
	}
    }
}
