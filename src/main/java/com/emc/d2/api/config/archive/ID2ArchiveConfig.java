/*
 * Lists the sysobject operations that archive-configuration code calls, plus the type name and the
 * is_current attribute that marks a single configuration as current.
 */
package com.emc.d2.api.config.archive;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public abstract interface ID2ArchiveConfig
{
  public static final String D2_ARCHIVE_CONFIG = "d2_archive_config";
  /**
   * Read and written by getIsCurrent and setIsCurrent. D2ArchiveConfig clears it on all flagged
   * objects before setting it on one.
   */
  public static final String IS_CURRENT = "is_current";
  
  public abstract IDfSession getSession()
	throws DfException;

  /**
   * Chooses the save path in D2ArchiveConfig.setIsCurrent: immutable objects are saved through an
   * admin wrapper.
   */
  public abstract boolean isImmutable()
	throws DfException;

  /**
   * D2ArchiveConfig's implementation reapplies the default ACL after saving.
   */
  public abstract void saveLock()
    throws DfException;

  public abstract void unmark(String versionLabels)
    throws DfException;

  public abstract void setIsCurrent(boolean isCurrent)
    throws DfException;

  public abstract boolean getIsCurrent()
    throws DfException;

  public abstract void setObjectName(String objectName)
    throws DfException;

  public abstract String getObjectName()
    throws DfException;

  public abstract void setContentType(String contentType)
    throws DfException;

  public abstract String getContentType()
    throws DfException;

  public abstract void destroy()
    throws DfException;

  public abstract void save()
    throws DfException;

  public abstract void setFile(String fileName)
    throws DfException;

  public abstract IDfId getObjectId()
    throws DfException;

  public abstract String getFile(String fileName)
    throws DfException;

  public abstract String getFileEx(String fileName, String formatName, int pageNumber, boolean getResource)
    throws DfException;


  public abstract void checkout()
    throws DfException;

  public abstract void setLogEntry(String logEntry)
    throws DfException;

  public abstract boolean fetch(String str) throws DfException;
}
