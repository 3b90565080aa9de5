/*
 * Declares the attribute names and the two default filter names shared by D2FilterConfig, whose
 * DQL queries use these same constants as column names, along with accessors over the attributes.
 */
package com.emc.d2.api.config.modules.filter;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.Locale;
import java.util.Map;

public interface ID2FilterConfig extends ID2ModuleConfig {

  public static final String D2_FILTER_CONFIG = "d2_filter_config";
  public static final String ALL_VERSIONS = "all_versions";
  public static final String DQL_FILTER = "dql_filter";
  public static final String IS_DEFAULT = "is_default";
  /**
   * LOCALE and LABEL name parallel repeating attributes: the language code at position i pairs
   * with the label at position i.
   */
  public static final String LOCALE = "locale";
  public static final String LABEL = "label";
  /**
   * Object names of the default configs that initDefault creates. The same names are used as
   * resource bundle keys for their labels.
   */
  public static final String CURRENT_FILTER = "Current";
  public static final String ALL_FILTER = "All";
  public static final String OBJECT_TYPE = "object_type";

  boolean isAllVersions() throws DfException;
  void setAllVersions(boolean allVersions) throws DfException;

  String getDqlFitler() throws DfException;
  void setDqlFitler(String dqlFilter) throws DfException;

  boolean isDefault() throws DfException;
  void setDefault(boolean isDefault) throws DfException;

  String getLabel(Locale locale) throws DfException;
  void setLabel(Locale locale, String label) throws DfException;
  void setLabel(Map labels) throws DfException;
  
  public String getObjectType() throws DfException;
  public void setObjectType(String objectType) throws DfException;
}
