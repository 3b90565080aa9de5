/*
 * Keeps a text log that belongs to a repository object. startLogging either exports the object's
 * existing log content in the chosen format to a local file and appends to it, or creates a new
 * empty local file. log then writes timestamped lines and counts warnings and errors. stopLogging
 * appends a summary line, closes the writer and can store the file back on the object. The writer,
 * file path, enabled flag and counters are shared instance state, so startLogging must run before
 * log, writeln or stopLogging, and clear restarts the log with a new empty file.
 */
package com.emc.d2.api.utils;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RepositoryLogFile
{
    public static final String WARNING_MESSAGE_PREFIX = "Warning:";
    public static final String ERROR_MESSAGE_PREFIX = "ERROR:";
    public static final String FILE_EXTENSION = ".txt";
    public static final String WINDOWS_TEXT_FORMAT = "crtext";
    public static final String UNIX_TEXT_FORMAT = "text";

    /**
     * Gates log and stopLogging; it is set only after exportExistingLogFile or createLog has
     * opened a writer.
     */
    private boolean m_loggingEnabled = false;
    private IDfSysObject m_repositoryObject = null;
    /**
     * Content format name used both to find the existing log on the object and to store it back;
     * getDefaultFormat supplies it when the caller gives none.
     */
    private String m_format = null;
    private String m_directoryPath = null;
    private String m_filePath = null;
    private BufferedWriter m_bufferedWriter = null;
    private FileWriter m_fileWriter = null;
    /**
     * Counted by log from message prefixes; stopLogging reports both counters and clear resets
     * them.
     */
    private int m_warnings = 0;
    private int m_errors = 0;

    public static String getDefaultFormat()
    {
        // Chooses by host system: any os.name containing "win" in any case gets the
        // carriage-return text format, and every other system gets the plain one.
        if (System.getProperty("os.name").toLowerCase().contains("win"))
            return WINDOWS_TEXT_FORMAT;
        else
            return UNIX_TEXT_FORMAT;
    }

    public void startLogging(IDfSysObject repositoryObject, String logMessage) throws DfException, IOException
    {
        // Short form that uses the default format and the temp folder from PathUtils.
        startLogging(repositoryObject, null, logMessage, null);
    }

    public void startLogging(IDfSysObject repositoryObject, String format, String logMessage, String directoryPath) throws DfException, IOException
    {
        m_repositoryObject = repositoryObject;
        m_format = (StringUtils.isNullOrEmpty(format) ? getDefaultFormat() : format);
        // Path and flag are reset first, so a failed export leaves logging disabled and later log
        // calls do nothing.
        m_filePath = null;
        m_loggingEnabled = false;

        m_directoryPath = (StringUtils.isNullOrEmpty(directoryPath) ? PathUtils.getTempFolderPath(false) : directoryPath);

        // If the object already has content or a rendition in this format, that content is
        // exported and appended to, and logging starts only when the export succeeds. The opening
        // message is written after the flag is set because log ignores messages while logging is
        // disabled.
        if (DfcObjectUtils.hasContentFileOrRendition(repositoryObject, m_format))
        {
            if (exportExistingLogFile())
            {
                m_loggingEnabled = true;
                log(logMessage);
            }
        }
        else
        {
            // No existing log, so an empty local file is started instead.
            createLog();
            m_loggingEnabled = true;
            log(logMessage);
        }
    }

    public boolean isEnabled()
    {
        return m_loggingEnabled;
    }

    public String getFilePath()
    {
        return m_filePath;
    }

    public synchronized void log(String message) throws IOException
    {
        // Null or empty messages, and any message while logging is disabled, are dropped without
        // error.
        if (m_loggingEnabled && !StringUtils.isNullOrEmpty(message))
        {
            String prefix = null;

            // Prefix checks are case-sensitive: "Warning:" counts a warning, "ERROR:" counts an
            // error, and anything else is info; each message also goes to the logger at the
            // matching level.
            if (message.startsWith(WARNING_MESSAGE_PREFIX))
            {
                m_warnings++;
                DfLogger.warn(this, message, null, null);
                prefix = " ++ ";
            }
            else if (message.startsWith(ERROR_MESSAGE_PREFIX))
            {
                m_errors++;
                DfLogger.error(this, message, null, null);
                prefix = " ** ";
            }
            else
            {
                DfLogger.info(this, message, null, null);
                prefix = "    ";
            }

            // Each file line is the timestamp, a four-character marker and the message, so " ** "
            // marks errors and " ++ " marks warnings.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            writeln(dateFormat.format(date) + prefix + message);
        }
    }

    /**
     * Writes straight to the file, skipping the enabled check and the counters; a null message
     * yields an empty line. It needs the writer opened by startLogging or clear.
     */
    public synchronized void writeln(String message) throws IOException
    {
        if (message != null)
            m_bufferedWriter.write(message);
        m_bufferedWriter.newLine();
    }

    public int getWarningCount()
    {
        return m_warnings;
    }

    public int getErrorCount()
    {
        return m_errors;
    }

    private boolean exportExistingLogFile() throws DfException, IOException
    {
        try
        {
            // The local file takes the sanitized object name plus ".txt" inside the log directory.
            m_filePath = m_directoryPath + "/" + PathUtils.sanitize(m_repositoryObject.getObjectName()) + FILE_EXTENSION;
            DfLogger.info(this,
                          "Exporting existing {0} log file for {1} \"{2}\" to: {3}...",
                          new String[] { m_format, m_repositoryObject.getTypeName(), m_repositoryObject.getObjectName(), m_filePath },
                          null);

            // Exports the object's content in this format to the local path; the writer then opens
            // in append mode, so new lines follow the exported ones.
            m_repositoryObject.getFileEx(m_filePath, m_format, 0, false);

            m_fileWriter = new FileWriter(m_filePath, true);
            m_bufferedWriter = new BufferedWriter(m_fileWriter);

            return true;
        }
        catch (DfException e)
        {
            // An export failure is logged and returned as false rather than thrown, and the caller
            // then leaves logging disabled.
            DfLogger.error(this,
                           "Failed to export {0} file for {1} \"{2}\" to: {3}. {4}",
                           new String[] { m_format, m_repositoryObject.getTypeName(), m_repositoryObject.getObjectName(), m_filePath, e.getMessage() },
                           e);
            return false;
        }
    }

    private void createLog() throws IOException, DfException
    {
        m_filePath = m_directoryPath + "/" + PathUtils.sanitize(m_repositoryObject.getObjectName()) + FILE_EXTENSION;

        DfLogger.debug(this, "Creating new log file: {0}", new String[] { m_filePath }, null);

        File file = new File(m_filePath);

        // A leftover file with the same name is removed, so the new log starts empty even though
        // the writer opens in append mode.
        if (file.exists())
            file.delete();

        file.createNewFile();

        m_fileWriter = new FileWriter(m_filePath, true);
        m_bufferedWriter = new BufferedWriter(m_fileWriter);

        m_loggingEnabled = true;
    }

    public void stopLogging(boolean saveInRepository) throws IOException, DfException
    {
        if (m_loggingEnabled)
        {
            // The summary is logged before logging is disabled; for example, 1 error and 3
            // warnings gives "1 error, 3 warnings.". Since it has no prefix, it is not counted.
            log(StringUtils.countToString(m_errors, "error") + ", " + StringUtils.countToString(m_warnings, "warning") + ".\n");

            m_loggingEnabled = false;
            m_bufferedWriter.close();

            if (saveInRepository && m_repositoryObject != null)
            {
                // A rendition is used only when the object has non-empty primary content in a
                // different format. Otherwise, including when there is no content, the log file
                // becomes the primary content with this format.
                if (!StringUtils.isNullOrEmpty(m_repositoryObject.getContentType()) &&
                    !m_repositoryObject.getContentType().equals(m_format) &&
                    m_repositoryObject.getContentSize() > 0)
                {
                    DfLogger.debug(this,
                                   "Adding log file as {0} rendition to {1} \"{2}\"...",
                                   new String[] { m_format, m_repositoryObject.getTypeName(), m_repositoryObject.getObjectName() },
                                   null);
                    // The object is fetched again before it is changed, and saveLock saves it
                    // while keeping its lock.
                    m_repositoryObject.fetch(null);
                    m_repositoryObject.addRendition(m_filePath, m_format);
                    m_repositoryObject.saveLock();
                }
                else
                {
                    DfLogger.debug(this,
                                   "Adding log file as {0} primary content of {1} \"{2}\"...",
                                   new String[] { m_format, m_repositoryObject.getTypeName(), m_repositoryObject.getObjectName() },
                                   null);
                    m_repositoryObject.fetch(null);
                    m_repositoryObject.setContentType(m_format);
                    m_repositoryObject.setFile(m_filePath);
                    m_repositoryObject.saveLock();
                }
            }
        }
    }

    public void clear() throws IOException, DfException
    {
        // Ends the current log without saving and then recreates the file, which discards the old
        // local content. The counters are zeroed after stopLogging, so its summary still shows the
        // old counts.
        stopLogging(false);
        createLog();
        m_warnings = 0;
        m_errors = 0;
        m_loggingEnabled = true;
    }
}
