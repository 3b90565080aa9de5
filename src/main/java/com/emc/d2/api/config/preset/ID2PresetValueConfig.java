/*
 * Declares the attribute names and operations of a d2_preset_value_config repository object, which
 * D2PresetValueConfig implements. Methods that throw DfException read or write persisted
 * attributes. The init group keeps values in memory for XML export, sorting and field comparison.
 */
package com.emc.d2.api.config.preset;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;
import com.emc.common.java.xml.XmlNode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface ID2PresetValueConfig extends IDfPersistentObjectEx
{
  String D2_PRESET_VALUE_CONFIG = "d2_preset_value_config";
  String D2_CREATE_CONFIG = "creation_profile_name";
  String D2_CREATE_VALUE_CONFIG = "creation_profile_dict_vals";
  String ALLOW_EDIT = "allow_edit";
  String OBJECT_NAME = "object_name";
  /**
   * label_value and label_locale are parallel repeating attributes: value i is the label for
   * locale i.
   */
  String LABEL_VALUE = "label_value";
  String LABEL_LOCALE = "label_locale";
  /**
   * Separates creation_profile_dict_vals entries when they travel as one string, as in
   * setCreatValueConfigs and getCreateValueProfile.
   */
  String D2_VALUE_CONFIG_DELIMITER = "|";
  String PROFILE_TYPE = "profile_type";
  String CREATION = "creation";
  String EXTENDED = "extended";
  String SELECTION_MODE = "selection_mode";
  String NO_CONTENT_AUTHORIZED = "no_content_authorized";
  String TEMPLATE = "template";

  /**
   * The implementation compares identity only; validate compares the init fields.
   */
  boolean equals(Object object);

  void save() throws DfException;

  String getCreateProfile() throws DfException;

  String getCreateValueProfile() throws DfException;

  String getProfileType() throws DfException;

  boolean isCanEdit() throws DfException;

  void init(String object_name, boolean allow_edit, String createProfileId, String createValueProfileId, List locale, List localeValue, String profileType,
      Integer selectionMode, String template, boolean noContentAuthorized);

  XmlNode xmlFromInit(XmlNode node);

  /**
   * Get createProfile from init function
   * 
   * @return The create profile
   */
  String getInitCreateProfile();

  /**
   * Get createValueProfile from init function
   * 
   * @return The create value profile
   */
  String getInitCreateValueProfile();

  /**
   * Get object name from init function
   * 
   * @return The object name
   */
  String getInitParameterName();

  String getLabelValue(Locale locale) throws DfException;

  Map<String, String> getLabelValues() throws DfException;

  void setLabelValues(List locales, List values) throws DfException;

  void setCreatValueConfigs(String createValueProfile) throws DfException;

  boolean validate(Object obj);

}
