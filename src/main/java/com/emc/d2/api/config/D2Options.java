/*
 * Wraps the repository's d2_options object. getInstance loads the object that matches the
 * d2_options qualification, or creates one, seeds it from a resource bundle and saves it. Most
 * accessors read or write a single attribute, and many first check hasAttr so that a type without
 * that attribute gets a fixed default and ignores writes. Group, ACL and label lookups go through
 * a D2OptionsHelper that is built on first use and thrown away when a security group changes. save
 * links and saves the object, applies the default ACL, then pushes the config security ACL onto
 * every d2_moduledoc_config object and onto the template configurations.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfTypedObjectException;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.modules.template.D2TemplateConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * The repository options object (d2_options).
 *
 */
public final class D2Options extends D2SysObject implements ID2Options {
      
  private static final Logger LOG = C6Logger.getAPILogger(D2Options.class
      .getName());

  /**
   * Created lazily by getOptionsHelper; dropped by updateConfigSecurityACL.
   */
  private D2OptionsHelper m_optionsReadOnly = null;

  /**
   * Builds the helper around this object on first use and returns the same instance on later
   * calls. updateConfigSecurityACL sets the field back to null, so the next call builds a fresh
   * helper.
   */
  private D2OptionsHelper getOptionsHelper() throws DfException {
      if (m_optionsReadOnly == null) {
          m_optionsReadOnly = new D2OptionsHelper(this);
      }

      return m_optionsReadOnly;
  }

  /**
   * Returns null when the d2_options type is not installed in the repository. Otherwise it returns
   * the existing object found by qualification, or a newly created and saved one.
   */
  public static ID2Options getInstance(IDfSession session) throws DfException {
      ID2Options result = null;

      if (DfTypeUtil.isInstalled(session, "d2_options")) {
          IDfId objectId = session.getIdByQualification("d2_options");

          // A null id means no d2_options object exists yet, so one is created and its attributes
          // are filled from the bundle keys.
          if (objectId.isNull()) {
              // intiale create the object : and save:
              result = (ID2Options) session.newObject("d2_options");
              IDfPersistentObject object = (IDfPersistentObject) result;

              Locale locale = DfSessionUtil.getLocale(session);
              // The bundle's base name is this class's fully qualified name, so the seed values
              // come from a properties bundle next to the class. It is resolved for the session's
              // locale with this class's loader.
              ResourceBundle resource = ResourceBundle.getBundle(D2Options.class
                      .getName(), locale, D2Options.class.getClassLoader());
              Enumeration enumeration = resource.getKeys();

              while (enumeration.hasMoreElements()) {
                  String attrName = (String) enumeration.nextElement();
                  String value = resource.getString(attrName);

                  // Bundle keys that do not name an attribute of the object are skipped without
                  // error.
                  if (object.hasAttr(attrName)) {
                      if (DfTypeUtil.isAttrRepeating(object, attrName)) {
                          // An empty value leaves a repeating attribute without values. Otherwise
                          // the value is split on commas and each part is appended in order, so
                          // "a,b,c" yields three values.
                          if (!(value.length() == 0)) {
                              List listValues = StringUtil.split(value, ',');
                              Iterator iterator = listValues.iterator();

                              while (iterator.hasNext()) {
                                  String tmpValue = (String) iterator.next();
                                  object.appendValue(attrName, new DfValue(
                                              tmpValue));
                              }
                          }
                      } else {
                          // A single-valued attribute takes the bundle string unchanged, including
                          // an empty string.
                          object.setValue(attrName, new DfValue(value));
                      }
                  }
              }

              // The seeded object is persisted before it is returned, so a later getInstance finds
              // it by qualification.
              object.save();
          } else {
              result = (ID2Options) session.getObject(objectId);
          }
      }

      return result;
  }

