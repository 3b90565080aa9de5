/*
 * Parses and rebuilds a column-preference key that is either a bare column type or three parts
 * joined by ||: config name, widget name and column type. The constructor splits the composite
 * form, and getColKeyType joins it back.
 */
package com.emc.d2.api.preferences;

public class ColPref {
  
  private static final String COL_KEY_SEPARATOR = "||";
  /**
   * String.split takes a regular expression, where | means alternation. The separator is therefore
   * escaped for splitting, while the literal form serves contains and concatenation.
   */
  private static final String COL_KEY_SEPARATOR_RE = "\\|\\|";
  
  private String colType;
  private String colKey;
  private String configName;
  private String widgetType;
  
  public ColPref(String colKeyType) {
    this(null, null, colKeyType);
  }
  
  public ColPref(String configName, String widgetName, String colKeyType) {
    if (colKeyType == null) {
      throw new NullPointerException("colKeyType/colType parameter must not be null");
    }

    if(colKeyType.contains(COL_KEY_SEPARATOR)) {
      String[] split = colKeyType.split(COL_KEY_SEPARATOR_RE);
      // split drops trailing empty parts, so "cfg||grid||" yields two parts and is rejected, while
      // "cfg||grid||search" yields three.
      if(split.length != 3) {
        throw new IllegalArgumentException("Wrong number of parameters : " + colKeyType);
      }
      configName = split[0];
      widgetName = split[1];
      colKeyType = split[2];
    }
    // If either name is missing, colKey stays null and getColKeyType returns only the type;
    // "cfg||grid||search" gives colKey "cfg||grid".
    this.colKey = (configName == null || widgetName == null) ? null : configName + COL_KEY_SEPARATOR + widgetName;
    this.configName = configName;
    this.widgetType = widgetName;
    this.colType = colKeyType;
  }
  
  public boolean hasColKey() {
    return this.colKey != null;
  }
  
  public String getColType() {
    return colType;
  }
  
  public void setColType(String colType) {
    this.colType = colType; 
  }
  
  public String getColKey() {
    return colKey;
  }
  
  public void setColKey(String colKey) {
    this.colKey = colKey;
  }
  
  public String getConfigName() {
    return configName;
  }
  
  public void setConfigName(String configName) {
    this.configName = configName;
  }
  
  public String getWidgetType() {
    return widgetType;
  }
  
  public void setWidgetType(String widgetType) {
    this.widgetType = widgetType;
  }
  
  public String getColKeyType() {
    // Only setColKey changes this prefix; setConfigName and setWidgetType leave colKey untouched.
    return this.hasColKey() ? (this.colKey + COL_KEY_SEPARATOR + this.colType) : this.colType;
  }

}
