/*
 * Represents a saved search stored as a repository object of type d2c_query_form and turns it into
 * runnable DQL. Search variables are kept as two parallel repeating attributes, attr and
 * attr_value, with list values joined by "¬"; sort column, sort direction, custom column names and
 * the query form config name are further attributes. getDql loads the config's DQL template and
 * converts each date value into the format the template expects. It marks empty integers, drops
 * bracketed conditions for empty variables and substitutes values through D2DollarReplace, then
 * rewrites the empty-integer conditions. getColNames, getSearchedTypes and getDqlOrder all re-run
 * getDql and parse its output; getColNames also reads the queryFormConfig field that getDql sets.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.D2DateFormat;
import com.emc.common.dctm.queries.DqlParser;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.IntegerUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.property.ID2PropertyConfig;
import com.emc.d2.api.config.modules.search.D2QueryFormConfig;
import com.emc.d2.api.config.modules.search.ID2QueryFormConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.preferences.D2cPreferences;
import com.emc.d2.api.preferences.DqlOrder;
import com.emc.d2.api.preferences.ID2cPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class D2cQueryForm extends DfSysObject implements ID2cQueryForm {

  /**
   * Assigned only inside getDql(boolean); getColNames reads it after its own getDql call has
   * filled it.
   */
  private ID2QueryFormConfig queryFormConfig;
  /**
   * Marker put in place of an empty integer value so that, after dollar substitution, the
   * condition can be found in the DQL and rewritten as "attribute > -2147483647".
   */
  private final String MIN_INT_STR_VALUE = "-2147483647";

  /**
   * Padded with spaces because it is inserted between an attribute name and the marker value.
   */
  private final String OPERATOR_GREATER_THAN = " > ";

  private static final Logger LOG = C6Logger.getAPILogger(D2cQueryForm.class.getName());

  public static ID2cQueryForm getInstanceByName(IDfSession session, String objectName) throws DfException, C6ObjectNotFoundByNameException {
    return (ID2cQueryForm) DfSessionUtil.getObjectByName(session, "d2c_query_form", objectName);
  }

  /**
   * Creates an unsaved object owned by the session's login user; the caller must save it.
   */
  public static ID2cQueryForm newObject(IDfSession session, String objectName, String configName, Map dqlVars) throws DfException {
    ID2cQueryForm result = (ID2cQueryForm) session.newObject("d2c_query_form");
    result.setObjectName(objectName);
    ((IDfSysObject) result).setOwnerName(session.getLoginUserName());
    result.setConfigName(configName);
    result.setDqlVars(dqlVars);
    return result;
  }

  /**
   * An empty or null name falls back to "lastSearch". Returns null without creating anything when
   * the config is of xPlore type.
   */
  public static IDfId saveD2QueryForm(IDfSession session, String sName, String configName, Map<String, Object> dqlvars, List<String> listColumns) throws DfException {
    IDfId result = null;
    if (sName == null || sName.length() == 0) {
      sName = "lastSearch";
    }

    StringBuffer qualification = new StringBuffer(128);
    qualification.append("d2c_query");
    qualification.append(" where object_name = '");
    qualification.append(StringUtil.escapeQuote(sName));
    qualification.append("' and owner_name = USER");

    // Descending object id makes getObjectByQualification return the newest match, so only that
    // one object is destroyed when several share the name.
    qualification.append(" order by r_object_id desc");
    IDfSysObject sysObject = (IDfSysObject) session.getObjectByQualification(qualification.toString());
    if (sysObject != null) {
      sysObject.destroy();
    }

    ID2QueryFormConfig queryFormConfig = null;
    boolean isDqlQueryType = true;

    // If the config cannot be loaded, the form is still treated as DQL and saved, with
    // queryFormConfig left null so no sort order is copied.
    try {
      queryFormConfig = D2QueryFormConfig.getInstanceByName(session, configName);
      isDqlQueryType = !queryFormConfig.isXploreType();
    } catch (Exception e) {
    }

    if (isDqlQueryType) {

      ID2cQueryForm queryForm = D2cQueryForm.newObject(session, sName, configName, dqlvars);
      IDfSysObject queryFormSysObj = (IDfSysObject) queryForm;
      // Read from the freshly created object, whose is_public has not been set anywhere in this
      // method.
      boolean isPublic = queryForm.isPublic();

      // The last search and non-public forms get the owner ACL with true; public named forms get
      // it with false.
      if (sName.equalsIgnoreCase("lastSearch") || !isPublic) {
        D2OptionsHelper.setOwnerACL(queryFormSysObj, true);
      } else {
        D2OptionsHelper.setOwnerACL(queryFormSysObj, false);
      }

      // Linked before save so the new object is filed in the current user's resources folder.
      DfObjectUtil.linkToResourcesFolder(queryFormSysObj, session.getUser(null).getUserName(), true);

      // Only the first ORDER BY entry of the template is copied; any parse failure is ignored and
      // leaves order_by unset.
      try {
        if (queryFormConfig != null) {
          String sDql = queryFormConfig.getDqlValue();
          DqlParser dqlParser = new DqlParser(sDql);
          if (dqlParser.getOrderBy().size() > 0) {
            queryForm.setOrderBy(dqlParser.getOrderBy().get(0));
          }
        }
      } catch (Exception e) {

      }

      queryForm.setCustomColNames(listColumns);

      // Set the ACL again if none has been assigned to the query form yet
      IDfSysObject sysObjectQuery = (IDfSysObject) queryForm;
      if (sysObjectQuery.getACLName() == null || sysObjectQuery.getACLName().isEmpty()) {
        if (sName.equalsIgnoreCase("lastSearch") || !isPublic) {
          D2OptionsHelper.setOwnerACL(sysObjectQuery, true);
        } else {
          D2OptionsHelper.setOwnerACL(sysObjectQuery, false);
        }
      }
      // Nothing is persisted until this save; the returned id belongs to the new object.
      queryForm.save();
      result = queryForm.getObjectId();
    }

    return result;
  }

  @Override
  public void setCustomColNames(List<String> colnames) throws DfException {
    this.removeAll("col_name");
    for (int i = 0; i < colnames.size(); i++) {
      this.setRepeatingString("col_name", i, colnames.get(i));
    }

  }

  @Override
  public void resetCustomColNames() throws DfException {
    this.removeAll("col_name");
  }

  @Override
  public DqlOrder getDqlOrder() throws DfException {
    List<String> colNames = getColNames();
    int colPos = colNames.indexOf(getOrderBy());
    return new DqlOrder(getOrderBy(), getOrderByDirection(), colPos);
  }

  @Override
  public String getOrderBy() throws DfException {
    String result = getString("order_by");

    if (result != null && result.length() == 0) {
      return null;
    }
    result = result.toLowerCase();
    result = StringUtil.replaceAll(result, " asc", "");
    result = StringUtil.replaceAll(result, " desc", "");

    if ((result.length() == 0) && (getColNames().size() > 0)) {
      result = getColNames().get(0);
    } else if (IntegerUtil.isInteger(result)) {
      result = getColNames().get(Integer.parseInt(result) - 1);
    }

    return result;
  }

  @Override
  public void setOrderBy(String orderBy) throws DfException {
    if (orderBy == null || orderBy.length() == 0) {
      orderBy = "";
    }

    setString("order_by", orderBy);
    if (orderBy.toLowerCase().indexOf(" " + "Asc".toLowerCase()) != -1) {
      setOrderByDirection("Asc");
    } else if (orderBy.toLowerCase().indexOf(" " + "Desc".toLowerCase()) != -1) {
      setOrderByDirection("Desc");
    }
  }

  @Override
  public String getOrderByDirection() throws DfException {
    String result = getString("order_by_direction");
    if (result.length() == 0) {
      String orderBy = getString("order_by");
      if (orderBy != null && orderBy.toLowerCase().indexOf(" " + "Asc".toLowerCase()) != -1) {
        result = "Asc";
      } else if (orderBy != null && orderBy.toLowerCase().indexOf(" " + "Desc".toLowerCase()) != -1) {
        result = "Desc";
      }
    }
    if (result.length() == 0) {
      result = "Asc";
    }
    return result;
  }

  /**
   * Null or empty becomes "Asc"; any other text is stored as given.
   */
  public void setOrderByDirection(String direction) throws DfException {
    if (direction == null || direction.length() == 0) {
      direction = "Asc";
    }
    setString("order_by_direction", direction);
  }

  @Override
  public boolean isLastSearch() throws DfException {
    return getObjectName().equalsIgnoreCase("lastSearch");
  }

  @Override
  public Map getQueryParameters() throws DfException {
    return getDqlVars();
  }

  @Override
  public void setIsPublic(boolean flag) throws DfException {
    setBoolean("is_public", flag);
  }

  @Override
  public boolean isPublic() throws DfException {
    return getBoolean("is_public");
  }

  @Override
  public Map getDqlVars() throws DfException {
    Map dqlVars = new HashMap();
    String tmpKey;
    String tmpVal;
    for (int i = 0; i < getValueCount("attr"); i++) {
      tmpKey = getRepeatingString("attr", i);
      tmpVal = getRepeatingString("attr_value", i);
      if (tmpVal != null && tmpVal.indexOf("¬") >= 0) {
        dqlVars.put(tmpKey, StringUtil.split(tmpVal, "¬"));
      } else {
        dqlVars.put(tmpKey, tmpVal);
      }
    }
    return dqlVars;
  }

  @Override
  public String getConfigName() throws DfException {
    return getString("config_name");
  }

  @Override
  public void setConfigName(String configName) throws DfException {
    setString("config_name", configName);
  }

  @Override
  public void setDqlVars(Map dqlVars) throws DfException {
    this.truncate("attr", 0);
    this.truncate("attr_value", 0);
    Iterator iterator = dqlVars.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry) iterator.next();
      String key = (String) e.getKey();
      Object tmpVal = e.getValue();
      // In case of Repeating List, join the elements with special character
      if (tmpVal instanceof List) {
        tmpVal = ArrayUtil.join((List) tmpVal, "¬");
      }
      this.appendString("attr", key);
      this.appendString("attr_value", (String) tmpVal);
    }
  }

  /**
   * Walks the property page XML depth first. Each element with an id, except buttons, maps id to
   * element name. Date elements also record whether display_time is "true", ignoring case. A later
   * node with the same id overwrites an earlier one.
   */
  private void getPropConfigAttribProperties(XmlNode xmlContent, Map<String, String> propConfigAttribName2Type,
      Map<String, Boolean> propConfigAttribName2DisplayTime) {
    int count = xmlContent.getChildNodeCount();
    for (int i = 0; i < count; i++) {
      XmlNode child = xmlContent.getChildNode(i);
      String id = child.getStringAttribute("id", null);
      if (id != null && !child.getName().equals("button")) {
        String name = child.getName();
        propConfigAttribName2Type.put(id, name);
        if (name.equalsIgnoreCase("date")) {
          String displayTime = child.getStringAttribute("display_time", null);
          if (displayTime != null && displayTime.equalsIgnoreCase("true")) {
            propConfigAttribName2DisplayTime.put(id, true);
          } else {
            propConfigAttribName2DisplayTime.put(id, false);
          }
        }
      }
      if (child.hasChildNodes()) {
        getPropConfigAttribProperties(child, propConfigAttribName2Type, propConfigAttribName2DisplayTime);
      }
    }
  }

  @Override
  public String getDql() throws DfException {
    return getDql(false);
  }

  // Support for time while querying date attributes
  @Override
  public String getDql(boolean isD2RestContext) throws DfException {

    boolean isClientTimeZoneEnable = DfSessionUtil.isClientTimeZoneEnable;
    LOG.debug("clienTimeAwarness : {}", isClientTimeZoneEnable);
    // Reloaded on every call and cached in the field that getColNames later reads.
    queryFormConfig = D2QueryFormConfig.getInstanceByName(this.getSession(), getConfigName());

    boolean isIgnoreEmptyAttr = queryFormConfig.hasIgnoreEmptyAttributes();
    List<String> emptyAttrValueList = new ArrayList<String>();
    List<String> allAttrValueList = new ArrayList<String>();

    String propertyPage = queryFormConfig.getPropertyPage();
    ID2PropertyConfig propertyConfig = D2PropertyConfig.getInstanceByName(this.getSession(), propertyPage);
    // Attribute metadata (index, data type, repeating) comes from the type that the property page
    // is configured for.
    IDfType type = this.getSession().getType(propertyConfig.getForType());

    // These variables, along with dateTimeFormat and dqlFormat, live outside the loop. Except for
    // isDateEmpty, which is reset for each attribute, a value set for one date attribute stays for
    // later attributes unless it is overwritten.
    String defaultVal = null;
    String defaultTimestampVal = null;
    String defaultDateVal = null;
    boolean isDateEmpty = false;

    String sDql = queryFormConfig.getDqlValue();

    // Flattened so the date regex, whose ".*?" does not cross line breaks, and the " where " and "
    // from " searches also work on multi-line templates.
    sDql = sDql.replace("\n", " ").replace("\r", " ");

    Map<String, Object> values = new HashMap<String, Object>();
    Iterator iterator = getDqlVars().entrySet().iterator();
    TimeZone tzUTC = TimeZone.getTimeZone("UTC");

    D2DateFormat d2DateFormat = D2cPreferences.getInstance(this.getSession()).getD2DateFormat();

    SimpleDateFormat inputDateFormat = (SimpleDateFormat) d2DateFormat.getDateInputFormat();
    SimpleDateFormat inputDateTimeFormat = (SimpleDateFormat) d2DateFormat.getDateTimeInputFormat();

    SimpleDateFormat defaultDqlUTCDateFormat = null;
    SimpleDateFormat defaultDqlUTCDateTimeFormat = null;
    // With client time zone support the formats carry a zone suffix and use UTC; otherwise they
    // use the JVM default time zone.
    if (isClientTimeZoneEnable) {
      defaultDqlUTCDateFormat = new SimpleDateFormat("MM/dd/yyyy z");
      defaultDqlUTCDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
      defaultDqlUTCDateFormat.setTimeZone(tzUTC);
      defaultDqlUTCDateTimeFormat.setTimeZone(tzUTC);
    } else {
      defaultDqlUTCDateFormat = new SimpleDateFormat("MM/dd/yyyy");
      defaultDqlUTCDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    }

    String dateTimeFormat = null;
    SimpleDateFormat dqlFormat = null;
    Map<String, String> propConfigAttribName2Type = null;
    Map<String, Boolean> propConfigAttribName2DisplayTime = null;

    // Captures the text between "('" and "')". For DATE('$value(d) 23:59:59','mm/dd/yyyy
    // hh:mi:ss') the group is "$value(d) 23:59:59','mm/dd/yyyy hh:mi:ss".
    String regexString = Pattern.quote("(\'") + "(.*?)" + Pattern.quote("\')");
    Matcher inBetweenBracketMatcher = Pattern.compile(regexString).matcher(sDql);

    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry) iterator.next();
      String key = (String) e.getKey();
      Object value = e.getValue();
      allAttrValueList.add(key);

      // record attribute with empty value
      if (isIgnoreEmptyAttr && value.equals("")) {
        emptyAttrValueList.add(key);
        continue;
      }
      int typeAttrIndex = type.findTypeAttrIndex(key);
      isDateEmpty = false;
      // support date type subtype/custom type attribute
      int propConfigAttribType = IDfType.DF_UNDEFINED;
      // The property page XML is parsed once, on the first variable that is not skipped as empty.
      if (propConfigAttribName2Type == null) {
        propConfigAttribName2Type = new HashMap<>();
        propConfigAttribName2DisplayTime = new HashMap<>();
        try {
          XmlNode xmlContent = propertyConfig.getXmlContent();
          if (xmlContent != null) {
            getPropConfigAttribProperties(xmlContent, propConfigAttribName2Type, propConfigAttribName2DisplayTime);
          }
        } catch (SAXException e1) {

          // A parse failure leaves both maps empty, so only real type attributes are then treated
          // as dates.
          e1.printStackTrace();
        }
      }
      // Names that are not attributes of the type count as dates only when the property page shows
      // them as a "date" widget.
      if (typeAttrIndex == -1) {
        String attribType = propConfigAttribName2Type.get(key);
        if (attribType != null && attribType.equalsIgnoreCase("date")) {
          propConfigAttribType = IDfType.DF_TIME;
        }
      }
      // A String value for a repeating attribute is split on "¬" into a list.
      if (DfTypeUtil.isTypeAttrRepeating(type, key) && value instanceof String) {
        value = StringUtil.split((String) value, "¬");
      } else if (((typeAttrIndex != -1 && type.getTypeAttrDataType(key) == IDfType.DF_TIME) || propConfigAttribType == IDfType.DF_TIME)
          && (value == null || (value instanceof String && ((String) value).length() == 0))) {
        // Placeholder date for an empty date value; isDateEmpty lets a default date from the
        // template replace it below.
        value = "01/01/1970";
        isDateEmpty = true;
      }
      try {

        if ((typeAttrIndex != -1 && type.getTypeAttrDataType(key) == IDfType.DF_TIME) || propConfigAttribType == IDfType.DF_TIME) {
          String dateString = null;
          // The matcher is reset, so each date attribute searches the DQL from the start. If no
          // group contains the key, dateString holds the last group found, or null if there is none.
          inBetweenBracketMatcher.reset();
          while (inBetweenBracketMatcher.find()) {
            dateString = inBetweenBracketMatcher.group(1);
            if (dateString != null && dateString.contains(key)) {
              break;
            }
          }
          LOG.debug("dateString value : " + dateString);
          if (dateString != null) {
            // For the group above, defaultVal runs from after the first space up to the first
            // quote, giving "23:59:59".
            int startIndex = dateString.indexOf(" ") < 0 ? 0 : dateString.indexOf(" ") + 1;
            int endIndex = dateString.indexOf("\'") < 0 ? dateString.length() : dateString.indexOf("\'");
            defaultVal = dateString.substring(startIndex, endIndex);
            LOG.debug("default value : " + defaultVal);

            if (dateString.indexOf(",") > 0) {
              // The format is the text after the last quote in the group, here "mm/dd/yyyy
              // hh:mi:ss".
              dateTimeFormat = dateString.substring(dateString.lastIndexOf("\'") + 1);
              LOG.debug("default dateTimeFormat : " + dateTimeFormat);
            }
          }
          if (dateTimeFormat != null) {
            // DQL pattern letters become Java ones in this order: "mm/dd/yyyy hh:mi:ss" becomes
            // "MM/dd/yyyy hh:mi:ss", then "MM/dd/yyyy hh:mm:ss", then "MM/dd/yyyy HH:mm:ss".
            dateTimeFormat = StringUtil.replaceAll(dateTimeFormat, "mm", "MM");
            dateTimeFormat = StringUtil.replaceAll(dateTimeFormat, "mi", "mm");
            dateTimeFormat = StringUtil.replaceAll(dateTimeFormat, "hh", "HH");
            // The zone letter is needed so the " UTC" suffix appended below can be parsed.
            if (isClientTimeZoneEnable && !dateTimeFormat.contains("z")) {
              dateTimeFormat = dateTimeFormat + " z";
            }
            dqlFormat = new SimpleDateFormat(dateTimeFormat);

          } else if (propConfigAttribName2DisplayTime != null
              && Boolean.TRUE.equals(propConfigAttribName2DisplayTime.get(key))) {
            dqlFormat = defaultDqlUTCDateTimeFormat;
          } else {
            dqlFormat = defaultDqlUTCDateFormat;
          }
          // Applied here too because formats built from the template have no zone set yet.
          if (isClientTimeZoneEnable) {
            dqlFormat.setTimeZone(tzUTC);
          }
          Date d = null;

          // use the default value of the DQL: a time for a given date, or a date for an empty value
          boolean isDefaultValParsed = false;
          // An 8-character default containing ":" is a time. For a value of "12/31/2020" the
          // string parsed is "12/31/2020 23:59:59", plus " UTC" when enabled. This works only if
          // the user's input text matches dqlFormat's date part; otherwise the fallback below
          // parses it.
          if (isDateEmpty == false && value != null && defaultVal != null && defaultVal.length() == 8 && defaultVal.contains(":")) {
            defaultTimestampVal = defaultVal;
            try {
              String dateValue = null;

              if (isClientTimeZoneEnable) {
                dateValue = String.valueOf(value) + " " + defaultTimestampVal + " " + "UTC";
              } else {
                dateValue = String.valueOf(value) + " " + defaultTimestampVal;
              }

              LOG.debug("Date String after using Timestamp in dql : " + dateValue);
              d = dqlFormat.parse(dateValue);
              isDefaultValParsed = true;
            } catch (Exception ex) {
              isDefaultValParsed = false;
            }
          } else if (isDateEmpty == true && defaultVal != null && !defaultVal.contains(":") && defaultVal.length() > 8) {
            defaultDateVal = defaultVal;
            try {
              String dateValue = null;
              if (isClientTimeZoneEnable) {
                dateValue = defaultDateVal + " " + "00:00:00" + " " + "UTC";
              } else {
                dateValue = defaultDateVal;
              }
              LOG.debug("Date String after using Timestamp in dql : " + dateValue);
              d = dqlFormat.parse(dateValue);
              isDefaultValParsed = true;
            } catch (Exception ex) {
              isDefaultValParsed = false;
            }
          }

          if ((defaultVal != null) && (!defaultVal.isEmpty())) {
            // The default is removed from the template, so the example becomes
            // DATE('$value(d)','mm/dd/yyyy hh:mi:ss') and the formatted full value supplies the
            // time instead.
            sDql = StringUtil.replaceAll(sDql, " " + defaultVal, "");
          }

          if (isDefaultValParsed == false && value instanceof Date) {
            d = (Date) value;
          } else if (isDefaultValParsed == false) {
            // Fallback parse: ISO in REST context, otherwise the date-time input format when the
            // text contains a space and the plain date input format when it does not.
            String dateStr = (String) value;
            if (isD2RestContext) {
              d = getISODateObject(dateStr);
            } else {
              if (dateStr.indexOf(' ') != -1) {
                d = inputDateTimeFormat.parse(dateStr);
              } else {
                d = inputDateFormat.parse(dateStr);
              }
            }
          }

          // The value handed to substitution is the date rendered in the template's format, e.g.
          // "12/31/2020 23:59:59".
          value = dqlFormat.format(d);
        }

      } catch (Exception e1) {
        LOG.debug(inputDateFormat.toPattern(), dateTimeFormat, sDql);
        Date d = null;
        try {
          if (value instanceof Date) {
            d = (Date) value;
          } else if (value instanceof String) {
            String dateStr = (String) value;

            if (isD2RestContext) {
              d = getISODateObject(dateStr);
            } else {
              if (dateStr.indexOf(' ') != -1) {
                d = inputDateTimeFormat.parse(dateStr);
              } else {
                d = inputDateFormat.parse(dateStr);
              }
            }
          }
          if (value instanceof String || value instanceof Date) {
            if (propConfigAttribName2DisplayTime != null && Boolean.TRUE.equals(propConfigAttribName2DisplayTime.get(key))) {
              value = defaultDqlUTCDateTimeFormat.format(d);
            } else {
              value = defaultDqlUTCDateFormat.format(d);
            }
          }
        } catch (ParseException e2) {
          LOG.debug("Could not parse the input date: " + value);
        }
      }

      // Empty integer values become the marker, which the rewrite after substitution turns into a
      // ">" condition.
      if (typeAttrIndex != -1 && type.getTypeAttrDataType(key) == IDfType.DF_INTEGER) {
        if (value != null && value.toString().isEmpty()) {
          value = MIN_INT_STR_VALUE;
        }
      }
      values.put(key, value);

    }

    // process dql, remove ? and content between [ ] in dql, if related attribute is empty
    if (isIgnoreEmptyAttr) {
      sDql = processIgnoreEmptyAttributesDQL(sDql, emptyAttrValueList, allAttrValueList);
    }

    // add mandatory attributes to values
    if (sDql.indexOf("$value(mandatory_attributes)") != -1) {
      values.put("mandatory_attributes", "i_contents_id,r_object_id,r_object_type,a_content_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_immutable_flag,r_frozen_flag");
    }

    // Substitution fills $value(...) and other dollar items from the values map; a null or empty
    // DQL skips every later step.
    if ((sDql != null) && (sDql.length() != 0)) {
      sDql = D2DollarReplace.getStringForDql(sDql, values, getSession());

      // empty integer attributes are turned into a "greater than minimum value" condition
      boolean allOccurrencesReplaced = false;
      // Both branches set the flag, so this loop body runs exactly once.
      while (allOccurrencesReplaced == false) {
        if (sDql.contains(MIN_INT_STR_VALUE)) {
          // Only text after the first " where " is rewritten; without one, the markers stay in the
          // DQL.
          int posWhere = getPositionWhere(sDql);
          if (posWhere == -1) {
            LOG.info("position of where clause not found: " + sDql);
          }
          Iterator mapIterator = values.entrySet().iterator();
          while (mapIterator.hasNext()) {
            Map.Entry e = (Map.Entry) mapIterator.next();
            String keyAttr = (String) e.getKey();
            int attIndex = type.findTypeAttrIndex(keyAttr);

            // Only integer attributes of the type whose substituted value is exactly the marker
            // are rewritten.
            if (attIndex != -1 && type.getTypeAttrDataType(keyAttr) == IDfType.DF_INTEGER && MIN_INT_STR_VALUE.equals(e.getValue()) && posWhere != -1) {

              int startPos = posWhere;
              int posOperatorExistingBegin = indexOfAttr(sDql, keyAttr, startPos);
              int posOperatorExistingEnd;
              while (posOperatorExistingBegin != -1) {
                // The marker searched is the first one after the current attribute occurrence.
                posOperatorExistingEnd = sDql.indexOf(MIN_INT_STR_VALUE, posOperatorExistingBegin);
                if (posOperatorExistingEnd == -1) {
                  // no further occurrence of the minimum value
                  break;
                }
                // the occurrence of the attribute nearest to the value is the one compared with it
                int posOperatorNext = indexOfAttr(sDql, keyAttr, posOperatorExistingBegin + 1);
                // Moves forward to the last occurrence of the attribute that still lies before
                // that marker.
                while (posOperatorNext != -1 && posOperatorNext < posOperatorExistingEnd) {
                  posOperatorExistingBegin = posOperatorNext;
                  posOperatorNext = indexOfAttr(sDql, keyAttr, posOperatorExistingBegin + 1);
                }
                // if logical operator is present then do not disturb it.
                if (isLogicalOperatorAndOrPresent(sDql, posOperatorExistingBegin, posOperatorExistingEnd)) {
                  String subStr1 = sDql.substring(0, posOperatorExistingBegin + keyAttr.length());
                  String subStr2 = sDql.substring(posOperatorExistingEnd);

                  subStr2 = subStr2.replace(MIN_INT_STR_VALUE + "%'", MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace(MIN_INT_STR_VALUE + "'", MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace("%'" + MIN_INT_STR_VALUE, MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace("'" + MIN_INT_STR_VALUE, MIN_INT_STR_VALUE);

                  sDql = subStr1 + OPERATOR_GREATER_THAN + subStr2;
                } else {
                  // keep the character before the value so that a leading quote is removed too
                  String subStr1 = sDql.substring(0, posOperatorExistingBegin + keyAttr.length());
                  // Example: "where my_int = '-2147483647'" gives subStr2 "'-2147483647'", the
                  // quote replacements reduce it to "-2147483647", and the result is "where my_int
                  // > -2147483647"; the "=" between name and value is dropped.
                  String subStr2 = sDql.substring(posOperatorExistingEnd - 1);

                  subStr2 = subStr2.replace(MIN_INT_STR_VALUE + "%'", MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace(MIN_INT_STR_VALUE + "%", MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace(MIN_INT_STR_VALUE + "'", MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace("'%" + MIN_INT_STR_VALUE, MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace("%" + MIN_INT_STR_VALUE, MIN_INT_STR_VALUE);
                  subStr2 = subStr2.replace("'" + MIN_INT_STR_VALUE, MIN_INT_STR_VALUE);

                  sDql = subStr1 + OPERATOR_GREATER_THAN + subStr2;
                }
                // The next search runs on the rewritten string, starting one character past the
                // occurrence just handled.
                startPos = posOperatorExistingBegin + 1;
                // for next string to be replaced
                posOperatorExistingBegin = indexOfAttr(sDql, keyAttr, startPos);
              }
            }
          }
          allOccurrencesReplaced = true;
        } else {
          allOccurrencesReplaced = true;
        }
      }

      // The mandatory columns are appended to the select list only when SELECT comes before FROM
      // and no "* " precedes FROM. For example, "select object_name from dm_document" becomes
      // "select object_name,i_contents_id,... from dm_document".
      if (queryFormConfig.hasMandatoryAttributesHidden()) {
        int posFrom = sDql.toLowerCase().indexOf(" from ");
        int posSelect = sDql.toLowerCase().indexOf("select ");
        int posStar = sDql.indexOf("* ");
        if ((posStar == -1 || posStar > posFrom) && (posSelect != -1 && posSelect < posFrom)) {
          // add mandatory attributes in select list
          StringBuffer dql = new StringBuffer(128);
          dql.append(sDql.substring(0, posFrom));
          dql.append(",");
          dql.append("i_contents_id,r_object_id,r_object_type,a_content_type,r_is_virtual_doc,r_link_cnt,r_lock_owner,r_immutable_flag,r_frozen_flag");
          dql.append(sDql.substring(posFrom));
          sDql = dql.toString();
        }
      }
    }
    LOG.debug("sDql=" + sDql);
    return sDql;
  }

  /**
   * Process DQL parts enclosed in 'open bracket' and 'close brackets' [ ].
   * 
   * The enclosed part may contain a single attribute like <attribute name> = ? or
   * multiple attributes concatenated with AND/OR etc. <attribute 1> = ? OR <attribute 2> = ?...
   * Text after the last closing bracket is appended as it is.
   */
  private static String processIgnoreEmptyAttributesDQL(String sDql, List<String> emptyAttrValueList, List<String> allAttrValueList) {

    // Splitting on "[" leaves the unconditional head in part 0, and each later part begins with
    // one optional condition.
    String[] sDqlParts = sDql.split(Pattern.quote("["));
    String result_sDql = "";
    int iCount = sDqlParts.length;
    String start_sDql = sDqlParts[0].trim();
    result_sDql += start_sDql;

    if (iCount <= 1) {
      return result_sDql;
    }
    /*
     * split by "[", so that every part after the first one starts with an optional condition.
     * Say the input sDql was:
     * select * from something [ cabinet_name = ? ] [ index_name = ?] { ORDER BY ${item(order_by)} }
     * then it is split into:
     * sDqlParts[0] = "select * from something "
     * sDqlParts[1] = " cabinet_name = ? ] "
     * sDqlParts[2] = " index_name = ?] { ORDER BY ${item(order_by)} }"
     * Each condition is appended to the final DQL only if its attribute is known
     * and does not appear in the list of empty attributes.
     * */

    String end_sDql = sDqlParts[iCount - 1].trim();
    // Middle parts keep their closing "]", which parseDQLParts turns into a space; the last part
    // is split on "]" below so its trailing text can be kept.
    for (int i = 1; i < iCount - 1; i++) {
      result_sDql = parseDQLParts(sDqlParts[i].trim(), emptyAttrValueList, allAttrValueList, result_sDql);
    }
    // parse last value: e.g.
    // select * from something [ cabinet_name = ? ] [ index_name = ?] { ORDER BY ${item(order_by)} }
    // after split by "]",
    // end_sDqlParts[0] = "index_name = ?"
    // end_sDqlParts[1] = " { ORDER BY ${item(order_by)} }"
    if (end_sDql != null) {
      String[] end_sDqlParts = end_sDql.split(Pattern.quote("]"));
      result_sDql = parseDQLParts(end_sDqlParts[0].trim(), emptyAttrValueList, allAttrValueList, result_sDql);
      // Example: "select * from t where [a? and a = '$value(a)']" with a empty leaves "select *
      // from t where", which is cut to "select * from t". The cut uses the first "where" in the
      // string.
      if (result_sDql.endsWith("where")) {
        result_sDql = result_sDql.substring(0, result_sDql.indexOf("where") - 1);
      }
      if (end_sDqlParts.length > 1) {
        result_sDql += " " + end_sDqlParts[1].trim();
      }
    }
    if (result_sDql.endsWith("where")) {
      result_sDql = result_sDql.substring(0, result_sDql.indexOf("where") - 1);
    }
    return result_sDql;
  }

  /**
   * Process and append DQL parts which are enclosed in '[' ']'
   */
  private static String parseDQLParts(String sDqlPart, List<String> emptyAttrValueList, List<String> allAttrValueList, String result_sDql) {
    String attrName = "";
    String attrValue = "";
    String[] sub_sDqlParts = sDqlPart.split(Pattern.quote("?"));
    attrName = sub_sDqlParts[0].trim();

    // Append the condition only if:
    // 1) the condition does not contain any empty_attr_value item
    // 2) it contains a known attribute

    if (!emptyAttrValueList.contains(attrName) && allAttrValueList.contains(attrName)) {
      if ((sub_sDqlParts[1] != null) && (!sub_sDqlParts[1].equals(""))) {
        // only if the second part sub_sDqlParts[1] is not empty
        attrValue = sub_sDqlParts[1].trim();
        // Also replace the closing ] character in query, else the sDql before the ORDER BY clause will be broken.
        attrValue = attrValue.replace("]", " ");

        // check the last word of result_sDql: right after WHERE, a leading AND/OR is removed
        String[] sub_results_sDql = result_sDql.split(Pattern.quote(" "));
        String prefix_dql = sub_results_sDql[sub_results_sDql.length - 1].trim();
        // Directly after WHERE, a leading "and " or "or " is removed so the result does not read
        // "where and ...".
        if (prefix_dql.equalsIgnoreCase("where")) {
          // WHERE AND should not exist
          String prefix_subString = attrValue.substring(0, 3);
          if (prefix_subString.equalsIgnoreCase("and")) {
            if (attrValue.substring(3, 4).equals(" ")) {
              attrValue = attrValue.substring(3);
            }
          }
          // WHERE OR should not exist
          prefix_subString = attrValue.substring(0, 2);
          if (prefix_subString.equalsIgnoreCase("or")) {
            if (attrValue.substring(2, 3).equals(" ")) {
              attrValue = attrValue.substring(2);
            }
          }
        }
        result_sDql += " " + attrValue;
      }
    }

    return result_sDql;
  }

  /**
   * Matches the name as a whole word only: "my_int" is not found inside "my_int2" or "a_my_int".
   * The pattern is compiled on every call.
   */
  private static int indexOfAttr(String sDql, String attr, int fromIndex) {
    Matcher matcher = Pattern.compile("(?<!\\w)" + Pattern.quote(attr) + "(?!\\w)").matcher(sDql);
    return matcher.find(fromIndex) ? matcher.start() : -1;
  }

  /**
   * Case-insensitive index of the first " where " surrounded by spaces, or -1.
   */
  private int getPositionWhere(String sDql) {
    int result = -1;
    String sDqlTemp = new String(sDql);
    sDqlTemp = sDqlTemp.toLowerCase();

    result = sDqlTemp.indexOf(" where ");
    return result;
  }

  /**
   * Parses ISO text with an RFC 822 offset, such as "2020-12-31T23:59:59.000+0000"; the offset in
   * the text decides the instant.
   */
  private Date getISODateObject(String dateStr) throws ParseException {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
    TimeZone timeZone = null;
    timeZone = TimeZone.getTimeZone("UTC");
    dateFormat.setTimeZone(timeZone);
    return dateFormat.parse(dateStr);
  }

  @Override
  public List<String> getColNames() throws DfException {
    List<String> result = new ArrayList<String>();

    DqlParser dqlParser = new DqlParser(getDql());
    result = dqlParser.getFormattedAttributes();
    int pos = result.indexOf("*");
    if (pos != -1) {
      result.remove(pos);
    }

    if (queryFormConfig.hasUserPreferences()) {
      List<String> listColNames = new ArrayList<String>();

      boolean customColNames = false;
      for (int i = 0; i < getValueCount("col_name"); i++) {
        if (!StringUtil.isNullOrEmpty(getRepeatingString("col_name", i).trim())) {
          customColNames = true;
          break;
        }
      }

      if (customColNames) {
        for (int i = 0; i < getValueCount("col_name"); i++) {
          listColNames.add(getRepeatingString("col_name", i));
        }
      }

      if (listColNames.isEmpty()) {
        ID2cPreferences preferences = D2cPreferences.getInstance(this.getSession());
        listColNames = preferences.getColNames("default");
      }

      result.removeAll(listColNames);

      result.addAll(0, listColNames);

    } else if (pos != -1) {
      List typeNames = getSearchedTypes();
      String typeName = null;
      if (typeNames != null && typeNames.size() > 0) {
        typeName = (String) typeNames.get(0);
      }
      IDfType type = this.getSession().getType(typeName);

      if (type != null) {
        int attrCount = type.getAttrCount();
        String colName;

        for (int i = 0; i < attrCount; i++) {
          colName = type.getTypeAttr(i).getName();
          result.add(pos + i, colName);
        }
      }
    }

    if (queryFormConfig.hasMandatoryAttributesHidden()) {
      // Mandatory columns are removed only when every one of them is present.
      if (result.containsAll(LIST_MANDATORY_ATTRIBUTES)) {
        result.removeAll(LIST_MANDATORY_ATTRIBUTES);
      }
    }

    return result;
  }

  @Deprecated
  public String getSearchedType() throws DfException {
    DqlParser dqlParser = new DqlParser(getDql());
    return dqlParser.getFrom().get(0);
  }

  @Override
  public List getSearchedTypes() throws DfException {
    DqlParser dqlParser = new DqlParser(getDql());
    return dqlParser.getFrom();
  }

  @Override
  public void link(String folderSpec) throws DfException {
    folderSpec = D2QueryConfig.getRootFolderId(this.getSession(), this, folderSpec).toString();
    if (!(DfUtil.isObjectId(folderSpec)) || (findString("i_folder_id", folderSpec) < 0))
      super.link(folderSpec);
  }

  @Override
  public XmlNode getXmlExport() throws DfException {
    return D2cQuery.getD2cQueryXmlExport(this);
  }

  @Override
  public void importXml(XmlNode xmlImport) throws DfException {
    D2cQuery.importD2cQueryXml(this, xmlImport);
  }

  public void renameTo(String newObjectName) throws DfException {
  }

  @Override
  public List<String> getParentsConfig() throws DfException {
    return null;
  }

  private boolean isLogicalOperatorAndOrPresent(String sDql, int startIndex, int endIndex) {

    String tempDql = new String(sDql);
    tempDql = tempDql.toLowerCase();
    tempDql = tempDql.substring(startIndex, endIndex + 1);

    if (tempDql.contains(" and ") || tempDql.contains(" or ")) {
      return true;
    }
    return false;
  }

  @Override
  public void importXmlConfig(XmlNode xmlImport) throws DfException {
    D2cQuery.importD2cQueryXmlFromXmlConfig(this, xmlImport);
  }

}
