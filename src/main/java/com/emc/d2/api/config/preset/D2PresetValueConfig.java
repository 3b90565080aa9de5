/*
 * Wraps a repository object of type d2_preset_value_config, which holds one preset entry: a
 * parameter name, a creation profile, its dictionary values, edit and content flags and labels
 * keyed by locale. Two separate states live side by side. Persisted attributes are read and
 * written through the inherited getString, appendString and removeAll calls. Plain fields set by
 * init feed only xmlFromInit, validate and the getInit accessors used for sorting. newObject
 * builds and fills a fresh repository object, save persists it, and getPresetValueConfigById looks
 * up one config by id through a DQL query, returning a nested holder that carries only its
 * no_content_authorized flag.
 */
package com.emc.d2.api.config.preset;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundException;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class D2PresetValueConfig extends D2SysObject implements ID2PresetValueConfig
{
  /**
   * The fields from here on are set only by init, are never written to repository attributes, and
   * stay null or false until init runs.
   */
  private boolean m_canEdit;
  private String m_createProfile;
  private String m_createValueProfile;
  private String m_object_name;
  /**
   * Parallel to m_listLocaleValue: entry i of one pairs with entry i of the other in xmlFromInit,
   * so the value list must be at least as long as this one.
   */
  private List<String> m_listLocale;
  private List<String> m_listLocaleValue;
  private String m_profileType;
  private Integer m_selectionMode;
  private String m_template;
  private boolean m_noContentAuthorized;

  /**
   * Returns true only for the same instance.
   */
  public boolean equals(Object object)
  {
    // Identity only, so two wrappers whose attributes are equal still compare unequal; validate is
    // the method that compares field by field.
    return this == object;
  }

  public void save() throws DfException
  {
    // linkIfNew is called with the type name before super.save, and D2Config.setDefaultACL runs
    // only after the save returns, so a save that throws DfException never reaches the ACL step.
    linkIfNew(D2_PRESET_VALUE_CONFIG);
    super.save();
    D2Config.setDefaultACL(this);
  }

  /**
   * Compares the init fields of two objects of exactly the same class: edit flag, create profile,
   * create value profile, both locale lists, object name and profile type, where null matches only
   * null. selectionMode, template and noContentAuthorized are not compared.
   */
  public boolean validate(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // getClass rather than instanceof, so an instance of a subclass never validates against an
    // instance of this class.
    if (getClass() != obj.getClass())
      return false;
    D2PresetValueConfig other = (D2PresetValueConfig) obj;
    if (m_canEdit != other.m_canEdit)
      return false;
    if (m_createProfile == null)
    {
      if (other.m_createProfile != null)
        return false;
    }
    else if (!m_createProfile.equals(other.m_createProfile))
      return false;
    if (m_createValueProfile == null)
    {
      if (other.m_createValueProfile != null)
        return false;
    }
    else if (!m_createValueProfile.equals(other.m_createValueProfile))
      return false;
    // List.equals respects order, so locales [en, fr] and [fr, en] do not match.
    if (m_listLocale == null)
    {
      if (other.m_listLocale != null)
        return false;
    }
    else if (!m_listLocale.equals(other.m_listLocale))
      return false;
    if (m_listLocaleValue == null)
    {
      if (other.m_listLocaleValue != null)
        return false;
    }
    else if (!m_listLocaleValue.equals(other.m_listLocaleValue))
      return false;
    if (m_object_name == null)
    {
      if (other.m_object_name != null)
        return false;
    }
    else if (!m_object_name.equals(other.m_object_name))
      return false;
    if (m_profileType == null)
    {
      if (other.m_profileType != null)
        return false;
    }
    else if (!m_profileType.equals(other.m_profileType))
      return false;
    return true;
  }

  public static ID2PresetValueConfig newObject(IDfSession session) throws DfException
  {
    ID2PresetValueConfig result = null;
    // The cast succeeds only if the session's object for this type implements
    // ID2PresetValueConfig; otherwise ClassCastException is thrown.
    result = (ID2PresetValueConfig) session.newObject(D2_PRESET_VALUE_CONFIG);
    return result;
  }

  public static ID2PresetValueConfig newObject(IDfSession session, String profileConfig, String profileValueConfig, boolean canEdit, String profileParameter,
                                               List labels, List locales, String profileType, Integer selectionMode, String template, boolean noContentAuthorized)
          throws DfException
  {
    // Attributes are set on the new, unsaved object; nothing reaches the repository until save is
    // called.
    ID2PresetValueConfig result = newObject(session);
    result.setString(OBJECT_NAME, profileParameter);
    result.setString(D2_CREATE_CONFIG, profileConfig);
    // profileValueConfig is passed whole to setCreatValueConfigs, which splits it on
    // D2_VALUE_CONFIG_DELIMITER into repeating values.
    result.setCreatValueConfigs(profileValueConfig);
    result.setBoolean(ALLOW_EDIT, canEdit);
    // Note the argument order: locales first, then labels, matching setLabelValues(locales,
    // values), even though newObject takes labels before locales.
    result.setLabelValues(locales, labels);
    result.setString(PROFILE_TYPE, profileType);
    // selectionMode is unboxed for setInt, so a null Integer throws NullPointerException here.
    result.setInt(SELECTION_MODE, selectionMode);
    result.setString(TEMPLATE, template);
    result.setBoolean(NO_CONTENT_AUTHORIZED, noContentAuthorized);
    return result;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public String getCreateProfile() throws DfException
  {
    // hasAttr guards against an object type without this attribute; in that case the getter
    // returns null instead of failing.
    if (hasAttr(D2_CREATE_CONFIG))
      return getString(D2_CREATE_CONFIG);
    return null;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public String getProfileType() throws DfException
  {
    if (hasAttr(PROFILE_TYPE))
      return getString(PROFILE_TYPE);
    return null;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public String getCreateValueProfile() throws DfException
  {
    // Reads the repeating values through getAllRepeatingStrings, using the same delimiter that
    // setCreatValueConfigs splits on.
    if (hasAttr(D2_CREATE_VALUE_CONFIG))
      return getAllRepeatingStrings(D2_CREATE_VALUE_CONFIG, D2_VALUE_CONFIG_DELIMITER);
    return null;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public boolean isCanEdit() throws DfException
  {
    // An object without an allow_edit attribute reads as not editable.
    if (hasAttr(ALLOW_EDIT))
      return getBoolean(ALLOW_EDIT);
    return false;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public void init(String object_name, boolean allow_edit, String createProfileId, String createValueProfileId, List locale, List localeValue, String profileType,
                   Integer selectionMode, String template, boolean noContentAuthorized)
  {
    // Stores references only; the caller's lists are kept as given, so later changes to them show
    // up in xmlFromInit and validate.
    m_object_name = object_name;
    m_canEdit = allow_edit;
    m_createProfile = createProfileId;
    m_createValueProfile = createValueProfileId;
    m_listLocale = locale;
    m_listLocaleValue = localeValue;
    m_profileType = profileType;
    m_selectionMode = selectionMode;
    m_template = template;
    m_noContentAuthorized = noContentAuthorized;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public XmlNode xmlFromInit(XmlNode node)
  {
    // Appends one row element under node and returns node itself, not the row, so repeated calls
    // on one parent add one row each.
    XmlNode xmlRow = node.appendChildNode("row");
    xmlRow.setAttribute(ALLOW_EDIT, m_canEdit);
    xmlRow.setAttribute(D2_CREATE_CONFIG, m_createProfile);
    xmlRow.setAttribute(D2_CREATE_VALUE_CONFIG, m_createValueProfile);
    xmlRow.setAttribute(DfDocbaseConstants.OBJECT_NAME, m_object_name);
    xmlRow.setAttribute(PROFILE_TYPE, m_profileType);
    xmlRow.setAttribute(SELECTION_MODE, m_selectionMode);
    xmlRow.setAttribute(TEMPLATE, m_template);
    xmlRow.setAttribute(NO_CONTENT_AUTHORIZED, m_noContentAuthorized);
    XmlNode localeListRow = xmlRow.appendChildNode("label-list");
    // init must run first: a null m_listLocale throws NullPointerException, and m_listLocaleValue
    // needs at least as many entries or get(i) throws IndexOutOfBoundsException.
    for (int i = 0; i < m_listLocale.size(); i++)
    {
      XmlNode localeList = localeListRow.appendChildNode("locale");
      localeList.setAttribute(LABEL_LOCALE, m_listLocale.get(i));
      localeList.setAttribute(LABEL_VALUE, m_listLocaleValue.get(i));
    }
    return node;
  }

  /**
   * @see com.emc.d2.api.config.preset.ID2PresetValueConfig#getInitCreateProfile()
   */
  public String getInitCreateProfile()
  {
    return m_createProfile;
  }

  /**
   * @see com.emc.d2.api.config.preset.ID2PresetValueConfig#getInitCreateValueProfile()
   */
  public String getInitCreateValueProfile()
  {
    return m_createValueProfile;
  }

  /**
   * @see com.emc.d2.api.config.preset.ID2PresetValueConfig#getInitParameterName()
   */
  public String getInitParameterName()
  {
    return m_object_name;
  }

  public String getInitProfileType()
  {
    return m_profileType;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public String getLabelValue(Locale locale) throws DfException
  {
    // Matches each label_locale exactly and case-sensitively against the locale's language code.
    // The loop has no break, so the last match wins: locales [en, fr, en] with Locale.ENGLISH
    // return the third value. Returns null when nothing matches or the attribute is absent.
    String result = null;
    if (hasAttr(LABEL_LOCALE))
    {
      int iCount = getValueCount(LABEL_LOCALE);
      for (int i = 0; i < iCount; i++)
      {
        if (getRepeatingString(LABEL_LOCALE, i).equals(locale.getLanguage()))
          result = getRepeatingString(LABEL_VALUE, i);
      }
    }
    return result;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public Map<String, String> getLabelValues() throws DfException
  {
    // Keys ignore case: locales "EN" then "en" collapse into one entry that keeps the key "EN" and
    // the later value, and iteration follows case-insensitive alphabetical order.
    Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    if (hasAttr(LABEL_LOCALE))
    {
      int iCount = getValueCount(LABEL_LOCALE);
      for (int i = 0; i < iCount; i++)
      {
        // label_value is read at the same index as label_locale, so both repeating attributes must
        // have the same length.
        result.put(getRepeatingString(LABEL_LOCALE, i), getRepeatingString(LABEL_VALUE, i));
      }
    }
    return result;
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public void setLabelValues(List locales, List values) throws DfException
  {
    // Nothing changes when the object type lacks label_locale.
    if (hasAttr(LABEL_LOCALE))
    {
      // Both attributes are cleared before refilling, so the call replaces the labels rather than
      // merging them. values needs at least locales.size() entries, and each element is cast to
      // String.
      removeAll(LABEL_VALUE);
      removeAll(LABEL_LOCALE);
      for (int i = 0; i < locales.size(); i++)
      {
        appendString(LABEL_LOCALE, (String) locales.get(i));
        appendString(LABEL_VALUE, (String) values.get(i));
      }
    }
  }

  /**
   *****************************************************************************************************************************************
   * See interface.
   ****************************************************************************************************************************************/
  public void setCreatValueConfigs(String createValueProfile) throws DfException
  {
    // Replaces all existing values; nothing happens if the object type lacks the attribute.
    if (hasAttr(D2_CREATE_VALUE_CONFIG))
    {
      removeAll(D2_CREATE_VALUE_CONFIG);
      List<String> valueConfigs = StringUtil.split(createValueProfile, D2_VALUE_CONFIG_DELIMITER);
      for (int i = 0; i < valueConfigs.size(); i++)
      {
        appendString(D2_CREATE_VALUE_CONFIG, valueConfigs.get(i));
      }
    }

  }
  /**
   * Plain holder for a preset value config's fields. getPresetValueConfigById creates it with the
   * no-arg constructor and fills only the no-content flag, so the other fields stay null, false or
   * 0.
   */
  public static class D2PresetValueConfigInfo {

    private boolean mAllowEdit;
    private String mObjectId;
    private String mObjectName;
    private String mD2CreateConfigName;
    private List<String> mD2CreateValueConfigs;
    private List<String> mLabelValues;
    private List<String> mLabelLocales;
    private String mProfileType;
    private int mSelectionMode;
    private String mTemplate;
    private boolean mNoContentAuthorized;

    public D2PresetValueConfigInfo() {
    }

    public D2PresetValueConfigInfo(boolean allowEdit, String objectId, String objectName,
            String d2CreateConfigName, List<String> d2CreateValueConfigs,
            List<String> labelValues, List<String> labelLocales, String profileType, int selectionMode,
            String template, boolean noContentAuthorized) {
      super();
      this.mAllowEdit = allowEdit;
      this.mObjectId = objectId;
      this.mObjectName = objectName;
      this.mD2CreateConfigName = d2CreateConfigName;
      this.mD2CreateValueConfigs = d2CreateValueConfigs;
      this.mLabelValues = labelValues;
      this.mLabelLocales = labelLocales;
      this.mProfileType = profileType;
      this.mSelectionMode = selectionMode;
      this.mTemplate = template;
      this.mNoContentAuthorized = noContentAuthorized;
    }

    public boolean isAllowEdit() {
      return mAllowEdit;
    }

    public String getObjectId() {
      return mObjectId;
    }

    public String getObjectName() {
      return mObjectName;
    }

    public String getD2CreateConfigName() {
      return mD2CreateConfigName;
    }

    public List<String> getD2CreateValueConfigs() {
      return mD2CreateValueConfigs;
    }

    public List<String> getLabelValues() {
      return mLabelValues;
    }

    public List<String> getLabelLocales() {
      return mLabelLocales;
    }

    public String getProfileType() {
      return mProfileType;
    }

    public int getSelectionMode() {
      return mSelectionMode;
    }

    public String getTemplate() {
      return mTemplate;
    }

    public boolean getNoContentAuthorized() {
      return mNoContentAuthorized;
    }

    /**
     * The only setter; every other field can be set only through the full constructor.
     */
    public void setNoContentAuthorized(boolean noContentAuthorized) {
      this.mNoContentAuthorized = noContentAuthorized;
    }
  }

  public static D2PresetValueConfigInfo getPresetValueConfigById(IDfSession session, String presetConfigValueObjectId) throws DfException {
    D2PresetValueConfigInfo d2PresetValueConfigInfo = null;
    D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
    IDfId dfId = new DfId(presetConfigValueObjectId);
    // The DQL text comes from D2DqlManager. Only the no_content_authorized column of the first
    // returned row is read, and any further rows are ignored.
    String dql = dqlManager.getNoContentAuthorizedForPresetValueConfig(dfId);
    IDfQuery query = new DfQuery();
    IDfCollection collection = null;
    try {
      query.setDQL(dql);
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      if (collection.next())
      {
        d2PresetValueConfigInfo = new D2PresetValueConfigInfo();
        d2PresetValueConfigInfo.setNoContentAuthorized(collection.getBoolean("no_content_authorized"));
      }

    }
    finally
    {
      // The close runs in finally, so the collection is released even when next or getBoolean
      // throws.
      if (collection != null)
      {
        collection.close();
      }

    }
    // An empty result is reported as C6ObjectNotFoundException for the requested id instead of
    // returning null.
    if (d2PresetValueConfigInfo == null) {
      throw new C6ObjectNotFoundException(session, dfId);
    }
    return d2PresetValueConfigInfo;
  }
}
