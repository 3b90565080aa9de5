/*
 * Holds a before and an after MD5 string for one configuration object, plus the list of its parent
 * configurations, and reports whether the two digests match.
 */
package com.emc.d2.api.config;

import java.util.ArrayList;
import java.util.List;

public class D2ConfigMD5Value {

  /**
   * Both digests start as empty strings, so a default instance reports matching MD5s until a
   * setter changes one of them.
   */
  private String m_beforeMD5 = "";
  private String m_afterMD5 = "";
  private List<String> m_parentsConfig;

  public D2ConfigMD5Value() {
    //No initialisation necessary
  }

  public D2ConfigMD5Value(String beforeMD5, String afterMD5, List<String> parentsConfig) {
    m_beforeMD5 = beforeMD5;
    m_afterMD5 = afterMD5;
    m_parentsConfig = parentsConfig;
  }

  //region getters
  /**
   * Gets m_beforeMD5
   *
   * @return the m_beforeMD5
   */
  public String getBeforeMD5() {
    return m_beforeMD5;
  }

  /**
   * Gets m_afterMD5
   *
   * @return the m_afterMD5
   */
  public String getAfterMD5() {
    return m_afterMD5;
  }
  //endregion

  //region setters
  public void setBeforeMD5(String md5) {
    m_beforeMD5 = md5;
  }

  public void setAfterMD5(String md5) {
    m_afterMD5 = md5;
  }
  //endregion

  public boolean hasSameMD5() {
    // A null before digest makes this throw NullPointerException, while a null after digest just
    // gives false.
    return m_beforeMD5.equals(m_afterMD5);
  }

  public void setParentsConfig(List<String> parentsConfig) {
    m_parentsConfig = parentsConfig;
  }

  public List<String> getParentsConfig() {

    List<String> result;
    // When no list was set, a fresh empty list is returned on each call and additions to it are
    // not kept; a list that was set is returned itself.
    if (m_parentsConfig == null) {
      result = new ArrayList<String>();
    } else {
      result = m_parentsConfig;
    }

    return result;
  }

}
