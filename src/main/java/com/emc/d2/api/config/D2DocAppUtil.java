package com.emc.d2.api.config;

import com.documentum.ApplicationInstall.DfAppInstaller;
import com.documentum.ApplicationManager.DfAppUtils;
import com.documentum.ApplicationManager.IDfApplication;
import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;

/**
 * Utility class for the DocApp management on Documentum repository
 * Encapsulate the DocApp export & import feature for D2 API
 */
public class D2DocAppUtil {
  private static final Logger LOG = C6Logger.getAPILogger(D2DocAppUtil.class.getName());

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private D2DocAppUtil(){
    //No init because private
  }

  /**
   * Get the light XML representation of the exported docApps.<br>
   * This light XML is composed of only the names of the docApp found in the repository, excluding
   * the C6 official DocApp
   *
   * @param session
   * @return XmlNode
   * @throws DfException
   * @throws NoClassDefFoundError
   */
  public static XmlNode getLightXmlExport(IDfSession session) throws DfException, NoClassDefFoundError {

    XmlNode result = new XmlNodeImpl();
    // Sorting on the upper-cased name gives a case-insensitive order; only object_name is read
    // back.
    String dql = "select upper(object_name), object_name"
        + " from dm_application"
        + " where copyright_string <> 'C6'"
        + " order by 1";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql);
      col = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (col.next()) {
        // Each DocApp becomes a child element that carries only its name, under the OBJECT_NAME
        // attribute key.
        XmlNode node = new XmlNodeImpl("docapp");
        node.setAttribute(DfDocbaseConstants.OBJECT_NAME, col.getString(DfDocbaseConstants.OBJECT_NAME));
        result.appendXmlNode(node);
      }
    } finally {
      if (col != null) {
        col.close();
      }
    }
    return result;
  }

  /**
   *Get the files in the export Zip Export for the docApps
   *
   * @param session
   * @param out
   * @param docAppList DocApp names asked for Auto Export from Administrator, possible null list of docApp names asked for export
   * @throws DfException
   * @throws IOException
   */
  public static void addDocAppsInZip(IDfSession session, ArchiveOutputStream out, List<String> docAppList)
      throws DfException, IOException {

    IDfQuery query = new DfQuery();
    IDfCollection col = null;

    try {

      //exclude C6 official DocApp
      String dql = "select upper(object_name), object_name"
          + " from dm_application"
          + " where copyright_string <> 'C6'"
          + " order by 1";
      query.setDQL(dql.toString());

      col = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (col.next()) {
        String docAppName = col.getString(DfDocbaseConstants.OBJECT_NAME);

        //Auto Export DocApp : !null list of docapp names asked for export
        if (docAppList == null || docAppList.contains(docAppName)) {
          File tempFolder = new File(FileUtil.getTempPath(), docAppName);
          boolean isCreated = false;
          // A missing-class error from the creation helper is swallowed here, leaving isCreated
          // false, so the DocApp is skipped but its temporary folders are still deleted.
          try {
            isCreated = createDocApp(session, docAppName, tempFolder);
          } catch (NoClassDefFoundError nce) {
            //nothing to do
          }

          // The creation helper exports into folderOutput/docAppName, so the files sit one level
          // below tempFolder.
          File tempDocApp = new File(tempFolder, docAppName);
          if (isCreated && tempDocApp.isDirectory()) {
            File[] files = tempDocApp.listFiles();
            String[] strFiles = tempDocApp.list();

            for (int j = 0; j < files.length; j++) {
              File file = files[j];
              String name = strFiles[j];
              // Only regular files are archived; subdirectories of the exported DocApp are not
              // walked.
              if (file.isFile()) {
                // Entry names use backslash separators; for example, a DocApp named Sales with a
                // file app.xml gives _docapps_\Sales\app.xml.
                out.putArchiveEntry(new ZipArchiveEntry("_docapps_\\" + docAppName + "\\" + name));
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                try {
                  IOUtils.copy(is, out);
                } finally {
                  is.close();
                }
                out.closeArchiveEntry();
                // Each file is deleted after copying so the folder deletes below can succeed,
                // since File.delete removes only empty directories.
                file.delete();
              }
            }
          }
          tempDocApp.delete();
          tempFolder.delete();
        } // end if
      } // end while
    } finally {
      if (col != null) {
        col.close();
      }
    }
  }

  /**
   * Check if docApp is already present in the repository
   *
   * @param session
   * @param docAppName
   * @return boolean
   */
  public static boolean isDocAppAlreadyPresent(IDfSession session, String docAppName)
      throws NoClassDefFoundError {
    Object application = null;
    try {
      // A lookup failure reported as DfException is logged and treated as absent; a missing-class
      // error is logged and rethrown so the caller can stop the import.
      application = DfAppUtils.findFromApplicationName(session, docAppName);
    } catch (NoClassDefFoundError nce) {
      LOG.warn("DocApp Import cannot be achieved due to missing JAR", nce);
      throw nce;
    } catch (DfException dfe) {
      LOG.warn("DocApp {} not found: {}", docAppName, dfe.getMessage());
    }

    return application != null;
  }

  /**
   * Install a DocApp on repository
   *
   * @param session
   * @param docAppName
   * @param appFolderName
   * @param report
   * @return boolean
   * @throws DfException
   * @throws NoClassDefFoundError
   */
  public static boolean installDocApp(IDfSession session, String docAppName, String appFolderName,
      PdfReport report) throws DfException, NoClassDefFoundError {

    LOG.info("Installing DocApp {}", docAppName);
    String logFileName = docAppName + "_log";
    LOG.debug("Log fileName for DocApp Installation : {}", logFileName);
    File log = new File(FileUtil.getTempPath().getPath(), logFileName);
    // Returned at the end, so true means the install failed and false means it succeeded.
    boolean errorReported = false;

    IDfSessionManager sessionManager = session.getSessionManager();
    boolean transactionStarted = false;
    try {
      // Run the install inside a transaction
      if (sessionManager != null && !sessionManager.isTransactionActive()) {
        sessionManager.beginTransaction();
        transactionStarted = true;
      }
      DfAppInstaller dfAppInstaller = new DfAppInstaller();
      // Connects the installer to the session's repository with its domain and user and a login
      // ticket obtained for that session.
      dfAppInstaller
          .connectionInfo(session.getDocbaseName(), session.getLoginInfo().getDomain(),
              session.getLoginInfo().getUser(), DfSessionUtil.getLoginTicket(session));
      dfAppInstaller.appFile(appFolderName);
      // The installer writes its log to the temp path as docAppName_log, the same file read and
      // deleted below.
      dfAppInstaller.logFile(logFileName, FileUtil.getTempPath().getPath());
      dfAppInstaller.startInstall(false);
      // Commit the transaction once the install succeeded
      if (transactionStarted && sessionManager.isTransactionActive()) {
        sessionManager.commitTransaction();
      }

    } catch (DfException dfe) {
      errorReported = true;
      // When the installer left a log, its whole content goes to the report and the error log in
      // place of the exception message.
      if (log != null && log.exists()) {
        InputStream is = null;
        ByteArrayOutputStream out = null;
        try {
          // The log length only sets the buffer's initial capacity; the loop reads until read
          // returns no more bytes.
          int fileSize = (int) log.length();

          is = new FileInputStream(log);
          out = new ByteArrayOutputStream(fileSize);

          byte[] buf = new byte[1024];
          for (int len; (len = is.read(buf)) > 0; ) {
            out.write(buf, 0, len);
          }

          report.logError("Log Content : " + out.toString("UTF-8"));
          LOG.error("Problem installing DocApp {}: {}", docAppName, out.toString("UTF-8"));

        } catch (IOException ioe) {
          LOG.error("Problem with the log file from the installation process of {}: {}", docAppName,
              ioe.getMessage());
        } finally {
          try {
            if (is != null) {
              is.close();
            }
            if (out != null) {
              out.close();
            }
          } catch (IOException ioe) {
            LOG.error("Problem with the log file from the installation process of {}: {}", docAppName,
                ioe.getMessage());
          }
        }

      } else {
        report.logError("Problem installing DocApp " + docAppName + " :" + dfe.getMessage());
        LOG.error("Problem installing DocApp {}: {}", docAppName, dfe.getMessage());
      }
      // Rolled back only when this method opened the transaction.
      if (transactionStarted && sessionManager.isTransactionActive()) {
        sessionManager.abortTransaction();
      }

    } finally {
      //Flush cache type
      LOG.info("Flush cache Documentum type");
      // Runs whether or not the install succeeded, including when an exception other than
      // DfException propagates: it flushes the persistent cache and then removes the installer
      // log.
      session.flush("persistentcache", null);

      if (log != null && log.exists()) {
        log.delete();
      }
    }

    if (!errorReported) {
      LOG.info("DocApp Installed {}", docAppName);
    }

    return errorReported;
  }

  /**
   * Create and write a docApp in a folder
   *
   * @param session
   * @param docAppName
   * @param folderOutput
   * @return boolean
   * @throws DfException
   * @throws NoClassDefFoundError
   */
  private static boolean createDocApp(IDfSession session, String docAppName, File folderOutput)
      throws DfException, NoClassDefFoundError {
    // Stays false on every early exit, so the caller sees not-found and missing-object cases as
    // nothing created.
    boolean succeed = false;

    try {
      LOG.info("Creating DocApp {} on {}", docAppName, folderOutput.toString());

      IDfApplication application = null;
      try {
        application = DfAppUtils.findFromApplicationName(session, docAppName);
      } catch (DfException dfe) {
        LOG.error("DocApp {} not found: {}", docAppName, dfe.getMessage());
      }

      // A DocApp that cannot be found yields false without touching the output folder.
      if (application == null) {
        return succeed;
      }

      // Files left by an earlier export under folderOutput/docAppName are cleared first, so the
      // archive gets only what this export writes.
      File docAppPath = new File(folderOutput, docAppName);
      if (docAppPath.exists()) {
        File[] files = docAppPath.listFiles();
        for (File file : files) {
          FileUtil.deleteQuietly(file);
        }
      }

      // Writes the DocApp under the given folder path; addDocAppsInZip then reads it from the
      // docAppName subfolder.
      application.makeExternalApplication(folderOutput.toString());
      succeed = true;

      LOG.info("DocApp Created {}", docAppName);

    } catch (DfIdNotFoundException infe) {
      // A missing repository object ends the export of this DocApp with false instead of an
      // exception.
      LOG.warn("Encountered DfIdNotFoundException. Docapp export cannot be achieved due to missing object : {}",
          docAppName);
    } catch (NoClassDefFoundError nce) {
      LOG.warn("DocApp Export cannot be achieved due to missing JAR", nce);
      // Rethrown after logging; addDocAppsInZip catches it and moves on to the next DocApp.
      throw nce;
    }
    return succeed;
  }
}
