package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * In memory cache of D2 method info Rules 
 */
public class D2MethodInfoCache
{

    /**
     * Verb and execution rule of one dm_method, as held in the cache for one docbase.
     */
    public static class MethodInfo
    {
        /**
         * useDefault means method_args contain neither -runLocally nor -runRemotely.
         */
        public enum ExecutionRules
        {
            useDefault, executeLocally, executeRemotely;
        };

        /**
         * method verb
         */
        private String         m_verb;

        /**
         * Execution Rules (run locally or remotely)
         */
        private ExecutionRules m_executionRules;

        /**
         * Verb
         * @return the verb
         */
        public String getVerb()
        {
            return m_verb;     
        }
        
        /**
         * Execution Rules
         * @return the executionRules
         */
        public ExecutionRules getExecutionRules()
        {
            return m_executionRules;
        }
        
        /**
         * Constructor
         * @param verb
         * @param executionRules
         */
        MethodInfo( String verb, ExecutionRules executionRules)
        {
            m_verb           = verb;
            m_executionRules = executionRules;
        }
    }
    
    /** Local log */
    private static final Logger  LOG                   = C6Logger
                                                               .getAPILogger(D2MethodInfoCache.class
                                                                       .getName());

    /** name of associated cache */
    private static final String  METHOD_INFO_CACHE      = "method_info_cache";

    /** Keyword in method arg to have it run locally */
    private static final String  RUN_LOCALLY_PARAM      = "-runLocally";

    /** Keyword in method arg to have it run remotely */
    private static final String  RUN_REMOTELY_PARAM     = "-runRemotely";

    /** cache with values :
     *  key : DocbaseName.MethodName
     *  value : MethodInfo
    */
    private static Ehcache       s_cache                = initCache();
   
    /** flag to indicate if session cache was initialised */
    private static boolean       s_cache_initialized   = false;
    
    /** separator used in the cache key */
    private static final char    SEPARATOR              = '.';
	/**
	 * Docbases already loaded into the shared cache; cleared together with the cache on refresh.
	 */
	private static List<String> initializedDocbases      = new ArrayList<String>();

    /**
     * Utility class, no instance
     */
    private D2MethodInfoCache()
    {
        // Do nothing
    }

    /**
     * Initialize the Ehcache element for D2MethodInfoCache
     * 
     * @return the cache or null.
     */
    private static Ehcache initCache()
    {
        // Called from the initializer of s_cache, so s_cache is still null here and the cache
        // manager is always queried. A DfException is logged and the field may stay null.
        try
        {
            // Init cache reference
            if (s_cache == null)
            {
                s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(
                        METHOD_INFO_CACHE);
            }

            // The result is discarded; this call matters only for the DfException it may throw.
            isCacheEnabled();
        }
        catch (DfException e)
        {
            LOG.error(e.getMessage());
        }
        return s_cache;
    }

    /**
     * Tell us if the cache is defined and initiated
     * 
     * @return true If cache is defined and running , false otherwise
     * @throws DfException
     *             If check cache configuration fail
     */
    private static boolean isCacheEnabled() throws DfException
    {
        return D2CommonBofServicesUtil.isCacheInitialized(s_cache);
    }

    /**
     * Refresh the current cache
     * 
     * @param session
     * @throws DfException if a Documentum error occurs
     */
    public static synchronized void refreshCache(IDfSession session) throws DfException
    {
        // Empties entries of every docbase, then reloads only the session's docbase; the others
        // reload on their next lookup.
        s_cache.removeAll();
        initializedDocbases.clear();
        addDocBaseMethodsToCache(session);
        s_cache_initialized = true;
    }

