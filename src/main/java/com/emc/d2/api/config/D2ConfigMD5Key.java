/*
 * Identifies a configuration object by type and name for sorting, equality and hashing, and
 * collects the names of its child objects in a case-insensitive sorted set.
 */
package com.emc.d2.api.config;

import java.util.Set;
import java.util.TreeSet;

public class D2ConfigMD5Key implements Comparable {

  private String m_objectType;
  private String m_objectName;
  private Set<String> m_children;

  public D2ConfigMD5Key(String objectType, String objectName) {
    // CASE_INSENSITIVE_ORDER makes "Abc" and "abc" a single child, and iteration runs
    // alphabetically ignoring case.
    m_children = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    m_objectType = objectType;
    // A null name is stored as the empty string, so compareTo, equals and hashCode never meet a
    // null name; the type is kept as given.
    m_objectName = (objectName == null ? "" : objectName);
  }


  //region getters
  /**
   * Gets m_objectType
   *
   * @return the m_objectType
   */
  public String getObjectType() {
    return m_objectType;
  }

  /**
   * Gets m_objectName
   *
   * @return the m_objectName
   */
  public String getObjectName() {
    return m_objectName;
  }
  //endregion

  //region Object's methods implementation
  @Override
  public int compareTo(Object o) {
    D2ConfigMD5Key k2 = (D2ConfigMD5Key) o;
    // Orders by type, then by name, both case-sensitive, unlike the child set.
    int result = m_objectType.compareTo(k2.getObjectType());
    if (result == 0) {
      result = m_objectName.compareTo(k2.getObjectName());
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    D2ConfigMD5Key k2 = (D2ConfigMD5Key) o;
    return (getObjectType().equals(k2.getObjectType()) && getObjectName().equals(k2.getObjectName()));
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal keys hash alike.
    return 31 * getObjectType().hashCode() + getObjectName().hashCode();
  }
  //endregion

  public void addChild(String objectName) {
    m_children.add(objectName);
  }

  public Set<String> getChildrenNames() {
    // Returns the live set, so a caller's changes affect this key.
    return m_children;
  }
}
