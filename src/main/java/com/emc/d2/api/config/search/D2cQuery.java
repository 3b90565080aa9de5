/*
 * Wraps a repository object that stores a saved search, whose conditions, searched types, folders,
 * columns, sort and full-text settings live in attributes and, for older objects, in an XML
 * content file that the parameter getters fall back to. saveD2QuerySearch is the main write path:
 * it finds or creates the object, fills the attributes through the setters, removes the XML
 * content, links the object to a folder and calls save, whose ACL handling depends on is_public.
 * It then calls copySearchToRecentFolder, which keeps a bounded set of copies in the
 * recent-searches folder. getDql reads the same attributes back to build the DQL text, with
 * getColNames, getOrderBy and getSearchedTypes supplying its pieces. Static helpers migrate older
 * queries and category folders, export and import a query as XML with category reader groups, and
 * map operator and logical names.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAclXPermit;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.modules.search.D2QueryFormConfig;
import com.emc.d2.api.exceptions.D2cQueryAlreadyExistException;
import com.emc.d2.api.exceptions.D2cQueryNoChangeDisplayModePermitException;
import com.emc.d2.api.exceptions.D2cQueryNoWritePermitException;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.DqlOrder;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/*
 * D2C_Query object managing
 */
public final class D2cQuery extends DfSysObject implements ID2cQuery {

  private static final Logger LOG = C6Logger.getAPILogger(D2cQuery.class
      .getName());

  /**
   * Names of the search parameters as they appear as tags in the XML content, including the
   * per-row condition tags.
   */
  public static final List<String> XML_QUERY_PARAMETERS_LIST = new ArrayList<String>();

  /**
   * Tags that hold one value per condition row or column; getQueryParameters returns these as
   * lists whatever the attribute definition says.
   */
  public static final List<String> XML_QUERY_PARAMETERS_MULTI = new ArrayList<String>();

  /**
   * Maps an attribute name to the XML tag holding the same parameter. For example, attr_value is
   * read from tag value, col_name from col and searched_types from searched_type.
   * getQueryParameterAsString then redirects searched_type to r_object_type nodes.
   */
  public static final Map<String, String> XML_QUERY_PARAMETERS_MIGRATE = new HashMap<String, String>();

  /**
   * Attribute names reported by getQueryParameters; they are exactly the keys of the map it
   * returns.
   */
  public static final List<String> ATTR_QUERY_PARAMETERS_LIST = new ArrayList<String>();
  static {
    XML_QUERY_PARAMETERS_LIST.add("case_sensitive");
    XML_QUERY_PARAMETERS_LIST.add("descend");
    XML_QUERY_PARAMETERS_LIST.add("fulltext_operator");
    XML_QUERY_PARAMETERS_LIST.add("fulltext_words");
    XML_QUERY_PARAMETERS_LIST.add("hidden_objects");
    XML_QUERY_PARAMETERS_LIST.add("all_versions");
    XML_QUERY_PARAMETERS_LIST.add("search_name");
    XML_QUERY_PARAMETERS_LIST.add("share_search");
    XML_QUERY_PARAMETERS_LIST.add("wizard_search");
    XML_QUERY_PARAMETERS_LIST.add("col");
    XML_QUERY_PARAMETERS_LIST.add("path");
    XML_QUERY_PARAMETERS_LIST.add("logical");
    XML_QUERY_PARAMETERS_LIST.add("bracket_open");
    XML_QUERY_PARAMETERS_LIST.add("attr");
    XML_QUERY_PARAMETERS_LIST.add("operator");
    XML_QUERY_PARAMETERS_LIST.add("value");
    XML_QUERY_PARAMETERS_LIST.add("bracket_close");

    XML_QUERY_PARAMETERS_MULTI.add("col");
    XML_QUERY_PARAMETERS_MULTI.add("path");
    XML_QUERY_PARAMETERS_MULTI.add("logical");
    XML_QUERY_PARAMETERS_MULTI.add("bracket_open");
    XML_QUERY_PARAMETERS_MULTI.add("attr");
    XML_QUERY_PARAMETERS_MULTI.add("operator");
    XML_QUERY_PARAMETERS_MULTI.add("value");
    XML_QUERY_PARAMETERS_MULTI.add("bracket_close");

    ATTR_QUERY_PARAMETERS_LIST.add("all_versions");
    ATTR_QUERY_PARAMETERS_LIST.add("attr");
    ATTR_QUERY_PARAMETERS_LIST.add("attr_value");
    ATTR_QUERY_PARAMETERS_LIST.add("operator");
    ATTR_QUERY_PARAMETERS_LIST.add("bracket_open");
    ATTR_QUERY_PARAMETERS_LIST.add("bracket_close");
    ATTR_QUERY_PARAMETERS_LIST.add("logical");
    ATTR_QUERY_PARAMETERS_LIST.add("col_name");
    ATTR_QUERY_PARAMETERS_LIST.add("folder_path");
    ATTR_QUERY_PARAMETERS_LIST.add("folder_descend");
    ATTR_QUERY_PARAMETERS_LIST.add("searched_types");
    ATTR_QUERY_PARAMETERS_LIST.add("order_by");
    ATTR_QUERY_PARAMETERS_LIST.add("order_by_direction");
    ATTR_QUERY_PARAMETERS_LIST.add("fulltext_operator");
    ATTR_QUERY_PARAMETERS_LIST.add("fulltext_words");
    ATTR_QUERY_PARAMETERS_LIST.add("case_sensitive");

    XML_QUERY_PARAMETERS_MIGRATE.put("all_versions", "all_versions");
    XML_QUERY_PARAMETERS_MIGRATE.put("case_sensitive", "case_sensitive");
    XML_QUERY_PARAMETERS_MIGRATE.put("attr_value", "value");
    XML_QUERY_PARAMETERS_MIGRATE.put("operator", "operator");
    XML_QUERY_PARAMETERS_MIGRATE.put("logical", "logical");
    XML_QUERY_PARAMETERS_MIGRATE.put("bracket_open", "bracket_open");
    XML_QUERY_PARAMETERS_MIGRATE.put("bracket_close", "bracket_close");
    XML_QUERY_PARAMETERS_MIGRATE.put("col_name", "col");
    XML_QUERY_PARAMETERS_MIGRATE.put("folder_path", "path");
    XML_QUERY_PARAMETERS_MIGRATE.put("folder_descend", "descend");
    XML_QUERY_PARAMETERS_MIGRATE.put("searched_types", "searched_type");
  }

  /**
   * XML tree of the content file, loaded lazily by getXmlContent and kept for this instance. It
   * stays null when there is no content or loading failed, so a later call tries to load again.
   */
  private XmlNode m_xmlContent;

  /**
   * Builds one entry per ATTR_QUERY_PARAMETERS_LIST name, keyed by the attribute name even when
   * the value comes from a renamed XML tag. A parameter becomes a list when its possibly renamed
   * name is in XML_QUERY_PARAMETERS_MULTI or it is a repeating attribute. Otherwise it becomes a
   * string joined with no separator. Example with content present: attr_value is read as tag
   * value, which is multi, so the map gets attr_value mapped to the list of row values.
   */
  public Map<String, Object> getQueryParameters() throws DfException {
    Map<String, Object> result = new HashMap<String, Object>();
    for (int i = 0; i < D2cQuery.ATTR_QUERY_PARAMETERS_LIST.size(); i++) {
      String parameter = D2cQuery.ATTR_QUERY_PARAMETERS_LIST.get(i);
      String mapParameter = parameter;
      // The rename applies only while the object still has content; after saveD2QuerySearch
      // removes the content, the attribute names are read as they are.
      if ((this.getContentSize() > 0)
          && (D2cQuery.XML_QUERY_PARAMETERS_MIGRATE.containsKey(parameter))) {
        parameter = D2cQuery.XML_QUERY_PARAMETERS_MIGRATE.get(parameter);
      }
      if (D2cQuery.XML_QUERY_PARAMETERS_MULTI.contains(parameter)
          || (this.hasAttr(parameter) && this.isAttrRepeating(parameter))) {
        result.put(mapParameter, getQueryParameterAsList(parameter));
      } else {
        result.put(mapParameter, getQueryParameterAsString(parameter, ""));
      }
    }
    return result;
  }

