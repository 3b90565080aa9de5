/*
 * Imports taxonomy files from each folder in the comma-separated -folder job argument. Each file
 * feeds a taxonomy named after the file minus its last extension, and the taxonomy is created and
 * saved when none by that name exists. The extension chooses Excel (xls), CSV (split on the first
 * character of -separator, default ';') or XML import, and any other extension counts as a
 * failure. Whatever the outcome, a D2RefreshCacheMethod run is started for the taxonomy. The file
 * is then renamed with a timestamp to the minute and moved into the imported folder.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.ID2Taxonomy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Import Taxonomy Object in Excel, CSV or XML in a directory.
 * 
 * After each file the D2RefreshCacheMethod is started for the taxonomy and the file is moved into an imported folder.
 * 
 */
public final class D2ImportTaxonomyMethod implements ID2Method 
{
	private static final Logger LOG = C6Logger.getAPILogger(D2ImportTaxonomyMethod.class.getName());
	public static final String ARG_FOLDER = "-folder";
	public static final String ARG_SEPARATOR = "-separator";
	public static final String ARG_IMPORTED_FILE_FOLDER = "-imported_file_folder";

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception 
	{
		// Without a job, nothing is read or imported and the method just returns null.
		if(job != null)
		{
			StopWatch watch = new StopWatch(true);
			LOG.info("==== START IMPORT TAXO ==========================================================");
			
			String pathFolder = DfJobEx.getJobArgumentString(job, ARG_FOLDER, null);		
			String separator = DfJobEx.getJobArgumentString(job, ARG_SEPARATOR, ";");
			String importedFileFolder = DfJobEx.getJobArgumentString(job, ARG_IMPORTED_FILE_FOLDER, null);
										
			List pathList = StringUtil.split(pathFolder, ',');
			
			LOG.info("PATHS : {}", pathList);
			
			// Only the first character is used, so a -separator of "||" splits on '|'. An empty
			// value would fail at charAt(0).
			execute(session, pathList, importedFileFolder, separator.charAt(0));
			
			LOG.info("==== END (Job done in {}) ==============================================================", watch);
		}
		return null;
	}
	
	private static void execute(IDfSession session, List pathList, String importedFileFolder, char separatorChar) throws Exception
	{
		for (int i = 0; i < pathList.size(); i++) 
		{
			String folderPath = (String)pathList.get(i);
			File folder = new File(folderPath);
			File[] files = folder.listFiles();
			if (files != null) 
			{
				for (int j = 0; j < files.length; j++) 
				{
					File file = files[j];
					if (!file.isDirectory()) 
					{
						String fileName = file.getName();
						int pointIndex = fileName.lastIndexOf('.');
						// With no dot, lastIndexOf returns -1, so the whole name becomes the
						// extension: "colors" matches no import type and counts as failed.
						String extension = fileName.substring(pointIndex+1);
						String taxonomyName = null;
						int iIndex = fileName.lastIndexOf('.');
						
						if(iIndex == -1)
						{
							taxonomyName = fileName;
						}
						else
						{
							taxonomyName = fileName.substring(0, iIndex);
						}
						
						ID2Taxonomy taxonomy = null;
						try 
						{
							// The lookup or creation runs before the extension check, so even an
							// unsupported file gets an empty taxonomy named after it. Exceptions
							// other than not-found end the whole run.
							taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);
						} 
						catch (C6ObjectNotFoundByNameException e) 
						{
							taxonomy = D2Taxonomy.newObject(session, taxonomyName);
							taxonomy.save();
						}
									
						boolean success = true;
						try 
						{
							if (extension.equalsIgnoreCase("xls")) 
							{
								taxonomy.importExcel(file);
							} 
							else if (extension.equalsIgnoreCase("csv")) 
							{
								taxonomy.importCsv(file, separatorChar);
							} 
							else if (extension.equalsIgnoreCase("xml")) 
							{
								taxonomy.importXml(file, true);
							} 
							else 
							{
								success = false;
							}
						} 
						catch (Exception e) 
						{
							success = false;
							// For a DfException only its message is logged. Other exceptions are
							// logged with the file name and stack trace.
							if (e instanceof DfException) 
							{
								LOG.info(e.getMessage());
							} 
							else 
							{
								LOG.info("==== Error while importing file '{}'.", fileName, e);
							}
						}
						
						LOG.info("==== Start D2RefreshCacheMethod...");
						Map<String, Object> arguments = new HashMap<String, Object>();	
						arguments.put("-taxonomy", taxonomy.getObjectName());		    			   
						// The refresh starts even when the import failed or the extension was not
						// supported.
						D2Method.start(session, D2RefreshCacheMethod.class, arguments);
						
						if (success == true) 
						{
							LOG.info("==== File '{}' has been imported.", fileName);
						} 
						else 
						{
							LOG.info("==== File '{}' could not be fully imported.", fileName);
						}
						
						//Move imported file out
						String targetFolder = importedFileFolder;
						if(targetFolder == null)
						{
							// The default is the imported_files folder inside the folder the
							// file came from.
							targetFolder = folderPath+File.separatorChar+"imported_files";
						}
						File dir = new File(targetFolder);
						dir.mkdirs();

						Date date = new Date();
						// The stamp contains a space, so "colors.csv" becomes "colors_<yyyy-MM-dd
						// HH-mm>.csv".
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm");
						String tmpFileName = file.getName();
						String moveFileName = iIndex == -1 ? tmpFileName : tmpFileName.substring(0,iIndex);
						moveFileName = moveFileName + "_" + format.format(date) + (iIndex == -1 ? "" : tmpFileName.substring(iIndex, tmpFileName.length())); 
						// Nothing checks whether the target name exists. When renameTo fails, the
						// file stays in the source folder and is imported again by the next run.
						if (!file.renameTo(new File(dir, moveFileName))) 
						{
							LOG.info("==== File '{}' could not be moved into folder '{}' after import.", fileName, targetFolder);
						} 
						else 
						{
							LOG.info("==== File '{}' has been moved into folder '{}\\{}'.", new Object[]{fileName, targetFolder, moveFileName});			
						}
					}
				}
			} 
			else 
			{
				// listFiles returned null, so the path is missing or is not a readable directory.
				LOG.info("==== Folder '{}' is unavailable", pathList.get(i));
			}
		}
	}
}
