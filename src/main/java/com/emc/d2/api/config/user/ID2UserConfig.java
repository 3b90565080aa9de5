/*
 * Declares access to a stored user configuration: its name, the repository user it maps to, the
 * user names whose delegation it manages, and its ordered chain of parent configuration names.
 */
package com.emc.d2.api.config.user;

import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2PersistentConfig;

import java.util.List;

public interface ID2UserConfig extends ID2PersistentConfig
{
  /** Type of the object */
  public static final String D2_USER_CONFIG = "d2_user_config";

  /** Attribute names */
  public static final String MANAGE_USER_DELEGATION = "manage_user_delegation";

  public String getObjectName() throws DfException;

  IDfUser getUser() throws DfException;

  List getManagedDelegationUsersNames() throws DfException;

  void setManagedDelegationUsersNames(List listUserNames) throws DfException;

  @Override
  List<String> getParentsConfig() throws DfException;
  void setParentsConfig(List<String> listParents) throws DfException;
  /**
   * Returns a single parent name, as opposed to the full list from getParentsConfig.
   */
  String getParentConfig() throws DfException;
  void addParent(String parentName) throws DfException;
}