  /**
   * Reads the attribute first. Repeating values are joined with separator, a single boolean is
   * normalised through DfUtil.toBoolean to true or false, and other single values are returned as
   * stored. When that yields nothing, all XML nodes with the same name are found and their
   * non-null values are joined. The result is an empty string, never null, when neither source has
   * a value.
   */
  public String getQueryParameterAsString(final String attrName,
      final String separator)
      throws DfException {
    String result = null;
    if (hasAttr(attrName)) {
      if (isAttrRepeating(attrName) && (getValueCount(attrName) > 0)) {
        result = getAllRepeatingStrings(attrName, separator);
      } else if (!isAttrRepeating(attrName) && (getString(attrName) != null)
          && (getString(attrName).length() > 0)) {
        switch (getAttrDataType(attrName)) {
          case IDfType.DF_BOOLEAN:
            result = Boolean.toString(DfUtil.toBoolean(getString(attrName)));
            break;
          default:
            result = getString(attrName);
        }
      }
    }
    if ((result == null) || (result.length() == 0)) {
      result = "";
      String realAttr = attrName;

      if (m_xmlContent == null) {
        getXmlContent();
      }

      if ((m_xmlContent != null) && (m_xmlContent.hasChildNodes())) {
        // Older content keeps the searched type in r_object_type nodes, so the migrated name
        // searched_type is redirected there.
        if (attrName.equalsIgnoreCase("searched_type")) {
          realAttr = "r_object_type";
        }
        // Searches the whole tree by name, so matching tags at any depth all contribute a value.
        List<XmlNode> nodes = m_xmlContent.getAllXmlNodesByNameDescent(realAttr);
        if ((nodes != null) && (nodes.size() > 0)) {
          List<Object> values = new ArrayList<Object>();
          for (int i = 0; i < nodes.size(); i++) {
            XmlNode nodeVal = nodes.get(i);
            Object value = nodeVal.getValue();
            if (value != null) {
              values.add(value);
            }
          }
          if (values.size() > 0) {
            result = ArrayUtil.join(values, separator);
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the attribute values as a list, falling back to the XML content when the attribute is
   * absent, has no values or its first value is an empty string. Repeating values are joined and
   * split on the ¬ character, so a value containing a comma stays one entry. The result is null
   * when the attribute supplies nothing and no XML content can be loaded.
   */
  public List<String> getQueryParameterAsList(final String attrName)
      throws DfException {
    List<String> result = null;
    if (hasAttr(attrName)) {
      if (isAttrRepeating(attrName) && (getValueCount(attrName) > 0)) {
        result = StringUtil.split(getAllRepeatingStrings(attrName, "¬"), "¬");
      } else if (!isAttrRepeating(attrName) && (getString(attrName) != null)
          && (getString(attrName).length() > 0)) {
        result = new ArrayList<String>();
        result.add(getString(attrName));
      }
    }
    // A blank first value counts as missing, so a query whose first stored row is empty still
    // reads the XML rows.
    if ((result == null) || (result.size() == 0) || (result.get(0).equals(""))) {
      if (m_xmlContent == null) {
        getXmlContent();
      }
      if (m_xmlContent != null) {
        // Once content is loaded, the XML result always replaces the attribute result, giving an
        // empty list if no node matches.
        result = new ArrayList<String>();
        List<XmlNode> nodes = m_xmlContent.getAllXmlNodesByNameDescent(attrName);
        if ((nodes != null) && (nodes.size() > 0)) {
          for (int i = 0; i < nodes.size(); i++) {
            XmlNode nodeVal = nodes.get(i);
            String value = nodeVal.getValue();
            // Empty nodes become empty strings instead of being dropped, which keeps positions
            // aligned across the parallel condition lists such as attr, operator and value;
            // getQueryParameterAsString drops them instead.
            if (value == null) {
              value = "";
            }
            result.add(value);
          }
        }
      }
    }
    return result;
  }

  /**
   * Appends the default columns to col_name. They come from the resource bundle named after this
   * class, under key _col_default, separated by commas. Existing columns are kept, and the object
   * is saved after each appended column. Without write permit the method returns without changes.
   */
  public void initCol() throws DfException {
    if (getPermit() < IDfACL.DF_PERMIT_WRITE) {
      return;
    }
    ResourceBundle resource = ResourceBundle.getBundle(D2cQuery.class
        .getName());
    String value = resource.getString("_col_default");
    List<String> listCols = StringUtil.split(value, ',');
    for (String colName : listCols) {
      appendString("col_name", colName);
      save();
    }
  }

  /**
   * Saves, then adjusts the ACL only when its name starts with dm_; any other ACL name is left as
   * it is. A private query whose user holds change-permit gets an owner ACL through
   * D2OptionsHelper and is saved again in the user's session. In every other dm_ case the grants
   * are rebuilt through an admin session. All accessors are revoked and dm_owner gets 7. A public
   * query then gives dm_world 3, plus 7 to admingroup and each existing configured public security
   * group. A private query gives dm_world 1.
   */
  public void save() throws DfException {
    LOG.debug("FACETS: D2cQuery.save: ObjectID = {}", this.getObjectId());
    super.save();
    if (!getACLName().startsWith("dm_")) {
      return;
    }
    boolean isPublic = isPublic();

    // The ACL name is known to start with dm_ here, so this branch runs only for a private query
    // whose user has change-permit.
    if (!isPublic
        && (!getACLName().startsWith("dm_")
            || new DfAclXPermit(getXPermit(null)).hasChangePermit())) {
      if (!getACLName().startsWith("dm_")) {
        return;
      }
      D2OptionsHelper.setOwnerACL(this, !isPublic);
      super.save();
      return;
    }

    IDfSession adminSession = null;

    try {
      IDfSessionManager userSessionManager = getSessionManager();
      // Commits any open transaction of the user's session manager before the object is switched
      // to the admin session manager.
      if (userSessionManager.isTransactionActive()) {
        userSessionManager.commitTransaction();
      }

      adminSession = D2Session.getAdminSession(getSession(), false);
      // From here until setSessionManager below, operations on this object go through the admin
      // session manager.
      setSessionManager(adminSession.getSessionManager());

      int accessorCount = getAccessorCount();
      // Revokes from the last accessor down, so removing an entry doesn't shift the indexes still
      // to be visited.
      for (int i = accessorCount - 1; i >= 0; --i) {
        revoke(getAccessorName(i), null);
      }

      grant("dm_owner", 7, null);
      if (isPublic) {
        grant("dm_world", 3, null);
        grant("admingroup", 7, null);

        ID2QueryConfig queryConfig = D2QueryConfig.getInstance(getSession());
        for (int i = 0; i < queryConfig.getPublicSecurityGroupCount(); ++i) {
          String groupName = queryConfig.getPublicSecurityGroupName(i);
          // Skips configured groups that don't exist in the repository, and admingroup, which was
          // already granted above.
          if ((getSession().getGroup(groupName) != null)
              && (!(groupName.equalsIgnoreCase("admingroup")))) {
            grant(groupName, 7, null);
          }
        }
      } else {
        grant("dm_world", 1, null);
      }
      super.save();
      // Hands the object back to the user's session manager and refetches it, so later reads on
      // this instance reflect the saved grants.
      setSessionManager(userSessionManager);
      fetch(null);
    } finally {
      // Releases the admin session whether or not the steps above succeeded.
      if (adminSession != null) {
        IDfSessionManager adminSessionManager = adminSession
            .getSessionManager();
        if (adminSessionManager != null)
          adminSessionManager.release(adminSession);
      }
    }
  }

  /**
   * After saving with the lock kept, brings dm_world in line with is_public. A public query whose
   * world permit is below read gets 3, and a private one at read or above gets 1. Each correction
   * saves again.
   */
  public void saveLock() throws DfException {
    super.saveLock();
    if (isPublic() && (getPermitEx("dm_world") < IDfACL.DF_PERMIT_READ)) {
      grant("dm_world", 3, null);
      super.saveLock();
    } else if (!isPublic() && (getPermitEx("dm_world") >= IDfACL.DF_PERMIT_READ)) {
      grant("dm_world", 1, null);
      super.saveLock();
    }
  }

  /**
   * Loads the XML tree once through the D2 cache manager. It renames the older tags logical_,
   * operator_, attr_ and value_ to their plain names, so the parameter getters only look for plain
   * names. Any exception is logged and leaves the field null, so the next call tries again.
   */
  public XmlNode getXmlContent() throws DfException {
    if (m_xmlContent == null) {
      try {
        XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager()
            .getXmlCache()
            .getXmlDocument(this);
        if (xmlDocument != null) {
          this.m_xmlContent = xmlDocument.getRootXmlNode();
          List<String> migrateTags = new ArrayList<String>();
          migrateTags.add("logical");
          migrateTags.add("operator");
          migrateTags.add("attr");
          migrateTags.add("value");
          for (String tagName : migrateTags) {
            String oldTagName = tagName + "_";
            List<XmlNode> toRenameTags = this.m_xmlContent
                .getAllXmlNodesByNameDescent(oldTagName);
            if ((toRenameTags != null) && (toRenameTags.size() > 0)) {
              for (int itag = 0; itag < toRenameTags.size(); ++itag) {
                XmlNode nodeToRename = toRenameTags.get(itag);
                nodeToRename.setName(tagName);
              }
            }
          }
        }
      } catch (Exception e) {
        LOG.error("{}", e);
      }
    }
    return m_xmlContent;
  }

  /**
   * Replaces all values of a repeating attribute by truncating it to zero values and appending the
   * list in order; a null list leaves it empty.
   */
  public void setRepeating(final String attrName, final List<String> values)
      throws DfException {
    truncate(attrName, 0);
    if (values == null) {
      return;
    }
    for (int i = 0; i < values.size(); ++i) {
      appendString(attrName, values.get(i));
    }
  }

  public void setColNames(final List<String> values) throws DfException {
    setRepeating("col_name", values);
  }

  /**
   * Joins col_name with commas and splits the result again, giving one entry per comma-separated
   * piece; an attribute with no values gives an empty list.
   */
  public List<String> getColNames() throws DfException {
    List<String> result;
    if (getValueCount("col_name") > 0) {
      result = StringUtil.split(getAllRepeatingStrings("col_name", ","), ',');
    } else {
      result = new ArrayList<String>();
    }

    return result;
  }

  /**
   * Without a filter, returns the non-empty column names joined by commas, for example
   * object_name,title. With a filter, it drops names containing a dot or present in the filter and
   * prefixes every kept name with a comma. For example, columns object_name, title and
   * dm_document.a filtered by object_name give ,title. getDql appends that right after its default
   * attributes.
   */
  public String getDQLColNames(final List<String> filter) throws DfException {
    StringBuffer result = new StringBuffer();
    List<String> colNames = getColNames();
    for (String colName : colNames) {
      if ((colName == null) || (colName.length() <= 0))
        continue;
      if (filter == null) {
        if (result.length() != 0) {
          result.append(',');
        }
        result.append(colName);
      } else {
        if ((colName.indexOf('.') == -1) && (!(filter.contains(colName)))) {
          result.append(',');
          result.append(colName);
        }
      }
    }
    return result.toString();
  }

  public void setAllVersions(final boolean flag) throws DfException {
    setBoolean("all_versions", flag);
  }

  public boolean isAllVersions() throws DfException {
    return getBoolean("all_versions");
  }

  /**
   * True only when full text is enabled, the engine is the XPLORE_ENGINE type, and either full
   * text applies to all searches or this query has full-text words. Reading the words builds the
   * whole parameter map through getQueryParameters.
   */
  public boolean isXploreSearch() throws DfException {
    ID2QueryConfig config = D2QueryConfig.getInstance(getSession());
    boolean result = (config.isFullTextEnabled())
        && (config.getSearchEngineType() == ID2QueryConfig.XPLORE_ENGINE)
        && ((config
        .isFtEnabledInAllSearches()) || (getFullTextWords().length() != 0));

    return result;
  }

  public void setDescend(final boolean flag) throws DfException {
    setBoolean("folder_descend", flag);
  }

  public boolean getDescend() throws DfException {
    return getBoolean("folder_descend");
  }

  public void setCaseSensitive(final boolean flag) throws DfException {
    setBoolean("case_sensitive", flag);
  }

  public boolean isCaseSensitive() throws DfException {
    return getBoolean("case_sensitive");
  }

  public void setIsPublic(final boolean flag) throws DfException {
    setBoolean("is_public", flag);
  }

  public void setIsFilter(final boolean flag) throws DfException {
    setBoolean("is_filter", flag);
  }

  public boolean isPublic() throws DfException {
    return getBoolean("is_public");
  }

  public boolean isFilter() throws DfException {
    return getBoolean("is_filter");
  }

  /**
   * Clears the single searched_type and writes the value into the first slot of searched_types,
   * leaving any later slots as they are.
   */
  @Deprecated
  public void setSearchedType(final String sVal) throws DfException {
    setString("searched_type", "");
    setRepeatingString("searched_types", 0, sVal);
  }

  /**
   * Clears both the repeating searched_types and the single searched_type, then appends the names
   * in order; a null or empty list leaves the query with no searched type.
   */
  public void setSearchedTypes(final List<String> typeNames)
      throws DfException {
    truncate("searched_types", 0);
    setString("searched_type", "");

    if ((typeNames ==  null) || (typeNames.size() == 0)) {
      return;
    }

    for (int i = 0; i < typeNames.size(); ++i) {
      String sVal = typeNames.get(i);
      appendString("searched_types", sVal);
    }
  }

  public void setCondition(final String sVal) throws DfException {
    setString("condition", sVal);
  }

  /**
   * Stores the operator, the words and the prebuilt condition text separately. getDql and
   * getDQLQueryFrom use only the condition text, while isXploreSearch looks at the words.
   */
  public void setFullTextCondition(final String sOperator,
      final String sWords, final String sCondition)
      throws DfException {
    setString("fulltext_condition", sCondition);
    setString("fulltext_operator", sOperator);
    setString("fulltext_words", sWords);
  }

  /**
   * Writes each list to its own repeating attribute, replacing earlier values, with the values
   * going to attr_value. Any list may be null, which empties that attribute.
   */
  public void setSavedConditions(final List<String> listAttr,
      final List<String> listOperator,
      final List<String> listLogical,
      final List<String> listValue,
      final List<String> listBracketOpen,
      final List<String> listBracketClose)
      throws DfException {
    setRepeating("attr", listAttr);
    setRepeating("operator", listOperator);
    setRepeating("logical", listLogical);
    setRepeating("attr_value", listValue);
    setRepeating("bracket_open", listBracketOpen);
    setRepeating("bracket_close", listBracketClose);
  }

  public void setPathList(final List<String> listVal) throws DfException {
    setRepeating("folder_path", listVal);
  }

  /**
   * Reads folder_path value by value, so each entry stays whole even if it contains commas; no
   * values give an empty list.
   */
  public List<String> getPathList() throws DfException {
    List<String> result = new ArrayList<String>();
    int count = getValueCount("folder_path");
    for (int i = 0; i < count; ++i) {
      result.add(getRepeatingString("folder_path", i));
    }
    return result;
  }

  public void saveAsLastSearch() throws DfException {
    saveAsPrivateSearch("lastSearch");
  }

  /**
   * Cuts the name to 255 characters, marks the query private and saves it, so the ACL handling in
   * save runs for the private case.
   */
  public void saveAsPrivateSearch(String sName) throws DfException {
    LOG.debug("LastSearch: saveAsPrivateSearch objectID {}", this.getObjectId());
    if ((sName != null) && (sName.length() > 255)) {
      sName = sName.substring(0, 255);
      LOG.debug("D2cQuery:saveAsPrivateSearch: object name after truncating : "
          + sName);
    }
    setObjectName(sName);
    setIsPublic(false);
    save();
  }

  /**
   * Turns this instance into a private lastSearch owned by the current user, with ACL name and
   * domain cleared and a link to the saved-searches root. It then stores a copy with saveAsNew and
   * loads that copy. The copy is saved again as lastSearch and copied into the recent-searches
   * folder under the original name. The block is synchronized on this instance because its fields
   * are changed before the copy is taken.
   */
  public ID2cQuery duplicateAsLastSearch()
      throws DfException {
    ID2cQuery newQuery;
    synchronized (this) {
      String origName = getObjectName();
      setObjectName("lastSearch");
      setOwnerName(getSession().getUser(null).getUserName());
      setACLName(null);
      setACLDomain(null);
      setIsPublic(false);
      linkLastSearch();
      newQuery = (ID2cQuery) getSession().getObject(saveAsNew(false));
      newQuery.saveAsLastSearch();
      LOG.debug("LastSearch: new last search ObjectId: {}",
          newQuery.getObjectId());
      newQuery.copySearchToRecentFolder(origName);
    }
    return newQuery;
  }

  /**
   * Prunes older entries and copies this query into the recent-searches folder in one transaction;
   * a DfException aborts the transaction and is rethrown. An empty name is replaced by Compute
   * name.
   */
  public ID2cQuery copySearchToRecentFolder(String sName)
      throws DfException {
    if (sName.isEmpty())
      sName = "Compute name";
    ID2cQuery res;
    IDfSession session = getSession();
    try {
      session.beginTrans();
      removeOldRecentSearches();
      res = copyToSearchFolder(sName, "node_recent_searches");
      session.commitTrans();

    } catch (DfException ex) {
      session.abortTrans();
      throw ex;

    }
    return res;
  }

  /**
   * Lists the queries in the recent-searches root folder, newest modification first. It deletes
   * every row from position MAX_RECENT_SEARCHES on, counting from 1. At most MAX_RECENT_SEARCHES
   * minus one then remain before the caller adds its new copy.
   */
  private void removeOldRecentSearches() throws DfException {
    IDfId result = D2QueryConfig.getRootFolderId(getSession(), this,
        "node_recent_searches");
    String dql = "select r_object_id, r_modify_date from d2c_query where any i_folder_id = '"
        + result.getId() + "'" + " order by 2 desc";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql);
      IDfSession session = getSession();
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
      int index = 1;
      while (col.next()) {
        if (index >= MAX_RECENT_SEARCHES) {
          IDfId objectId = col.getId("r_object_id");
          deleteQuery(objectId.getId());
        }
        index++;
      }
    } finally {
      if (col != null)
        col.close();
    }
  }

  /**
   * Deletes the object with a DQL delete in the user's session; the returned collection is only
   * closed.
   */
  private void deleteQuery(String objectId) throws DfException {
    String dql = "delete dm_sysobject object where r_object_id = '" + objectId
        + "'";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql);
      IDfSession session = getSession();
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
    } finally {
      if (col != null)
        col.close();
    }
  }

  /**
   * Saves a copy of this query and makes it a private search named sName through
   * saveAsPrivateSearch. The copy is moved out of every folder it inherited into the root folder
   * resolved for sNode, given the current user as owner, and saved again. Synchronized like
   * duplicateAsLastSearch, since saveAsNew copies this instance's current field values.
   */
  public ID2cQuery copyToSearchFolder(String sName,
      String sNode)
      throws DfException {
    ID2cQuery newQuery;
    synchronized (this) {
      newQuery = (ID2cQuery) getSession().getObject(saveAsNew(false));
      newQuery.saveAsPrivateSearch(sName);
      IDfId result = D2QueryConfig.getRootFolderId(getSession(), this,
          sNode);
      for (int i = newQuery.getFolderIdCount() - 1; i >= 0; --i) {
        newQuery.unlink(newQuery.getFolderId(i).toString());
      }
      newQuery.link(result.toString());
      ((IDfSysObject) newQuery).setOwnerName(getSession().getUser(null)
          .getUserName());
      LOG.debug("LastSearch: new last search ObjectId: {}",
          newQuery.getObjectId());
      newQuery.save();
    }
    return newQuery;
  }

  public String getCondition() throws DfException {
    return getString("condition");
  }

  /**
   * Resolves each stored type name for use in DQL. A name the session doesn't know as a type gets
   * the dm_dbo. prefix unless it already has it: my_table becomes dm_dbo.my_table, while
   * dm_document stays unchanged. When searched_types has no values, the single searched_type
   * attribute is used instead.
   */
  public List<String> getSearchedTypes() throws DfException {
    List<String> result = new ArrayList<String>();
    if (getValueCount("searched_types") > 0) {
      for (int i = 0; i < getValueCount("searched_types"); ++i) {
        String sType = getRepeatingString("searched_types", i);
        String prefix = "";
        if (getSession().getType(sType) == null) {
          prefix = "dm_dbo.";
        }
        if (!(sType.startsWith(prefix))) {
          sType = prefix + sType;
        }
        if ((sType != null) && (sType.length() > 0)) {
          result.add(sType);
        }
      }
    } else {
      String sType = getString("searched_type");
      String prefix = "";
      if (getSession().getType(sType) == null) {
        prefix = "dm_dbo.";
      }
      // An empty single type is not prefixed and is then dropped, so the result is an empty list.
      if ((sType.length() > 0) && !(sType.startsWith(prefix))) {
        sType = prefix + sType;
      }
      if ((sType != null) && (sType.length() > 0)) {
        result.add(sType);
      }
    }
    return result;
  }

  public List<String> getSearchedAttributes() throws DfException {
    return getQueryParameterAsList("attr");
  }

  /**
   * Both full-text getters read through getQueryParameters, so they also see values held only in
   * the XML content of older objects.
   */
  public String getFullTextWords() throws DfException {
    return (String) getQueryParameters().get("fulltext_words");
  }

  public String getFullTextOperator() throws DfException {
    return (String) getQueryParameters().get("fulltext_operator");
  }

  public String getFullTextCondition() throws DfException {
    return getString("fulltext_condition");
  }

  /**
   * Finds the current user's lastSearch query; when there are several, the most recently modified
   * one is returned.
   */
  public static ID2cQueryCommon getLastSearch(IDfSession session) throws DfException {
    StringBuffer qualification = new StringBuffer();
    qualification.append("d2c_query");
    qualification.append(" where object_name = '");
    qualification.append("lastSearch");
    qualification.append("' and owner_name = USER order by r_modify_date desc");

    ID2cQueryCommon result = (ID2cQueryCommon) session
        .getObjectByQualification(qualification.toString());
    return result;
  }

  /**
   * Works like getLastSearch for tempSearch, but picks the highest object id instead of the latest
   * modification.
   */
  public static ID2cQueryCommon getTempSearch(IDfSession session) throws DfException {
    StringBuffer qualification = new StringBuffer();
    qualification.append("d2c_query");
    qualification.append(" where object_name = '");
    qualification.append("tempSearch");
    qualification.append("' and owner_name = USER order by r_object_id desc");

    ID2cQueryCommon result = (ID2cQueryCommon) session
        .getObjectByQualification(qualification.toString());
    return result;
  }

  /**
   * Builds the text after FROM. The searched types are joined by commas, each followed by (all)
   * when all versions are searched, then come the full-text condition and the where condition.
   * Example: types dm_document and dm_dbo.t, all versions and condition a=1 give
   * dm_document(all),dm_dbo.t(all) where a=1.
   */
  public String getDQLQueryFrom() throws DfException {
    StringBuffer result = new StringBuffer();
    List<String> typeNames = getSearchedTypes();
    for (int i = 0; i < typeNames.size(); ++i) {
      String typeName = typeNames.get(i);
      if (i > 0) {
        result.append(',');
      }
      result.append(typeName);
      if (isAllVersions()) {
        result.append("(all)");
      }
    }
    String fullText = getFullTextCondition();
    if (fullText.length() > 0) {
      result.append(' ');
      result.append(fullText);
    }
    String condition = getCondition();
    if (condition.length() != 0) {
      result.append(" where ");
      result.append(condition);
    }
    return result.toString();
  }

  /**
   * True when any searched type is unknown to the session as a type. These are the names
   * getSearchedTypes gave the dm_dbo. prefix for registered tables.
   */
  public boolean isRegisteredTypes() throws DfException {
    boolean result = false;
    List<String> types = getSearchedTypes();

    if (types == null) {
      return result;
    }

    for (int i = 0; i < types.size(); ++i) {
      String type = types.get(i);
      if (getSession().getType(type) == null) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Returns the attribute's data type code, 2 by default. For a known type the code comes from the
   * type definition. Otherwise the dm_registered object for the table is looked up and its
   * column_datatype is mapped: string to 2, date to 4 and integer to 1, with anything else keeping
   * 2. An attribute found in neither source also keeps 2.
   */
  public static int getDataType(final IDfSession session, final String typeName,
      final String attrName) throws DfException {
    IDfType type = session.getType(typeName);
    int iDataType = 2;
    if (type == null) {
      StringBuilder qualification = new StringBuilder();
      qualification.append("dm_registered where table_name = '");
      qualification.append(StringUtil.escapeQuote(typeName));
      qualification.append("'");

      IDfPersistentObject persistentObject = session
          .getObjectByQualification(qualification.toString());
      int i = persistentObject.findString("column_name", attrName);
      if (i >= 0) {
        String sDataType = persistentObject.getRepeatingString(
            "column_datatype", i);
        if (sDataType.equalsIgnoreCase("string"))
          iDataType = 2;
        else if (sDataType.equalsIgnoreCase("date"))
          iDataType = 4;
        else if (sDataType.equalsIgnoreCase("integer"))
          iDataType = 1;
      }
    } else {
      int i = type.findTypeAttrIndex(attrName);
      if (i >= 0)
        iDataType = type.getTypeAttrDataTypeAt(i);
    }
    return iDataType;
  }

  /**
   * Creates or updates the saved search named sName, defaulting to lastSearch when empty, from the
   * form values. It saves the query, copies it into the recent searches, and returns the saved
   * object's id.
   */
  public static IDfId saveD2QuerySearch(IDfSession session, String sName, String folderId,
      List<String> listAttr, List<String> listOperator,
      List<String> listLogical, List<String> listValue,
      List<String> listBracketOpen, List<String> listBracketClose,
      List<String> typeNames, boolean isShowAll,
      String sWhere, String orderBy, String direction, String sFullTextOperator,
      String sFullTextWords, String sFullText,
      List<String> listFolders, boolean bDescend, boolean isFilter,
      boolean isOverwrite, boolean isPublic, boolean isWizard, boolean isCaseSensitive,
      List<String> newListColNames, List<String> facets, List<String> previousSearchTerms)
      throws DfException {
    ID2cQuery query;
    IDfSysObject sysObject;
    IDfId result = null;
    if ((sName == null) || (sName.length() == 0)) {
      sName = "lastSearch";
    }
    // The lookup depends on the kind of search. lastSearch is matched by owner only, a public name
    // among all public queries of any owner, and a private name among the user's own private
    // queries. The latest modified match wins.
    StringBuffer qualification = new StringBuffer(128);
    qualification.append("d2c_query");
    qualification.append(" where object_name = '");
    qualification.append(StringUtil.escapeQuote(sName));
    qualification.append("'");
    if (sName.equals("lastSearch")) {
      qualification.append(" and owner_name = USER");
    } else {
      if (isPublic) {
        qualification.append(" and is_public = true");
      } else {
        qualification.append(" and is_public = false and owner_name = USER");
      }
    }
    qualification.append(" order by r_modify_date desc");

    sysObject = (IDfSysObject) session.getObjectByQualification(qualification
        .toString());
    if (sysObject != null) {
      // Updating an existing query requires write permit on it, for lastSearch as well.
      if (sysObject.getPermit() < IDfACL.DF_PERMIT_WRITE) {
        throw new D2cQueryNoWritePermitException(session);
      }
      String typeName = sysObject.getTypeName();
      // An existing lastSearch of any other type is destroyed and replaced by a plain d2c_query
      // owned by the login user.
      if (sName.equals("lastSearch")) {
        if ((typeName.equals("d2c_query")) || (typeName.equals("d2c_query_wizard"))) {
          query = (ID2cQuery) sysObject;
        } else {
          sysObject.destroy();
          query = (ID2cQuery) session.newObject("d2c_query");
          ((IDfSysObject) query).setInt("migrate_version", 2);
          ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
        }
      } else {
        if (!(isOverwrite)) {
          throw new D2cQueryAlreadyExistException(session);
        }
        // A named query is recreated when its type (d2c_query or d2c_query_wizard) doesn't match
        // isWizard, or when it isn't a query object at all. This needs delete permit.
        if ((typeName.equals("d2c_query")) && (isWizard == true) ||
            (typeName.equals("d2c_query_wizard")) && (isWizard == false) ||
            (!(sysObject instanceof ID2cQuery))) {
          if (sysObject.getPermit() < IDfACL.DF_PERMIT_DELETE) {
            throw new D2cQueryNoChangeDisplayModePermitException(session);
          }
          sysObject.destroy();
          if (isWizard) {
            query = (ID2cQuery) session.newObject("d2c_query_wizard");
          } else {
            query = (ID2cQuery) session.newObject("d2c_query");
          }
          ((IDfSysObject) query).setInt("migrate_version", 2);
          ((IDfSysObject) query).setOwnerName(session.getLoginUserName());
        } else {
          query = (ID2cQuery) sysObject;
        }
      }
    } else {
      if (isWizard)
        query = (ID2cQuery) session.newObject("d2c_query_wizard");
      else {
        query = (ID2cQuery) session.newObject("d2c_query");
      }
      IDfSysObject sysObjectQuery = (IDfSysObject) query;
      sysObjectQuery.setInt("migrate_version", 2);
      sysObjectQuery.setOwnerName(session.getLoginUserName());
      // setOwnerACL gets true for lastSearch and private queries and false for public ones, the
      // same choice made again below for objects without an ACL name.
      if (sName.equalsIgnoreCase("lastSearch") || !isPublic) {
        D2OptionsHelper.setOwnerACL(sysObjectQuery, true);
      } else {
        D2OptionsHelper.setOwnerACL(sysObjectQuery, false);
      }
      LOG.debug("D2cQuery: Saving new query: {} isPublic: {} aclDomain {} aclName {}", sName, isPublic, sysObjectQuery.getACLDomain(), sysObjectQuery.getACLName());
    }

    // The stored name is cut to 255 characters, as in saveAsPrivateSearch.
    if ((sName != null) && (sName.length() > 255)) {
      sName = sName.substring(0, 255);
      LOG.debug("D2cQuery:saveD2QuerySearch: object name after truncating : "
          + sName);
    }

    query.setObjectName(sName);
    query.setCondition(sWhere);
    query.setAllVersions(isShowAll);
    // Clears the configuration name and type when the object's type has those attributes.
    query.setConfig("", "");
    query.setSearchedTypes(typeNames);
    query.setIsFilter(isFilter);
    query.setFacets(facets);

    // lastSearch is always stored as private, whatever isPublic says.
    if (sName.equalsIgnoreCase("lastSearch")) {
      query.setIsPublic(false);
    } else {
      query.setIsPublic(isPublic);
    }

    query.setFullTextCondition(sFullTextOperator, sFullTextWords, sFullText);
    query.setDescend(bDescend);
    query.setPathList(listFolders);
    // A null list leaves the stored previous search terms untouched.
    if (previousSearchTerms != null) {
      query.setPreviousSrchTerms(previousSearchTerms);
    }
    query.setCaseSensitive(isCaseSensitive);
    query.setSavedConditions(listAttr, listOperator, listLogical, listValue,
        listBracketOpen, listBracketClose);

    // Each new column not yet in the user's search column preferences is appended there, passing
    // 170, and the preferences are saved below. newListColNames must not be null here.
    ID2cPreferences preferences = D2cPreferences.getInstance(session);
    List<String> listColNames = preferences.getColNames("search");
    query.setColNames(newListColNames);
    for (int i = 0; i < newListColNames.size(); ++i) {
      if (!(listColNames.contains(newListColNames.get(i)))) {
        preferences.appendCol("search", newListColNames.get(i), 170);
      }
    }
    query.setOrderBy(orderBy);
    query.setOrderByDirection(direction);
    preferences.save();
    // Removes the XML content, so from now on the attributes are the only source and
    // getQueryParameters stops renaming to XML tags.
    if (((IDfSysObject) query).getContentSize() > 0L) {
      ((IDfSysObject) query).removeContent(0);
    }

    // lastSearch always goes to the saved-searches root. Otherwise folderId may be one of the two
    // node names or an object id, and anything else leaves the folders unchanged.
    IDfId idfFolderId = null;
    if ("lastSearch".equals(sName)) {
      idfFolderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_searches");
    } else {
      if ("node_saved_public_searches".equals(folderId)) {
        idfFolderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_public_searches");
      }
      if ("node_saved_searches".equals(folderId)) {
        idfFolderId = D2QueryConfig.getRootFolderId(session, (IDfSysObject) query, "node_saved_searches");
      }
      if ((idfFolderId == null) && (folderId != null) && (DfUtil.isObjectId(folderId))) {
        idfFolderId = new DfId(folderId);
      }
    }
    // Relinks only when the target isn't an object id or the query isn't already in it. Every
    // current folder is unlinked first, from the last index down.
    if ((idfFolderId != null) && !(idfFolderId.isNull()) &&
        ((!(idfFolderId.isObjectId())) || (((IDfSysObject) query).findId("i_folder_id", idfFolderId) == -1))) {
      for (int i = query.getFolderIdCount() - 1; i >= 0; --i) {
        query.unlink(query.getFolderId(i).toString());
      }
      query.link(idfFolderId.toString());
    }
    sysObject = (IDfSysObject) query;
    // A reused or recreated object with no ACL name gets an owner ACL chosen the same way as for
    // new objects.
    if ((sysObject.getACLName() == null) || sysObject.getACLName().isEmpty()) {
      if (sName.equalsIgnoreCase("lastSearch") || !isPublic) {
        D2OptionsHelper.setOwnerACL(sysObject, true);
      } else {
        D2OptionsHelper.setOwnerACL(sysObject, false);
      }
    }
    query.save();
    result = query.getObjectId();
    // The recent-searches copy of lastSearch is named after the full-text words; an empty value
    // becomes Compute name in copySearchToRecentFolder.
    String sRecentTitle = sName;
    if (sName.equalsIgnoreCase("lastSearch"))
      sRecentTitle = sFullTextWords;
    query.copySearchToRecentFolder(sRecentTitle);
    LOG.debug("saveD2QuerySearch new objectID {}", result);
    return result;
  }

  /**
   * Falls back to the first column when no order_by is stored and the query has columns, has no
   * full-text condition and is private. Otherwise it returns the stored value, which may be empty.
   */
  public String getOrderBy() throws DfException {
    String result = getString("order_by");
    String fulltext = getFullTextCondition();
    if ((result.length() == 0) && (getColNames().size() > 0)
        && (fulltext.length() == 0) && (!(isPublic()))) {
      result = getColNames().get(0);
    }
    return result;
  }

  /**
   * An empty direction reads as Asc, matching what setOrderByDirection stores for null or empty
   * input.
   */
  public String getOrderByDirection() throws DfException {
    String result = getString("order_by_direction");
    if (result.length() == 0) {
      result = "Asc";
    }
    return result;
  }

  /**
   * Null becomes an empty string, so the attribute is always written.
   */
  public void setOrderBy(String orderBy) throws DfException {
    if ((orderBy == null) || (orderBy.length() == 0)) {
      orderBy = "";
    }
    setString("order_by", orderBy);
  }

  public void setOrderByDirection(String direction)
      throws DfException {
    if ((direction == null) || (direction.length() == 0)) {
      direction = "Asc";
    }
    setString("order_by_direction", direction);
  }

  /**
   * colPos is the sort column's index in getColNames, or -1 when it isn't one of the listed
   * columns.
   */
  public DqlOrder getDqlOrder() throws DfException {
    List<String> colNames = getColNames();
    int colPos = colNames.indexOf(getOrderBy());
    return new DqlOrder(getOrderBy(), getOrderByDirection(),
        colPos);
  }

  /**
   * The name comparison ignores case.
   */
  public boolean isLastSearch() throws DfException {
    return getObjectName().equalsIgnoreCase("lastSearch");
  }

  /**
   * Resolves folderSpec through D2QueryConfig.getRootFolderId. It links only when the result isn't
   * an object id or the object isn't already in that folder, which avoids a second link to the
   * same folder.
   */
  public void link(String folderSpec) throws DfException {
    folderSpec = D2QueryConfig.getRootFolderId(getSession(), this,
        folderSpec).toString();
    if ((!(DfUtil.isObjectId(folderSpec))) ||
        (findString("i_folder_id", folderSpec) < 0)) {
      super.link(folderSpec);
    }
  }

  /**
   * Upgrades the user's visible queries, except lastSearch, whose migrate_version is missing or
   * below 2. A query whose first folder isn't a d2c_query_category is moved to the public or
   * private saved-searches node. Every row then gets migrate_version 2. Category folders are
   * migrated next, and the given user's private folder as well when userName is not empty.
   */
  public static void migrate(IDfSession session, String userName) throws DfException {
    String dql = "select r_object_id from d2c_query where object_name <> 'lastSearch' and (is_public=true or (is_public=false and owner_name=USER)) and (migrate_version is null or  migrate_version < 2) order by 1";
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql);
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
      while (col.next()) {
        IDfId objectId = col.getId("r_object_id");
        IDfSysObject d2cQuery = (IDfSysObject) session.getObject(objectId);
        // The changes made below on d2cQuery are persisted by adminObject.save, not by
        // d2cQuery.save.
        DfAdminSysObject adminObject = new DfAdminSysObject(d2cQuery);
        IDfId folderId = d2cQuery.getFolderId(0);
        // A null id means the first folder is not a query category, so the query is relinked to a
        // root node.
        IDfId id = session
            .getIdByQualification("d2c_query_category where r_object_id = '"
                + folderId + "'");
        if (id.isNull()) {
          String folderSpec;
          if (d2cQuery.isPublic())
            folderSpec = "node_saved_public_searches";
          else
            folderSpec = "node_saved_searches";
          for (int i = d2cQuery.getFolderIdCount() - 1; i >= 0; --i) {
            d2cQuery.unlink(d2cQuery.getFolderId(i).toString());
          }
          d2cQuery.link(folderSpec);
        }
        d2cQuery.setInt("migrate_version", 2);
        adminObject.save();
      }
    } finally {
      if (col != null)
        col.close();
    }
    migrateFolder(session);
    if ((userName != null) && (userName.length() > 0)) {
      migratePrivateFolder(session, userName);
    }
  }

  /**
   * Moves every query category found directly in the Public searches folder under the install
   * owner's default folder to /Resources/D2/Public searches. Each category is saved through
   * DfAdminSysObject after its old links are removed.
   */
  public static void migrateFolder(IDfSession session) throws DfException {
    String ownerName = DfSessionUtil.getInstallOwnerName(session);
    String folderPath = session.getUser(ownerName).getDefaultFolder();

    StringBuffer dql = new StringBuffer(128);
    dql.append("select r_object_id from d2c_query_category where (folder('");
    dql.append(StringUtil.escapeQuote(folderPath) + "/" + "Public searches");
    dql.append("'))");

    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

      while (col.next()) {
        IDfId objectId = col.getId("r_object_id");
        IDfSysObject category = (IDfSysObject) session.getObject(objectId);
        DfAdminSysObject adminObject = new DfAdminSysObject(category);
        for (int i = category.getFolderIdCount() - 1; i >= 0; --i) {
          category.unlink(category.getFolderId(i).toString());
        }
        category.link("/Resources/D2/Public searches");
        adminObject.save();
      }
    } finally {
      if (col != null)
        col.close();
    }
  }

