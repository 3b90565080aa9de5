/*
 * Imports documents in bulk from one or more folders, given as a list split on the platform path
 * separator, by pairing each content file with an XML metadata file and creating a repository
 * document from each pair. filterPathList keys each pair as "pathIndex#fileName", and execute
 * turns the index back into a folder from the same pathList, so that list must reach both calls
 * unchanged and in the same order. A metadata file with no content file gets a synthetic
 * no_content_ key and is imported without content. Each created object may run its lifecycle start
 * actions and is queued with D2cMassCreateQueue. Its files are then renamed into a done folder
 * with a timestamp.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.create.ID2CreateConfig;
import com.emc.d2.api.config.create.ID2CreateValueConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleReturn;
import com.emc.d2.api.config.modules.massupdate.D2cMassCreateQueue;
import com.emc.d2.api.exceptions.D2UniquenessCheckFailureException;
import com.emc.d2.api.utils.D2PropertyUtil;
import com.emc.d2.api.utils.D2Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Batch to read the XML files in a folder, process them to create and import new documents and move the xml files after import into a done folder.
 * 
 */
public final class D2ImportMassCreateMethod implements ID2Method 
{
	public static Logger LOG = C6Logger.getAPILogger(D2ImportMassCreateMethod.class.getName());
	public static final String ARG_FOLDER = "-folder";
	public static final String ARG_IMPORTED_FILE_FOLDER = "-imported_file_folder";
	public static final String ARG_CREATE_CONFIG = "-createconfig";
	public static final String ARGS = "-args";
	public static final String SEPARATOR = ",";
	
	private static final String ARG_NAMING_CREATE = "-naming";
	private static final String ARG_UNIQUENESS_CHECK = "-unicity";
		
	private static final String NO_CONTENT = "no_content_";
	private static final String XML = ".xml";
	private static final String XML_META = "-meta.xml";
	private static final String DIESE = "#";
	
	/**
	 * Table from file extension to repository format name. It is loaded from the repository by the
	 * first execute and kept in this static field for every later run in the same class loader.
	 * getContentType returns null while the table is null or empty.
	 */
	private static Map formatMap = null;

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception 
	{		
		StopWatch watch = new StopWatch(true);
		LOG.info("==== START IMPORT CREATION MASSIVE ==========================================================");
		
		String pathFolder = null;
		String importedFileFolder = null;
		String createConfigName = null;
		String args = null;
		boolean isNamingCreateEnable;
		boolean isUniquenessCheckEnable;	
			
		// A job supplies its arguments through DfJobEx, and without a job the command-line parser
		// is used. Either way -naming and -unicity default to true, and the string arguments
		// default to null.
		if(job != null)
		{			
			pathFolder = DfJobEx.getJobArgumentString(job, ARG_FOLDER, null);
			importedFileFolder = DfJobEx.getJobArgumentString(job, ARG_IMPORTED_FILE_FOLDER, null);
			createConfigName = DfJobEx.getJobArgumentString(job, ARG_CREATE_CONFIG, null);
			args = DfJobEx.getJobArgumentString(job, ARGS, null);	
			isNamingCreateEnable = DfJobEx.getJobArgumentBoolean(job, ARG_NAMING_CREATE, true);
			isUniquenessCheckEnable = DfJobEx.getJobArgumentBoolean(job, ARG_UNIQUENESS_CHECK, true);
		}
		else
		{
			pathFolder = argumentParser.getStringArgument(ARG_FOLDER, null);
			importedFileFolder = argumentParser.getStringArgument(ARG_IMPORTED_FILE_FOLDER, null);
			createConfigName = argumentParser.getStringArgument(ARG_CREATE_CONFIG, null);
			args = argumentParser.getStringArgument(ARGS, null);		
			isNamingCreateEnable = argumentParser.getBooleanArgument(ARG_NAMING_CREATE, true);
			isUniquenessCheckEnable = argumentParser.getBooleanArgument(ARG_UNIQUENESS_CHECK, true);
		}
					
		//Create path list
		List<String> pathList = StringUtil.split(pathFolder, File.pathSeparator);
		
		//Create file data list
		Map fileMetaMap = filterPathList(pathList);
				
		//Create list of parameters, for use in D2 Object Names, or Dynamic folder paths
		List<String> argsCreateConfig = null;
		// -args is split on commas, so "A,B" becomes the params [A, B] that are handed to the
		// create configuration. It stays null when the argument is absent.
		if(args != null) {
			argsCreateConfig = StringUtil.split(args, SEPARATOR);
		}
				
		LOG.info("PATHS : {}", pathList);
		LOG.info("FILENAME AND METAFILE : {}", fileMetaMap);
	
		execute(session, pathList, fileMetaMap, importedFileFolder, createConfigName, argsCreateConfig, isNamingCreateEnable, isUniquenessCheckEnable);
		
		LOG.info("==== END IMPORT CREATION MASSIVE (Job done in {}) ===================================", watch);
		// No result bean is returned. Per-file failures only show up in the log.
		return null;
	}
	
