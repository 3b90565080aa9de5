package com.emc.d2.api.config.modules.massupdate;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * D2MassUpdate configuration object implementation<br/>
 * Provides a default access to the mass update configuration<br/>
 */
public final class D2MassUpdateConfig extends D2ModuleConfig implements ID2MassUpdateConfig {

  /**
   * Get an D2-MassUpdate config object by name
   *
   * @param session Documentum session
   * @param name D2-MassUpdate config object name
   * @return D2-MassUpdate config object
   * @throws DfException can be thrown by the services
   * @throws C6ObjectNotFoundByNameException can be thrown in case of service problem to find the
   *                                         object
   */
  public static ID2MassUpdateConfig getInstanceByName(IDfSession session, String name)
      throws DfException, C6ObjectNotFoundByNameException {
    return (ID2MassUpdateConfig) DfSessionUtil.getObjectByName(session, D2_MASS_UPDATE_CONFIG,
        name);
  }

  /**
   * Creates a new D2-MassUpdate config object.
   *
   * @param session Documentum session
   * @param name D2-MassUpdate config object name
   * @return new D2-MassUpdate config object
   * @throws DfException can be thrown by the services
   */
  public static ID2MassUpdateConfig newObject(IDfSession session, String name) throws DfException {
    return (ID2MassUpdateConfig) newObject(session, D2_MASS_UPDATE_CONFIG, name);
  }

  /**
   * Get name of group for the D2-MassUpdate configuration.
   *
   * @return name of group.
   * @throws DfException can be thrown by the services
   */
  public String getGroupName() throws DfException {
    return getString(GROUP_NAME);
  }

  /**
   * Get localized value of labels for a given language.
   *
   * @param labelLocale language (fr, en, ...)
   * @return label value (localized)
   * @throws DfException can be thrown by the services
   */
  public String getLabelValue(String labelLocale) throws DfException {
    String result = null;

    // label_locale and label_value are parallel repeating attributes. The index of the first
    // matching locale is used to read the value. If no locale matches, or labelLocale is null, the
    // result is null.
    int iCount = getValueCount(LABEL_LOCALE);
    for (int i = 0; i < iCount; i++) {
      String locale = getRepeatingString(LABEL_LOCALE, i);
      // The match is exact and case-sensitive, so "EN" does not match a stored "en".
      if (locale.equals(labelLocale)) {
        result = getRepeatingString(LABEL_VALUE, i);
        break;
      }
    }

    return result;
  }

  /**
   * Get property page label value
   *
   * @return id of property page label
   * @throws DfException can be thrown by the services
   */
  public String getPropertyPage() throws DfException {
    return getString(PROPERTY_PAGE);
  }

  /**
   * Check if the D2-MassUpdate menu is displayed for the given user.<br>
   * The result depends on the user membership to the group of the configuration.
   *
   * @param user IDfUser
   * @return true or false
   * @throws DfException can be thrown by the services
   *
   */
  public boolean isDisplayed(IDfUser user) throws DfException {
    // An empty application name skips the application filter, so only the group rule applies.
    return isDisplayed(user, "");
  }

  /**
   * Check if the D2-MassUpdate menu is displayed for the given user and application name.<br>
   * The result depends on the user membership to the group of the configuration and the application
   * type list added to the document configuration.
   *
   * @param user IDfUser
   * @param configApplication application name to validate for mass update configuration
   * @return true or false
   * @throws DfException can be thrown by the services
   *
   */
  public boolean isDisplayed(IDfUser user, String configApplication) throws DfException {
    boolean result = false;
    // A blank name skips the application check. A non-blank name must appear exactly in
    // getApplicationNames(), or the menu is hidden whatever the group says.
    if (StringUtils.isNotBlank(configApplication)) {
      List<String> applicationNames = getApplicationNames();
      if (!applicationNames.contains(configApplication)) {
        return false;
      }
    }

    String groupName = getGroupName();

    // If no group with this name exists in the repository, the menu is shown to every user,
    // including a null user. If the group exists, a null user always gets false.
    IDfGroup group = getSession().getGroup(groupName);
    if (group == null) {
      result = true;
    } else if (user != null) {
      result = DfUserUtil.isUserInGroup(getSession(), groupName, user.getUserName());
    }
    return result;
  }

  /**
   * Set the groupname for the mass update menu.
   *
   * @param groupName String group name
   * @throws DfException can be thrown by the services
   */
  public void setGroupName(String groupName) throws DfException {
    setString(GROUP_NAME, groupName);
  }