  /**
   * Moves the categories and queries found directly in the Public searches' private counterpart,
   * the user's Private searches folder under their default folder, into the saved-searches root
   * folder. That root is resolved once, from the first row. If it resolves to no id, every row is
   * skipped.
   */
  public static void migratePrivateFolder(IDfSession session, String ownerName)
      throws DfException {
    String folderPath = session.getUser(ownerName).getDefaultFolder();

    StringBuffer dql = new StringBuffer(128);
    dql.append("select distinct r_object_id from d2c_query_category where (folder('");
    dql.append(StringUtil.escapeQuote(folderPath) + "/" + "Private searches");
    dql.append("')) ");
    dql.append("union select distinct r_object_id from d2c_query where (folder('");
    dql.append(StringUtil.escapeQuote(folderPath) + "/" + "Private searches");
    dql.append("'))");

    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
      IDfId folderPrivateId = null;
      IDfFolder folderPrivate = null;
      while (col.next()) {
        IDfId objectId = col.getId("r_object_id");
        IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);
        if (folderPrivateId == null) {
          folderPrivateId = D2QueryConfig.getRootFolderId(session, sysObject,
              "node_saved_searches");
          if ((folderPrivateId != null) && !(folderPrivateId.isNull())) {
            folderPrivate = (IDfFolder) session.getObject(folderPrivateId);
          }
        }
        if (folderPrivate == null) {
          continue;
        }
        DfAdminSysObject adminObject = new DfAdminSysObject(sysObject);
        for (int i = sysObject.getFolderIdCount() - 1; i >= 0; --i) {
          sysObject.unlink(sysObject.getFolderId(i).toString());
        }
        sysObject.link(folderPrivate.getFolderPath(0));
        adminObject.save();
      }
    } finally {
      if (col != null)
        col.close();
    }
  }

  /**
   * Servers at version 6.7 or later use DATEFLOOR_LOCAL and older ones DATEFLOOR, comparing the
   * server version string with StringUtil.compareVersions.
   */
  public static String getDateFloorSyntax(IDfSession session) throws DfException {
    String result;
    if (StringUtil.compareVersions(session.getServerVersion(), "6.7") >= 0)
      result = "DATEFLOOR_LOCAL";
    else {
      result = "DATEFLOOR";
    }
    return result;
  }

  /**
   * Builds the full DQL to run the search. Registered tables get a single select of the query's
   * columns from getDQLQueryFrom, ordered by column 1. Other types get one select per searched
   * type, joined by UNION. Each lists defaultAttributes, then the extra columns, then the sort
   * column if not already selected, then score for full-text searches. An ENABLE hint may follow.
   */
  public String getDql(List<String> defaultAttributes, ID2cPreferences preferences)
      throws DfException {
    String result = null;
    ID2QueryConfig queryConfig = D2QueryConfig.getInstance(getSession());
    StringBuffer dql = new StringBuffer(128);

    if (isRegisteredTypes()) {
      dql.append("select ");
      dql.append(getDQLColNames(null));
      dql.append(" from ");
      dql.append(getDQLQueryFrom());
      dql.append(" order by 1");
      LOG.debug("created query using registeredTypes:" + dql);
    } else {

      String fullText = getFullTextCondition();
      boolean isFullTextDQLQuery = (!(StringUtil.isNullOrEmpty(fullText)));
      List<String> listCols = getColNames();

      boolean useDefaultCols = (listCols == null) || (listCols.size() == 0);
      String cols = null;
      // With no columns of its own, the query uses the column list from the default preferences.
      if (useDefaultCols) {
        cols = preferences.getDQLColNames("default", defaultAttributes);
      } else {
        cols = getDQLColNames(defaultAttributes);
      }

      // Removes an empty first element, such as the one produced by a leading comma, so listCols
      // holds only real names.
      listCols = StringUtil.split(cols, ",");
      if (!(listCols.isEmpty())) {
        if ("".equals(listCols.get(0))) {
          listCols.remove(0);
        }
      }
      LOG.debug("listCols:" + listCols);
      boolean addOrderByCol = false;
      int orderByDqlIndex = -1;
      // orderByDqlIndex is the 1-based select position of the sort column. Example: defaults
      // r_object_id and object_name with listCols a_status and title. object_name gives 2, and
      // title gives 1+1+2 = 4. r_modify_date, selected nowhere, is appended as column 2+2+1 = 5.
      String sOrderBy = getOrderBy();

      boolean hasOrderBy = (!(StringUtil.isNullOrEmpty(sOrderBy)));
      if (hasOrderBy) {
        orderByDqlIndex = defaultAttributes.indexOf(sOrderBy) + 1;
        if (orderByDqlIndex == 0) {
          orderByDqlIndex = listCols.indexOf(sOrderBy) + 1;
          if (orderByDqlIndex == 0) {
            addOrderByCol = true;
            orderByDqlIndex = defaultAttributes.size() + listCols.size() + 1;
          } else {
            orderByDqlIndex += defaultAttributes.size();
          }
        }
      }
      LOG.debug("sOrderBy=" + sOrderBy + " orderByDqlIndex=" + orderByDqlIndex
          + " - defaultAttributes:" + defaultAttributes + " - listCols:" + listCols);

      List<String> searchesTypes = getSearchedTypes();
      for (int i = 0; i < searchesTypes.size(); ++i) {
        if (i != 0) {
          dql.append(" UNION ");
        }
        dql.append("select ");
        if ((defaultAttributes != null) && (defaultAttributes.size() > 0)) {
          dql.append(ArrayUtil.join(defaultAttributes, ","));
        }
        if (cols != null) {
          // With no default attributes the leading comma is stripped, so the select list doesn't
          // begin with a comma. cols keeps the stripped value for later UNION branches.
          if (((defaultAttributes == null) || (defaultAttributes.isEmpty())) && (cols.startsWith(","))) {
            cols = cols.substring(1);
          }
          dql.append(cols);
        }
        String nonDefaultType = null;
        if (hasOrderBy && addOrderByCol) {

          if (orderByDqlIndex > 1) {
            dql.append(",");
          }
          // A dotted sort column such as my_type.x names its type, which becomes nonDefaultType
          // for the join below.
          if ((sOrderBy == null) || (sOrderBy.contains("."))) {
            if (sOrderBy != null) {
              String[] subCols = sOrderBy.split("\\.");
              nonDefaultType = subCols[0];
              dql.append(sOrderBy);
            }
          } else {
            dql.append(sOrderBy);
          }
        }

        // Full-text queries also select score, unless the text built so far already contains
        // ,score.
        if ((isFullTextDQLQuery) && (dql.toString().indexOf(",score") == -1)) {
          dql.append(",score");
        }
        dql.append(" from ");
        // A branch whose type differs from the sort column's type is joined to that type on
        // r_object_id, so the sort column is available. For example, dm_document with sort
        // my_type.x gives dm_document LEFT OUTER JOIN my_type ON dm_document.r_object_id =
        // my_type.r_object_id.
        if ((nonDefaultType == null) || (searchesTypes.get(i).equals(nonDefaultType))) {
          dql.append(searchesTypes.get(i));
        } else if (!(nonDefaultType.isEmpty())) {
          String join = " LEFT OUTER JOIN " + nonDefaultType + " ON " +
              (searchesTypes.get(i)) + ".r_object_id = " + nonDefaultType + ".r_object_id";
          dql.append((searchesTypes.get(i)) + join);
        }

        if (isAllVersions()) {
          dql.append("(all)");
        }
        if (fullText.length() > 0) {
          dql.append(' ');
          dql.append(fullText);
        }
        String condition = getCondition();
        if (condition.length() != 0) {
          dql.append(" where ");
          dql.append(condition);
        }
      }

      // Sorts by the computed position, descending when the direction is desc in any case, with
      // column 1 as tie-breaker when sorting by another column. A full-text query without a sort
      // column gets no order clause; other queries order by 2, 1.
      if (hasOrderBy && (orderByDqlIndex > 0)) {
        dql.append(" order by " + orderByDqlIndex);
        String sOrderByDirection = getOrderByDirection();
        if (sOrderByDirection.equalsIgnoreCase("desc")) {
          dql.append(" desc");
        }
        if (orderByDqlIndex > 1) {
          dql.append(", 1");
        }
      } else if (!(isFullTextDQLQuery) || (hasOrderBy && (orderByDqlIndex <= 0))) {
        dql.append(" order by 2, 1");
      }
    }

    // Appends ENABLE (RETURN_TOP n) only when the configuration sets a positive maximum; for
    // example, 500 gives ENABLE (RETURN_TOP 500).
    StringBuffer dqlHints = new StringBuffer(" ENABLE (");
    boolean appendHint = false;
    if (queryConfig.getReturnTopMax() > 0) {
      dqlHints.append("RETURN_TOP " + queryConfig.getReturnTopMax());
      appendHint = true;
    }
    if (appendHint) {
      dqlHints.append(")");
      dql.append(dqlHints);
    }
    result = dql.toString();

    return result;
  }

  public XmlNode getXmlExport() throws DfException {
    return getD2cQueryXmlExport(this);
  }

  /**
   * Maps an operator name, ignoring case, to its DQL operator. contains, beginWith and endWith all
   * map to like, and unknown names map to an empty string. sOperParam must not be null.
   */
  public static String getOperatorSymbol(final String sOperParam) {
    String sMapping;
    if (sOperParam.equalsIgnoreCase("contains")) {
      sMapping = "like";
    } else {
      if (sOperParam.equalsIgnoreCase("beginWith")) {
        sMapping = "like";
      } else {
        if (sOperParam.equalsIgnoreCase("endWith")) {
          sMapping = "like";
        } else {
          if (sOperParam.equalsIgnoreCase("equals")) {
            sMapping = "=";
          } else {
            if (sOperParam.equalsIgnoreCase("isGreaterOrEqualsThan"))
              sMapping = ">=";
            else {
              if (sOperParam.equalsIgnoreCase("isGreaterThan"))
                sMapping = ">";
              else {
                if (sOperParam.equalsIgnoreCase("isLessOrEqualsThan"))
                  sMapping = "<=";
                else {
                  if (sOperParam.equalsIgnoreCase("notContains"))
                    sMapping = "not like ";
                  else {
                    if (sOperParam.equalsIgnoreCase("notEquals"))
                      sMapping = "<>";
                    else {
                      if (sOperParam.equalsIgnoreCase("isLessThan"))
                        sMapping = "<";
                      else {
                        if (sOperParam.equalsIgnoreCase("isNot"))
                          sMapping = "is not";
                        else {
                          if (sOperParam.equalsIgnoreCase("is"))
                            sMapping = "is";
                          else
                            sMapping = "";
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return sMapping;
  }

  /**
   * Maps the same operator names to integer codes; equals and any unknown name give 1.
   */
  public static int getOperatorValue(final String sOperParam) {
    int result = 1;
    if (sOperParam.equalsIgnoreCase("contains"))
      result = 8;
    else {
      if (sOperParam.equalsIgnoreCase("beginWith"))
        result = 7;
      else {
        if (sOperParam.equalsIgnoreCase("endWith"))
          result = 10;
        else {
          if (sOperParam.equalsIgnoreCase("isGreaterOrEqualsThan"))
            result = 5;
          else {
            if (sOperParam.equalsIgnoreCase("isGreaterThan"))
              result = 3;
            else {
              if (sOperParam.equalsIgnoreCase("isLessOrEqualsThan"))
                result = 6;
              else {
                if (sOperParam.equalsIgnoreCase("notContains"))
                  result = 9;
                else {
                  if (sOperParam.equalsIgnoreCase("notEquals"))
                    result = 2;
                  else {
                    if (sOperParam.equalsIgnoreCase("isLessThan"))
                      result = 4;
                    else {
                      if (sOperParam.equalsIgnoreCase("isNot"))
                        result = 15;
                      else {
                        if (sOperParam.equalsIgnoreCase("is"))
                          result = 14;
                        else
                          result = 1;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * or gives 1, while and, like any other text, gives 0.
   */
  public static int getLogicalValue(final String logical) {
    if (logical.equalsIgnoreCase("and")) {
      return 0;
    }
    if (logical.equalsIgnoreCase("or")) {
      return 1;
    }
    return 0;
  }

  /**
   * Null when the object's type has no configuration_name attribute.
   */
  public String getConfigName() throws DfException {
    String result = null;
    if (hasAttr("configuration_name")) {
      result = getString("configuration_name");
    }
    return result;
  }

  public String getConfigType() throws DfException {
    String result = null;
    if (hasAttr("configuration_type")) {
      result = getString("configuration_type");
    }
    return result;
  }

  /**
   * Only the presence of configuration_name is checked before both attributes are written; without
   * it the call does nothing.
   */
  public void setConfig(String configName, String configType)
      throws DfException {
    if (hasAttr("configuration_name")) {
      setString("configuration_name", configName);
      setString("configuration_type", configType);
    }
  }

  /**
   * Adds the title to the standard export. When the query's first folder lies under the
   * public-searches root, it also stores the path below that root as d2c_query_path and appends
   * one category_readers child per path level. Example: with the root at R and the folder at
   * R/HR/Policies, the path is /HR/Policies. The nodes for HR and Policies each hold that
   * category's reader groups joined with ¬.
   */
  public static XmlNode getD2cQueryXmlExport(IDfSysObject sysObject) throws DfException {
    String folderPath;
    String parentFolderPath;
    XmlNode result = D2Config.getStandardXmlExport(sysObject);

    IDfSession session = sysObject.getSession();

    result.setAttribute(DfDocbaseConstants.TITLE, sysObject.getTitle());
    IDfFolder folder = (IDfFolder) session.getObject(sysObject.getFolderId(0));
    IDfId parentId = D2QueryConfig.getRootFolderId(session, null,
        "node_saved_public_searches");

    folderPath = folder.getFolderPath(0);
    IDfFolder parentFolder = (IDfFolder) session.getObject(parentId);
    parentFolderPath = parentFolder.getFolderPath(0);
    if (folderPath.indexOf(parentFolderPath) == 0) {
      String path = folderPath.substring(parentFolderPath.length());
      if (path.length() != 0) {
        result.setAttribute("d2c_query_path", path);
        List<String> folders = StringUtil.split(path, '/');
        String parentCategoryPath = "";
        // Starts at index 1, skipping the first element of the split path, just as
        // importD2cQueryXml removes it.
        for (int i = 1; i < folders.size(); ++i) {
          String categoryName = folders.get(i);
          // Each category is searched under the path accumulated so far; a category that isn't
          // found gets an empty reader list and doesn't extend that path.
          ID2cQueryCategory category = (ID2cQueryCategory) session.getObjectByQualification("d2c_query_category where (folder('/Resources/D2/Public searches"
              + parentCategoryPath
              + "',descend)) and object_name = '"
              + StringUtil.escapeQuote(categoryName) + "'");
          List<String> readers = new ArrayList<String>();
          if (category != null) {
            readers = category.getReaderGroupsNames();
            parentCategoryPath = parentCategoryPath + "/"
                + ((IDfSysObject) category).getObjectName();
          }
          XmlNode readersNode = result.appendChildNode("category_readers");
          readersNode.setAttribute("value", categoryName);
          readersNode.setValue(ArrayUtil.join(readers, "¬"));
        }
      }
    }
    return result;
  }

  public void importXml(final XmlNode xmlImport) throws DfException {
    importD2cQueryXml(this, xmlImport);
  }

  /**
   * Reverses getD2cQueryXmlExport. The target is /Resources/D2/Public searches plus
   * d2c_query_path, whose folder path D2QueryFormConfig creates when needed. Each category along
   * it receives the reader groups from its category_readers node and has its ACL initialised. The
   * readers nodes and the path attribute are removed before the rest goes to
   * D2Config.importStandardXml.
   */
  public static void importD2cQueryXml(IDfSysObject sysObject, XmlNode xmlImport) throws DfException {
    String queryPath = xmlImport.getStringAttribute("d2c_query_path");
    IDfSession session = sysObject.getSession();
    String linkFolder = "/Resources/D2/Public searches";
    D2QueryConfig.getRootFolderId(session, null, "node_saved_public_searches");

    if (queryPath != null) {
      linkFolder = linkFolder + queryPath;
      D2QueryFormConfig.checkFolderPathCreation(session, queryPath);
      List<String> folders = StringUtil.split(queryPath, '/');
      if (folders.size() > 0) {
        folders.remove(0);
      }

      String parentCategoryPath = "";
      for (String categoryName : folders) {
        ID2cQueryCategory category = (ID2cQueryCategory) sysObject.getSession().getObjectByQualification("d2c_query_category where (folder('/Resources/D2/Public searches"
            + parentCategoryPath
            + "',descend)) and object_name = '" + StringUtil.escapeQuote(categoryName) + "'");
        XmlNode readersNode = xmlImport.getFirstXmlNodeByAttribute("value", categoryName);
        parentCategoryPath = parentCategoryPath + "/" + categoryName;
        String value = readersNode.getValue();
        category.setReaderGroupsNames(StringUtil.split(value, "¬"));
        category.initACL();
        xmlImport.removeXmlNode(readersNode);
      }
    }

    // Removes every existing folder link, so the query ends up only in the target folder.
    if (sysObject.getFolderIdCount() != 0)
      DfObjectUtil.allUnlink(sysObject);
    sysObject.link(linkFolder);
    xmlImport.removeAttribute("d2c_query_path");

    D2Config.importStandardXml(sysObject, xmlImport);
  }

  /**
   * The condition list getters read through getQueryParameters, so they work for attribute-based
   * and XML-based queries alike, and they return an empty list instead of null.
   */
  public List<String> getConditionAttributeNameList() throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("attr");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public List<String> getConditionAttributeValueList()
      throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("attr_value");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public List<String> getConditionCloseBracketList()
      throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("bracket_close");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public List<String> getConditionOpenBracketList()
      throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("bracket_open");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public List<String> getConditionLogicalList() throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("logical");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public List<String> getConditionOperatorList() throws DfException {
    List<String> result = (List<String>) getQueryParameters().get("operator");
    if (result == null) {
      result = new ArrayList<String>();
    }
    return result;
  }

  public IDfId linkLastSearch() throws DfException {
    LOG.debug("LastSearch: linkLastSearch for objectID {}", getObjectId());
    return linkSearch("node_saved_searches");
  }

  /**
   * Resolves the root folder for sNode and, unless it is an object id already in i_folder_id,
   * unlinks every current folder and links there. super.link is used because the id is already
   * resolved. Returns the resolved id, which may be null.
   */
  public IDfId linkSearch(String sNode)
      throws DfException {
    IDfId result = D2QueryConfig.getRootFolderId(getSession(), this, sNode);
    if (result != null && !(result.isNull())
        && ((!(result.isObjectId())) || (findId("i_folder_id", result) == -1))) {
      for (int i = getFolderIdCount() - 1; i >= 0; --i) {
        LOG.debug("LastSearch: unlinking folderId {}", getFolderId(i));
        unlink(getFolderId(i).toString());
      }
      super.link(result.toString());
    }
    return result;
  }

  public List<String> getFacets() throws DfException {
    List<String> result = DfObjectUtil.getRepeatingString(this, "facets");

    return result;
  }

  /**
   * Does nothing when the type has no facets attribute. Otherwise it replaces all values with the
   * given list in order, skipping duplicates, and facets must then not be null.
   */
  public void setFacets(List<String> facets) throws DfException {
    if (!(DfTypeUtil.hasAttr(this, "facets")))
      return;
    LOG.debug("List of facets to set : {}", facets);

    removeAll("facets");

    for (int i = 0; i < facets.size(); ++i) {
      if (findString("facets", facets.get(i)) < 0) {
        appendString("facets", facets.get(i));
      }
    }
    LOG.debug("New values : {}", getAllRepeatingStrings("facets", ","));
  }

  public void renameTo(final String newObjectName) throws DfException {
    // Intentionally does nothing.
  }

  @Override
  public List<String> getParentsConfig() throws DfException {
    return null;
  }

  @Override
  public void importXmlConfig(XmlNode xmlImport) throws DfException {
    importD2cQueryXmlFromXmlConfig(this, xmlImport);
  }

  /**
   * Works like importD2cQueryXml, but reads the query from the first child of the content node and
   * imports with importStandardXmlFromXmlConfig. When there are no content children, nothing
   * happens.
   */
  public static void importD2cQueryXmlFromXmlConfig(IDfSysObject sysObject,
      XmlNode xmlImport) throws DfException {

    XmlNode content = xmlImport.getFirstXmlNode("content");

    if ((content != null) && (content.hasChildNodes())) {
      XmlNode queryContent = content.getChildNode(0);
      // String.valueOf turns a missing attribute into the text null, which is why the check below
      // also compares with null as a string.
      String queryPath = String.valueOf(queryContent
          .getAttribute("d2c_query_path"));

      IDfSession session = sysObject.getSession();
      String linkFolder = "/Resources/D2/Public searches";
      D2QueryConfig.getRootFolderId(session, null,
          "node_saved_public_searches");

      if ((queryPath != null) && !(queryPath.equals("null"))) {
        linkFolder = linkFolder + queryPath;
        D2QueryFormConfig.checkFolderPathCreation(session, queryPath);
        List<String> folders = StringUtil.split(queryPath, '/');
        if (folders.size() > 0) {
          folders.remove(0);
        }

        String parentCategoryPath = "";
        for (String categoryName : folders) {
          ID2cQueryCategory category = (ID2cQueryCategory) sysObject.getSession().getObjectByQualification("d2c_query_category where (folder('/Resources/D2/Public searches"
              + parentCategoryPath
              + "',descend)) and object_name = '"
              + StringUtil.escapeQuote(categoryName)
              + "'");
          XmlNode readersNode = queryContent.getFirstXmlNodeByAttribute(
              "value", categoryName);
          parentCategoryPath = parentCategoryPath + "/" + categoryName;
          String value = readersNode.getValue();
          category.setReaderGroupsNames(StringUtil.split(value, "¬"));
          category.initACL();
          queryContent.removeXmlNode(readersNode);
        }
      }

      if (sysObject.getFolderIdCount() != 0) {
        DfObjectUtil.allUnlink(sysObject);
      }
      sysObject.link(linkFolder);
      D2Config.importStandardXmlFromXmlConfig(sysObject, xmlImport);
    }
  }

  @Override
  public List<String> getPreviousSrchTerms() throws DfException {
    return DfObjectUtil.getRepeatingString(this, "previous_srch_terms");
  }

  /**
   * Follows the same replace-without-duplicates pattern as setFacets, for previous_srch_terms, and
   * does nothing when the type lacks that attribute.
   */
  @Override
  public void setPreviousSrchTerms(List<String> srchTerms) throws DfException {
    if (!DfTypeUtil.hasAttr(this, "previous_srch_terms")) {
      return;
    }
    LOG.debug("List of previous search term to set: {}", srchTerms);

    removeAll("previous_srch_terms");

    for (int i = 0; i < srchTerms.size(); ++i) {
      if (findString("previous_srch_terms", srchTerms.get(i)) < 0) {
        appendString("previous_srch_terms", srchTerms.get(i));
      }
    }
    LOG.debug("New values of previous search term: {}", getAllRepeatingStrings("previous_srch_terms", ","));
  }
}
