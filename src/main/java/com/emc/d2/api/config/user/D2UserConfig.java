/*
 * Stores a user configuration in the repository under an object_name that also names the
 * repository user it belongs to. Objects come from newObject or getInstanceByName, and save
 * refuses a new object whose name is already taken. The manage_user_delegation repeating attribute
 * lists user names for delegation management, and parents_config keeps an ordered list of parent
 * configuration names.
 */
package com.emc.d2.api.config.user;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.D2PersistentConfig;

import java.util.ArrayList;
import java.util.List;

public class D2UserConfig extends D2PersistentConfig implements ID2UserConfig
{
  /**
   * Looks the configuration up by its type and object name and casts the result.
   */
  public static ID2UserConfig getInstanceByName(IDfSession pSession, String pConfigName) throws DfException,
                                                                                                   C6ObjectNotFoundByNameException
  {
    return (ID2UserConfig) DfSessionUtil.getObjectByName(pSession, D2_USER_CONFIG, pConfigName);
  }

  @Override
  public IDfUser getUser() throws DfException
  {
    return getSession().getUser(getString(DfDocbaseConstants.OBJECT_NAME));
  }

  @Override
  public List getManagedDelegationUsersNames() throws DfException
  {
    // Copies the stored values in index order into a new list.
    List result = new ArrayList();
    for (int i = 0; i < getValueCount("manage_user_delegation"); i++)
    {
      String userName = getRepeatingString("manage_user_delegation", i);
      result.add(userName);
    }
    return result;
  }

  @Override
  public void setManagedDelegationUsersNames(List listUserNames) throws DfException
  {
    // Existing values are cleared first, so null or empty input empties the attribute; null or
    // empty names are skipped, e.g. ["a", "", null] stores only "a".
    truncate("manage_user_delegation", 0);
    if (listUserNames == null || listUserNames.size() == 0)
      return;

    for (int i = 0; i < listUserNames.size(); i++)
    {
      String userName = (String)listUserNames.get(i);

      if (userName != null && userName.length() > 0)
      {
        appendString("manage_user_delegation", userName);
      }
    }
  }

  /**
   * Sets only the name; uniqueness is checked later, in save.
   */
  public static ID2UserConfig newObject(IDfSession pSession, String pConfigName) throws DfException
  {
    ID2UserConfig result = (ID2UserConfig) pSession.newObject(D2_USER_CONFIG);

    ((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, pConfigName);

    return result;
  }

  @Override
  public String getObjectName() throws DfException
  {
    return getString(DfDocbaseConstants.OBJECT_NAME);
  }

  @Override
  public void save() throws DfException
  {
    // Only new objects are checked, since a saved one would find itself by name; a clash throws
    // before linking or saving.
    if (isNew() && DfSessionUtil.objectExistByName(getSession(), D2_USER_CONFIG, getObjectName()))
    {
      throw new C6ObjectNotUniqueException(getSession(), D2_USER_CONFIG, getObjectName());
    }

    linkIfNew(D2_USER_CONFIG);

    // Supermethod
    super.save();
  }

  @Override
  public List<String> getParentsConfig() throws DfException
  {
    List<String> result = new ArrayList<String>();
    if (hasAttr("parents_config"))
    {
      int count = getValueCount("parents_config");
      for (int i = 0; i<count;i++)
      {
        result.add(getRepeatingString("parents_config", i));
      }
    }
    return result;
  }

  @Override
  public void setParentsConfig(List<String> parents) throws DfException
  {
    // Values are overwritten from index 0, then stored values beyond parents.size() are
    // removed. A null list throws NullPointerException.
    for (int i = 0; i < parents.size(); i++)
    {
      setRepeatingString("parents_config", i, parents.get(i));
    }
    if (hasAttr("parents_config"))
    {
      truncate("parents_config", parents.size());
    }
  }

  @Override
  public String getParentConfig() throws DfException
  {
    // Returns the last parents_config value, e.g. ["a", "b"] gives "b", or an empty string when
    // lock_config is absent or there are no values.
    if (hasAttr("lock_config"))
    {
      int count = getValueCount("parents_config");
      if (count>0)
      {
        return getRepeatingString("parents_config",count-1);
      }
    }
    return "";
  }

  @Override
  public void addParent(String parentName) throws DfException
  {
    // Writing at index equal to the current count appends the name; nothing happens when the
    // attribute is absent.
    if (hasAttr("parents_config"))
    {
        setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
    }
  }
  
}
