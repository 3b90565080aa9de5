/*
 * Imports dictionaries from files found in one or more server folders, driven by the arguments of
 * a job. Each plain file names its dictionary by the part before the last dot, and its extension
 * (xls, csv or xml) picks the import. The dictionary is fetched, or created and saved if it does
 * not exist. After each import the file is moved to an archive folder with a timestamp, a cache
 * refresh method is started for that dictionary, and, if asked, a docbase update is requested.
 */
package com.emc.d2.api.methods;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfJobEx;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.ID2Dictionary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class D2ImportDictionaryMethod implements ID2Method {

    private static final Logger LOG = C6Logger.getAPILogger(D2ImportDictionaryMethod.class.getName());

    public static final String ARG_FOLDER = "-folder";
    public static final String ARG_IMPORTED_FILE_FOLDER = "-imported_file_folder";
    public static final String ARG_SEPARATOR = "-separator";
    public static final String ARG_OVERWRITE = "-overwrite";
    public static final String ARG_SORTED = "-sorted";
    public static final String ARG_UPDATE = "-update";

    /**
     * Executes method - imports dictionaries from the files of the configured folders.
     */
    @Override
    public D2methodBean execute(IDfSession session, IDfSysObject job,  Locale locale, ArgumentParser argumentParser) throws Exception {
        // Only a job supplies the arguments, so without a job nothing is imported and null is
        // returned.
        if (job != null)
        {
            StopWatch stopWatch = new StopWatch(true);
            LOG.info("==== START IMPORT DICO ==========================================================");
            String pathFolder = DfJobEx.getJobArgumentString(job, ARG_FOLDER, null);
            String importedFileFolder = DfJobEx.getJobArgumentString(job, ARG_IMPORTED_FILE_FOLDER, null);
            String separator = DfJobEx.getJobArgumentString(job, ARG_SEPARATOR, ";");
            boolean bOverWrite = DfJobEx.getJobArgumentBoolean(job, ARG_OVERWRITE, false);
            boolean bUpdate = DfJobEx.getJobArgumentBoolean(job, ARG_UPDATE, false);
            boolean bSorted = DfJobEx.getJobArgumentBoolean(job, ARG_SORTED, false);

            List pathList = StringUtil.split(pathFolder, ',');
            LOG.info("PATHS : {}",pathList);
            // Only the first character of the separator is passed on; the default ";" gives ';'.
            execute(session, pathList, importedFileFolder, separator.charAt(0), bOverWrite, bUpdate, bSorted);
            LOG.info("==== END IMPORT DICO (Job done in {}) ===================================", stopWatch);
        }
        return null;
    }

    /**
     * Works through the folders one after another. Each file is handled on its own: an import
     * error is logged and the loop goes on to the next file.
     */
    private static void execute(
            IDfSession session,
            List pathList,
            String importedFileFolder,
            char separatorChar,
            boolean bOverWrite,
            boolean bUpdate,
            boolean bSorted)
            throws Exception {

        for (int i = 0; i < pathList.size(); i++)
        {
            String folderPath = (String) pathList.get(i);
            File folder = new File(folderPath);
            // listFiles gives null when the path is not a readable directory, which leads to the
            // "unavailable" log below.
            File[] files = folder.listFiles();

            if (files != null)
            {
                for (int j = 0; j < files.length; j++)
                {
                    File file = files[j];
                    if (!file.isDirectory()) {
                        String fileName = file.getName();

                        // Get the ext.
                        int iIndex = fileName.lastIndexOf('.');
                        // "countries.csv" gives extension "csv" and dictionary "countries";
                        // "a.b.xls" gives "xls" and "a.b". A name without a dot becomes its own
                        // extension, so it is not imported.
                        String extension = fileName.substring(iIndex + 1);
                        iIndex = fileName.lastIndexOf('.');
                        String dicoName = fileName;
                        if (iIndex != -1)
                        {
                            dicoName = fileName.substring(0, iIndex);
                        }
                        ID2Dictionary dictionary = null;
                        try
                        {
                            // The dictionary is looked up by the file's base name. Only the
                            // not-found exception leads to creation; any other error ends the
                            // whole method.
                            dictionary = D2Dictionary.getInstanceByName(session, dicoName);
                        }
                        catch (C6ObjectNotFoundByNameException c6onf)
                        {
                            // A new dictionary is saved before the import so that it exists even
                            // if the import then fails.
                            dictionary = D2Dictionary.newObject(session, dicoName);
                            dictionary.save();
                        }

                        dictionary.setAudit(false);
                        // The values keep the order of the file unless the job asks for sorted
                        // dictionaries.
                        dictionary.setManualOrder(!bSorted);

                        boolean bSuccess = true;

                        try
                        {
                            if (extension.equalsIgnoreCase("xls"))
                            {
                                // The overwrite flag from the job is passed to all three import
                                // formats.
                                dictionary.importExcel(file, bOverWrite);
                            }
                            else if (extension.equalsIgnoreCase("csv"))
                            {
                                dictionary.importCsv(file, separatorChar, bOverWrite);
                            }
                            else if (extension.equalsIgnoreCase("xml"))
                            {
                                dictionary.importXml(file, true, bOverWrite);
                            }
                            else
                            {
                                // A file with any other extension is reported as not fully
                                // imported, but it is still moved, and the cache refresh still
                                // starts.
                                bSuccess = false;
                            }
                        }
                        catch (Exception e)
                        {
                            bSuccess = false;
                            LOG.info("==== Error while importing file '{}'.", fileName, e);
                        }

                        if (bSuccess)
                        {
                            LOG.info("==== File '{}' has been imported.", fileName);
                        }
                        else
                        {
                            LOG.info("==== File '{}' could not be fully imported.", fileName);
                        }

                        // Without -imported_file_folder, files go to an "imported_files" subfolder
                        // of the folder they were read from.
                        String targetFolder = importedFileFolder;
                        if (targetFolder == null)
                            targetFolder = folderPath + File.separatorChar + "imported_files";
                        File dir = new File(targetFolder);
                        // mkdirs has no effect when the folder already exists.
                        dir.mkdirs();
                        Date date = new Date();
                        SimpleDateFormat simpleformat =  new SimpleDateFormat ("yyyy-MM-dd HH-mm");

                        String tmpFileName = file.getName();
                        int iDotIndex = tmpFileName.lastIndexOf('.');
                        String moveFileName;
                        if (iDotIndex != -1)
                        {
                            moveFileName = tmpFileName.substring(0, iDotIndex);
                            // The timestamp goes before the extension: "countries.csv" becomes
                            // "countries_<yyyy-MM-dd HH-mm>.csv".
                            moveFileName += "_"+simpleformat.format(date)+tmpFileName.substring(iDotIndex, tmpFileName.length());
                        }
                        else
                        {
                            // file without extension
                            moveFileName = tmpFileName + "_" + simpleformat.format(date);
                        }

                        // A failed move is only logged. The file stays in the source folder and is
                        // read again on the next run.
                        if (!file.renameTo(new File(dir, moveFileName)))
                        {
                            LOG.info("==== File '{}' could not be moved into folder '{}' after import.", fileName, targetFolder);
                        }
                        else
                        {
                            LOG.info("==== File '{}' has been moved into folder '{}\\{}'.", fileName, targetFolder, moveFileName);
                        }

                        LOG.info("==== Start D2RefreshCacheMethod...");
                        Map<String, Object> methodArguments = new HashMap<String, Object>();
                        methodArguments.put("-dictionary", dictionary.getObjectName());
                        // The refresh is started for every file handled, whatever the import
                        // result, using the dictionary's object name.
                        D2Method.start(session, D2RefreshCacheMethod.class, methodArguments);

                        if (bUpdate) {
                        	// The update is requested by the base name of the file, not by the
                        	// dictionary's object name.
                        	D2DocbaseUpdateMethod.requestDocbaseUpdate(session, dicoName, "d2_dictionary_update",false);
                        }
                    }
                }
            }
            else
            {
                // An unavailable folder is skipped, and the other folders are still processed.
                LOG.info("==== Folder '{}' is unavailable", pathList.get(i));
            }
        }
    }

}
