/*
 * Stores filter configurations as repository objects of type d2_filter_config. Each object holds
 * an all-versions flag, a default flag, an optional object type, a DQL qualification, and parallel
 * repeating locale and label values. Static helpers create the two default filters once, look
 * configs up by name, and decide which filter applies to a folder. That decision uses either the
 * names valid for that folder or, on the deprecated path, the document set switch. The chosen
 * config is then copied into an immutable Filter. Instance setters only write attributes, and save
 * calls linkIfNew with the type name before delegating to the base save.
 */
package com.emc.d2.api.config.modules.filter;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class D2FilterConfig extends D2ModuleConfig implements ID2FilterConfig {
  private static final Logger LOG = C6Logger.getAPILogger(D2FilterConfig.class.getName());

  //**************************************************************************
  // S T A T I C   P U B L I C   M E T H O D S
  //**************************************************************************

  public static void initDefault(IDfSession session) throws DfException {
    // Acts only when the type is installed and no object of that type exists yet. The
    // qualification is just the type name, so it matches any filter config, and every call after
    // the first successful one does nothing.
    if (DfTypeUtil.isInstalled(session, D2_FILTER_CONFIG)) {
      if (session.getIdByQualification(D2_FILTER_CONFIG).isNull()) {
        LOG.debug("Create default " + D2_FILTER_CONFIG + " '" + CURRENT_FILTER + "' and '" + ALL_FILTER + "'...");

        // Every installed locale gets a label read from a resource bundle keyed by the config's
        // object name.
        ID2FilterConfig currentFilter = newObject(session, CURRENT_FILTER);
        List<Locale> locales = DfSessionUtil.getInstalledLocales(session);
        for (int i = 0; i < locales.size(); i += 1) {
          Locale locale = locales.get(i);
          MultiResourceBundle bundle = MultiResourceBundle.getBundle(D2FilterConfig.class.getName(), locale);
          String label = bundle.getString(currentFilter.getObjectName(), currentFilter.getObjectName());
          currentFilter.setLabel(locale, label);
        }
        // Current is flagged default, so findSelectedFilter's default query can pick it when
        // several names are valid and none matches the current one. All instead differs by
        // including all versions.
        currentFilter.setDefault(true);
        currentFilter.save();

        ID2FilterConfig allFilter = newObject(session, ALL_FILTER);

        for (Locale locale : locales) {
          MultiResourceBundle bundle = MultiResourceBundle.getBundle(D2FilterConfig.class.getName(), locale);
          String label = bundle.getString(allFilter.getObjectName(), allFilter.getObjectName());
          allFilter.setLabel(locale, label);
        }
        allFilter.setAllVersions(true);
        allFilter.save();

        // Both names become the switch's default config names, which findValidFilters falls back
        // to when no document set on the switch is valid for the folder.
        ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, D2_FILTER_CONFIG, true);
        documentSetSwitch.appendDefaultConfigName(CURRENT_FILTER);
        documentSetSwitch.appendDefaultConfigName(ALL_FILTER);
        documentSetSwitch.save();
      }
    }
  }

  /**
   * The cast assumes the object found by name is a filter config. A name that is not found
   * surfaces as C6ObjectNotFoundByNameException.
   */
  public static ID2FilterConfig getInstanceByName(IDfSession session, String objectName)
    throws DfException, C6ObjectNotFoundByNameException {
    return (ID2FilterConfig) DfSessionUtil.getObjectByName(session, D2_FILTER_CONFIG, objectName);
  }

  public static ID2FilterConfig newObject(IDfSession session, String objectName) throws DfException {
    return (ID2FilterConfig) D2ModuleConfig.newObject(session, D2_FILTER_CONFIG, objectName);
  }

  //**************************************************************************
  // P U B L I C   M E T H O D S
  //**************************************************************************

  public boolean isAllVersions() throws DfException {
    return getBoolean(ALL_VERSIONS);
  }

  public void setAllVersions(boolean state) throws DfException {
    setBoolean(ALL_VERSIONS, state);
  }

  public boolean isDefault() throws DfException {
    return getBoolean(IS_DEFAULT);
  }

  public void setDefault(boolean state) throws DfException {
    setBoolean(IS_DEFAULT, state);
  }

  public String getDqlFitler() throws DfException {
    return getString(DQL_FILTER);
  }

  /**
   * Trims the input, so a null argument throws NullPointerException. A non-blank filter is run
   * once as a qualification before being stored. For example, status = 'x' with no object type
   * becomes dm_sysobject where status = 'x'. A DfException from that query propagates and nothing
   * is stored.
   */
  public void setDqlFitler(String dqlFilter) throws DfException {
    dqlFilter = dqlFilter.trim();
    if (dqlFilter.length() != 0) {
      // run the qualification once so that an invalid filter fails here
      StringBuffer qualification = new StringBuffer(128);
      String type = "dm_sysobject";
      // The check uses the current object type, so set the type before the filter. Otherwise a
      // condition on a subtype attribute is tested against dm_sysobject.
      if (getObjectType().length() != 0) {
        type = getObjectType();
      }
      qualification.append(type + " where ");
      qualification.append(dqlFilter);
      getSession().getIdByQualification(qualification.toString());
    }
    setString(DQL_FILTER, dqlFilter);
  }

  /**
   * Matches on the language code only, so fr_FR and fr_CA share one label. Returns an empty
   * string, never null, when the language has no entry.
   */
  public String getLabel(Locale locale) throws DfException {
    String result = "";
    int pos = findString(LOCALE, locale.getLanguage());
    if (pos != -1) {
      result = getRepeatingString(LABEL, pos);
    }
    return result;
  }

  /**
   * Locale and label are parallel repeating attributes. They are always appended together, so an
   * index found in LOCALE is valid in LABEL.
   */
  public void setLabel(Locale locale, String label) throws DfException {
    int pos = findString(LOCALE, locale.getLanguage());
    if (pos == -1) {
      appendString(LOCALE, locale.getLanguage());
      appendString(LABEL, label);
    } else {
      setRepeatingString(LABEL, pos, label);
    }
  }

  /**
   * Replaces every label. Keys are stored as given, so they must equal Locale.getLanguage values,
   * such as en, for getLabel to find them.
   */
  public void setLabel(Map labels) throws DfException {
    removeAll(LOCALE);
    removeAll(LABEL);
    Iterator iterator = labels.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry) iterator.next();
      String locale = (String) e.getKey();
      String label = (String) e.getValue();
      appendString(LOCALE, locale);
      appendString(LABEL, label);
    }
  }

  public static List<String> findValidFilterNames(IDfFolder folder) throws DfException {
    return findAllValidConfigNames(folder, D2_FILTER_CONFIG);
  }

  public static Filter findSelectedFilter(IDfFolder folder, String currentFilterName) throws DfException {
    List<String> filterNames = findValidFilterNames(folder);
    return findSelectedFilter(folder, filterNames, currentFilterName);
  }

  public static Filter findSelectedFilter(IDfFolder folder, List<String> filterNames, String currentFilterName) throws DfException {
    IDfSession session = folder.getSession();
    return findSelectedFilter(session, filterNames, currentFilterName);
  }
  
  /**
   * A single name wins outright. Otherwise currentFilterName wins if it is listed. Otherwise, when
   * several names are listed, the default-flagged one first in case-insensitive name order wins,
   * and failing that the first name. For example, with names [A, Current, B], current X and only
   * Current flagged default, Current is chosen. An empty list returns null.
   */
  public static Filter findSelectedFilter(IDfSession session, List<String> filterNames, String currentFilterName) throws DfException {
    Filter result = null;
    String filterName = null;
    if (filterNames.size() == 1) {
      filterName = filterNames.get(0);
    } else {
      int pos = filterNames.indexOf(currentFilterName);
      if (pos != -1) {
        filterName = currentFilterName;
      } else if (filterNames.size() > 1) {
        StringBuffer dql = new StringBuffer(128);
        dql.append("select upper(object_name), object_name from ");
        dql.append(D2_FILTER_CONFIG);
        dql.append(" where ");
        dql.append(IS_DEFAULT + " = true and object_name in (");
        dql.append(new DqlRepeatingValuesList(filterNames, true));
        dql.append(") order by 1");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
          query.setDQL(dql.toString());
          // Only the first row is read. The finally block closes the collection even when execute
          // or next throws.
          col = query.execute(session, IDfQuery.DF_READ_QUERY);
          if (col.next()) {
            filterName = col.getString("object_name");
          }
        } finally {
          if (col != null) {
            col.close();
          }
        }
      }
    }
    if (filterName == null && filterNames.size() > 0) {
      filterName = filterNames.get(0);
    }
    if (filterName != null) {
      // The Filter is built with a null label, so its getLabel reports the config name.
      ID2FilterConfig filterConfig = getInstanceByName(session, filterName);
      result = new Filter(filterConfig.getObjectName(), filterConfig.isAllVersions(), filterConfig.getObjectType(),
                            filterConfig.getDqlFitler(), filterConfig.isDefault(), null);
    }
    return result;
  }

  /**
   * Maps each config name to its label in the session's language, or else to the name itself. A
   * matching row with a non-empty label overwrites an earlier name-only entry. A non-matching row
   * never replaces an existing entry. A config whose only row matches the language but has an
   * empty label gets no entry.
   */
  public static Map<String, String> getFilterLabels(IDfSession session)
    throws DfException {
    Map<String, String> result = new HashMap<String, String>();
    Locale locale = DfSessionUtil.getLocale(session);
    String dql = "select object_name, locale, label from " + D2_FILTER_CONFIG;
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql);
      col = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (col.next()) {
        String configName = col.getString("object_name");
        String strLocale = col.getString(LOCALE);
        if (locale.getLanguage().equals(strLocale)) {
          // configuration name will be displayed in UI
          // in case of mismatch between locale and strLocale
          String label = col.getString(LABEL);
          if (label != null && label.length() != 0) {
            result.put(configName, label);
          }
        } else if (!result.containsKey(configName)) {
          result.put(configName, configName);
        }
      }
    } finally {
      if (col != null) {
        col.close();
      }
    }
    return result;
  }

  /**
   * Walks the switch's entries in order. The first document set valid for the folder yields its
   * filter plus every later entry with the same document set name, and then the walk stops. If no
   * set matches, the switch's default names are used. With no switch the list is empty. The result
   * is never null, and labels follow the session locale.
   */
  @Deprecated
  public static FilterList findValidFilters(IDfFolder folder) throws DfException {
    FilterList result = null;
    IDfSession session = folder.getSession();
    Locale locale = DfSessionUtil.getLocale(session);
    ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, D2_FILTER_CONFIG, false);
    if (documentSetSwitch != null) {
      int count = documentSetSwitch.getDocumentSetCount();
      LOOP:
      for (int i = 0; i < count; i += 1) {
        String objectName = documentSetSwitch.getPathDocumentSetNames(i);
        ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(session, objectName);
        if (documentSet.isValidForObject(folder, null)) {
          result = new FilterList();
          String configName = documentSetSwitch.getConfigName(i);
          ID2FilterConfig filterConfig = D2FilterConfig.getInstanceByName(session, configName);
          Filter filter = new Filter(configName, filterConfig.isAllVersions(), filterConfig.getObjectType(),
                                       filterConfig.getDqlFitler(), filterConfig.isDefault(), filterConfig.getLabel(locale));
          result.add(filter);
          for (int j = i + 1; j < count; j += 1) {
            if (documentSetSwitch.getPathDocumentSetNames(j).equals(objectName)) {
              configName = documentSetSwitch.getConfigName(j);
              filterConfig = D2FilterConfig.getInstanceByName(session, configName);
              filter = new Filter(configName, filterConfig.isAllVersions(), filterConfig.getObjectType(),
                                    filterConfig.getDqlFitler(), filterConfig.isDefault(), filterConfig.getLabel(locale));
              result.add(filter);
            }
          }
          break LOOP;
        }
      }
      if (result == null) {
        result = new FilterList();
        List list = documentSetSwitch.getDefaultConfigNames();
        for (int i = 0; i < list.size(); i += 1) {
          String configName = (String) list.get(i);
          ID2FilterConfig filterConfig = D2FilterConfig.getInstanceByName(session, configName);
          Filter filter = new Filter(configName, filterConfig.isAllVersions(), filterConfig.getObjectType(),
                                       filterConfig.getDqlFitler(), filterConfig.isDefault(), filterConfig.getLabel(locale));
          result.add(filter);
        }
      }
    } else {
      result = new FilterList();
    }
    return result;
  }

  /**
   * Returns an empty string when this object's type lacks the attribute. That lets setDqlFitler
   * test the length without a null check.
   */
  public String getObjectType() throws DfException {
    String result = "";
    if (hasAttr(OBJECT_TYPE)) {
      result = getString(OBJECT_TYPE);
    }
    
    return result;
  }

  public void setObjectType(final String objectType) throws DfException {
    setString(OBJECT_TYPE, objectType);
    
  }

  @Override
  public void save() throws DfException {
    linkIfNew(D2_FILTER_CONFIG);
    super.save();
  }  
}
