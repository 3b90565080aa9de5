/*
 * Immutable snapshot of one filter configuration, built by D2FilterConfig's selection and listing
 * methods and chosen among by FilterList. Every field is set once in the constructor.
 */
package com.emc.d2.api.config.modules.filter;

public final class Filter {
  private final String m_name;
  private final boolean m_allVersions;
  private final String m_dqlFilter;
  private final boolean m_isDefault;
  private final String m_label;
  private final String m_typeName;

  //**************************************************************************
  // C O N S T R U C T O R S
  //**************************************************************************
  public Filter(
    final String name, 
    final boolean allVersions, 
    final String typeName,
    final String dqlFilter, 
    final boolean isDefault, 
    final String label) {
    
    m_name = name;
    m_allVersions = allVersions;
    m_typeName = typeName;
    m_dqlFilter = dqlFilter;
    m_isDefault = isDefault;
    m_label = label;
  }

  //**************************************************************************
  // P U B L I C   M E T H O D S
  //**************************************************************************
  public String getName() {
    return m_name;
  }

  public boolean isAllVersions() {
    return m_allVersions;
  }

  public String getDqlFilter() {
    return m_dqlFilter;
  }

  public boolean isDefault() {
    return m_isDefault;
  }

  /**
   * Falls back to the name when the label is null or empty. For example, a Filter built by
   * findSelectedFilter, which passes a null label for the Current config, reports Current.
   */
  public String getLabel() {
    return (m_label == null || m_label.length() == 0) ? m_name : m_label;
  }
  
  /**
   * May be an empty string when the config has no object type set.
   */
  public String getTypeName() {
    return m_typeName;
  }
}
