/*
 * Caches D2SearchMapping instances per repository and configuration name in an Ehcache region
 * obtained when the class loads. getSearchMapping returns a cached mapping, or builds one from the
 * named configuration and stores it. refreshCache evicts one entry or all of them. Both methods
 * touch the cache only when it is reported initialized for the session's locale.
 */
package com.emc.d2.api.config.modules.search;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;

import java.util.Locale;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2SearchMappingCache {

    private static final Logger LOG = LoggerFactory.getLogger(D2SearchMappingCache.class);
    private static final String SEARCH_CONFIG_MAPPING_CACHE = "search-config-type-mapping-cache";
    /**
     * Assigned through initCache during class initialisation, so the null check inside it sees
     * null on that first call.
     */
    private static Ehcache s_cache = initCache();

    private static Ehcache initCache(){
    	try {
	        if ( s_cache == null ) {
	        	s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(SEARCH_CONFIG_MAPPING_CACHE);
	        }
	        // This check only logs the state. A DfException from it or from the cache lookup is
	        // logged, and the method still returns whatever cache was obtained.
	        boolean enabled = isCacheEnabled(null);
			LOG.debug("SearchConfig Mapping cache isEnabled: "+enabled);
    	} catch (DfException e) {
			LOG.error(e.getMessage());
		}
        return  s_cache;
    }

	/**
	 * A null locale uses the locale-free initialization check; otherwise the locale-specific check
	 * decides.
	 */
	private static boolean isCacheEnabled(Locale locale) throws DfException {
		if(locale == null){
			return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
		}
		return D2CommonBofServicesUtil.isCacheInitialized(s_cache, locale);
	}

    
    
    public static D2SearchMapping getSearchMapping( IDfSession session, String docbaseName, String searchConfigName)
    throws DfException {
        
    	// Keys have the form docbase_config, for example "repo1_main". refreshCache builds the
    	// same form from session.getDocbaseName(), so evictions only hit when callers pass that
    	// same repository name here.
    	String cacheKey = docbaseName +"_"+searchConfigName;
    	D2SearchMapping d2SearchMapping = null;
    	
    	Element element;
    	// get can still return null after isKeyInCache reports the key, so the element itself is
    	// checked. A null element falls through to rebuilding the mapping.
    	if(isCacheEnabled(DfSessionUtil.getLocale(session)) && s_cache.isKeyInCache(cacheKey) && (element = s_cache.get(cacheKey)) != null){
    		LOG.debug("D2SearchMappingCache : Get from cache for : "+cacheKey );
    		d2SearchMapping = (D2SearchMapping)element.getObjectValue();
    	}
    	if(d2SearchMapping != null) {
    		return d2SearchMapping;
    	}
    	
    	//Not in the cache
    	ID2SearchConfig searchConfig = D2SearchConfig.getInstanceByName(session, searchConfigName);
    	// A null configuration produces an empty mapping, and that empty mapping is cached like
    	// any other.
    	d2SearchMapping = new D2SearchMapping(searchConfig);

    	if(isCacheEnabled(DfSessionUtil.getLocale(session))){
    		LOG.debug("D2SearchMappingCache : Put to usergroupcache for key :"+cacheKey);
    		s_cache.put(new Element(cacheKey,d2SearchMapping));
		}
        return d2SearchMapping;
    }

    

    public static void refreshCache(IDfSession session, String configName) throws DfException{
    	// Nothing is evicted when the cache is not initialized for the session locale. A null or
    	// empty name clears every entry; any other name removes only this repository's entry for
    	// it.
    	if(isCacheEnabled(DfSessionUtil.getLocale(session))){
    		if(configName != null  && !"".equals(configName)){
	    		String key = session.getDocbaseName() +"_"+configName;
				if(s_cache.isKeyInCache(key)){
					LOG.debug("Removing key : " + key +" D2SearchMappingCache");
					s_cache.remove(key);
				}
    		}else{
    			LOG.debug("Refresh all D2SearchMappingCache .");
    			s_cache.removeAll();
    		}
		}
    }
}
