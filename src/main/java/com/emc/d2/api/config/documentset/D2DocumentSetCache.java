/*
 * Serves document set attribute values by object name from an Ehcache region, loading them with
 * one query per repository and application. getCachedValues fetches the region if not yet held and
 * builds a key from the repository name and the thread's application name. On a miss it runs the
 * query and stores the whole result map, then copies out just the entries asked for. refreshCache
 * empties the region for every key at once.
 */
package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

public class D2DocumentSetCache {
    /**
     * Column list for the query in getCachedValues; its result map is built by passing object_name
     * to DfQueryUtil.getAllValues.
     */
    public static final String DOCUMENT_SET_ATTRIBUTES = "r_object_id, " + DfDocbaseConstants.OBJECT_NAME + ", "
	    + ID2DocumentSet.DQL_FROM + ", " + ID2DocumentSet.DQL_WHERE + ", " + ID2DocumentSet.GROUP_NAMES + ", "
	    + ID2DocumentSet.USER_AGENT + ", " + ID2DocumentSet.APPLICATION_NAMES;
    public static final String DOCUMENT_SET_TYPE = "d2_documentset";
    private static final Logger LOG = C6Logger.getAPILogger(D2DocumentSetCache.class.getName());

    private static final String DOCUMENT_SET_CACHE = "document_set-cache";

    private static Ehcache s_cache = initCache();

    private static final char SEPARATOR = '.';

    private static Ehcache initCache() {
	try {
	    if (s_cache == null) {
		s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(DOCUMENT_SET_CACHE);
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

    public static Map getCachedValues(final IDfSession session, final DqlRepeatingValuesList repeatingList)
	    throws DfException {
	// Called on each access so a region that was unavailable when the class loaded is looked up
	// again.
	initCache();
	final Map values = new HashMap();

	// Used to separate object from the same docbase, from tab which may
	// pollute.
	String keyCache = getCacheKeyName(session.getDocbaseName(), "fullDocSet");

	boolean useCache = isCacheEnabled();

	// isKeyInCache is checked before get; on any miss cached stays null and the query path runs.
	useCache = useCache && s_cache.isKeyInCache(keyCache);
	final Element cached = useCache ? s_cache.get(keyCache) : null;

	Map allValues;
	if (cached != null) {
	    // The map is grabbed from cache.
	    allValues = (Map) cached.getObjectValue();
	} else {
	    String appClause = "";
	    final String applicationName = D2fsThreadLocal.getApplicationName();
	    // Matches any value of application_names; single quotes are doubled so a name containing
	    // one stays inside the DQL literal. The same application name goes into the cache key, so
	    // each application gets its own map.
	    if (!StringUtils.isNullOrEmpty(applicationName)) {
		appClause = " where any " + ID2DocumentSet.APPLICATION_NAMES + " = '" + applicationName.replace("'", "''")
			+ "' ";
	    }
	    final String dql = "select " + D2DocumentSetCache.DOCUMENT_SET_ATTRIBUTES + " from "
		    + D2DocumentSetCache.DOCUMENT_SET_TYPE + appClause + " order by r_object_id, " + "i_position desc";

	    allValues = DfQueryUtil.getAllValues(session, dql, DfDocbaseConstants.OBJECT_NAME);
	    if (isCacheEnabled()) {
		s_cache.put(new Element(keyCache, allValues));
	    }
	}

	// Extract here only the values corresponding to the passed list.
	final Iterator iterator = repeatingList.iterator();

	while (iterator.hasNext()) {

	    final String element = iterator.next().toString();
	    final Object objectValues = allValues.get(element);
	    // Each requested name is copied even when absent from the map, in which case its value is
	    // null.
	    values.put(element, objectValues);

	}
	return values;
    }

    private static String getCacheKeyName(final String docbaseName, final String keyName) {
	// Repository repo1 and application A give repo1.fullDocSet.A; with no application the key is
	// repo1.fullDocSet, and a null repository name gives a null key.
	String result = null;
	// -----------------------------------------------------
	// IMPL NOTES
	// -----------------------------------------------------
	// The cache is organized as a hashmap where each object
	// is associated to a key, composed by the consecutive
	// concatenation of such words :
	// docbaseName.keyName.applicationName

	if (docbaseName != null) {
	    final StringBuffer key = new StringBuffer(128);

	    // Build on first part : the docbase name.
	    key.append(docbaseName);

	    if (keyName != null) {
		key.append(D2DocumentSetCache.SEPARATOR);
		key.append(keyName);
	    }

	    final String applicationName = D2fsThreadLocal.getApplicationName();
	    if (!StringUtils.isNullOrEmpty(applicationName)) {
		key.append(D2DocumentSetCache.SEPARATOR);
		key.append(applicationName);
	    }

	    result = key.toString();
	}

	return result;
    }

    public static void refreshCache(final IDfSession session) {

	if (s_cache != null) {
	    LOG.debug("Refresh D2DocumentSet cache + size before " + s_cache.getSize());

	    // Clears every entry, for all repositories and applications at once.
	    s_cache.removeAll();

	    LOG.debug("Refresh D2DocumentSet cache + size after " + s_cache.getSize());
	} else {
	    LOG.debug("Refresh D2DocumentSet cache but cache is not present");
	}
    }
}
