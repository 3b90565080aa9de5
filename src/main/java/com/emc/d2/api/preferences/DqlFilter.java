/*
 * Builds a DQL condition that excludes hidden objects, archived objects or both, depending on the
 * two flags.
 */
package com.emc.d2.api.preferences;

public final class DqlFilter {
    
    private boolean m_showHidden;
    
    private boolean m_showArchive;
  
  public DqlFilter(boolean showHidden, boolean showArchive) {
      m_showHidden = showHidden;
      m_showArchive = showArchive;
  }

  /**
   * With both flags false this gives "a_is_hidden = false and a_archive = false"; with both true
   * it gives an empty string.
   */
  public String toString() {
      StringBuffer result = new StringBuffer();
      if (!m_showHidden) {
        result.append("a_is_hidden = false");
      }
      if (!m_showArchive) {
        if (result.length() != 0) {
          result.append(" and ");
        }
        result.append("a_archive = false");
      }
      return result.toString();
  }

}
