package com.emc.d2.api.config.modules.menus;

import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * An abstract interface base for "group" Configurations menus menuitem<br>
 * This interface is intended to be empowered of the generic "default property" like doubleclick
 * action.
 */
public interface ID2CommonMenusConfig extends ID2ModuleConfig {
  // Attributes
  /** class variable */
  String SV_DEFAULT_CLICK_ACTION = "default_action";

  /**
   * This method deletes from the repository all sub-items of the configuration object.
   *
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void reset() throws DfException;

  /**
   * This type is used by reset() to delete sub-items whose parent_name equals this config's object
   * name, and it must be the type that holds those sub-items.
   */
  String getChildTypeName();
  
  /**
   * @return List of default Click
   * @throws DfException can be thrown by the services
   */
  List<String> getDefaultClick() throws DfException;

  /**
   * @param defaultClick Default "Double-Click" Action name
   * @throws DfException occurs if there is a failure in Documentum Foundation Classes (DFC)
   */
  void setDefaultClick(List<String> defaultClick) throws DfException;

  /**
   * Return the default Double-Click action values
   *
   * @return Xml default actions
   * @throws DfException occurs if there is a failure in Documentum Foundation Classes (DFC)
   */
  XmlNode getXmlDefaultClick() throws DfException;

  /**
   * Default configuration name
   */
  static final String DEFAULT_MENUS = "default";
}
