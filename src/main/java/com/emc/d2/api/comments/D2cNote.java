/*
 * Repository object type for per-user comment notes attached to a document through the D2_ANNOTATE
 * relation. Static helpers run a relation query built by D2DqlManager to list the notes of a
 * document or find one user's note. newObject creates a note copy of the document's content in the
 * user's /Resources folder, links it with an admin session, and commits any active transactions.
 * It then runs D2CoreMethod on the note and records an audit entry. getNoteParent walks the
 * relation the other way, from note to document.
 */
package com.emc.d2.api.comments;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.methods.D2CoreMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class D2cNote extends DfSysObject implements ID2cNote {

  public static final Logger LOG = C6Logger.getAPILogger(D2cNote.class.getName());

  /**
   * An empty or null user means the session's current user; the owner comparison ignores case.
   */
  public boolean isUserNote(String user) throws DfException {
    if (user == null || user.length() == 0) {
      user = getSession().getUser(null).getUserName();
    }
    return getOwnerName().equalsIgnoreCase(user);
  }

  /**
   * Returns every related object whose type is d2c_note or a subtype of it, in query order; other
   * children of the relation are skipped, and an empty list is returned when none match.
   */
  public static List<IDfSysObject> getNotes(IDfSysObject sysObject) throws DfException {
    List<IDfSysObject> result = new ArrayList<IDfSysObject>();
    final IDfSession session = sysObject.getSession();
    IDfCollection col = null;
    try {
      final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      final String dql = dqlManager.getChildRelation(sysObject.getObjectId(), D2_ANNOTATE);
      final IDfQuery query = new DfQuery();
      query.setDQL(dql);
      col = query.execute(session, IDfQuery.READ_QUERY);
      while (col.next()) {
        // Each row costs one object fetch, since the type must be read from the full object.
        final IDfSysObject sysObjectNote = (IDfSysObject) session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID));
        if (DfTypeUtil.isSubType(session, D2C_NOTE, sysObjectNote.getTypeName())) {
          result.add(sysObjectNote);
        }
      }
    }
    finally {
      if (col != null) {
        col.close();
      }
    }
    return result;
  }

  /**
   * Returns the first note of the given user (current user when null or empty), or null if none is
   * found.
   */
  public static ID2cNote getNote(IDfSysObject sysObject, String user) throws DfException {
    ID2cNote note = null;
    final IDfSession session = sysObject.getSession();
    if (user == null || user.length() == 0) {
      user = session.getUser(null).getUserName();
    }
    IDfCollection col = null;
    try {
      final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      final String dql = dqlManager.getChildRelation(sysObject.getObjectId(), D2_ANNOTATE);
      final IDfQuery query = new DfQuery();
      query.setDQL(dql);
      col = query.execute(session, IDfQuery.READ_QUERY);
      // The loop stops as soon as a matching note is kept; a non-matching note is reset to null so
      // scanning continues.
      while (col.next() && note == null) {
        final IDfSysObject sysObjectNote = (IDfSysObject) session.getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID));
        if (DfTypeUtil.isSubType(session, D2C_NOTE, sysObjectNote.getTypeName())) {
          note = (ID2cNote) sysObjectNote;
          if (!note.isUserNote(user)) {
            note = null;
          }
        }
      }
    }
    finally {
      if (col != null) {
        col.close();
      }
    }
    return note;
  }
  
  public static ID2cNote newObject(IDfSession adminSession, IDfSysObject sysObject) throws DfException {
    return newObject(adminSession, sysObject, null);
  }
  
  /**
   * Creates a note owned through the user's session but related to the document through the admin
   * session, which defaults to the document's own session. modifier overrides the user name used
   * for the note's name and folder.
   */
  public static ID2cNote newObject(IDfSession adminSession, IDfSysObject sysObject, String modifier) throws DfException {
    IDfSession sessionAdmin = adminSession == null ? sysObject.getSession() : adminSession;
    final IDfSession sessionUser = sysObject.getSession();
    final String userName;
    if (modifier == null) {
      userName = sysObject.getSession().getUser(null).getUserName();
    }
    else {
      userName = modifier;
    }
    // Slashes in the user name would create nested folders, so "a/b" becomes the folder "a - b"
    // under /Resources.
    final String folderName = StringUtil.replaceAll(userName, "/", " - ");
    final ID2cNote result = (ID2cNote) sessionUser.newObject(D2C_NOTE);
    // A document named "Spec" annotated by user1 yields a note named "Spec (user1)".
    result.setObjectName(sysObject.getObjectName() + " (" + userName + ")");
    DfObjectUtil.forceLink(result, "/Resources/" + folderName, null, null, false);
    result.setContentType(sysObject.getContentType());
    // The note starts as a copy of the document's primary content, read from the file fetched by
    // getFile.
    result.setFile(sysObject.getFile(null));
    // The note is labelled "_NEW_" on its first save.
    result.mark("_NEW_");
    result.save();
    // Restrict dm_world to read access at most
    if (result.getPermitEx("dm_world") > IDfACL.DF_PERMIT_READ) {
      result.grant("dm_world", IDfACL.DF_PERMIT_READ, null);
      result.save();
    }
    // The relation is added on the document as fetched by the admin session, which may hold rights
    // the user's session lacks.
    final IDfSysObject sysObjectAdmin = (IDfSysObject) sessionAdmin.getObject(sysObject.getObjectId());
    final IDfRelation relation = sysObjectAdmin.addChildRelative(D2_ANNOTATE, result.getObjectId(), DfDocbaseConstants.CURRENT, false, "");
    relation.save();
    // Refetch picks up the relation change made through the other session before the document is
    // saved again.
    sysObject.fetch(null);
    result.save();
    if (sysObject.isDirty()) {
      sysObject.saveLock();
    }
    // Both session managers' transactions are committed so D2CoreMethod, which runs separately,
    // sees the saved note and relation.
    if (sysObject.getSessionManager() != null && sysObject.getSessionManager().isTransactionActive()) {
      sysObject.getSessionManager().commitTransaction();
    }
    if (sessionAdmin.getSessionManager() != null && sessionAdmin.getSessionManager().isTransactionActive()) {
      sessionAdmin.getSessionManager().commitTransaction();
    }
    // D2CoreMethod receives the note id with naming disabled, leaving the object name set above
    // unchanged.
    final Map arguments = new HashMap();
    arguments.put("-id", result.getObjectId());
    arguments.put("-naming", Boolean.FALSE);
    final StopWatch stopWatch = new StopWatch(true);
    D2Method.start(sysObject.getSession(), D2CoreMethod.class, arguments);
    LOG.debug("Call D2CoreMethod {}", stopWatch);
    // Refetch after the method so the audit below runs against the document's current state.
    sysObject.fetch(null);
    D2AuditConfig.apply(sysObject, "d2_annotate", result.getObjectName(), null, null, null, null);
    return result;
  }
  
  /**
   * Finds the related document for this note by chronicle id and current version labels; returns
   * the first match or null.
   */
  public IDfSysObject getNoteParent() throws DfException {
    IDfSysObject result = null;
    IDfCollection col = null;
    try {
      final D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
      final String dql = dqlManager.getParentRelation(getChronicleId(), D2_ANNOTATE, new DqlRepeatingValuesList(getVersionLabels()));
      final IDfQuery query = new DfQuery();
      query.setDQL(dql);
      col = query.execute(getSession(), IDfQuery.READ_QUERY);
      if (col.next()) {
        result = (IDfSysObject) getSession().getObject(col.getId(DfDocbaseConstants.R_OBJECT_ID));
      }
    }
    finally {
      if (col != null) {
        col.close();
      }
    }
    return result;
  }
}
