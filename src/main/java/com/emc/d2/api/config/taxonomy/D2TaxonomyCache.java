package com.emc.d2.api.config.taxonomy;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.dictionary.ID2DictionaryInfoValue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Static holder of three Ehcache regions: taxonomy value maps, taxonomy matrix XML, and dictionary
 * level numbers. Keys have the form "docbase.taxonomy" or "docbase.taxonomy.dictionary".
 */
public final class D2TaxonomyCache {

	private static final Logger LOG = C6Logger.getAPILogger(D2TaxonomyCache.class.getName());

	/**
	 * identify taxonomy matrix cache
	 */
	private static final String TAXONOMY_MATRIX_CACHE = "taxonomy_matrix-cache";

	/**
	 * identify taxonomy cache
	 */
	private static final String TAXONOMY_VALUE_CACHE = "taxonomy_value-cache";

	/**
	 * identify taxonomy-level cache
	 */
	private static final String TAXONOMY_LEVEL_CACHE = "taxonomy_level-cache";


	/**
	 * taxonomy matrix xml values cache
	 */
	private static Ehcache s_cacheXmlMatrixValues = initXMLMatrixValuesCache();
	/**
	 * taxonomy values cache
	 */
	private static Ehcache s_cacheValues = initValuesCache();
	/**
	 * taxonomy levels cache
	 */
	private static Ehcache s_cacheLevels = initLevelsCache();

	/**
	 * taxonomy first node cache
	 */
	private static Ehcache s_cacheFirstLevelNode = null;

	/**
	 * Key separator
	 */
	private static final char SEPARATOR = '.';


	/**
	 * Default private constructor.
	 */
	private D2TaxonomyCache() {
		// Default constructor.
		// Does nothing.
	}


	/**
	 * Init Taxonomy cache
	 * @return taxonomy value cache.
	 */
	private static Ehcache initValuesCache(){
		// The enabled check's result is not used here; its only effect is a DfException, which
		// lands in the catch. In that case only the message is logged and the field keeps whatever
		// it had been given.
		try {
			if(s_cacheValues == null)
				s_cacheValues = D2CommonBofServicesUtil.getD2CacheManager().getCache(TAXONOMY_VALUE_CACHE);

			isValueCacheEnabled();

		} catch (DfException e) {
			LOG.error(e.getMessage());
		}

		return s_cacheValues;
	}

