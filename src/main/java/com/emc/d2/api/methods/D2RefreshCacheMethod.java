/*
 * Refreshes this repository's taxonomy, dictionary and attribute mapping caches, then asks each
 * configured client URL to refresh its own caches through its RefreshCache servlet. The -all,
 * -taxonomy and -dictionary arguments choose which local caches are reloaded, and they are passed
 * on to clients as query parameters. The mapping cache is reloaded on every call. Each client
 * request carries the docbase name, the login user name and an encrypted login ticket of the
 * current session. A client whose URL begins with -callerUrl is skipped, and a failed request is
 * logged without stopping the loop.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.crypto.D2CryptoUtil;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.attributemapping.D2AttributeMappingCache;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.D2TaxonomyCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Implementation of the method to allow projection to refresh the caches
 *
 */
public final class D2RefreshCacheMethod implements ID2Method
{
    /** Logger */
    private static final Logger LOG = C6Logger.getAPILogger(D2RefreshCacheMethod.class.getName());
 
    /** Argument {@value} */
    public static final String ARG_CALLER_URL = "-callerUrl";
    /** Argument {@value} */
    public static final String ARG_ALL = "-all";
    /** Argument {@value} */
    public static final String ARG_TAXONOMY = "-taxonomy";
    /** Argument {@value} */
    public static final String ARG_DICTIONARY = "-dictionary";
       
    /**
     * {@inheritDoc}
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception
    {
        String docbaseName = session.getDocbaseName();
        // Taxonomy Refresh
        boolean all = argumentParser.getBooleanArgument(ARG_ALL, false);
        String taxonomyName = argumentParser.getStringArgument(ARG_TAXONOMY, null);
        String dictionaryName = argumentParser.getStringArgument(ARG_DICTIONARY, null);

        String callerUrl = argumentParser.getStringArgument(ARG_CALLER_URL, null);
        if ((callerUrl!=null)&&(!callerUrl.endsWith("/")))
            callerUrl += '/';
            
        // With -all, both caches are refreshed with a null name and any -taxonomy or -dictionary
        // value is not used locally, though those values still go into the client URLs below.
        if (all)
        {
            D2TaxonomyCache.refreshCache(session, null);
            D2DictionaryCache.refreshCache(session, null);
        }
        else
        {
            StringBuffer bufferTaxonomiesNames;

            if (taxonomyName != null)
                D2TaxonomyCache.refreshCache(session, taxonomyName);
            // A dictionary refresh also refreshes every taxonomy that uses it, and taxonomyName is
            // replaced by those names joined, so clients get the dependent taxonomies instead of
            // any -taxonomy value; taxonomies A and B give "A¬B", and an empty list gives "", not
            // null.
            if (dictionaryName != null)
            {
                List<String> taxonomies = D2Taxonomy.getUsingDictionary(session, dictionaryName);
                bufferTaxonomiesNames = new StringBuffer(512);
                for (int i = 0; i < taxonomies.size(); i++)
                {
                    String tmpTaxonomyName = taxonomies.get(i);
                    D2TaxonomyCache.refreshCache(session, tmpTaxonomyName);
                    // The separator goes before every name except the first.
                    if (i != 0)
                        bufferTaxonomiesNames.append("\u00ac");
                    bufferTaxonomiesNames.append(tmpTaxonomyName);
                }
                taxonomyName = bufferTaxonomiesNames.toString();
    
                // The dictionary is reloaded only after all taxonomies that use it.
                D2DictionaryCache.refreshCache(session, dictionaryName);
            }
        }
        // mapping cache
        LOG.debug("Refresh mapping cache");
        // Runs on every call, whatever the other arguments are.
        D2AttributeMappingCache.refreshCache(session);
        // The list of servers
        StringBuffer urlBuffer;
        String tmpUrl;
        D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(session);
        String refreshCacheUrl;
        
        // Client base URLs come from the cached options, so each call notifies the same list of
        // clients.
        List<String> clientUrls = d2OptionsHelper.getClientURLS();
        String loginTicket;
        String encryptedLoginTicket;
        
        for (int i = 0; i < clientUrls.size(); i++)
        {
            urlBuffer = new StringBuffer(255);
            tmpUrl = clientUrls.get(i);
            urlBuffer.append(tmpUrl);
            // Without this slash the servlet path would be glued onto the last path segment of the
            // base URL.
            if (!tmpUrl.endsWith("/"))
                urlBuffer.append('/');
            
            urlBuffer.append("servlet/RefreshCache?");
            urlBuffer.append("_docbase");
            urlBuffer.append('=');
            urlBuffer.append(URLEncoder.encode(docbaseName, "UTF-8"));
            urlBuffer.append('&');
            
            urlBuffer.append("_username");
            urlBuffer.append('=');
            urlBuffer.append(URLEncoder.encode(session.getLoginUserName(), "UTF-8"));
            urlBuffer.append('&');
            
            urlBuffer.append("_password");
            urlBuffer.append('=');
            // A ticket is requested for each client inside the loop rather than once before it.
            loginTicket = DfSessionUtil.getLoginTicket(session);
            encryptedLoginTicket = D2CryptoUtil.encryptUrlParameter(loginTicket);
            urlBuffer.append(URLEncoder.encode(encryptedLoginTicket, "UTF-8"));
            
            // Sent as the literal "true" or "false".
            urlBuffer.append("&all=");
            urlBuffer.append(all);
            
            // In the dictionary case this holds the joined list of dependent taxonomies, not the
            // -taxonomy argument.
            if (taxonomyName != null)
            {
                urlBuffer.append("&taxonomies=");
                urlBuffer.append(URLEncoder.encode(taxonomyName, "UTF-8"));
            }
            if (dictionaryName != null)
            {
                urlBuffer.append("&dictionary=");
                urlBuffer.append(URLEncoder.encode(dictionaryName, "UTF-8"));                
            }
            refreshCacheUrl = urlBuffer.toString();
            // With no -callerUrl every client is called; otherwise the client whose built URL
            // starts with that prefix is left out.
            if ((callerUrl == null)||(!refreshCacheUrl.startsWith(callerUrl)))
            {
                BufferedReader in = null;
                try
                {
                	// The masking call encodes the ticket a second time, and only when debug
                	// logging is on.
                	if (LOG.isDebugEnabled())
                	{
                		// mask the ticket as it appears (URL encoded) in the URL
                		String sanitizedRefreshCacheUrl = refreshCacheUrl.replace(URLEncoder.encode(encryptedLoginTicket, "UTF-8"), "********");
    	            	LOG.debug("Refresh cache URL {}", sanitizedRefreshCacheUrl);
                	}
                	
                    // getInputStream sends the request; each response line is logged at info
                    // level.
                    URL url = new URL(refreshCacheUrl);
                    URLConnection urlConnection= url.openConnection();
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                    {
                        LOG.info(inputLine);
                    }
                }
                catch (Exception e)
                {
                    // The error is only logged, so the loop goes on with the next client.
                    LOG.warn(e.toString());
                    LOG.error("{}", e);
                }
                finally
                {
                    // The reader is closed even after a failed read, and a close error is only
                    // logged.
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException ioe)
                        {
                            LOG.error("{}", ioe);
                        }
                    }
                }
            }
        }
        // Callers always get null.
        return null;
    }
}
