/*
 * Base persistent object for document-based D2 configuration modules, built on DfSysObject. Saving
 * a new object checks that its name is unique, links it under the folder path from getDefaultPath,
 * saves it, then applies the default ACL through initACL and saves again if that hook asks.
 * Destroy first looks for dependent objects and refuses if any exist. Document-set membership is
 * resolved through the D2DocumentSetSwitch looked up by type name, and the static findValid
 * helpers do the same for any persistent object. The repeating attributes application_names and
 * parents_config are read and written only through this class.
 */
package com.emc.d2.api.config.modules;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitchCache;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.exceptions.D2MatrixDependenciesException;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base class for all (document)-based configurations in D2.
 * It manages document sets, applications and parent configurations.
 */
public class D2ModuleDocConfig extends DfSysObject implements ID2ModuleDocConfig {
  /** The Logger */
  private static final Logger LOG = C6Logger.getAPILogger(D2ModuleDocConfig.class.getName());

  /**
   * The object is created in memory and named, but it is not saved; callers must call save, which
   * runs the uniqueness check. If moduleType maps to a class that does not implement
   * ID2ModuleDocConfig, the cast throws ClassCastException.
   */
  public static ID2ModuleDocConfig newObject(IDfSession session, String moduleType, String objectName) throws DfException {
    ID2ModuleDocConfig result = (ID2ModuleDocConfig) session.newObject(moduleType);
    ((IDfSysObject) result).setObjectName(objectName);
    return result;
  }

  /**
   * This function should be overridden
   */
  @Override
  public String getDefaultPath() throws DfException {
    // A null path makes save skip folder linking entirely, so subclasses override this only when
    // the config must live in a folder.
    return null;
  }

  /**
   * The default implementation will :
   *   - check status of objectName if object is new
   *   - the default path
   *   - set ACL
   *   
   *   It is advised to keep the path value empty by default when it's not needed
   *   It is also advised to overload the method in each children class to set the appropriate ACL
   *   
   */
  @Override
  public void save() throws DfException {
    // Uniqueness by type and name is checked only for new objects, so an existing object that is
    // renamed is not checked here.
    if (isNew()) if (DfSessionUtil.objectExistByName(getSession(), getTypeName(), getObjectName())) throw new C6ObjectNotUniqueException(getSession(), getTypeName(),
        getObjectName());
    String defaultPath = getDefaultPath();
    if (isNew() && defaultPath != null) {
      // One ACL entry is built per path segment, separated by '/', with the first entry left empty
      // and "d2_acl_public" used for every later one; for a path that splits into three segments
      // the string becomes "//d2_acl_public/d2_acl_public".
      List<String> folders = StringUtil.split(defaultPath, '/');
      String acls = "";
      for (int i = 0; i < folders.size(); i++) {
        acls += '/';
        if (i != 0) {
          acls += "d2_acl_public";
        }
      }
      // Linking happens before the first super.save, so the new object is stored already placed in
      // its folder.
      DfObjectUtil.forceLink(this, defaultPath, null, acls, true);
    }
    // The object must be persisted before initACL runs, because the ACL hook works on a saved
    // object and may need a second save.
    super.save();
    /**
     * Save again if the ACL initialization requires it
     */
    if (initACL()) super.save();
  }

  /**
   * Init the ACL of this object
   * @return boolean, true if need to call super.save after
   */
  protected boolean initACL() throws DfException {
    // D2Config.setDefaultACL applies the ACL; returning false means save does not save again, so
    // an override that changes attributes here must return true.
    LOG.debug("Set default ACL for {}", getObjectName());
    D2Config.setDefaultACL(this);
    return false;
  }

  /**
   * verify if objects dependencies depends on it before destroying.
   */
  @Override
  public void destroy() throws DfException {
    // The dependency query is built from this config's type and name, and any matching id means
    // another object still refers to it.
    D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
    String strQ = dqlManager.getTestDocumentsetDependencies(getTypeName(), getObjectName());
    IDfId id = getSession().getIdByQualification(strQ);
    // The exception is thrown before super.destroy, so nothing is removed when a dependency
    // exists.
    if (!id.isNull()) {
      throw new D2MatrixDependenciesException(getSession(), getObjectName());
    }
    super.destroy();
  }