	/**
	 * Init Taxonomy-level cache
	 * @return taxonomy level cache.
	 */
	private static Ehcache initLevelsCache(){
		try {
			if(s_cacheLevels == null)
				s_cacheLevels = D2CommonBofServicesUtil.getD2CacheManager().getCache(TAXONOMY_LEVEL_CACHE);
			
			isLevelCacheEnabled();
				
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		
		return s_cacheLevels;
	}

	/**
	 * Init XML Taxonomy Matrix Values cache
	 *
	 * @return taxonomy matrix cache
	 */
	private static Ehcache initXMLMatrixValuesCache(){
		try {
			if(s_cacheXmlMatrixValues == null)
				s_cacheXmlMatrixValues = D2CommonBofServicesUtil.getD2CacheManager().getCache(TAXONOMY_MATRIX_CACHE);

			isMatrixCacheEnabled();
			
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}

		return s_cacheXmlMatrixValues;
	}

	private static boolean isValueCacheEnabled() throws DfException{
		return (D2CommonBofServicesUtil.isCacheInitialized(s_cacheValues));
	}

	private static boolean isLevelCacheEnabled() throws DfException{
		return (D2CommonBofServicesUtil.isCacheInitialized(s_cacheLevels));
	}

	private static boolean isMatrixCacheEnabled() throws DfException{
		return (D2CommonBofServicesUtil.isCacheInitialized(s_cacheXmlMatrixValues));
	}

	/**
	 * Non-short-circuit & runs all three checks. Every lookup and store requires all three caches,
	 * even though each method uses only one of them.
	 */
	private static boolean isAllCachesEnabled(Locale locale) throws DfException {
		if (locale == null) {
			return isValueCacheEnabled() & isLevelCacheEnabled() & isMatrixCacheEnabled();
		} else {
			return D2CommonBofServicesUtil.isCacheInitialized(s_cacheValues, locale)
					& D2CommonBofServicesUtil.isCacheInitialized(s_cacheLevels, locale)
					& D2CommonBofServicesUtil.isCacheInitialized(s_cacheXmlMatrixValues, locale);
		}
	}


	/**
	 * Make a cache key name from docbase, taxonomy and dictionary names
	 *
	 * @param docbaseName
	 * @param taxonomyName
	 * @param dictionaryName
	 * @return CacheKeyName (can be null if no key name can be made)
	 */
	private static String getCacheKeyName(final String docbaseName, final String taxonomyName, final String dictionaryName){

		// Key examples: ("repo", "T", null) gives "repo.T", ("repo", "T", "D") gives "repo.T.D",
		// and ("repo", null, null) gives "repo.". A null docbase gives null, which deleteCache
		// treats as "clear everything".
		String result = null;

		if (docbaseName != null){
			StringBuffer key = new StringBuffer(128);
			key.append(docbaseName);
			key.append(SEPARATOR);

			if (taxonomyName != null)
				key.append(taxonomyName);

			if (dictionaryName != null){
				key.append(SEPARATOR);
				key.append(dictionaryName);
			}
			result = key.toString();
		}
		return result;
	}


	/**
	 * Returns taxonomy matrix cache
	 *
	 * @param session
	 * @param taxonomyName
	 * @return XmlNode containing taxonomy matrix
	 */
	public static XmlNode getCacheXmlMatrixValues(final IDfSession session, final String taxonomyName) throws DfException{

		// used to proceed with Ehcache
		String key = getCacheKeyName(session.getDocbaseName(),	taxonomyName, null);

		XmlNode result = null;

		// isKeyInCache does not test expiry, so get may still return null. In that case the value
		// is loaded from the repository below.
		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)) && s_cacheXmlMatrixValues.isKeyInCache(key)){
			Element element = s_cacheXmlMatrixValues.get(key);
			if (element != null) {
				result = (XmlNode) element.getObjectValue();
				return result.getClone();
			}
		}

		ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);

		// This node is stored in the cache; only clones of it are returned.
		result = taxonomy.getXmlMatrixValues();

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)))
			s_cacheXmlMatrixValues.put(new Element(key, result));

		// returns clone to protect cache
		return result.getClone();
	}


	/**
	 * Return the first level default node of the taxonomy.
	 *
	 * @param session
	 * @param taxoName
	 * @return ID2DictionaryInfoValue
	 *
	 */
	public static ID2DictionaryInfoValue getCachedFirstLevelDefaultNode(final IDfSession session,final String taxoName) throws DfException {
		getCacheKeyName(session.getDocbaseName(), taxoName, null);

		ID2DictionaryInfoValue result = null;

		// No cache is consulted here; every call loads the taxonomy from the repository.
		ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxoName);

		result = taxonomy.getFirstLevelDefaultNode();

		return result;
	}


	/* ==================== METHODS ON CACHE ======================= */

	/**
	 * Returns taxonomy values map.
	 *
	 * @param session
	 * @param taxonomyName
	 * @return Map taxonomy values
	 *
	 */
	public static Map getCacheValues(final IDfSession session, final String taxonomyName) throws DfException{
		// used to proceed with Ehcache
		String key = getCacheKeyName(session.getDocbaseName(), taxonomyName, null);

		Map result = null;

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)) && s_cacheValues.isKeyInCache(key)) {
			Element element = s_cacheValues.get(key);
			if (element != null) {
				// The cached map instance itself is returned, so callers share it and must not
				// modify it.
				result = (Map) element.getObjectValue();
				return result;
			}
		}

		ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);

		result = taxonomy.getValues();

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)))
			s_cacheValues.put(new Element(key, result));

		return result;
	}

	/**
	 * Returns taxonomy values map.
	 *
	 * @param taxonomy
	 * @return Map taxonomy values
	 *
	 */
	public static Map getCacheValues(final ID2Taxonomy taxonomy) throws DfException
	{
		IDfSession session = taxonomy.getSession();
		// Uses the object name, so this overload shares cache entries with the name-based one.
		String key = getCacheKeyName(session.getDocbaseName(), taxonomy.getObjectName(), null);

		Map result = null;

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)) && s_cacheValues.isKeyInCache(key)) {
			Element element = s_cacheValues.get(key);
			if (element != null) {
				result = (Map) element.getObjectValue();
				return result;
			}
		}

		result = taxonomy.getValues();
		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)))
			s_cacheValues.put(new Element(key, result));

		return result;
	}


	/**
	 * Returns taxonomy - level id.
	 *
	 * @param session
	 * @param taxonomyName
	 * @param dictionaryName
	 * @return level of the dictionary in the taxonomy
	 *
	 */
	public static int getCacheLevel(final IDfSession session, final String taxonomyName, final String dictionaryName) throws DfException{

		String key = getCacheKeyName(session.getDocbaseName(), taxonomyName, dictionaryName);

		int result = 0;

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)) && s_cacheLevels.isKeyInCache(key)){
			Element element = s_cacheLevels.get(key);
			if(element != null){
				// Levels are stored as Integer under the three-part key, separate from the
				// two-part keys of the other caches.
				result = ((Integer)element.getValue()).intValue();
				return result;
			}
		}

		ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);
		result = taxonomy.findLevel(dictionaryName);

		if (isAllCachesEnabled(DfSessionUtil.getLocale(session)))
			s_cacheLevels.put(new Element(key, new Integer(result)));

		return result;
	}

	/**
	 * Returns taxonomy level values.
	 *
	 * @param session
	 * @param taxonomyName
	 * @param dictionaryName
	 * @return Set of level values
	 *
	 */
	public static Set getCacheValues(final IDfSession session, final String taxonomyName, final String dictionaryName) throws DfException{

		Set result = null;

		// The level found for the dictionary gives the depth at which getLevelValues collects
		// names.
		int iLevel = getCacheLevel(session, taxonomyName, dictionaryName);
		Map values = getCacheValues(session, taxonomyName);

		if (values != null)
			result = getLevelValues(values, iLevel, 0);

		return result;
	}

	/**
	 * Walks the nested map, whose keys are dictionary values and whose values are child maps, and
	 * gathers the names found at depth level. For example, level 1 collects the names of the
	 * children of every top-level entry. Duplicate names collapse into one, and null is returned
	 * when no entry reaches that depth.
	 */
	private static Set getLevelValues(final Map values, final int level, final int indent) {
		Set result = null;
		if (values != null){
			Iterator iterator = values.entrySet().iterator();
			Map.Entry e;
			while(iterator.hasNext()){
				e = (Map.Entry)iterator.next();
				ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue)e.getKey();
				Map childMap = (Map)e.getValue();
				// At the target depth the children are not visited.
				if (indent == level){
					if (result == null)
						result = new HashSet();
					result.add(infoValue.getName());
				}
				else{
					Set tmpResult = getLevelValues(childMap, level, indent +1);
					if (tmpResult != null){
						if (result == null)
							result = new HashSet();
						result.addAll(tmpResult);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Refresh or reLoad taxonomy cache
	 *
	 * session = null, clear all taxonomies for all docbases
	 * taxonomyName = null, refresh all taxonomies for this docbase
	 * not null, refresh one taxonomy for this docbase
	 *
	 * @param session
	 * @param taxonomyName
	 */
	public static void refreshCache(final IDfSession session, final String taxonomyName) throws DfException{

		String docbaseName = null;

		if (session != null)
			docbaseName = session.getDocbaseName();

		String startKey = getCacheKeyName(docbaseName, taxonomyName, null);

		// Entries are deleted before reloading so the reload lookups below cannot be served by
		// stale entries. With a null session the key is null: every cache is cleared and nothing
		// is reloaded.
		deleteCache(session, taxonomyName);

		// reload only when the docbase is known
		if (startKey != null){
			// refresh by taxonomy
			if (taxonomyName != null && taxonomyName.length() != 0){
				LOG.debug("reload Taxonomy cache of {}", taxonomyName);

				// load taxonomy values
				getCacheValues(session, taxonomyName);

				// load taxonomy matrix
				getCacheXmlMatrixValues(session, taxonomyName);

				// load taxonomy levels
				ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);
				// Preloads each named level so that later getCacheLevel calls hit the cache.
				int count = taxonomy.getLevelCount();
				for(int i=0; i<count; i++){
					String levelName = taxonomy.getLevelName(i);
					if (levelName != null && levelName.length() != 0)
						// fetch the level number
						getCacheLevel(session, taxonomyName, levelName);
				}
			}
			// refresh all docbase taxonomies
			else{
				LOG.debug("Taxonomy name is null, reload All Taxonomy cache");
				loadAllCache(session);
			}
		}
	}

	/**
	 * Load cache for all taxonomies.
	 *
	 * @param session
	 */
	public static void loadAllCache(final IDfSession session) throws DfException{

		StringBuffer dql = new StringBuffer(128);
		// Loads every taxonomy in name order. Blank names are skipped, and the collection is
		// closed in finally even when a load throws.
		dql.append("select object_name from d2_taxonomy order by 1");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			String sTaxoName;
			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				sTaxoName = col.getString("object_name");
				if (sTaxoName != null && sTaxoName.length() != 0) {
					LOG.debug("Create cache for taxonomy : {}", sTaxoName);

					// load taxonomy values
					getCacheValues(session, sTaxoName);

					// load taxonomy matrix
					getCacheXmlMatrixValues(session, sTaxoName);

					// load taxonomy levels
					ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session,sTaxoName);
					int count = taxonomy.getLevelCount();

					for(int i=0;i<count;i++){
						String levelName = taxonomy.getLevelName(i);
						if (levelName != null && levelName.length() != 0)
							// fetch the level number
							getCacheLevel(session, sTaxoName, levelName);
					}
				}
			}
		} finally {
			if (col != null)
				col.close();
		}
	}

	/**
	 * Delete taxonomy cache
	 *
	 * session = null, delete all taxonomies for all docbases
	 * taxonomyName = null, delete all taxonomies for this docbase
	 * not null, delete one taxonomy for this docbase
	 *
	 * @param session
	 * @param taxonomyName
	 *
	 */
	public static void deleteCache(final IDfSession session, final String taxonomyName) throws DfException{

		String docbaseName = null;

		if (session != null)
			docbaseName = session.getDocbaseName();

		String startKey = getCacheKeyName(docbaseName, taxonomyName, null);

		// When any cache is not initialized, nothing is removed.
		if (isAllCachesEnabled(DfSessionUtil.getLocale(session))) {
			if(startKey == null){
				LOG.debug("Taxonomy name is null, delete all taxonomy cache.");
				s_cacheXmlMatrixValues.removeAll();
				s_cacheValues.removeAll();
				s_cacheLevels.removeAll();
			}
			else{
				List keys = s_cacheXmlMatrixValues.getKeys();
				Iterator iterator = keys.iterator();
				String tmpKey;
				while(iterator.hasNext()){
					tmpKey = (String)iterator.next();
					// Prefix match: startKey "repo.T" removes both "repo.T" and level entries such
					// as "repo.T.D".
					if (tmpKey.startsWith(startKey))
						s_cacheXmlMatrixValues.remove(tmpKey);
				}
				keys = s_cacheValues.getKeys();
				iterator = keys.iterator();
				while(iterator.hasNext()){
					tmpKey = (String)iterator.next();
					if (tmpKey.startsWith(startKey))
						s_cacheValues.remove(tmpKey);
				}
				keys = s_cacheLevels.getKeys();
				iterator = keys.iterator();
				while(iterator.hasNext()){
					tmpKey = (String)iterator.next();
					if (tmpKey.startsWith(startKey))
						s_cacheLevels.remove(tmpKey);
				}
			}
		}
	}
}
