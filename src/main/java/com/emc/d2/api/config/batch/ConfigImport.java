/*
 * Runs a configuration import from a zip file on an open repository session and keeps chosen
 * existing settings across it. The constructor reads every option flag once. executeImport then
 * backs up naming counters, mail server attributes and client URLs as asked, and hands the zip to
 * D2Config.importZip. After that it writes the backups back over what the import left, starts a
 * cache refresh and copies any report file next to the zip. For a custom import, getModulesList
 * turns each argument that is not a known option into a module type mapped to the set of config
 * names to import.
 */
package com.emc.d2.api.config.batch;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.ID2Options;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingCounter;
import com.emc.d2.api.config.modules.naming.ID2NamingConfig;
import com.emc.d2.api.config.modules.naming.ID2NamingCounter;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2RefreshCacheMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigImport
{
    private static final Logger LOG = LoggerFactory.getLogger(ConfigImport.class.getName());

    /**
     * Splits a module argument value into config names, as in "name 1|name 2".
     */
    private final String SEPARATOR = "|";
    private final IDfSession session;
    private final ArgumentParser argumentParser;
    /**
     * Each flag below is false when its argument is absent; reset and overwrite are only passed on
     * to importZip.
     */
    private final boolean reset;
    private final boolean overwrite;
    private final boolean keepNamingCounter;
    private final boolean keepUrlCache;
    private final boolean keepMailServer;
    private final boolean fullImport;
    /**
     * Known option names; getModulesList treats every other argument key as a module type.
     */
    private final List<String> allParameters;
    private final File zipFile;
    
    public ConfigImport(IDfSession session, ArgumentParser argumentParser, File zipFile, List<String> allParameters)
    {
        super();
        this.session = session;
        this.argumentParser = argumentParser;
        this.reset = argumentParser.getBooleanArgument(D2ConfigImport.ARG_RESET, false);
        this.overwrite = argumentParser.getBooleanArgument(D2ConfigImport.ARG_OVERWRITE, false);
        this.keepNamingCounter = argumentParser.getBooleanArgument(D2ConfigImport.ARG_KEEP_NAMING_COUNTER, false);
        this.fullImport = argumentParser.getBooleanArgument(D2ConfigImport.ARG_FULL_IMPORT, false);
        this.allParameters = allParameters;
        this.keepUrlCache = argumentParser.getBooleanArgument(D2ConfigImport.ARG_KEEP_URL_CACHE, false);
        this.keepMailServer = argumentParser.getBooleanArgument(D2ConfigImport.ARG_KEEP_MAIL_SERVER, false);
        this.zipFile = zipFile;
    }

    public void executeImport() throws DfException, IOException
    {
                        
		// Stays null for a full import, so importZip gets null instead of a module map; a custom
		// import fills it from the leftover arguments.
		Map importMap = null;
		if (fullImport)
		{
	        LOG.info(" - Full Import ");
		}
		else
		{
 	        LOG.info(" - Custom Import ");
			importMap= getModulesList();
		}
              
		// Keep naming counter
		Map mapNamingValues = null;
		Map mapDependentNamingValues = null;
		// Backups are taken before the import so that the values present at start are the ones
		// restored later. Both maps are filled in the same branch, so mapDependentNamingValues is
		// set whenever mapNamingValues is.
		if (keepNamingCounter)
		{			
			LOG.debug(" - Naming Counter backup ");
			mapNamingValues = D2NamingConfig.getNamingsCounterValues(session);
			mapDependentNamingValues = D2NamingCounter.getNamingsDependentCounterValues(session);
		}	

		// Keep Mail server config
        HashMap<String, String> mailconfigValues = null;
		if (keepMailServer)
		{
			LOG.debug(" - Mail Server Configuration backup ");
			ID2MailConfig mailConfig = D2MailConfig.getInstance( session );
			String[] aAttr = D2MailConfig.getConfigAttributes();
			mailconfigValues = new HashMap<String, String>();
			for (int i = 0; i<aAttr.length;i++)
			{
			    // Boolean attributes are stored as text, e.g. true becomes "true", and are parsed
			    // back by type on restore; all others are kept with getString.
			    if(mailConfig.getType().getTypeAttrDataType(aAttr[i]) == IDfType.DF_BOOLEAN)
			        mailconfigValues.put(aAttr[i], String.valueOf(mailConfig.getBoolean( aAttr[i])));
			    else
			        mailconfigValues.put(aAttr[i], mailConfig.getString( aAttr[i]));
			}
		}
				
		// Keep Url Cache Options
		List urlsList = null;	
		if (keepUrlCache)
		{
			LOG.debug(" - Cache URLs backup ");
			// URLs are read from the options cache, not from the D2Options object they are later
			// written to.
			D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(session);
			urlsList = d2OptionsHelper.getClientURLS();
		}
		
		
		// Import configuration
		D2Config config = new D2Config(session);
		PdfReport report = null;
		try
		{
			// An import failure is thrown to the caller; the restores and cache refresh below then
			// do not run.
			report = config.importZip(zipFile, reset, importMap, new ArrayList(), overwrite, true, null, false);
		}
		catch(Exception ex)
		{
			// A DfException passes through unchanged; any other exception is wrapped so the method
			// keeps its declared throws.
			throw ex instanceof DfException ? (DfException) ex : new DfException(ex);
		}
		
		// restore naming configuraton and naming counter
		if (mapNamingValues!=null)
		{
			LOG.debug(" - Naming Counter recovery ");			
	        // Keys are naming config object names and values their Integer counters as read before
	        // the import.
	        Iterator namingIterator = mapNamingValues.entrySet().iterator();
	        while(namingIterator.hasNext()) {
	        	Map.Entry e = (Map.Entry) namingIterator.next();
                String objectName = (String) e.getKey();
                Integer counter = (Integer) e.getValue();
                try 
                {
	                // Each config is looked up by name after the import; a name the import left
	                // absent raises the exception caught below.
	                ID2NamingConfig naming = D2NamingConfig.getInstanceByName(session,objectName);
	                naming.setCounter(counter);
	                naming.save();
	                // restore dependent naming counter value
	                if (mapDependentNamingValues.containsKey(naming.getObjectName()))
	                {
	                    // The inner map holds counter key to Integer value for this naming config.
	                    Map counterMap = (Map) mapDependentNamingValues.get(naming.getObjectName());
	                    Iterator namingCounterIterator = counterMap.entrySet().iterator();
	                    while(namingCounterIterator.hasNext())
	                    {
	                    	Map.Entry en = (Map.Entry) namingCounterIterator.next();
	                    	String counterKey = (String) en.getKey();
	                    	Integer counterValue = (Integer) en.getValue();	                    	
	                    	// Each saved dependent counter is written back to the counter of that
	                    	// naming config and key, created when the import left none.
	                    	ID2NamingCounter namingCounter = D2NamingCounter.getInstance(session, naming, counterKey);
	                        namingCounter.setCounter(counterValue);
	                        namingCounter.save();	                    	
	                    }		                        	                        	                        
	                }                    
			    }				    
				catch (C6ObjectNotFoundByNameException e2)
				{
					// A missing config only skips its own counters; the loop goes on with the next
					// name.
					LOG.debug("Impossible to import the counter of the config {} . The object doesn't exist.",objectName);
				}
	        }
		}        
 		
        if (keepMailServer && mailconfigValues!=null)
        {
        	LOG.debug(" - Mail Server Configuration recovery ");
            ID2MailConfig mailConfig = D2MailConfig.getInstance( session );
            Iterator<String> keysIterator = mailconfigValues.keySet().iterator();
            while(keysIterator.hasNext()){
                String key = keysIterator.next();
                String value = mailconfigValues.get(key);
                // The type is read from the current mail config, so a saved "false" for a boolean
                // attribute is set back as false.
                if(mailConfig.getType().getTypeAttrDataType(key) == IDfType.DF_BOOLEAN)
                    mailConfig.setBoolean( key, Boolean.parseBoolean(value));
                else
                    mailConfig.setString( key, value);
            }
            mailConfig.save();	        	
        }
        if (keepUrlCache && urlsList!=null)
        {
        	LOG.debug(" - Cache URLs backup ");
            // The saved URL list replaces whatever list the import left, and the object is saved
            // at once.
            ID2Options d2Options = D2Options.getInstance(session);
			d2Options.setClientURLS( urlsList );
			d2Options.save();	        	
        }			
        
     	// The refresh is started after every restore, with the single argument -all set to TRUE,
     	// so it runs on the restored values.
     	Map arguments = new HashMap(); 
    	arguments.put("-all", Boolean.TRUE);
        D2Method.start(session, D2RefreshCacheMethod.class, arguments);
       
        if (report!=null)
        {
            File src = report.getFile();
            // Places the copy beside the zip: for /data/cfg/export.zip and a report file named
            // errors, the copy is /data/cfg/errors.
            File dest = new File(zipFile.getAbsoluteFile().getParent()+"/"+src.getName());
            FileUtils.copyFile(src,dest);
            LOG.info("Errors file created : {}.", dest.getPath());
        }
        else
        {
            LOG.info("No file errors.");
        }
    }        
	
	private HashMap<String,HashSet> getModulesList()
	{	    	
		// Example: -d2_workflow_config "wf 1|wf 2" gives d2_workflow_config mapped to {wf 1, wf
		// 2}; a name repeated in one value collapses in the set.
		HashMap<String,HashSet> modulesMap = new HashMap<String,HashSet>();
		Iterator<Map.Entry<String, String>> iterator = argumentParser.iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			// Only arguments outside the known option list become module types, so a new option
			// must join that list or it will be read as a module.
			if (!allParameters.contains(key))
			{
				if (key.startsWith("-"))
				{
					// Strips one leading dash so the key is the bare module type, e.g.
					// -d2_documentset becomes d2_documentset.
					key = (String) key.subSequence(1, key.length());
				}
				String modulesStr = entry.getValue();
				List modulesLst = StringUtil.split(modulesStr,SEPARATOR);				
				modulesMap.put(key, new HashSet(modulesLst));
			}
		}
		return modulesMap;
	}

}
