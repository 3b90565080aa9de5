package com.emc.d2.api.config.modules.filter;

import java.util.ArrayList;
import java.util.List;

public final class FilterList {
  /**
   * Raw list that only ever receives Filter through add, so the casts in get and
   * findSelectedFilter hold.
   */
  private List m_list = new ArrayList();

  /**
   * Create an empty filter list
   */
  public FilterList() {
  }

  public void add(Filter filter) {
    m_list.add(filter);
  }

  /**
   * Perform the process to distinguish the filter based on its name and isDefault status
   *  - the filter will be as the selected filter if:
   *  - name is valid in this list;
   *  - there is only one filter in the list
   *  - otherwise the first filter marked as default will be returned
   *  - otherwise the first filter of the list, or null if the list is empty
   * @param currentFilterName name of the currently selected filter
   * @return the valid filter corresponding the required process
   */
  public Filter findSelectedFilter(String currentFilterName) {
    Filter result = null;
    // A name match stops the loop even after a default was seen. Defaults are taken in list order
    // here, whereas D2FilterConfig.findSelectedFilter orders them by upper-case name, so the two
    // can pick different defaults.
    if (m_list.size() != 1) {
      for (int i = 0; i < m_list.size(); i += 1) {
        Filter filter = (Filter) m_list.get(i);
        // Name matching is case-sensitive equals.
        if (filter.getName().equals(currentFilterName)) {
          result = filter;
          break;
        } else if (filter.isDefault() && result == null) {
          result = filter;
        }
      }
    } else {
      result = (Filter) m_list.get(0);
    }
    if (result == null && m_list.size() > 0) {
      result = (Filter) m_list.get(0);
    }
    return result;
  }

  public int size() {
    return m_list.size();
  }

  public Filter get(int i) {
    return (Filter) m_list.get(i);
  }
}
