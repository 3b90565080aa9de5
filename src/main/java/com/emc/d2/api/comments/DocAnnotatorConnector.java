/*
 * Produces the text listing handed to a document annotator client: a [LIST_FILE] header describing
 * the document and session, followed by one [ANNOTATION] section per pdf or fdf dm_note related to
 * the document through DM_ANNOTATE. Every entry is a "name=value" line ending in CRLF, and each
 * section is closed by a blank line. setWorkDir must be called before getContent for work_dir to
 * be non-empty.
 */
package com.emc.d2.api.comments;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfDocument;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;

public final class DocAnnotatorConnector {

  private final IDfDocument m_document;
  /**
   * Written into the header as work_dir; empty unless setWorkDir was called.
   */
  private String m_workDir = "";

  public DocAnnotatorConnector(IDfDocument document) {
    m_document = document;
  }

  public void setWorkDir(String workDir) {
    m_workDir = workDir;
  }

  /**
   * Notes are sorted by owner then id, so each owner's annotations appear together; returns an
   * empty string when there are none.
   */
  private String getAnnotationsList() throws DfException {
    final StringBuffer result = new StringBuffer(512);
    final IDfSession session = m_document.getSession();
    final StringBuffer dql = new StringBuffer(256);
    dql.append("select r_object_id, object_name, owner_name, r_modify_date, a_content_type, r_page_cnt from dm_note");
    dql.append(" where a_content_type in ('pdf', 'fdf') and r_object_id in (select all child_id from dm_relation");
    dql.append(" where relation_name = 'DM_ANNOTATE' and parent_id = id('");
    dql.append(m_document.getObjectId());
    dql.append("')) order by owner_name, r_object_id");
    final IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      col = query.execute(session, IDfQuery.READ_QUERY);
      while (col.next()) {
        result.append("[ANNOTATION]\r\n");
        final int count = col.getAttrCount();
        for (int i = 0; i < count; i++) {
          final String attrName = col.getAttr(i).getName();
          // The content type attribute is written with the label "a_content_Type" in these
          // sections, unlike the header's "a_content_type".
          final String attrLabel = attrName.equals(DfDocbaseConstants.A_CONTENT_TYPE) ? "a_content_Type" : attrName;
          final String attrValue = col.getString(attrName);
          if (attrName.equals(DfDocbaseConstants.OWNER_NAME)) {
            // note_selected is 1 for notes owned by the login user and 0 otherwise, and is emitted
            // just before the owner_name line.
            String tmpAttrValue = session.getLoginUserName().equals(attrValue) ? "1" : "0";
            result.append(getPropertyLine("note_selected", tmpAttrValue));      
          }
          result.append(getPropertyLine(attrLabel, attrValue));
        }
        result.append("\r\n");
      }
    }
    finally {
      if (col != null) {
        col.close();
      }
    }
    return result.toString();
  }

  /**
   * Header values come from the document and its session, including a login ticket the client can
   * use to connect as the current user.
   */
  private String getHeader() throws DfException {
    final StringBuffer result = new StringBuffer(256);
    final IDfSession session = m_document.getSession();
    result.append("[LIST_FILE]\r\n");
    result.append(getPropertyLine("version", "2.0"));
    result.append(getPropertyLine("docbase_name", session.getDocbaseName()));
    result.append(getPropertyLine("user_OS_name", DfUserUtil.getUserLogin(session.getUser(null))));
    result.append(getPropertyLine("login_ticket", DfSessionUtil.getLoginTicket(session)));
    result.append(getPropertyLine("document_id", m_document.getObjectId().toString()));
    result.append(getPropertyLine("work_dir", m_workDir));
    result.append(getPropertyLine("object_name", m_document.getObjectName()));
    result.append(getPropertyLine("r_page_cnt", Integer.toString(m_document.getPageCount())));
    result.append(getPropertyLine("a_content_type", m_document.getContentType()));
    result.append("\r\n");
    return result.toString();
  }

  /**
   * Header always precedes the annotation sections.
   */
  public String getContent() throws DfException {
    final StringBuffer result = new StringBuffer(1024);
    result.append(getHeader());
    result.append(getAnnotationsList());
    return result.toString();
  }

  /**
   * Values are written as given, so a null value produces "name=null"; e.g. ("version", "2.0")
   * gives "version=2.0\r\n".
   */
  public static String getPropertyLine(String variable, String value) {
    final StringBuffer result = new StringBuffer(128);
    result.append(variable);
    result.append('=');
    result.append(value);
    result.append("\r\n");
    return result.toString();
  }
}