  /**
   * utility methode to set labels on the specific repeating fields label_locale and label_value
   * with the same repeating count index. Those lists must have the same length.
   *
   * @param labelLocales locale list
   * @param labelValues value list
   * @throws DfException can be thrown by the services
   */
  public void setLabels(List labelLocales, List labelValues) throws DfException {
    // The loop length comes from labelLocales. A shorter labelValues throws
    // IndexOutOfBoundsException, and extra values are ignored. Entries past labelLocales.size()
    // that were already stored are left in place.
    for (int i = 0; i < labelLocales.size(); i++) {
      setRepeatingString(LABEL_LOCALE, i, (String) labelLocales.get(i));
      setRepeatingString(LABEL_VALUE, i, (String) labelValues.get(i));
    }
  }

  /**
   * Set property page label
   *
   * @param propertyPage id of property page label
   * @throws DfException can be thrown by the services
   */
  public void setPropertyPage(String propertyPage) throws DfException {
    setString(PROPERTY_PAGE, propertyPage);
  }

  /**
   * Indicate if a warning about mass update is displayed in the menu.
   *
   * @param displayWarning boolean - displayWarning
   * @throws DfException can be thrown by the services
   */
  public void setDontShowWarning(boolean displayWarning) throws DfException {
    // The flag is stored as given, so true here sets dont_show_warning and hides the warning.
    setBoolean(DONT_SHOW_WARNING, displayWarning);
  }

  /**
   * Indicate if the choice dialog about delta or full mode is displayed for the current menu.
   *
   * @param displayModeDialog boolean - display the "choice mode" dialog
   * @throws DfException can be thrown by the services
   */
  public void setDontShowModeDialog(boolean displayModeDialog) throws DfException {
    // As with the warning flag, true stores dont_show_mode_dialog = true, which hides the dialog.
    setBoolean(DONT_SHOW_MODE_DIALOG, displayModeDialog);
  }

  /**
   * Check if the dialog about mode is displayed
   *
   * @return dialog mode is displayed or not
   * @throws DfException can throw by the services
   */
  public boolean dontShowModeDialog() throws DfException {
    return getBoolean(DONT_SHOW_MODE_DIALOG);
  }

  /**
   * Check if the warning message about mass update is displayed.
   *
   * @return warning display is displayed or not
   * @throws DfException can throw by the services
   */
  public boolean dontShowWarning() throws DfException {
    return getBoolean(DONT_SHOW_WARNING);
  }

  /**
   * Set if documents in the virtual document are updated.
   *
   * @param deepVD boolean
   * @throws DfException can throw by the services
   */
  public void setDeepVD(boolean deepVD) throws DfException {
    setBoolean(DEEP_VD, deepVD);
  }

  /**
   * Check if documents in the virtual document are updated.
   *
   * @return Boolean
   * @throws DfException can throw by the services
   */
  public boolean goDeepVD() throws DfException {
    return getBoolean(DEEP_VD);
  }

  /**
   * Set if sub-folder are updated.
   *
   * @param deepFolder boolean - True if sub-folder will be updated
   * @throws DfException can throw by the services
   */
  public void setDeepFolder(boolean deepFolder) throws DfException {
    setBoolean(DEEP_FOLDER, deepFolder);
  }

  /**
   * Check if sub-folder are updated.
   *
   * @return Boolean
   * @throws DfException can throw by the services
   */
  public boolean goDeepFolder() throws DfException {
    return getBoolean(DEEP_FOLDER);
  }

  @Override
  public void save() throws DfException {
    // The object is linked to its folder only while it is new, and before the parent save persists
    // it.
    linkIfNew(D2_MASS_UPDATE_CONFIG);
    super.save();
  }

  /**
   * @see com.emc.d2.api.config.ID2Config#importXml(com.emc.common.java.xml.XmlNode)
   */
  @Override
  public void importXml(XmlNode xmlImport) throws DfException {
    // The parent import runs first, so the group name check below sees the imported value and
    // overrides it when it is empty.
    super.importXml(xmlImport);

    // The group name should never be an empty string.
    // Let's use a space instead.
    if (StringUtil.isNullOrEmpty(getGroupName())) {
      setGroupName(" ");
    }
  }

  /**
   * @see com.emc.d2.api.config.ID2Config#getXmlExport()
   */
  @Override
  public XmlNode getXmlExport() throws DfException {
    XmlNode result = super.getXmlExport();

    // The core method does not export the group name
    // so we have to export it manually.
    XmlNode xmlRow = result.appendChildNode(GROUP_NAME);
    xmlRow.setAttribute("value", getGroupName());

    return result;
  }

}
