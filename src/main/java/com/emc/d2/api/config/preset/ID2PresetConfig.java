/*
 * Declares the contract for a preset configuration of type d2_preset_config: its name, title,
 * flags for custom and recently used profiles, its parent configurations and the set of
 * ID2PresetValueConfig entries it holds. Only constants and method signatures appear here.
 */
package com.emc.d2.api.config.preset;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;
import java.util.Set;

public interface ID2PresetConfig extends ID2ModuleConfig
{
  String D2_PRESET_CONFIG = "d2_preset_config";
  String PRESET_RELATION = "D2_PRESET";
  String ALLOW_CUSTOM_PROFILE = "allow_custom_profile";
  String ALLOW_RECENTLY_USED = "allow_recently_used";
  String ROW = "row";

  String getObjectName() throws DfException;

  void setObjectName(String objectName) throws DfException;

  String getTitle() throws DfException;

  void setTitle(String title) throws DfException;

  boolean isDisableCustomProfile() throws DfException;

  void setIsDisableCustomProfile(boolean disableCustomProfile) throws DfException;

  boolean isDisableRecentProfile() throws DfException;

  void setIsDisableRecentProfile(boolean disableRecentProfile) throws DfException;

  void save() throws DfException;

  /**
   * Takes the same arguments, in the same order, as D2PresetValueConfig.newObject without the
   * session.
   */
  void addValues(String profileConfig, String profileValueConfig, boolean canEdit, String profileParameter, List labels, List locales, String profileType,
      Integer selectionMode, String template, boolean noContentAuthorized) throws DfException;

  void reset() throws DfException;

  List<String> getParentsConfig() throws DfException;

  void setParentsConfig(List<String> parentsConfig) throws DfException;

  String getParentConfig() throws DfException;

  void addParent(String parent) throws DfException;

  Set<ID2PresetValueConfig> getValues() throws DfException;

}
