/*
 * Contract for comment notes: the note object type name, the relation name linking notes to
 * documents, ownership test and parent lookup.
 */
package com.emc.d2.api.comments;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;

public interface ID2cNote extends IDfSysObject {

  public static final String D2C_NOTE = "d2c_note";
  public static final String D2_ANNOTATE = "D2_ANNOTATE";

  public boolean isUserNote(String user) throws DfException;

  public IDfSysObject getNoteParent() throws DfException;

}