  /**
   * Updates the ACL of all d2_moduledoc_config objects and of the template configurations
   */
  public void updateAllModuleDocConfig() throws DfException {
      // Nothing is updated while a configuration import is in progress.
      if (!D2Config.isImportInProgress(getSession())) {
          LOG.debug("Update ACL for all d2_moduledoc_config");

          // Passes force as false, in contrast to the import and updateConfigSecurityACL paths,
          // which pass true.
          IDfACL acl = getConfigSecurityACL(getSession(), false);
          StringBuffer dql = new StringBuffer(128);

          // The update sets acl_domain and acl_name on each d2_moduledoc_config whose domain or
          // name differs from the config ACL. Quotes are escaped with escapeQuote. For an ACL in
          // domain D named N, the statement is "update d2_moduledoc_config object set acl_domain =
          // 'D', set acl_name = 'N' where acl_domain <> 'D' or acl_name <> 'N'".
          dql.append("update ").append("d2_moduledoc_config")
              .append(" object set acl_domain = '").append(
                  StringUtil.escapeQuote(acl.getDomain())).append("',")
              .append(" set acl_name = '").append(
                  StringUtil.escapeQuote(acl.getObjectName())).append("'")
              .append(" where acl_domain <> '").append(
                  StringUtil.escapeQuote(acl.getDomain())).append("'").append(
                  " or acl_name <> '").append(
                  StringUtil.escapeQuote(acl.getObjectName())).append("'");

          IDfQuery query = new DfQuery();
          IDfCollection col = null;

          try {
              query.setDQL(dql.toString());
              // The update runs as DF_EXEC_QUERY, and one next() reads its result row. The finally
              // block closes the collection even when execution throws.
              col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
              col.next();
          } finally {
              if (col != null) {
                  col.close();
              }
          }

          // Template configurations get their ACLs updated only after the module doc update has
          // run.
          D2TemplateConfig.updateAllAcls(getSession());
      }
  }

  @Override
  public List<IDfId> canCopy(IDfSession session, List<IDfId> listIds)
          throws DfException {
      return getOptionsHelper().canCopy(session, listIds);
  }

  // PROPERTIES
  @Override
  public int getAttributeListDisplayMode() throws DfException {
      return getInt("attribute_list_display_mode");
  }

  @Override
  public String getAttributeNameFormatted(IDfSession session, String typeName,
          String attrName) throws DfException {
      return getOptionsHelper().getAttributeNameFormatted(session, typeName,
              attrName);
  }