    /**
     * Load  method properties from a docbase into the cache
     * 
     * @param session the session on the docbase
     * 
     * @throws DfException if a Documentum error occurs
     */
    public static synchronized void addDocBaseMethodsToCache(IDfSession session) throws DfException {
    	String docbaseName = null;
		if (session != null) {
			docbaseName = session.getDocbaseName();
		}
		IDfQuery query = new DfQuery();
		query.setDQL("select object_name, method_args, method_verb from dm_method");
		IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
		// Repeating method_args values are joined with commas, so the keyword check sees the whole
		// list; values "-runLocally" and "x" become "-runLocally,x".
		while (collection.next()) {
			String methodArgs = collection.getAllRepeatingStrings(
					"method_args", ",");
			String methodName = collection.getString("object_name");
			String methodVerb = collection.getString("method_verb");

			s_cache.put(new Element(getCacheKeyName(docbaseName, methodName),
					getMethodInfo(methodVerb, methodArgs)));
		}
		collection.close();
		// The docbase is marked loaded only once every row has been put.
		initializedDocbases.add(docbaseName);
    }
    
	/**
	 * Extract methodinfo structure for method properties or parameters
	 * 
	 * @param methodVerb
	 * @param methodArgs
	 * @return the method info
	 */
	private static MethodInfo getMethodInfo(String methodVerb,
			String methodArgs) {
		MethodInfo.ExecutionRules executionRules = MethodInfo.ExecutionRules.useDefault;

		// The keyword check is case sensitive; remote execution takes precedence
		if(methodArgs.contains(RUN_REMOTELY_PARAM)){
			executionRules = MethodInfo.ExecutionRules.executeRemotely;   
				
		}else if(methodArgs.contains(RUN_LOCALLY_PARAM)){
			executionRules = MethodInfo.ExecutionRules.executeLocally;			
		}   
		return (new MethodInfo(methodVerb, executionRules));
	}

  
    /**
     * 
     * Get method run rules/executables (refreshed cache is used or direct call to the docbase if cache is not initialized )
     * @param session
     * @param methodName
     * @return the method info, or null if the method is not found
     * @throws DfException If extract cache values fails
     */
    public static MethodInfo getCacheValues(final IDfSession session, final String methodName) throws DfException
    {
        // When the cache is disabled the method is read from the repository only.
        MethodInfo result = null;
        String keyCache = getCacheKeyName(session.getDocbaseName(), methodName);

        // Check if cache need to be used
        boolean readFromCache = isCacheEnabled();

        // If the cache is not available or configured, get method configuration directly from Documentum session
        if (!readFromCache){
            IDfSysObject method = D2Method.getObject(session, methodName);

            if(method != null){
                String methodArgs = method.getAllRepeatingStrings("method_args", ",");
                String methodVerb = method.getString("method_verb");

                result = getMethodInfo(methodVerb, methodArgs);
            }
            return result;
        }

        synchronized (D2MethodInfoCache.class)
        {
        // Init cache for current docbase
        if (!s_cache_initialized)
        {
            // First call loads this docbase; later calls load a docbase only if it is not yet
            // listed.
            refreshCache(session);       
        }
        else if (!initializedDocbases.contains(session.getDocbaseName()))             
        {
        	addDocBaseMethodsToCache(session);		
		}
            

        // Try to retrieve the information from the cache
        Element element = s_cache.isKeyInCache(keyCache) ? s_cache.get(keyCache) : null;
        if (element != null)
        {
            result = (MethodInfo) element.getObjectValue();
        }
        }
        return result;
    }
    

    /**
     * Get the key name for the cache
     * 
     * @param docbaseName
     * @param methodName
     * @return the result or null if docbaseName is null
     */
    private static String getCacheKeyName(final String docbaseName,
            final String methodName)
    {
        // Key is docbase, '.', method name: "docA" and "m1" give "docA.m1". A null method name
        // gives "docA."; a null docbase gives null.
        String result = null;
        if (docbaseName != null)
        {
            final StringBuffer key = new StringBuffer(128);
            key.append(docbaseName);
            key.append(SEPARATOR);
            if (methodName != null)
            {
                key.append(methodName);
            }
            result = key.toString();
        }
        return result;
    }


}
