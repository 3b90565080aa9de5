package com.emc.d2.api.config;

import com.documentum.com.DfClientX;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLogger;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.d2.api.D2Session;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a facade class to retrieve the D2 information.
 */
public class D2Info {

  private final static Logger LOG = LoggerFactory.getLogger(D2Info.class);

  /**
   * This method retrieves the D2 information.
   * It assumes that the D2 options have been built.
   *
   * @return the D2 information per repository, or null on error
   */
  public static Map<String, RepoInfo> getD2Info() {
    try {
      // Errors are logged and turned into a null result, so callers must check for null.
      return D2OptionsCache.getD2Info(null);
    } catch (DfException e) {
      LOG.error(e.getLocalizedMessage(), e);
    }
    return null;
  }

  /**
   * This method builds the D2 option cache.
   * You need it to build D2 Options before retrieving them using <code>D2Info.getD2Info()</code>.
   *
   * @param m_docbases a map containing for each docbase on which D2Options should be built:
   *                   - its credentials
   *                   - its server version
   * @throws DfException
   */
  public static Map<String, RepoInfo> buildD2Info(Map<String, Map<String, String>> m_docbases) throws DfException {
    // Unlike getD2Info, a DfException is passed to the caller here.
    return D2OptionsCache.getD2Info(m_docbases);
  }

  /**
   * This method retrieves the D2 and RepoInfo information.
   *
   * @param m_docbases a map containing credentials for each docbase
   * @return the RepoInfo per repository
   */
  public static Map<String, RepoInfo> fetchD2Info(Map<String, Map<String, String>> m_docbases) {

    // A repository whose session or TBO setup fails is logged and left out, so the map may hold
    // fewer entries than m_docbases.
    Map<String, RepoInfo> d2Info = new HashMap<String, RepoInfo>();
    for (String repoName : m_docbases.keySet()) {
      IDfSession session = null;
      try {
        session = getSessionFromCredentialsMap(repoName, m_docbases.get(repoName));

        D2Session.initTBO(session);
        d2Info.put(repoName, new RepoInfo(session));
      } catch (DfException e) {
        LOG.error(e.getLocalizedMessage(), e);
      } finally {
        // Released whether or not RepoInfo was built.
        if (session != null) {
          session.getSessionManager().release(session);
        }
      }
    }

    return d2Info;
  }

  static IDfSession getSessionFromCredentialsMap(String repoName, Map<String,String> credentials) throws DfException {
    IDfLoginInfo loginInfo = new DfLoginInfo();
    // Reads the keys "username", "password" and "domain"; a missing key yields null for that
    // field.
    loginInfo.setUser(credentials.get("username"));
    loginInfo.setPassword(credentials.get("password"));
    loginInfo.setDomain(credentials.get("domain"));

    // Each call creates its own session manager with this identity.
    IDfSessionManager sessionManager = new DfClientX().getLocalClient().newSessionManager();
    sessionManager.setIdentity(repoName, loginInfo);

    IDfSession session = null;
    try {
      session = sessionManager.getSession(repoName);
    } finally {
      // Logs when no session was obtained; any exception from getSession still propagates
      // afterwards.
      if(session == null) {
        DfLogger.error(D2Info.class, "Unable to obtain global registry session.", null, null);
      }
    }

    return session;
  }
}