  @Override
  public IDfGroup getClientSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().getClientSecurityGroup(session);
  }

  @Override
  public String getClientSecurityGroupName() throws DfException {
      return getString("client_security_group");
  }

  @Override
  public List<String> getClientURLS() throws DfException {
      // Copies the repeating values in index order. The list is empty when the attribute has no
      // values.
      List<String> result = new ArrayList<String>();
      int count = getValueCount("client_urls");

      for (int i = 0; i < count; i++) {
          String url = getRepeatingString("client_urls", i);
          result.add(url);
      }

      return result;
  }

  @Override
  public List<String> getWebServerURLS() throws DfException {
      List<String> result = new ArrayList<String>();
      int count = getValueCount("web_server_urls");

      for (int i = 0; i < count; i++) {
          String url = getRepeatingString("web_server_urls", i);
          result.add(url);
      }

      return result;
  }

  @Override
  public List<String> getAllowedActionsInURL() throws DfException {
      List<String> result = new ArrayList<String>();
      int count = getValueCount("url_allowed_actions");

      for (int i = 0; i < count; i++) {
          String url = getRepeatingString("url_allowed_actions", i);
          result.add(url);
      }

      return result;
  }

  @Override
  public String getConfigSecurityGroupName() throws DfException {
      // An empty stored group name falls back to "admingroup", which is also the value that
      // setConfigSecurityGroupName compares against.
      String result = getString("config_security_group");

      //in case the group is empty then return the admingroup
      if (result.length() == 0) {
          result = "admingroup";
      }

      return result;
  }

  @Override
  public int getForbiddenCopyCategoryCount() throws DfException {
      return getValueCount("forbidden_copy");
  }

  @Override
  public List<String> getForbiddenCopyList() throws DfException {
      // The category list is returned sorted case-insensitively, whatever the stored order.
      List<String> result = new ArrayList<String>();
      int count = getForbiddenCopyCategoryCount();

      for (int i = 0; i < count; i++) {
          String category = getRepeatingString("forbidden_copy", i);

          result.add(category);
      }

      Collections.sort(result, String.CASE_INSENSITIVE_ORDER);

      return result;
  }

  @Override
  public String getNodeAdminSecurityGroupName() throws DfException {
      String result = null;

      // When the attribute is missing or empty, the name falls back to "admingroup". The other
      // node security group getters follow the same rule.
      if (this.hasAttr("node_admin_security_group")) {
          result = getString("node_admin_security_group");
      }

      if (result == null || result.isEmpty()) {
          result = "admingroup";
      }

      return result;
  }

  @Override
  public String getNodeGroupSecurityGroupName() throws DfException {
      String result = null;

      if (this.hasAttr("node_group_security_group")) {
          result = getString("node_group_security_group");
      }

      if (result == null || result.isEmpty()) {
          result = "admingroup";
      }

      return result;
  }

  @Override
  public String getGroupUserParentNode() throws DfException {
      // Unlike the group-name getters, this returns null, with no fallback, when the attribute is
      // missing.
      if (this.hasAttr("node_group_user_parent")) {
          return getString("node_group_user_parent");
      }

      return null;
  }

  @Override
  public String getNodeUserSecurityGroupName() throws DfException {
      String result = null;

      if (this.hasAttr("node_user_security_group")) {
          result = getString("node_user_security_group");
      }

      if (result == null || result.isEmpty()) {
          result = "admingroup";
      }

      return result;
  }

  @Override
  public boolean isCompareEnabled() throws DfException {
      return getBoolean("enable_compare");
  }

  @Override
  public boolean isDisplayingAllGroups() throws DfException {
      // Defaults to true when the type lacks node_group_display_all.
      boolean result = true;

      if (this.hasAttr("node_group_display_all")) {
          result = getBoolean("node_group_display_all");
      }

      return result;
  }

  @Override
  public void setAttributeListDisplayMode(int attrDisplayMode)
          throws DfException {
      setInt("attribute_list_display_mode", attrDisplayMode);
  }

  @Override
  public void setClientSecurityGroupName(String securityGroup)
          throws DfException {
      setString("client_security_group", securityGroup);
  }

  @Override
  public void setClientURLS(List<String> urls) throws DfException,
          MalformedURLException {
      // Existing values are removed before the new ones are appended. A null list therefore leaves
      // the attribute empty. Each URL must parse with java.net.URL, and a MalformedURLException
      // stops the loop with only the URLs before it appended.
      removeAll("client_urls");

      if (urls != null) {
          for (int i = 0; i < urls.size(); i++) {
              String url = urls.get(i);
              new URL(url);
              appendString("client_urls", url);
          }
      }
  }

  @Override
  public void setWebServerURLS(List<String> urls) throws DfException,
          MalformedURLException {
      // This works like setClientURLS, except that a DfTypedObjectException from the attribute
      // operations is caught and only logged at debug level. MalformedURLException still
      // propagates.
      try {
          removeAll("web_server_urls");

          if (urls != null) {
              for (int i = 0; i < urls.size(); i++) {
                  String url = urls.get(i);
                  // check if url is valid
                  new URL(url);
                  appendString("web_server_urls", url);
              }
          }
      } catch (DfTypedObjectException ex) {
          D2Options.LOG.debug("caught exception: " + ex.toString());
      }
  }

  @Override
  public void setAllowedActionsInUrl(List<String> actions)
          throws DfException {
      // Replaces all stored actions with the given list in its order. A null list clears them.
      removeAll("url_allowed_actions");

      if (actions != null) {
          for (int i = 0; i < actions.size(); i++) {
              String url = actions.get(i);
              appendString("url_allowed_actions", url);
          }
      }
  }

  @Override
  public void setCompareEnabled(boolean isEnabled) throws DfException {
      setBoolean("enable_compare", isEnabled);
  }

  @Override
  public void setConfigSecurityGroupName(String securityGroup)
          throws DfException {
      // Writes only when the value differs from the effective name, fallback included. With an
      // empty stored value, setting "admingroup" is a no-op and triggers no ACL recompute. A real
      // change forces the ACL to be recomputed.
      if (!getConfigSecurityGroupName().equals(securityGroup)) {
          setString("config_security_group", securityGroup);
          updateConfigSecurityACL();
      }
  }

  @Override
  public void setDisplayOfAllGroups(boolean isDisplayingAllGroups)
          throws DfException {
      if (this.hasAttr("node_group_display_all")) {
          setBoolean("node_group_display_all", isDisplayingAllGroups);
      }
  }

  @Override
  public void setForbiddenCopyList(List<String> categoryList)
          throws DfException {
      removeAll("forbidden_copy");

      // Sorts the caller's list in place before storing it, so the stored order is already
      // case-insensitive.
      Collections.sort(categoryList, String.CASE_INSENSITIVE_ORDER);

      for (String categoryName: categoryList) {
          appendString("forbidden_copy", categoryName);
      }
  }

  @Override
  public void setGroupUserParentNode(String parentNode) throws DfException {
      if (this.hasAttr("node_group_user_parent")) {
          setString("node_group_user_parent", parentNode);
      }
  }

  @Override
  public void setNodeAdminSecurityGroupName(String securityGroup)
          throws DfException {
      // Acts only when the attribute exists and the new name differs from the effective name,
      // which falls back to "admingroup". In that case the config security ACL is recomputed, the
      // same as for the config group.
      if (this.hasAttr("node_admin_security_group")
              && !getNodeAdminSecurityGroupName().equals(securityGroup)) {
          setString("node_admin_security_group", securityGroup);
          updateConfigSecurityACL();
      }
  }

  @Override
  public void setNodeGroupSecurityGroup(String securityGroup)
          throws DfException {
      // Stores the name without recomputing the config security ACL, unlike the config and node
      // admin group setters.
      if (this.hasAttr("node_group_security_group")) {
          setString("node_group_security_group", securityGroup);
      }
  }

  @Override
  public void setNodeUserSecurityGroup(String securityGroup)
          throws DfException {
      if (this.hasAttr("node_user_security_group")) {
          setString("node_user_security_group", securityGroup);
      }
  }

  @Override
  public boolean isLocked() throws DfException {
      // Returns false when the type lacks lock_config.
      return this.hasAttr("lock_config") ? this.getBoolean("lock_config") : false;
  }

  @Override
  public void setLocked(boolean lock) throws DfException {
      if (this.hasAttr("lock_config")) {
          setBoolean("lock_config", lock);
      }
  }

  @Override
  public List<String> getParentsConfig() throws DfException {
      // Always returns null here.
      return null;
  }

  @Override
  public String getLogoutRedirectURL() throws DfException {
      // Returns an empty string, not null, when the attribute is absent.
      String result = "";

      if (this.hasAttr("logout_redirect_url")) {
          result = getString("logout_redirect_url");
      }

      return result;
  }

  @Override
  public void setLogoutRedirectURL(String url) throws DfException {
      if (this.hasAttr("logout_redirect_url")) {
          setString("logout_redirect_url", url);
      }
  }

  @Override
  public boolean isDfcValidator() throws DfException {
      // if attribute does not exist, we return true to keep former behavior
      if (this.hasAttr("dfc_validator")) {
          return this.getBoolean("dfc_validator");
      } else {
          return true;
      }
  }

  @Override
  public void setDfcValidator(boolean state) throws DfException {
      if (this.hasAttr("dfc_validator")) {
          // The write is silently skipped when the attribute is absent, so isDfcValidator keeps
          // returning true.
          setBoolean("dfc_validator", state);
      }
  }

  @Override
  public boolean isMoveAllVersions() throws DfException {
      // if attribute does not exist, we return false
      if (this.hasAttr("move_all_versions")) {
          return this.getBoolean("move_all_versions");
      } else {
          return false;
      }
  }

  @Override
  public void setMoveAllVersions(boolean state) throws DfException {
      if (this.hasAttr("move_all_versions")) {
          setBoolean("move_all_versions", state);
      }
  }

  // OVERIDDEN METHODS
  @Override
  public void save() throws DfException {
      // The object is linked before the first save. The default ACL and the module doc ACL updates
      // are applied only after the object has been saved.
      super.linkIfNew("d2_options");
      super.save();

      D2Config.setDefaultACL(this);
      updateAllModuleDocConfig();
  }

  //WARNING: PREVENT TO REVCEIVE THE INFORMATION TO RENAME
  public void renameTo(String newObjectName) throws DfException {

  }

  @Override
  public IDfACL getConfigSecurityACL(IDfSession session,
          boolean force) throws DfException {
      // With force true the ACL is recomputed. The import paths and updateConfigSecurityACL use
      // that mode, while updateAllModuleDocConfig passes false.
      return getOptionsHelper().getConfigSecurityACL(session, force);
  }

  @Override
  public IDfGroup getConfigSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().getConfigSecurityGroup(session);
  }

  @Override
  public IDfGroup getNodeAdminSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().getNodeAdminSecurityGroup(session);
  }

  @Override
  public IDfGroup getNodeGroupSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().getNodeGroupSecurityGroup(session);
  }

  @Override
  public IDfGroup getNodeUserSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().getNodeUserSecurityGroup(session);
  }

  @Override
  public Map<String, String> getTypeLabels(IDfSession session,
          List<String> typeNames) throws DfException {
      return getOptionsHelper().getTypeLabels(session, typeNames);
  }

  @Override
  public XmlNode getXmlExport() throws DfException {
      return D2Config.getStandardXmlExport(this);
  }

  @Override
  public void importXml(XmlNode xmlImport) throws DfException {
      D2Config.importStandardXml(this, xmlImport);
      // After a standard XML import, the ACL is recomputed with force so that it reflects the
      // imported group values.
      getConfigSecurityACL(getSession(), true);
  }

  @Override
  public boolean isInClientSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().isInClientSecurityGroup(session);
  }

  @Override
  public boolean isInConfigSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().isInConfigSecurityGroup(session);
  }

  @Override
  public boolean isInNodeAdminSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().isInNodeAdminSecurityGroup(session);
  }

  @Override
  public boolean isInNodeGroupSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().isInNodeGroupSecurityGroup(session);
  }

  @Override
  public boolean isInNodeUserSecurityGroup(IDfSession session)
          throws DfException {
      return getOptionsHelper().isInNodeUserSecurityGroup(session);
  }

  /**
   * Forces the update of the config security ACL
   */
  public void updateConfigSecurityACL() throws DfException {
      // Passing true forces the config security ACL to be recomputed from the current values.
      m_optionsReadOnly = null;
      // getConfigSecurityACL goes through getOptionsHelper, so this call builds a new helper from
      // the current attribute values before the ACL is computed.
      getConfigSecurityACL(getSession(), true);
  }

  @Override
  public void importXmlConfig(XmlNode xmlImport) throws DfException {
      // Applies the import from an XML configuration rather than a standard export, then
      // recomputes the ACL in the same way as importXml.
      D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
      // Update config security ACL
      getConfigSecurityACL(getSession(), true);
  }

  @Override
  public boolean isAllowApplicationSelection() throws DfException {
      // Defaults to true when the type lacks allow_application_selection.
      boolean flag = true;
      if (hasAttr("allow_application_selection")) {
          flag = this.getBoolean("allow_application_selection");
      }
      return flag;
  }

  @Override
  public void setAllowApplicationSelection(boolean flag) throws DfException {
      if (hasAttr("allow_application_selection")) {
          this.setBoolean("allow_application_selection", flag);
      }
  }

  @Override
  public int getMatrixEvaluationMode() throws DfException {
      // Falls back to the STANDARD_MATRIX_EVALUATION constant when the attribute is absent. Any
      // stored int is returned as is.
      int mode = STANDARD_MATRIX_EVALUATION;
      if (hasAttr("matrix_evaluation_mode")) {
          mode = getInt("matrix_evaluation_mode");
      }
      return mode;
  }

  @Override
  public void setMatrixEvaluationMode(int mode) throws DfException {
      if (hasAttr("matrix_evaluation_mode")) {
          setInt("matrix_evaluation_mode", mode);
      }
  }
  
  @Override
  public String getDefaultApplicationName() throws DfException {
      // An empty string means that no default application name is stored or that the type lacks
      // the attribute.
      String name = "";
      if (hasAttr("default_application_name")) {
          name = getString("default_application_name");
      }
      return name;
  }

  @Override
  public void setDefaultApplicationName(String name) throws DfException {
      if (hasAttr("default_application_name")) {
          setString("default_application_name", name);
      }
  }
}
