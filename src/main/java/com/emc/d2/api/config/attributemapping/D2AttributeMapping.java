/*
 * Translates attribute values into display labels using dictionaries configured per object type
 * and attribute. At construction, the attribute mapping configuration is flattened into a map from
 * "type.attr" to an ordered list of dictionary and alias-locale pairs. Lookups strip any prefix
 * from the column name, walk the type list returned by DfTypeUtil.getListSuperType, and try each
 * configured dictionary through D2DictionaryCache, taking the first that answers. getMappingValue
 * falls back to a resource bundle and then to the raw value. Instances are Serializable and are
 * stored per repository by D2AttributeMappingCache.
 */
package com.emc.d2.api.config.attributemapping;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.queries.IDfMapping;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ClassUtil;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.dictionary.ID2DictionaryInfoMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public final class D2AttributeMapping
  implements IDfMapping, Serializable
{
  /**
   * Resource bundle base name: strings.bundles followed by this class's base name. Its keys have
   * the form type.attr.value.
   */
  public static final String BASENAME = "strings.bundles." + ClassUtil.getBaseClassName(D2AttributeMapping.class);

  /**
   * Filled only by initMapping. A key that appears several times in the configuration keeps every
   * pair, in configuration order.
   */
  private final Map<String, List<DictionaryMapping>> m_mapping = new HashMap<String, List<DictionaryMapping>>();

  public D2AttributeMapping(IDfSession session)
    throws DfException
  {
    ID2AttributeMappingConfig mappingConfig = D2AttributeMappingConfig.getInstance(session);
    initMapping(mappingConfig);
  }

  public D2AttributeMapping(ID2AttributeMappingConfig mappingConfig)
    throws DfException
  {
    initMapping(mappingConfig);
  }

  private void initMapping(ID2AttributeMappingConfig mappingConfig)
    throws DfException
  {
    // A null configuration leaves the map empty, so every lookup falls through to its fallback.
    if (mappingConfig != null) {
      List<?> typeNames = mappingConfig.getTypeNames();
      for (int i = 0; i < typeNames.size(); i++) {
        String typeName = (String)typeNames.get(i);
        List<?> attrNames = mappingConfig.getAttrNamesForType(typeName);
        for (int j = 0; j < attrNames.size(); j++) {
          String attrName = (String)attrNames.get(j);
          String dictionaryName = mappingConfig.getDictionaryName(typeName, attrName);
          String aliasLocaleName = mappingConfig.getAliasLocaleName(typeName, attrName);
          // Pairs missing either the dictionary name or the alias locale name are skipped
          // entirely.
          if ((dictionaryName == null) || 
            (dictionaryName.length() == 0) || (aliasLocaleName == null) || 
            (aliasLocaleName.length() == 0)) {
            continue;
          }

          String key = typeName + '.' + attrName;
          List<DictionaryMapping> list = new ArrayList<DictionaryMapping>();
          if (m_mapping.containsKey(key))
            list = m_mapping.get(key);
          list.add(new DictionaryMapping(dictionaryName, aliasLocaleName));
          m_mapping.put(key, list);
        }
      }
    }
  }

  public String getMappingValue(IDfSession session, String objectType, String colName, String value)
    throws DfException
  {
    String result = null;

    // Only the part after the first dot is kept: "d.title" gives "title", and "title" stays as it
    // is.
    int pos = colName.indexOf('.');
    String attrName = pos == -1 ? colName : colName.substring(pos + 1);

    List<String> superTypes = DfTypeUtil.getListSuperType(session, objectType);

    if (m_mapping.size() != 0) {
      for (String tmpObjectType : superTypes) {
        String key = tmpObjectType + '.' + attrName;
        if (m_mapping.containsKey(key)) {
          List<DictionaryMapping> list = m_mapping.get(key);
          // Any exception while loading or reading a dictionary, including one caused by a null
          // dictionary map, is swallowed and the next mapping is tried. The first non-null label
          // wins and also ends the type walk.
          for (DictionaryMapping dictMapping : list) {
            try {
              ID2DictionaryInfoMap dictValues = D2DictionaryCache.getCacheValues(session, dictMapping.getDictionaryName(), dictMapping.getDictionaryKey(), null);
              result = dictValues.getLabel(value);
              if (result == null) {
                continue;
              }
              break;
            }
            catch (Exception e)
            {
            }
          }
          if (result == null) continue;
          break;
        }
      }

    }

    if (result == null)
    {
      try
      {
        // Reached when no dictionary gave a label. Keys are tried per type: for types [my_doc,
        // dm_document], attribute status and value 1, it tries my_doc.status.1 and then
        // dm_document.status.1. A missing bundle leaves result null.
        Locale locale = DfSessionUtil.getLocale(session);
        MultiResourceBundle bundle = MultiResourceBundle.getBundle(BASENAME, locale);
        for (String tmpObjectType : superTypes) {
          String key = tmpObjectType + '.' + attrName + '.' + value;
          result = bundle.getString(key, null);
          if (result != null)
            break;
        }
      }
      catch (MissingResourceException e)
      {
      }

    }

    // With no dictionary or bundle entry, the input value is returned unchanged, so the result is
    // null only when value was null.
    if (result == null) {
      result = value;
    }
    return result;
  }

  /**
   * Returns the first dictionary map that loads during the type walk, or null. Unlike
   * getMappingValue, it has no bundle or raw-value fallback.
   */
  public ID2DictionaryInfoMap getMappingValues(IDfSession session, String objectType, String colName)
    throws DfException
  {
    ID2DictionaryInfoMap result = null;

    int pos = colName.indexOf('.');
    String attrName = pos == -1 ? colName : colName.substring(pos + 1);

    List<String> superTypes = DfTypeUtil.getListSuperType(session, objectType);

    for (String tmpObjectType : superTypes) {
      String key = tmpObjectType + '.' + attrName;
      if (m_mapping.containsKey(key)) {
        List<DictionaryMapping> list = m_mapping.get(key);
        for (DictionaryMapping dictMapping : list) {
          try {
            ID2DictionaryInfoMap dictValues = D2DictionaryCache.getCacheValues(session, dictMapping.getDictionaryName(), dictMapping.getDictionaryKey(), null);
            result = dictValues;
            if (result == null) {
              continue;
            }
            break;
          }
          catch (Exception e)
          {
          }
        }
        if (result == null) {
          continue;
        }

        break;
      }
    }
    return result;
  }

  /**
   * Walks the type list and returns the first mapping whose dictionary loads.
   * getDictionaryMappingForAtrribute, by contrast, checks only the given type.
   */
  public DictionaryMapping getDictionaryMapping(IDfSession session, String objectType, String colName)
    throws DfException
  {
    DictionaryMapping result = null;
    int pos = colName.indexOf('.');
    String attrName = pos == -1 ? colName : colName.substring(pos + 1);
    List<String> superTypes = DfTypeUtil.getListSuperType(session, objectType);
    for (String tmpObjectType : superTypes) {
      result = getDictionaryMappingForAttributeInternal(session, tmpObjectType, attrName);
      if (result != null) {
        break;
      }
    }
    return result;
  }

  public DictionaryMapping getDictionaryMappingForAtrribute(IDfSession session, String objectType, String colName) throws DfException {
    int pos = colName.indexOf('.');
    String attrName = pos == -1 ? colName : colName.substring(pos + 1);
    return getDictionaryMappingForAttributeInternal(session, objectType, attrName);
  }

  /**
   * A mapping counts only if D2DictionaryCache returns a non-null map for it. Failures are ignored
   * and the next pair is tried.
   */
  private DictionaryMapping getDictionaryMappingForAttributeInternal(IDfSession session, String objectType, String attrName) throws DfException {
    DictionaryMapping result = null;
    String key = objectType + '.' + attrName;
    if (m_mapping.containsKey(key)) {
      List<DictionaryMapping> list = m_mapping.get(key);
      for (DictionaryMapping dictMapping : list) {
        try {
          ID2DictionaryInfoMap dictValues = D2DictionaryCache.getCacheValues(session, dictMapping.getDictionaryName(), dictMapping.getDictionaryKey(), null);
          if (dictValues != null) {
            result = dictMapping;
            break;
          }
        }
        catch (Exception e) {
        }
      }
    }
    return result;
  }

  /**
   * Reports only whether a mapping is configured for the attribute on some type in the walk; it
   * does not check that the dictionary loads.
   */
  public boolean hasAttr(IDfSession session, String objectType, String colName) throws DfException {
    boolean result = false;

    int pos = colName.indexOf('.');
    String attrName = pos == -1 ? colName : colName.substring(pos + 1);

    List<String> superTypes = DfTypeUtil.getListSuperType(session, objectType);

    for (String tmpObjectType : superTypes) {
      String key = tmpObjectType + '.' + attrName;
      if (m_mapping.containsKey(key)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * The alias locale name from the configuration is kept as the dictionary key and passed as the
   * key argument to D2DictionaryCache.getCacheValues.
   */
  public final class DictionaryMapping
    implements Serializable
  {
    private final String m_dictionaryName;
    private final String m_dictionaryKey;

    public DictionaryMapping(String dictionaryName, String dictionaryKey)
    {
      m_dictionaryName = dictionaryName;
      m_dictionaryKey = dictionaryKey;
    }

    public String getDictionaryName()
    {
      return m_dictionaryName;
    }

    public String getDictionaryKey() {
      return m_dictionaryKey;
    }

    public String toString()
    {
      return m_dictionaryName + '.' + m_dictionaryKey;
    }
  }
}
