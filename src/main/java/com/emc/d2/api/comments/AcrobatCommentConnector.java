/*
 * Builds the URL through which Acrobat reaches the repository's comment connector server for a
 * given document. The server base URL is looked up on the session's server config (or a '/System'
 * object for servers older than 5.1), stripped of a trailing slash, and optionally cached per
 * docbase name. getUrl then appends either a path-style or a query-style address depending on the
 * local DFC version. It also appends an authId that packs the docbase, user login and a serialized
 * session manager.
 */
package com.emc.d2.api.comments;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfDocbaseMapEx;
import com.emc.common.dctm.utils.DfEncoderDecoderUtil;
import com.emc.common.dctm.utils.DfServerUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class AcrobatCommentConnector {
  
  private static final Logger LOG = C6Logger.getAPILogger(AcrobatCommentConnector.class.getName());
  /**
   * Cache of server base URLs keyed by docbase name, filled only by getCacheUrlServer; a null
   * lookup result is stored too, so a docbase without a connector is not queried again.
   */
  private static Map s_serverUrls = Collections.synchronizedMap(new HashMap());
  /**
   * Local DFC versions up to and including this one get the path-style URL in getUrl.
   */
  private static final String DFC_5_3_VERSION = "5.3.0.059";
  
  private AcrobatCommentConnector() {
  }

  /**
   * Returns the cached base URL for the session's docbase, computing it with getUrlServer on the
   * first request for that docbase.
   */
  public static String getCacheUrlServer(IDfSession session) throws DfException {
    String result = null;
    String docbaseName = session.getDocbaseName();
    if (s_serverUrls.containsKey(docbaseName)) {
      result = (String) s_serverUrls.get(docbaseName);
    }
    else {
      result = getUrlServer(session);
      s_serverUrls.put(docbaseName, result);
    }
    return result;
  }

  /**
   * Returns the connector base URL without a trailing slash, or null when no connector is
   * configured.
   */
  public static String getUrlServer(IDfSession session) throws DfException {
    String result = null;
    if (DfServerUtil.getVersion(session) >= 5.1) {
      IDfTypedObject serverConfig = session.getServerConfig();
      // The server config holds parallel repeating attributes, so the index of the connector name
      // in app_server_name selects the matching entry of app_server_uri.
      int pos = serverConfig.findString("app_server_name", "adobe_comment_connector");
      if (pos != -1) {
        result = serverConfig.getRepeatingString("app_server_uri", pos);
      }
    }
    else {
      // Servers older than 5.1 have no app_server lists, so the URL is read from the title of a
      // named object in the /System cabinet; only the first row is used.
      final String dql = "select title from dm_sysobject where object_name = 'adobe_comment_connector' and cabinet('/System')";
      final IDfQuery query = new DfQuery();
      IDfCollection col = null;
      try {
        query.setDQL(dql);
        col = query.execute(session, IDfQuery.DF_READ_QUERY);
        if (col.next()) {
          result = col.getString(DfDocbaseConstants.TITLE);
        } 
      }
      finally {
        if (col != null) {
          col.close();
        }
      }
    }
    // Trailing slash is removed because getUrl appends paths that start with '/', e.g.
    // ".../comments/" becomes ".../comments".
    if (result != null && result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * Same as getUrl but resolves the server through the per-docbase cache; returns null if no
   * connector server is known.
   */
  public static String getCacheUrl(IDfSysObject sysObject, String formatName, boolean isForceServer) throws DfException {
    String result = null;
    IDfSession session = sysObject.getSession();
    String urlServer = getCacheUrlServer(session);
    if (urlServer != null) {
      result = getUrl(urlServer, sysObject, formatName, isForceServer);
    }
    return result;
  }

  /**
   * Resolves the server URL afresh on each call; returns null if no connector server is
   * configured.
   */
  public static String getUrl(IDfSysObject sysObject, String formatName, boolean isForceServer) throws DfException {
    String result = null;
    IDfSession session = sysObject.getSession();
    String urlServer = getUrlServer(session);
    if (urlServer != null) {
      result = getUrl(urlServer, sysObject, formatName, isForceServer);
    }
    return result;
  }

  private static String getUrl(String urlServer, IDfSysObject sysObject, String formatName, boolean isForceServer)
      throws DfException {
    final StringBuffer result = new StringBuffer(512);
    final String currentDfcVersion = DfUtilEx.getDFCVersion();
    // Older DFC versions expect the object id in the URL path
    if (StringUtil.compareVersions(currentDfcVersion, DFC_5_3_VERSION) <= 0) {
      result.append(urlServer);
      result.append("/documentum/acrobat/");
      result.append(sysObject.getObjectId());
      result.append("/0/Annotate.fdf?authId=");
      try {
        // If ISO-8859-1 were unsupported, the error is logged and the URL is returned with an
        // empty authId value.
        result.append(URLEncoder.encode(getAuthId(sysObject, isForceServer), "ISO-8859-1"));
      }
      catch (UnsupportedEncodingException e) {
        LOG.error("{}", e);
      }
    }
    else {
      result.append(urlServer);
      result.append("/documentum/acrobat/Annotate.fdf?authId=");
      try {
        result.append(URLEncoder.encode(getAuthId(sysObject, isForceServer), "ISO-8859-1"));
      }
      catch (UnsupportedEncodingException e) {
        LOG.error("{}", e);
      }
      // Version is always sent as 0, and formatName is appended without URL encoding.
      result.append("&docId=");
      result.append(sysObject.getObjectId());
      result.append("&verNum=0");
      result.append("&format=");
      result.append(formatName);
    }
    return result.toString();
  }

  /**
   * Produces "dbName=<docbase>;uName=<login>;smgr=<serialized session manager>;". The new session
   * manager carries the caller's identity for the current docbase, and also for the source docbase
   * when the object is a replica or reference living elsewhere.
   */
  private static String getAuthId(IDfSysObject sysObject, boolean isForceServer) throws DfException {
    IDfSessionManager newSessionManager = null;
    final StringBuffer result = new StringBuffer(2048);
    final IDfClient client = DfClient.getLocalClient();
    IDfSession remoteDfSession = null;
    try {
      final IDfSession session = sysObject.getSession();
      final IDfSessionManager sessionManager = session.getSessionManager();
      String currentDocbase = session.getDocbaseName();
      // With isForceServer the docbase name is rewritten by
      // DfDocbaseMapEx.getDocbaseWithServerName, and the same rewriting is applied to the source
      // docbase so the two names compare consistently.
      if (isForceServer) {
        currentDocbase = DfDocbaseMapEx.getDocbaseWithServerName(currentDocbase);
      }
      result.append("dbName=");
      result.append(currentDocbase);
      result.append(';');
      result.append("uName=");
      result.append(DfUserUtil.getUserLogin(session.getUser(null)));
      result.append(';');
      newSessionManager = client.newSessionManager();
      // Copies only the identity (credentials) from the user's session manager into a fresh
      // manager, so the serialized manager holds none of the caller's open sessions.
      newSessionManager.setIdentity(currentDocbase, sessionManager.getIdentity(currentDocbase));
      IDfId actualObjectId;
      // Replicas and references point to a remote object; its id determines which docbase actually
      // stores the content.
      if (sysObject.isReplica() || sysObject.isReference()) {
        actualObjectId = sysObject.getRemoteId();
      }
      else {
        actualObjectId = sysObject.getObjectId();
      }
      String actualDocbaseName = client.getDocbaseNameFromId(actualObjectId);
      if (isForceServer) {
        actualDocbaseName = DfDocbaseMapEx.getDocbaseWithServerName(actualDocbaseName);
      }
      // A session is opened on the remote docbase with the copied identity before serialization;
      // it is released in the finally block.
      if (actualDocbaseName != null && !actualDocbaseName.equals(currentDocbase)) {
        newSessionManager.setIdentity(actualDocbaseName, sessionManager.getIdentity(currentDocbase));
        remoteDfSession = newSessionManager.getSession(actualDocbaseName);
      }
      final String sessionManagerSerialized = DfEncoderDecoderUtil.serializeSessionManagerToString(newSessionManager, false);
      result.append("smgr=");
      result.append(sessionManagerSerialized);
      result.append(';');
    }
    finally {
      // Only the remote session is released here; the new session manager itself is serialized and
      // not otherwise closed.
      if (newSessionManager != null && remoteDfSession != null) {
        newSessionManager.release(remoteDfSession);
      }
    }
    return result.toString();
  }
}
