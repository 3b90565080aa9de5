package com.emc.d2.api.config.modules.massupdate;

import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * ID2MassUpdate interface<br/>
 *  D2MassUpdate Configuration
 */
public interface ID2MassUpdateConfig extends ID2ModuleConfig {
  /**
   * Documentum type name of the config object. It is used both for creation and for folder linking
   * on save.
   */
  String D2_MASS_UPDATE_CONFIG = "d2_mass_update_config";
  String PROPERTY_PAGE = "property_page";
  /**
   * label_locale and label_value are read and written by the same index, so both must keep the
   * same number of values.
   */
  String LABEL_LOCALE = "label_locale";
  String LABEL_VALUE = "label_value";
  /**
   * An empty group name is replaced by a single space on import. The group name is also exported
   * by hand because the generic export leaves it out.
   */
  String GROUP_NAME = "group_name";
  /**
   * These are negative flags: true means the warning or the mode dialog is not shown.
   */
  String DONT_SHOW_WARNING = "dont_show_warning";
  String DONT_SHOW_MODE_DIALOG = "dont_show_mode_dialog";
  /**
   * deep_vd and deep_folder are read by goDeepVD and goDeepFolder.
   */
  String DEEP_VD = "deep_vd";
  String DEEP_FOLDER = "deep_folder";

  String UNAVAILABLE_VALUE = "#####";

  /**
   * Provide a default access to the group name for the menu definition.
   *
   * @return name of group.
   * @throws DfException can be thrown by the services
   */
  String getGroupName() throws DfException;

  /**
   * Get localized value of labels for a given language.
   *
   * @param labelLocale language (fr, en, ...)
   * @return label value (localized)
   * @throws DfException can be thrown by the services
   */
  String getLabelValue(String labelLocale) throws DfException;

  /**
   * Get property page label value
   *
   * @return id of property page label
   * @throws DfException can be thrown by the services
   */
  String getPropertyPage() throws DfException;

  /**
   * Check if the D2-MassUpdate menu is displayed for the given user.<br>
   * The result depends on the user membership to the group of the configuration.
   *
   * @param user IDfUser
   * @return true or false
   * @throws DfException can be thrown by the services
   */
  boolean isDisplayed(IDfUser user) throws DfException;

  /**
   * Check if the D2-MassUpdate menu is displayed for the given user and application name.<br>
   * The result depends on the user membership to the group of the configuration and the application
   * type list added to the document configuration.
   *
   * @param user IDfUser
   * @param configApplication application name to validate for mass update configuration
   * @return true or false
   * @throws DfException can be thrown by the services
   */
  boolean isDisplayed(IDfUser user, String configApplication) throws DfException;

  /**
   * Set the groupname for the mass update menu.
   *
   * @param groupName String group name
   * @throws DfException can be thrown by the services
   */
  void setGroupName(String groupName) throws DfException;

  /**
   * Utility methode to set labels on the specific repeating fields label_locale and label_value
   * with the same repeating count index. Those lists must have the same length.
   *
   * @param labelLocales locale list
   * @param labelValues value list
   * @throws DfException can be thrown by the services
   */
  void setLabels(List labelLocales, List labelValues) throws DfException;

  /**
   * Set property page label
   *
   * @param propertyPage id of property page label
   * @throws DfException can be thrown by the services
   */
  void setPropertyPage(String propertyPage) throws DfException;

  /**
   * Indicate if a warning about mass update is displayed in the menu.
   *
   * @param displayWarning boolean - displayWarning
   * @throws DfException can be thrown by the services
   */
  void setDontShowWarning(boolean displayWarning) throws DfException;

  /**
   * Indicate if the choice dialog about delta or full mode is displayed for the current menu.
   *
   * @param displayModeDialog boolean - display the "choice mode" dialog
   * @throws DfException can be thrown by the services
   */
  void setDontShowModeDialog(boolean displayModeDialog) throws DfException;

  /**
   * Check if the dialog about mode is displayed
   *
   * @return dialog mode is displayed or not
   * @throws DfException can throw by the services
   */
  boolean dontShowModeDialog() throws DfException;

  /**
   * Check if the warning message about mass update is displayed.
   *
   * @return warning display is displayed or not
   * @throws DfException can throw by the services
   */
  boolean dontShowWarning() throws DfException;

  /**
   * Set if documents in the virtual document are updated.
   *
   * @param deepVD boolean
   * @throws DfException can throw by the services
   */
  void setDeepVD(boolean deepVD) throws DfException;

  /**
   * Check if documents in the virtual document are updated.
   *
   * @return Boolean
   * @throws DfException can throw by the services
   */
  boolean goDeepVD() throws DfException;

  /**
   * Set if sub-folder are updated.
   *
   * @param deepFolder boolean - True if sub-folder will be updated
   * @throws DfException can throw by the services
   */
  void setDeepFolder(boolean deepFolder) throws DfException;

  /**
   * Check if sub-folder are updated.
   *
   * @return Boolean
   * @throws DfException can throw by the services
   */
  boolean goDeepFolder() throws DfException;
}
