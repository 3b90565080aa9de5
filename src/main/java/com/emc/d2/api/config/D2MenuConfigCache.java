package com.emc.d2.api.config;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.d2.api.config.modules.menus.ID2CommonMenuConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenuConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenuConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenusConfig;
import com.emc.d2.api.utils.StringUtils;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

/**
 * Cache class for MenuConfig, the menu configuration depend on the login user.
 */
public class D2MenuConfigCache {
  private static final Logger LOG = C6Logger.getAPILogger(D2MenuConfigCache.class.getName());
  private static final String D2MENUCONFIG_CACHE = "d2menuconfig-cache";
  /**
   * Runs during class initialisation, when s_cache is still null, so the first call always asks
   * the cache manager. If that fails, s_cache stays null and every lookup goes straight to the
   * repository.
   */
  private static Ehcache s_cache = initCache();
  private static final char SEPARATOR = '.';

  /**
   * Looks up the named cache only while s_cache is null. A DfException is logged and swallowed, so
   * callers always get a value back, which may be null.
   */
  private static Ehcache initCache() {
      try {
          if (s_cache == null) {
              s_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(D2MENUCONFIG_CACHE);
          }
          isCacheEnabled();
      }
      catch (DfException e) {
          LOG.error(e.getMessage());
      }
      return s_cache;
  }
  
  private static boolean isCacheEnabled() throws DfException {
      boolean cacheEnabled = false;
      if (null != s_cache) {
        cacheEnabled = D2CommonBofServicesUtil.isCacheInitialized(s_cache);
      }
      LOG.debug("D2MenuConfigCache isCacheEnabled is: " + cacheEnabled);
      
      return cacheEnabled;
  }

  /**
   * This method will attempt to find a value in the cache associated with key,
   * If not will add it and then return it calling getMenuConfig
   *
   * @param session        Object Session
   * @param docbase        Name of the docbase
   * @param menuName       Name of the menu
   * @param isUnityMenu    Is or not a unity menu ?
   * @param contextObj     Context Object
   * @return ID2CommonMenuConfig
   */
  public static ID2CommonMenuConfig getCachedValues(IDfSession session,
      String docbase, String menuName, boolean isUnityMenu, IDfPersistentObject contextObj) throws DfException {
      // Re-init the cache.
      initCache();

      // Assemble the key: this depends on the user, the docbase, the menu kind and the resolved parent config
      String parentName = isUnityMenu ? U4MenusConfig.findValidConfigName(session, contextObj) : D2PortalMenusConfig.findValidConfigName(session, contextObj);
      String keyCache = getCacheKeyName(docbase, session.getLoginUserName(), menuName) + SEPARATOR + isUnityMenu + SEPARATOR + parentName;
      ID2CommonMenuConfig menuConfig = null;
      Element elem = null;
      // Served from the cache only when it is initialised and holds a live entry for the key. A null
      // s_cache short-circuits here before it is dereferenced.
      if (isCacheEnabled() && s_cache.isKeyInCache(keyCache) && (elem = s_cache.get(keyCache)) != null) {
          menuConfig = (ID2CommonMenuConfig) elem.getObjectValue();
      }
      else {
          LOG.debug("D2MenuConfigCache element not for in cache for docbase: " + keyCache);
          
        // A miss, or a disabled cache, reads the menu configuration from the repository again.
        menuConfig = getMenuConfig(isUnityMenu, session, menuName, contextObj);
        
        //put the configuration in the cache
        if (isCacheEnabled()){          
          s_cache.put(new Element(keyCache, menuConfig));
        }
      }
      return menuConfig;
  }

  public static ID2CommonMenuConfig getMenuConfig(boolean isUnityMenu,
      IDfSession session, String menuName, IDfPersistentObject contextObject)
      throws DfException {

      String parentObjectName = null;    
    if (isUnityMenu) {
      parentObjectName = U4MenusConfig.findValidConfigName(session, contextObject);
    }
    else {
      parentObjectName = D2PortalMenusConfig.findValidConfigName(session, contextObject);
    }   
    if (null == parentObjectName) {
      parentObjectName = ""; // no config defined
    }
    
      ID2CommonMenuConfig menuConfig = null;
      if (isUnityMenu) {
          menuConfig = U4MenuConfig.getInstanceByName(session, menuName, parentObjectName);
      }
      else {
          menuConfig = D2PortalMenuConfig.getInstanceByName(session, menuName, parentObjectName);
      }

      // Finally return the MenuConfig
      return menuConfig;
  }

  /**
   * Builds a key such as docbase "repo", user "user1", menu "Main" and application "D2", which
   * gives "repo.user1.Main.D2". A null docbase gives a null key. A null user also drops the menu
   * name, but the application name is still appended.
   */
  private static String getCacheKeyName(String docbaseName, String userName,
      String menuName) {
      String result = null;
      if (docbaseName != null) {
          StringBuffer key = new StringBuffer(128);
          key.append(docbaseName);
          if (userName != null) {
              key.append(SEPARATOR);
              key.append(userName);
              if (menuName != null) {
                  key.append(SEPARATOR);
                  key.append(menuName);
              }
          }
          String applicationName = D2fsThreadLocal.getApplicationName();
          if (!StringUtils.isNullOrEmpty(applicationName)) {
              key.append(SEPARATOR);
              key.append(applicationName);
          }
          result = key.toString();
      }
      return result;
  }

  /**
   * Empties the whole cache for every user, so the next lookups reload from the repository.
   */
  public static void refreshCache() {
      if (null != s_cache){
        LOG.debug("Refresh D2MenuConfigCache cache + size before " + s_cache.getSize());
        s_cache.removeAll();
        LOG.debug("Refresh D2MenuConfigCache cache + size after " + s_cache.getSize());
      }
      else{
        LOG.debug("Refresh D2MenuConfigCache cache but cache is not present");
      }
      
  }
}