  /**
   * Is the modules is a multiple
   */
  @Override
  public boolean isModuleMultiple() throws DfException {
    // The answer depends only on the type name, so every instance of one type gives the same
    // result.
    return D2ModuleConfig.isModuleMultiple(getTypeName());
  }

  /**
   * Returns the list of document sets that use this configuration
   */
  @Override
  public XmlNode getXmlListDocumentSet() throws DfException {
    List<String> documentSets = new ArrayList<String>();
    // Sorting by order_no and then by the upper-cased name (column 1) gives a case-insensitive
    // order within equal order_no values; only the original object_name column is read.
    String dql = "select upper(object_name), object_name from d2_documentset order by order_no, 1";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    String column = DfDocbaseConstants.OBJECT_NAME;
    try {
      query.setDQL(dql);
      col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
      while (col.next()) {
        String objectName = col.getString(column);
        documentSets.add(objectName);
      }
    } finally {
      if (col != null) col.close();
    }
    // When no switch exists for this type, the loop adds no names and "Default" is not added, so
    // the result is an empty documentset-list node.
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(getSession(), getTypeName(), false);
    XmlNode result = new XmlNodeImpl("documentset-list");
    String configName = getObjectName();
    for (String documentSetName : documentSets) {
      String tmpConfigName = documentSetSwitch == null ? null : documentSetSwitch.getConfigName(documentSetName);
      // A set is listed only when the switch maps that set name to exactly this config's name.
      if (configName.equals(tmpConfigName)) result.appendChildNode("documentset-name", documentSetName);
    }
    // The pseudo-set "Default" is appended last when this config is one of the switch's default
    // configs.
    if (documentSetSwitch != null && documentSetSwitch.getDefaultConfigNames().contains(configName)) result.appendChildNode("documentset-name", "Default");
    return result;
  }

  @Override
  public final List<String> getApplicationNames() throws DfException {
    // When the type has no application_names attribute, an empty list is returned rather than an
    // error.
    List<String> result = new ArrayList<String>();
    if (hasAttr("application_names")) {
      int count = getValueCount("application_names");
      for (int i = 0; i < count; i++) {
        result.add(getRepeatingString("application_names", i));
      }
    }
    return result;
  }

  @Override
  public final void setApplicationNames(List<String> applicationNames) throws DfException {
    // All existing values are replaced, and the call does nothing when the type lacks the
    // attribute.
    if (hasAttr("application_names")) {
      removeAll("application_names");
      for (int i = 0; i < applicationNames.size(); i++) {
        appendString("application_names", applicationNames.get(i));
      }
    }
  }

  @Override
  public final XmlNode getXmlApplicationNames() throws DfException {
    // Each application name becomes one XmlOption child, in attribute order.
    XmlNode xmlApplication = new XmlNodeImpl("application_names");
    List<String> applis = getApplicationNames();
    for (int i = 0; i < applis.size(); i++) {
      XmlOption xmlOption = new XmlOption(applis.get(i));
      xmlApplication.appendXmlNode(xmlOption);
    }
    return xmlApplication;
  }

  @Override
  public XmlNode getXmlExport() throws DfException {
    return D2Config.getStandardXmlExport(this);
  }

  @Override
  public void importXml(XmlNode xmlImport) throws DfException {
    D2Config.importStandardXml(this, xmlImport);
  }

  /**
   * Returns the valid document set configuration name.
   */
  public static final String findValidConfigName(IDfPersistentObject persistentObject, String moduleType) throws DfException {
    // Passes a null user name, which the four-argument overload hands to
    // DfSessionUtil.getLoginUserName.
    return findValidConfigName(persistentObject, moduleType, null);
  }

  /**
   * Returns the valid document set configuration name.
   */
  public static final String findValidConfigName(IDfPersistentObject persistentObject, String moduleType, String userName) throws DfException {
    return findValidConfigName(persistentObject, moduleType, userName, null);
  }