	/**
	 * Pairs the files found in the given folders with their XML metadata files.
	 * Keys are encoded as "pathIndex#fileName", values are the metadata file names.
	 */
	private Map filterPathList(List pathList) 
	{
		Map fileMetaMap = new HashMap();
		List resultAllFilenames = new ArrayList();
		
		if (pathList != null) 
		{
			for (int i = 0; i < pathList.size(); i++) 
			{
				String folderPath = (String) pathList.get(i);
				File folder = new File(folderPath);
				File[] files = folder.listFiles();
				// listFiles returns null when the path is missing or is not a readable directory,
				// so such a folder adds nothing. Subdirectories below are skipped and never
				// descended into.
				if (files != null) {
					for (int j = 0; j < files.length; j++) {
						File file = files[j];
				        if (!file.isDirectory()) {
				        	String fileName = file.getName();
				        	//Encode index of the path and the file name
				        	resultAllFilenames.add(i+DIESE+fileName);
				        }
					}
				} 
			}
			
			//Clone resultAllFilenames for manipulation
			List resultAllFilenamesClone = new ArrayList(resultAllFilenames);
			
			//Generate list for file content + file metadata pairs
			for (int i = 0; i < resultAllFilenames.size(); i++) 
			{
				// Iterates the original list but removes matches from the clone, so a file or
				// metadata file that has been paired once is not left over for the metadata-only
				// pass below.
				String fileNameEncoded = (String) resultAllFilenames.get(i);
				
				// The first '#' is always the one added after the numeric index, so file names
				// that contain '#' still split correctly.
				int dieseIndex = fileNameEncoded.indexOf(DIESE);
				String filepathNumber = fileNameEncoded.substring(0, dieseIndex);
				String fileName = fileNameEncoded.substring(dieseIndex + 1);
				
			    // A name with no ".xml" anywhere in it, ignoring case, counts as content. Its
			    // metadata name replaces the last extension with ".xml", so "report.pdf" in folder
			    // 1 looks for "1#report.xml" and "README" looks for "README.xml".
			    if(fileName.toLowerCase().indexOf(XML) == -1)
			    {
			    	String pathXmlProperties = (fileName.lastIndexOf('.') == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'))) + XML;
			    	String pathXmlPropertiesEncoded = filepathNumber+DIESE+pathXmlProperties;
			    	if (resultAllFilenamesClone.contains(pathXmlPropertiesEncoded)) 
				    {
				    	fileMetaMap.put(fileNameEncoded, pathXmlProperties);
				    	resultAllFilenamesClone.remove(fileNameEncoded);
				    	resultAllFilenamesClone.remove(pathXmlPropertiesEncoded);
				    }
			    }
			    else if (fileName.toLowerCase().indexOf(XML_META) == -1)
			    {
			    	//this is an XML content file, so see if its metadata file exists
			    	String pathXmlProperties = fileName.substring(0, fileName.lastIndexOf('.')) + XML_META;
			    	// A ".xml" file that is not itself "-meta.xml" is content, and "data.xml"
			    	// looks for "data-meta.xml" in the same folder.
			    	String pathXmlPropertiesEncoded = filepathNumber+DIESE+pathXmlProperties;
			    	if (resultAllFilenamesClone.contains(pathXmlPropertiesEncoded)) 
				    {
				    	fileMetaMap.put(fileNameEncoded, pathXmlProperties);
				    	resultAllFilenamesClone.remove(fileNameEncoded);
				    	resultAllFilenamesClone.remove(pathXmlPropertiesEncoded);
				    }
			    }	
			}
			
			//Generate list for only metadata documents (no file content)
			for (int i = 0; i < resultAllFilenamesClone.size(); i++) 
			{
				// Only entries left unpaired in the clone reach this point.
				String fileName = (String) resultAllFilenamesClone.get(i);
				
				int dieseIndex = fileName.indexOf(DIESE);
				String filepathNumber = fileName.substring(0, dieseIndex);
				
				fileName = fileName.substring(dieseIndex + 1);
			    // Only leftover "-meta.xml" files become entries. Unpaired content files and
			    // leftover plain ".xml" files get no map entry and are not imported or moved.
			    if (fileName.toLowerCase().indexOf(XML_META) != -1) 
			    {
			    	//this is an XML metadata file on its own, so handle this without a content file
			    	String noContentFileName = filepathNumber + DIESE + NO_CONTENT + i;
			    	// The counter i is unique across the whole clone, so a key such as
			    	// "0#no_content_3" cannot collide with another metadata-only entry.
			    	fileMetaMap.put(noContentFileName, fileName);
			    }	
			}
		}
		// A HashMap, so execute visits the entries in no defined order.
		return fileMetaMap;
	}

	/**
	 * Imports each map entry, reading its metadata XML as properties and creating the object
	 * through the create configuration. The files of an entry are moved only when an object was
	 * created.
	 */
	@SuppressWarnings("unchecked")
	private static void execute(IDfSession session, List pathList, Map fileMetaMap, String importedFileFolder, String createConfigName, List params, boolean isNamingCreateEnable, boolean isUniquenessCheckEnable) throws Exception
	{
		if(formatMap == null)
		{
			formatMap = D2Util.getFormats(session);
		}
				
		ID2CreateConfig createConfig = null;
		if(createConfigName != null)
		{
			try {
			    // An unknown configuration name ends the whole run before any file is read or
			    // moved.
			    createConfig = D2CreateConfig.getInstanceByName(session, createConfigName);
			}
			catch(C6ObjectNotFoundByNameException e) {
				LOG.info("==== Create Matrix '{}' does not match any configuration element, Import cannot continue", createConfigName);
				LOG.info(e.getMessage());
			    return;
			}		
		}
	

		if(fileMetaMap != null && !fileMetaMap.isEmpty())
		{
			Iterator it = fileMetaMap.entrySet().iterator();
			int index;
		
		    while(it.hasNext())
		    {
		        Map.Entry e = (Map.Entry)it.next();
		        String fileNameEncoded = (String)e.getKey();
		        String xmlProperties = (String)e.getValue();
		        		        
	            int dieseIndex = fileNameEncoded.indexOf(DIESE); 
				String filepathNumber = fileNameEncoded.substring(0, dieseIndex);
	            String fileName = fileNameEncoded.substring(dieseIndex + 1);
		        
	            index = 0;
	            try
	            {
	            	// filterPathList always writes a numeric prefix. A key that fails to parse is
	            	// skipped and its files stay in place.
	            	index = Integer.parseInt(filepathNumber);
	            }
	            catch (NumberFormatException nfe)
	            {
	            	LOG.error("Problem parsing Path Index '{}' from the key '{}'", filepathNumber, fileNameEncoded);
	            	continue;
	            }	            
		        
				String folderPath = (String) pathList.get(index);
				File folder = new File(folderPath);

				File file = null;
				File importXmlProperties = new File(folder.getPath()+File.separator+xmlProperties);
				boolean noContent = false;				
				// The check is a substring match, so any entry whose name contains "no_content_"
				// is handled as metadata-only with file left null.
				if(fileName.indexOf(NO_CONTENT) != -1)
				{
					noContent = true;
				}
				else
				{
					file = new File(folder.getPath()+File.separator+fileName);
				}

				boolean success = true;
				IDfSysObject sysObject = null;
				
				try
				{
					// A failure to load or parse the XML falls into the catch below, which marks
					// the entry failed and leaves its files in place.
					XmlNode xmlConfig = XmlUtil.loadFromFile(importXmlProperties).getRootXmlNode();
					Map propertiesXmlValues = D2PropertyUtil.extractXmlProperties(xmlConfig);
					LOG.debug("RELATED PROPERTIES : {}", propertiesXmlValues);
										
					String formatName = null;
					if(file != null)
					{
						formatName = getContentType(file);
					}
				
					if(noContent)
					{
						LOG.info("==== Import is running, without content file, only meta '{}', with auto-naming create mode={} and uniqueness check={}.", xmlProperties, Boolean.toString(isNamingCreateEnable), Boolean.toString(isUniquenessCheckEnable));
					}
					else
					{
						LOG.info("==== Import is running with content file '{}' with auto-naming create mode={} and uniqueness check={}.", fileName, Boolean.toString(isNamingCreateEnable), Boolean.toString(isUniquenessCheckEnable));
					}
					
					// With neither a create configuration nor r_object_type there is only a
					// warning. sysObject stays null, so the entry counts as failed below.
					if (createConfig == null && !propertiesXmlValues.containsKey(DfDocbaseConstants.R_OBJECT_TYPE))
					{
						LOG.warn("Import requires either {} argument value, either {} to be present among the XML properties.", ARG_CREATE_CONFIG, DfDocbaseConstants.R_OBJECT_TYPE);
					}
					else
					{
						sysObject = D2CreateConfig.importNewDocument(session, createConfig, params, null, propertiesXmlValues, file, formatName, isNamingCreateEnable, isUniquenessCheckEnable);
					}
					
					// Lifecycle actions need a create configuration, because the value
					// configuration, selected by params, is what names the lifecycle.
					if(sysObject != null && createConfig != null)
					{
						try
						{
							ID2CreateValueConfig valueConfig = createConfig.getCreateValueConfig(params);
							String lifecycleName = valueConfig.getLifecycle();
							if(lifecycleName != null && lifecycleName.length() > 0)
							{
							    ID2LifecycleConfig d2Lifecycle = D2LifecycleConfig.getInstanceByName(session, lifecycleName);
								if (d2Lifecycle != null) 
								{
									//If execute actions on start is set on the lifecycle, then execute the start state actions
									if (d2Lifecycle.getExecuteActionsOnStart()) {
										LOG.info("==== D2Lifecycle actions execution on '{}' .", sysObject.getObjectId());
										// fetch(null) reloads the object from the repository:
										// before the actions so they work on the stored state
										// after import, and after them so later steps see their
										// changes.
										sysObject.fetch(null);
										ID2LifecycleReturn d2Return = d2Lifecycle.executeActions(sysObject, d2Lifecycle.getStartStateName(), "start", null);
										sysObject.fetch(null);
										// A failed action result is only logged, and the import
										// still counts as successful.
										if (d2Return != null && d2Return.isFailed()) 
										{
											LOG.error("{}", d2Return.getError());
										}
									}
								}
							}
				    	} 
						catch(DfException elc) 
				    	{
			    	    	// A DfException in the lifecycle step is logged as a warning and does
			    	    	// not fail the import.
			    	    	LOG.warn("{}", elc.getMessage());
						}
					}
					
					if(sysObject != null)
				    {
					    D2cMassCreateQueue.addCreation(session, sysObject.getObjectId());
				    }
				} 
				catch (Exception ex) 
				{
					success = false;
					// With -unicity on, uniqueness failures are expected and logged as warnings.
					// Every other exception is logged as an error.
					if(isUniquenessCheckEnable == true && ex instanceof D2UniquenessCheckFailureException)
					{
						LOG.warn("{}", ((D2UniquenessCheckFailureException) ex).getMessage());
					}
					else
					{	
						LOG.error("{}", ex);
					}
				}
				
				// This covers the missing-type case above, where no exception was thrown but
				// nothing was created.
				if(sysObject == null)
				{
					success = false;
				}
				
				if (success == true) 
				{
					LOG.info("==== File '{}' has been imported.", fileName);
					String targetFolder = importedFileFolder;
					if(targetFolder == null)
					{
						// The default is the imported_files subfolder of the entry's own folder.
						targetFolder = folderPath+File.separatorChar+"imported_files";
					}
					//Content file only exists when the import is not metadata-only
					if(file != null) 
					{
						moveImportedFile(targetFolder, file);
					}
					//XML meta file moved in all cases, when file exists or not.
					moveImportedFile(targetFolder, importXmlProperties);
				} 
				else
				{
					// Failed entries keep both files in the source folder, so a later run scanning
					// that folder tries them again.
					LOG.warn("==== File '{}' could not be imported.", fileName);
				}
		    }
		}
		else
		{
			LOG.info("==== Nothing to import!");
		}
	}
	
	
	
	/**
	 * Returns the repository format for a content file's extension. The result is null when the
	 * path is not a regular file, the table is empty or not loaded, or the extension has no entry.
	 */
	private static String getContentType(File file)  
	{
		String formatName = null;
		if (file.isFile() && formatMap != null && !formatMap.isEmpty())
		{
			String fileName = file.getName();
			// The text after the last dot, lower-cased like the table keys, so "a.PDF" looks up
			// "pdf". A name with no dot uses the whole name.
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			formatName =  (String)formatMap.get(extension);
		}
		return formatName;
	}
	
	
	/**
	 * Moves "report.pdf" to "report_<yyyy-MM-dd_HH-mm>.pdf" inside the target folder. Two files
	 * with the same name moved within the same minute get a numbered suffix. renameTo is
	 * platform-dependent, and a failed move is only logged, leaving the file where it was.
	 */
	private static void moveImportedFile(String importedFileFolder, File file)  
	{		
		File dir = new File(importedFileFolder);
		if(!dir.exists())
		{
			// If the folder cannot be created, the renameTo below fails and the failure is only
			// logged.
			dir.mkdirs();
		}
		
		Date date = new Date();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
		String fileName = file.getName();
		// With no dot, the stamp is appended at the end, so "README" becomes "README_<stamp>" with
		// an empty extension.
		int dotIndex = fileName.lastIndexOf('.') == -1 ? fileName.length() : fileName.lastIndexOf('.');
		String moveFileName = fileName.substring(0, dotIndex);
		String extension = fileName.substring(dotIndex, fileName.length());
		moveFileName += "_" + format.format(date);
		File target = new File(dir, moveFileName + extension);
		// If "report_<stamp>.pdf" already exists, the names "report_<stamp>_1.pdf",
		// "report_<stamp>_2.pdf" and so on are tried until one is free.
		for (int n = 1; target.exists(); n++)
		{
			target = new File(dir, moveFileName + "_" + n + extension);
		}
		moveFileName = target.getName();
		
		if (!file.renameTo(target)) 
		{
			LOG.info("==== File '{}' could not be moved into folder '{}'.", fileName, importedFileFolder);
		} 
		else
		{
			// The logged path always uses a backslash, whatever the platform separator is.
			LOG.info("==== File '{}' has been moved into folder '{}\\{}'.", fileName, importedFileFolder, moveFileName);
		}
	}
	
	 
	/**
	 * Main method for the D2ImportMassCreateMethod batch.
	 * @param args The arguments for calling 
	 * @throws Throwable in case of exception
	 */
	public static void main(String args[]) throws Throwable
	{	
		ArgumentParser argumentParser = new ArgumentParser(args);
    	D2Method.main(argumentParser);
	}
}
