package com.emc.common.java.cache;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * The caches of the process, held by one Ehcache manager configured by ehcache.xml on the class
 * path. A cache that ehcache.xml does not declare is created with its default cache settings.
 */
public final class D2CacheManager {

    /** Name of the cache of object ids by type and object name. */
    public static final String OBJECT_IDS_CACHE = "object_ids-cache";
    /** Name of the cache of XML contents by object id and version stamp. */
    public static final String XML_CACHE = "xml-cache";

    private final CacheManager m_cacheManager;
    private final XmlCache m_xmlCache;

    public D2CacheManager(final CacheManager cacheManager) {
        m_cacheManager = cacheManager;
        m_xmlCache = new XmlCache(getCache(XML_CACHE));
    }

    public Ehcache getCache(final String name) {
        return m_cacheManager.addCacheIfAbsent(name);
    }

    /**
     * A cache whose values are local files.
     */
    public Ehcache getFileCache(final String name) {
        return getCache(name);
    }

    public Ehcache getObjectIdsCache() {
        return getCache(OBJECT_IDS_CACHE);
    }

    public ObjectIdsCacheKey getObjectIdsCacheKey(final IDfSession session, final String objectType, final String objectName) throws DfException {
        return new ObjectIdsCacheKey(session.getDocbaseName(), objectType, objectName);
    }

    public XmlCache getXmlCache() {
        return m_xmlCache;
    }
}
