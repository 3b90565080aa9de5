/*
 * Declares the repository configuration of an application. It holds attribute-name constants plus
 * getters and setters for the title, accessors, per-locale labels, parent configurations, the
 * login inclusion flag and a free-form parameter. Every accessor may throw DfException.
 */
package com.emc.d2.api.config.application;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2PersistentConfig;

import java.util.List;
import java.util.Set;

public abstract interface ID2Application extends ID2PersistentConfig
{
  public static final String D2_APPLICATION = "d2_application";
  /**
   * label_locale and label_value are parallel repeating attributes: the value at an index is the
   * label for the locale at the same index, which is how D2CachedApplication.getLabel reads them.
   */
  public static final String LABEL_LOCALE = "label_locale";
  public static final String LABEL_VALUE = "label_value";
  public static final String ACCESSOR_NAME = "accessor_name";
  public static final String ACCESSOR_PERMIT = "accessor_permit";
  /**
   * D2CachedApplication reads this as an Integer, where 1 means true.
   */
  public static final String IS_INCLUDED_AT_LOGIN = "is_included_at_login";
  public static final String APP_PARAMETER = "app_parameter";
  public static final String CONTEXT_CREATE_MODIFY_DESTROY = "context_create_modify_destroy";
  public static final String CONTEXT_DRAG_DROP = "context_drag_drop";
  public static final String CONTEXT_CHECK = "context_check";
  
  public abstract String getObjectName()
	throws DfException;
  
  public abstract String getTitle()
	throws DfException;
  
  public abstract void setTitle(String title)
	throws DfException;
  
  /**
   * Returned as a Set, unlike getAccessorPermitNames, which returns a List.
   */
  public abstract Set<String> getAccessorNames()
	throws DfException;
  
  public abstract void setAccessorNames(List<String> accessorNames)
	throws DfException;
  
  public abstract List<String> getAccessorPermitNames()
	throws DfException;
  
  public abstract void setAccessorPermitNames(List<String> accessorPermitNames)
	throws DfException;
  
  public abstract String getLabel(String locale)
	throws DfException;

  public abstract void setLabel(String locale, String label)
	throws DfException;
  
  /**
   * The plural methods work on the whole parent list. getParentConfig returns a single String, and
   * addParent adds one entry.
   */
  public abstract List<String> getParentsConfig()
	throws DfException;
  
  public abstract void setParentsConfig(List<String> parentsConfig)
	throws DfException;
  
  public abstract String getParentConfig()
	throws DfException;
  
  public abstract void addParent(String parent)
	throws DfException;
  
  public abstract void setIsIncludedAtLogin(boolean includedAtLogin)
	throws DfException;
  
  public abstract boolean isIncludedAtLogin()
	throws DfException;
  
  public abstract void setAppParameter(String appParameter)
	throws DfException;
  
  public abstract String getAppParameter()
	throws DfException;

}
