/*
 * Implements archive configuration objects as repository sysobjects of type d2_archive_config that
 * carry an is_current flag. The static setIsCurrent makes one configuration current: it queries
 * every object flagged current, clears and saves each, then flags and saves the given one.
 * setCurrentAtFalse does only the clearing step. Every save on this class goes through save or
 * saveLock, which reapply the default ACL afterwards.
 */
package com.emc.d2.api.config.archive;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.d2.api.config.D2Config;

public class D2ArchiveConfig extends DfSysObject
  implements ID2ArchiveConfig
{
  /**
   * Loads the object when an id is given. A null id, or a lookup that yields null, creates a new
   * unsaved d2_archive_config, so the caller gets a fresh object rather than null.
   */
  public static ID2ArchiveConfig getInstance(IDfSession session, IDfId objectId)
    throws DfException, C6ObjectNotFoundByNameException
  {
    ID2ArchiveConfig archiveConfig = null;
    if (objectId != null) {
      archiveConfig = (ID2ArchiveConfig)session.getObject(objectId);
    }
    if (archiveConfig == null) {
      archiveConfig = (ID2ArchiveConfig)session.newObject("d2_archive_config");
    }
    return archiveConfig;
  }

  /**
   * A null argument is ignored. Clearing runs before the new flag is set, and the query result is
   * closed in finally even if a save fails.
   */
  public static void setIsCurrent(ID2ArchiveConfig archiveConfig)
    throws DfException
  {
    if (archiveConfig == null) {
      return;
    }
    IDfSession session = archiveConfig.getSession();
    // The (all) qualifier covers every version of each object, not only current versions, so older
    // versions that are still flagged are cleared too.
    String dql = "select r_object_id from d2_archive_config(all) where is_current=true";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

      while (col.next()) {
        IDfId objectId = col.getId("r_object_id");
        ID2ArchiveConfig oldCurrentArchive = (ID2ArchiveConfig)session.getObject(objectId);
        if (oldCurrentArchive != null) {
          oldCurrentArchive.setIsCurrent(false);
          // Immutable objects are saved through a DfAdminSysObject wrapper; other objects call
          // saveLock directly.
          if (oldCurrentArchive.isImmutable()) {
            DfAdminSysObject adminObject = new DfAdminSysObject((IDfSysObject)oldCurrentArchive);
            adminObject.saveLock();
          } else {
            oldCurrentArchive.saveLock();
          }
        }
      } } finally {
      if (col != null) {
        col.close();
      }
    }
    archiveConfig.setIsCurrent(true);
    if (archiveConfig.isImmutable()) {
      DfAdminSysObject adminObject = new DfAdminSysObject((IDfSysObject)archiveConfig);
      adminObject.saveLock();
    } else {
      archiveConfig.saveLock();
    }
  }

  /**
   * Leaves no archive configuration flagged as current. It runs the same loop as setIsCurrent but
   * skips the final flagging.
   */
  public static void setCurrentAtFalse(IDfSession session)
    throws DfException
  {
    String dql = "select r_object_id from d2_archive_config(all) where is_current=true";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
      while (col.next()) {
        IDfId objectId = col.getId("r_object_id");
        ID2ArchiveConfig oldCurrentArchive = (ID2ArchiveConfig)session.getObject(objectId);
        if (oldCurrentArchive != null) {
          oldCurrentArchive.setIsCurrent(false);
          if (oldCurrentArchive.isImmutable()) {
            DfAdminSysObject adminObject = new DfAdminSysObject((IDfSysObject)oldCurrentArchive);
            adminObject.saveLock();
          } else {
            oldCurrentArchive.saveLock();
          }
        }
      }
    } finally {
      if (col != null)
        col.close();
    }
  }

  public boolean getIsCurrent()
    throws DfException
  {
    return getBoolean("is_current");
  }

  public void setIsCurrent(boolean isCurrent)
    throws DfException
  {
    setBoolean("is_current", isCurrent);
  }

  public void save()
    throws DfException
  {
    super.save();
    // The ACL is applied only after the save succeeds; if super.save throws, this step is skipped.
    D2Config.setDefaultACL(this);
  }

  public void saveLock()
    throws DfException
  {
    super.saveLock();
    D2Config.setDefaultACL(this);
  }
}