  /**
   * Returns the valid document set configuration name.
   */
  public static final String findValidConfigName(IDfPersistentObject persistentObject, String moduleType, String userName, String browserUserAgent) throws DfException {
    // Returns null when no document-set switch is configured for moduleType.
    String result = null;
    IDfSession session = persistentObject.getSession();
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, moduleType, false);
    if (documentSetSwitch != null) {

      // The user name is resolved with DfSessionUtil.getLoginUserName before matching, so the
      // switch receives a login name.
      String loggedinUser = DfSessionUtil.getLoginUserName(userName, persistentObject);
      result = documentSetSwitch.findValidConfigName(persistentObject, loggedinUser, browserUserAgent, moduleType);
    }
    return result;
  }

  /**
   * Returns the valid document sets configuration names.
   */
  public static final List<String> findValidConfigNames(IDfPersistentObject persistentObject, String moduleType) throws DfException {
    return findValidConfigNames(persistentObject, moduleType, null);
  }

  /**
   * Returns the valid document sets configuration names.
   */
  public static final List<String> findValidConfigNames(IDfPersistentObject persistentObject, String moduleType, String userName) throws DfException {
    List<String> result;
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(persistentObject.getSession(), moduleType, false);
    if (documentSetSwitch == null) {
      result = new ArrayList<>();
    } else {
      // Results come from D2DocumentSetSwitchCache; when no switch exists, an empty list is
      // returned instead of null.
      result = D2DocumentSetSwitchCache.getCachedValues(persistentObject, persistentObject.getSession(), userName, documentSetSwitch, moduleType);
    }
    return result;
  }

  /**
   * Returns the valid document sets configuration names.
   */
  public static final List<String> findAllValidConfigNames(IDfPersistentObject persistentObject, String moduleType, String moduleConfigType) throws DfException {
    return findAllValidConfigNames(persistentObject, moduleType, null, moduleConfigType);
  }

  /**
   * Returns the valid document sets configuration names.
   */
  public static final List<String> findAllValidConfigNames(IDfPersistentObject persistentObject, String moduleType, String userName, String moduleConfigType) throws DfException {
    List<String> result;
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(persistentObject.getSession(), moduleType, false);
    if (documentSetSwitch == null) {
      result = new ArrayList<>();
    } else {
      // Unlike findValidConfigName, the user name is passed through unresolved and the browser
      // user agent is always null.
      result = documentSetSwitch.findAllValidConfigNames(persistentObject, userName, null, moduleConfigType);
    }
    return result;
  }

  public void renameTo(String newObjectName) throws DfException {
    // No action
  }

  /**
   * List of parent of a config
   */
  @Override
  public List<String> getParentsConfig() throws DfException {
    // Values are returned in stored order, and the list is empty when the type has no
    // parents_config attribute.
    List<String> result = new ArrayList<>();
    if (hasAttr("parents_config")) {
      int count = getValueCount("parents_config");
      for (int i = 0; i < count; i++) {
        result.add(getRepeatingString("parents_config", i));
      }
    }
    return result;
  }
  
  @Override
  public void setParentsConfig(List<String> parents) throws DfException {
    // Clears the attribute, then writes the given names at indexes 0 to size-1, so the stored
    // order matches the list.
    removeAll("parents_config");
    for (int i = 0; i < parents.size(); i++) {
      setRepeatingString("parents_config", i, parents.get(i));
    }
  }
  
  /**
   * Just return the last parent from parent list
   */
  @Override
  public String getParentConfig() throws DfException {
    // The parent is the last stored value; for ["A","B"] this returns "B", and an empty string is
    // returned when there are no values or no attribute.
    if (hasAttr("parents_config")) {
      int count = getValueCount("parents_config");
      if (count > 0) return getRepeatingString("parents_config", count - 1);
    }
    return "";
  }

  
  @Override
  public void addParent(String parentName) throws DfException {
    if (hasAttr("parents_config")) {
      // Writing at index getValueCount appends after the last value, so the new parent becomes the
      // one getParentConfig returns; nothing happens when the attribute is absent.
      setRepeatingString("parents_config", getValueCount("parents_config"), parentName); 
    }
  }

  @Override
  public void importXmlConfig(XmlNode xmlImport) throws DfException {
    // Delegates to D2Config, which imports from the XML config form rather than the standard
    // export form read by importXml.
    D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
  }
  
}
