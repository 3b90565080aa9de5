package com.emc.d2.api.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.DateUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.preferences.D2cPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * This is a utility class for D2 library
 *
 */
public final class D2Util {
  private D2Util() {
  }
  
  private static final int POS_FORMAT_DATE = 1;
  /**
   * Column indexes into the rows of ENABLED_DATE_OPTION.
   */
  private static final int POS_FCT_NAME = 0;
  private static final int POS_FCT_PARAM_SIZE = 1;
  /**
   * The row index is the function number passed to applyDateFunction, so the row order must match
   * its switch: 0 is $DATEADD, 1 is $DATEFLOOR and 2 is $DATETOSTRING. The second column is the
   * exact number of comma-separated parameters each function takes.
   */
  private static final String ENABLED_DATE_OPTION[][] = {
    {"$DATEADD", "3"},
    {"$DATEFLOOR", "2"},
    {"$DATETOSTRING", "2"}};
  
  /**
   * Returns a string wherein we replace all $value references by the value of the objects.
   * 
   * @param text The string that we want to replace against the value if the object
   * @param persistentObject is the object to put value in the config
   * @throws DfException Exceptions thrown by the DFC.
   * @return return the parsed string
   */
  public static String replaceDollarValue(final String text, final IDfPersistentObject persistentObject) throws DfException {
    return replaceDollarValue(text, persistentObject, ", ");
  }

  /**
   * With no object, only web_server_urls tags are resolved through the session; the others stay as
   * written.
   */
  public static String replaceDollarValue(final String text, final IDfSession session) throws DfException {
    return replaceDollarValue(text, null, session, ", ", false);
  }

  /**
   * Same as the method above, values of repeating attributes are separated by ", ".
   * If escape is false then  val1, val2, val3
   * else    'val1', 'val2', 'val3'
   * and the single quotes inside the values are escaped
   */
  public static String replaceDollarValue(final String text, final IDfPersistentObject persistentObject, final boolean escape) throws DfException {
    return replaceDollarValue(text, persistentObject, ", ", escape);
  }
  
  /**
   * This method expects prepare value for SQL statetmt <BR>
   * e.g.<BR>
   * If we set repeated attribute with With value validation and single quotes around. <BR>
   * Example: <BR>
   * resultValue = 'text' + repeatatr + 'text' <BR>
   * If false, escape is not done and single quotes are not put around. <BR>
   * @param text String to expand dollars in
   * @param persistentObject IDfPersistentObject on which it get values for expand
   * @param sRepeatingSeparator Separator of values in case of repeated attributes
   * @throws DfException in case of DFC errors
   * @return expanded text
   */
  public static String replaceDollarValue(final String text, final IDfPersistentObject persistentObject, final String sRepeatingSeparator) throws DfException {
    return replaceDollarValue(text, persistentObject, sRepeatingSeparator, false);
  }
  
  /**
   * This method expects prepare value for SQL statetmt <BR>
   * e.g.<BR>
   * If we set repeating attribute with With value validation and single quotes around. <BR>
   * Example: <BR>
   * resultValue = 'text' + repeatatr + 'text' <BR>
   * If false, escape is not done and single quotes are not put around. <BR>
   * @param text String to expand dollars in
   * @param persistentObject IDfPersistentObject on which it get values for expand
   * @param sRepeatingSeparator Separator of values in case of repeating attributes
   * @param escape is condition for escaping of values and putting into single quotes
   * @throws DfException in case of DFC errors
   * @return expanded text
   */
  public static String replaceDollarValue(final String text, final IDfPersistentObject persistentObject, final String sRepeatingSeparator, final boolean escape) throws DfException {
    // A null object gives a null session, so web_server_urls tags are left unresolved as well.
    IDfSession session = null;
    if (persistentObject != null) {
      session = persistentObject.getSession();
    }
    return replaceDollarValue(text, persistentObject, session, sRepeatingSeparator, escape);
  } // end replaceDollarValue
  
  /**
   * This method expects prepare value for SQL statements <BR>
   * e.g.<BR>
   * If we set repeated attribute with value validation and single quotes around. <BR>
   * Example: <BR>
   * resultValue = 'text' + repeatatr + 'text' <BR>
   * If false, escape is not done and single quotes are not put around. <BR>
   * @param text String to expand dollars in.
   * @param persistentObject IDfPersistentObject on which it get values for expand
   * @param session IDfSession in which the string is parsed
   * @param sRepeatingSeparator Separator of values in case of repeated attributes
   * @param escape is condition for escaping of values and putting into single quotes
   * @throws DfException in case of DFC errors
   * @return expanded text
   */
  public static String replaceDollarValue(final String text, final IDfPersistentObject persistentObject, final IDfSession session,
                                          final String sRepeatingSeparator, final boolean escape)
                                          throws DfException {
    // Optimize object creation
    final StringBuffer result = new StringBuffer(256);

    if (text != null) {
      int posStart, posEnd;
      int pos = 0;
      
      posStart = text.indexOf("$value(");
      while (posStart != -1) {
        result.append(text.substring(pos, posStart));
        
        // The element ends at the first ')' after the tag, so it cannot itself contain ')'.
        posEnd = text.indexOf(')', posStart);
        if (posEnd != -1) {
          String element = text.substring(posStart + DfUtilEx.DOLLAR_VALUE_LENGTH, posEnd);
          // One part after the attribute is a date pattern, as in "$value(attr.dd/MM/yyyy)". Two
          // parts are handed to D2DictionaryCache.getCacheLabel to turn the value into a label.
          // Because of this split, a date pattern cannot contain '.'.
          List<String> splitElement = StringUtil.split(element, '.');
          String attrNameIndexed = splitElement.get(0);
          String attrName = attrNameIndexed;
          
          boolean isRepeatingIndexValid  = false;
          int iRepeatingIndex = -1;
          
          // "keywords[2]" gives the name "keywords" and the index 2. If the ']' is missing or the
          // index is not a number, the tag is treated as unindexed and all values are joined.
          if (attrNameIndexed.indexOf("[") != -1) {
            List<String> splitElementAttr = StringUtil.split(attrNameIndexed, '[');
            attrName = splitElementAttr.get(0);
            
            try {
              String sIndex = splitElementAttr.get(1);
              int posLast = sIndex.indexOf("]");
              if (posLast != -1) {
                sIndex = sIndex.substring(0, posLast);
                iRepeatingIndex = Integer.parseInt(sIndex);
                isRepeatingIndexValid = true;
              }
            } catch (NumberFormatException nfe) {
              isRepeatingIndexValid = false;
            }
            
            // The bare name replaces "name[i]" so getFormattedValue finds the attribute.
            splitElement.set(0, attrName);
          } 
          
          String value = null;
          // $value(web_server_urlsN) resolves to the N-th configured web server URL
          if (session != null && attrName.startsWith("web_server_urls")) {
            
            D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(session);
            List<String> clientUrls =  d2OptionsHelper.getWebServerURLS();
            
            if (clientUrls.size() > 0) {
              // No suffix, or a number outside 1..size, selects the first URL; with three URLs,
              // web_server_urls2 gives the second. A non-numeric suffix throws
              // NumberFormatException. With no URLs the value stays null.
              Integer index = 1;
              String sIndex = attrName.replace("web_server_urls", "");
              if (!sIndex.isEmpty()) {
                index = Integer.valueOf(sIndex);
              }  
              
              if (clientUrls.size() < index || index < 1) {
                index = 1;
              }
              
              value = clientUrls.get(index - 1);
            }
            
          }
          // An object attribute with the same name overrides a web_server_urls value. r_object_id
          // is accepted even when hasAttr does not report it.
          if (persistentObject != null && (persistentObject.hasAttr(attrName) || DfDocbaseConstants.R_OBJECT_ID.equals(attrName))) {
            
            if (DfDocbaseConstants.R_OBJECT_ID.equals(attrName) || !DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
              value = getFormattedValue(splitElement, persistentObject, 0, escape);
            } else {
              final StringBuffer tmpValues = new StringBuffer();
              
              int count = persistentObject.getValueCount(attrName);
    
              // With a valid index, only that value is used, and an index at or past the value
              // count gives an empty string. Without an index, every non-empty value is joined, so
              // no separator is doubled: "a", "", "b" with ", " gives "a, b".
              if (isRepeatingIndexValid && iRepeatingIndex != -1) {
                if (iRepeatingIndex < count) {
                  String tmpValue = getFormattedValue(splitElement, persistentObject, iRepeatingIndex, escape);
                  if (tmpValue.length() != 0) {
                    tmpValues.append(tmpValue);
                  }  
                }  
              } else if (isRepeatingIndexValid == false && iRepeatingIndex == -1){ 
                for (int i = 0; i < count; i++) {
                  String tmpValue = getFormattedValue(splitElement, persistentObject, i, escape);
                  if (tmpValue.length() != 0) {
                    if (tmpValues.length() != 0) {
                      tmpValues.append(sRepeatingSeparator);
                    }
                    tmpValues.append(tmpValue);
                  }
                }
              }
              
              // A repeating attribute with no values yields "" and replaces the tag, whereas an
              // unknown attribute keeps the tag.
              value = tmpValues.toString();
            }
          }

          // Unresolved tags are written back exactly as they were, so a later pass can still
          // expand them.
          if (value == null) {
            result.append("$value(");
            result.append(element);
            result.append(')');
          } else {
            result.append(value);
          }

          pos = posEnd + 1;
          posStart = text.indexOf("$value(", posEnd + 1);
        } else {
          // Without a closing ')', nothing is consumed. pos stays on the tag, so the rest of the
          // text, tag included, is copied by the tail append.
          pos = posStart;
          posStart++;
          posStart = text.indexOf("$value(", posStart);
        }
      }

      if (pos < text.length()) {
        result.append(text.substring(pos));
      }
    }

    return result.toString();
  }

  /**
   * Figure out which formatter to use for date fields. If no date format is in the expression then
   * null is returned.
   * 
   * @param text the string that we want to find the right SimpleDateFormat (or standard date format)
   * @param persistentObject the object to examine
   * @return the date formatter to use for dates, or null
   * @throws DfException in case of errors in DFC
   */
  public static SimpleDateFormat getDateFormatFromDollarValue(final String text, final IDfPersistentObject persistentObject) throws DfException {
    if (text != null && text.length() > 0) {
      int posStart, posEnd;

      posStart = text.indexOf("$value(");
      // Returns a formatter for the first $value tag that has at least one '.' part; later tags
      // are not examined. persistentObject must be non-null once such a tag is found.
      while (posStart != -1) {
        posEnd = text.indexOf(')', posStart);
        if (posEnd != -1) {
          final String element = text.substring(posStart + DfUtilEx.DOLLAR_VALUE_LENGTH, posEnd);
          final List<String> splitElement = StringUtil.split(element, '.');
          if (splitElement.size() > 1) {
            final String tmpFormat = splitElement.get(POS_FORMAT_DATE);
            final Locale locale = DfSessionUtil.getLocale(persistentObject.getSession());
            final String timeZoneId = DfSessionUtil.getTimeZoneId(persistentObject.getSession());
            SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, locale);
            
            // The session time zone is applied only when client time zones are enabled; otherwise
            // the JVM default zone stays.
            if (DfSessionUtil.isClientTimeZoneEnable) {
              dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            }
            
            return dateFormatter;
          }
          
          posStart = text.indexOf("$value(", posEnd + 1);
        } else {
          posStart++;
          posStart = text.indexOf("$value(", posStart);
        }
      }
    }

    return null;
  }
  
  /**
   * This method can treat both single and repeated attribute in IDfPersistentObject. <BR><BR>
   * If it is repeated attribute it gets the value at position posRepeat. 
   * String values are translated into label by the dictionnary if posible. <BR> 
   * If escape is set, quotes are escaped and the value of a repeated attribute is put into single quotes. <BR> 
   * e.g. 'val1' 
   * 
   * 
   * @param splitElement a List<String>, the list obtains after spliting the tag $value() 
   * @param persistentObject IDfPersistentObject
   * @param posRepeat position of repeating attribute (when tag look like $value(aplpha[1]))
   * @param escape Single quotes are put around only in repeated attributes, escaping also 
   * @throws DfException in case of DFC errors
   * @return formatted string tag replaced by Strings
   */
  private static String getFormattedValue(final List splitElement, final IDfPersistentObject persistentObject, final int posRepeat, final boolean escape) throws DfException {
    String result = null;
    final StringBuffer values = new StringBuffer(256);
    boolean isRepeating = false;
    final String attrName = (String) splitElement.get(0);

    // data type 4 is a time attribute
    if (!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && persistentObject.hasAttr(attrName) && persistentObject.getAttrDataType(attrName) == IDfValue.DF_TIME) {
      IDfTime date = null;
      if (DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
        isRepeating = true;
        if (posRepeat < persistentObject.getValueCount(attrName)) {
          date = persistentObject.getRepeatingTime(attrName, posRepeat);
        }  
      } else {
        date = persistentObject.getTime(attrName);
      }

      // A null date, or a position past the value count, appends nothing and yields an empty
      // string.
      if (date != null && !date.isNullDate()) {
        // With a pattern, the date is formatted in the session locale, but no time zone is set, so
        // the JVM default zone applies. Without a pattern, IDfTime.toString is used.
        if (splitElement.size() > 1) {
          final String tmpFormat = (String) splitElement.get(POS_FORMAT_DATE);
          final Locale locale = DfSessionUtil.getLocale(persistentObject.getSession());
          final SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, locale);
          result = dateFormatter.format(date.getDate());
        } else {
          result = date.toString();
        }

        // Quotes are added only around repeating values, as in 'v'. Single values are escaped but
        // left bare.
        if (escape && isRepeating) {  //If attribute is repeating put value into quotes
          values.append('\'');
        }
        if (escape) {
          result = StringUtil.escapeQuote(result);
        }
        values.append(result);
        if (escape && isRepeating) {
          values.append('\'');
        }
      }
    } else {
      // r_object_id is always read with getString as a single value.
      if (!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
        isRepeating = true;
        if (posRepeat < persistentObject.getValueCount(attrName)) {
          result = persistentObject.getRepeatingString(attrName, posRepeat);
        }
      } else {
        result = persistentObject.getString(attrName);
      }

      if (result != null && result.length() != 0) {
        // Only a three-part element triggers the label lookup. A format part on a non-time
        // attribute is ignored.
        if (splitElement.size() > 2) {
          result = D2DictionaryCache.getCacheLabel(persistentObject.getSession(), (String) splitElement.get(1), (String) splitElement.get(2), persistentObject, result);
        }
      }

      if (escape && isRepeating) {  //If attribute is repeating then put value into quotes
        values.append('\'');
      }
      if (escape) {
        result = StringUtil.escapeQuote(result);
      }
      values.append(result);
      if (escape && isRepeating) {
        values.append('\'');
      }
    }
    
    return values.toString();
  }

  /**
   * Returns a string wherein we replace the $value() by the attribute value of the repeating attribute
   * of an object of type IDfPersistentObject. <BR>
   * 
   * @param text the string that we want to search for $value(...) tags
   * @param persistentObject that is queried to obtain attribute values
   * @param position position of repeating attribute
   * @return formatted string - tag replaced by string
   * @throws DfException in case of errors in DFC
   */
  public static String replaceRepeatingDollarValue(final String text, final IDfPersistentObject persistentObject, final int position) throws DfException {
    // Optimize object creation
    final StringBuffer result = new StringBuffer(256);

    if (text != null) {
      int posStart, posEnd;
      int pos = 0;

      posStart = text.indexOf("$value(");
      while (posStart != -1) {
        result.append(text.substring(pos, posStart));
        posEnd = text.indexOf(')', posStart);
        if (posEnd != -1) {
          final String element = text.substring(posStart + DfUtilEx.DOLLAR_VALUE_LENGTH, posEnd);
          final List<String> splitElement = StringUtil.split(element, '.');
          String attrName = splitElement.get(0);

          // Any [i] suffix is dropped. The position argument selects the value of every repeating
          // attribute in the text.
          if (attrName != null && attrName.indexOf("[") != -1) {
            List<String> splittedAttrRepeating = StringUtil.split(attrName, '[');
            attrName = splittedAttrRepeating.get(0);
          } 

          String value = null;
          if (persistentObject.hasAttr(attrName) || DfDocbaseConstants.R_OBJECT_ID.equals(attrName)) {
            // Single-valued attributes resolve the same way for every position. Time attributes
            // are read with getString, so no date pattern is applied here.
            if (DfDocbaseConstants.R_OBJECT_ID.equals(attrName) || !DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
              value = persistentObject.getString(attrName);
              if (value != null && value.length() != 0) {
                if (splitElement.size() > 2) {
                  value = D2DictionaryCache.getCacheLabel(persistentObject.getSession(), splitElement.get(1), splitElement.get(2), persistentObject, value);
                } // end length
              } // end value
            } else {
              final int count = persistentObject.getValueCount(attrName);
              // A position past the value count, or an empty value, keeps the tag as written.
              if (position < count) {
                String tmpValue = persistentObject.getRepeatingString(attrName, position);
                if (tmpValue != null && tmpValue.length() != 0) {
                  if (splitElement.size() > 2) {
                    tmpValue = D2DictionaryCache.getCacheLabel(persistentObject.getSession(), splitElement.get(1), splitElement.get(2), persistentObject, tmpValue);
                  }
                }  
                 
                if (tmpValue.length() != 0) {
                  value = tmpValue;  
                }
              }  
            }
          }

          if (value == null) {
            result.append("$value(");
            result.append(element);
            result.append(')');
          } else {
            result.append(value);
          }

          pos = posEnd + 1;
          posStart = text.indexOf("$value(", posEnd + 1);
        } else {
          pos = posStart;
          posStart++;
          posStart = text.indexOf("$value(", posStart);
        }
      }

      if (pos < text.length()) {
        result.append(text.substring(pos));
      }
    }

    return result.toString();
  } // end replaceRepeatingDollarValue
  
  /**
   * This method replace several $DATEADD() $DATETOSTRING $DATEFLOOR in SQL string.
   * That complete  replaceDollarFunctionDate fct which can only expand one date function
   * @param attrValue String to parsed
   * @param text String to find attribute format (by $value(...))
   * @param sysObject IDfSysObject to obtain attribute format
   * @return string with replaced values
   * @throws DfException when method getDateFormatFromDollarValue failed
   */
  public static String replaceMultipleDollarFunctionDate(final String attrValue, final String text, final IDfSysObject sysObject) throws DfException {
    final StringBuffer result = new StringBuffer(256);
    boolean isMultiple = false;

    int posStart, posEnd;
    int pos = 0;

    posStart = attrValue.toUpperCase().indexOf("$DATE");
    if (posStart != -1) {

      // The format comes from the first $value tag that carries a format part. Without one, the
      // French default is used, or the English one when the session language is English.
      DateFormat dateFormat = getDateFormatFromDollarValue(text, sysObject);
      final Locale locale = DfSessionUtil.getLocale(sysObject.getSession());
      final String timeZoneId = DfSessionUtil.getTimeZoneId(sysObject.getSession());
      if (dateFormat == null) {
        dateFormat = DfUtilEx.getFrenchDateFormat(timeZoneId);
        if ((locale != null) && (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()))) {
          dateFormat = DfUtilEx.getEnglishDateFormat(timeZoneId);
        }
      }

      result.append(attrValue.substring(pos, posStart));

      // The first ')' after the function name closes the function, and the parameters start after
      // the first '(' after it. A parameter that contains ')' therefore cuts the function short.
      posEnd = attrValue.indexOf(')', posStart);
      if ((posEnd != -1) && (posStart < posEnd)) {
        final String dateFunctQuery = attrValue.substring(attrValue.toUpperCase().indexOf('(', posStart) + 1, posEnd);
        int i;
        List<String> params = null;

        // Verifiy which functions are allowed and retreive the date
        // parameters
        for (i = 0; i < ENABLED_DATE_OPTION.length; i++) {
          // The first row whose name appears anywhere in attrValue and whose parameter count
          // matches exactly wins. The loop leaves i on that row, and i selects the calculation.
          final String fct_name = ENABLED_DATE_OPTION[i][POS_FCT_NAME];
          final int param_number = Integer.parseInt(ENABLED_DATE_OPTION[i][POS_FCT_PARAM_SIZE]);
          params = extractListParams(attrValue, dateFunctQuery, fct_name, param_number);
          if (params != null) {
            break;
          }
        }

        // Remove unused space characters and variables
        if (params != null) {
          for (int j = 0; j < params.size(); j++) {
            String tmpValue = params.get(j);
            tmpValue = tmpValue.trim();
            // $TODAY becomes the current date and $NOW the current date and time, both localized
            // with the session locale and time zone.
            if (tmpValue.toUpperCase().indexOf("$TODAY") != -1) {
              final Date date = new Date();
              tmpValue = StringUtil.replaceAll(tmpValue, "$TODAY", DfUtilEx.getLocalizedDate(date, locale, timeZoneId));
            }
            if (tmpValue.toUpperCase().indexOf("$NOW") != -1) {
              final Date date = new Date();
              tmpValue = StringUtil.replaceAll(tmpValue, "$NOW", DfUtilEx.getLocalizedDateTime(date, locale, timeZoneId));
            }

            params.set(j, tmpValue);
          }

          final String date = applyDateFunction(i, params, dateFormat);
          result.append(date);
        }

        // When no row matches, nothing is appended for the function, so its text is dropped from
        // the result.
        posEnd++;
        pos = posEnd;
      } else {
        pos = posStart;
        posStart++;
        posEnd = posStart;
      }
      posStart = attrValue.indexOf("$DATE", posEnd);

      if (posStart != -1) {
        // The recursion has already appended the rest of attrValue, so the tail append below must
        // be skipped.
        isMultiple = true;
        // The tail after this function is handled by a recursive call. Cutting three characters
        // into the first "$value(" hides that tag, so the call takes its date format from the next
        // $value tag. Each $DATE function is paired with the $value tags in order.
        result.append(replaceMultipleDollarFunctionDate(attrValue.substring(pos), text.substring(text.indexOf("$value(") + 3), sysObject));
      }
    }

    if (pos < attrValue.length() && !isMultiple) {
      result.append(attrValue.substring(pos));
    }
    return result.toString();
  }
  private static boolean datePatternIncludeTime(final String datePattern){
    return datePattern.indexOf("h") != -1 || 
    datePattern.indexOf("H") != -1 ||
    datePattern.indexOf("k") != -1 ||
    datePattern.indexOf("K") != -1;
  }
  /**
   * make the calculation based on the function type. <BR>
   * @param functNumber the number corresponding to the function to apply
   * @param params the dates used to make the calculation
   * @param datePattern the format to apply on dates
   * @return the result of the function as a formatted string
   */
  private static String applyDateFunction(final int functNumber, final List<String> params, final DateFormat datePattern) {
    Date date = null;
    String returnVal = "";
    
    // datePattern must be a SimpleDateFormat, or these casts throw ClassCastException.
    final String pattern = ((SimpleDateFormat) datePattern).toPattern();
    SimpleDateFormat dateTimeFormat = (SimpleDateFormat) datePattern;
    // A pattern without an hour letter gets a date-time variant for parameters that carry a time,
    // so "dd/MM/yyyy" becomes "dd/MM/yyyy HH:mm:ss". The clone leaves the shared formatter
    // unchanged.
    if(!datePatternIncludeTime(pattern)){
      final String dateTimePattern = pattern + " HH:mm:ss";
      dateTimeFormat = (SimpleDateFormat) datePattern.clone();
      dateTimeFormat.applyPattern(dateTimePattern);
    }
    
    boolean includeTime = false;
    switch (functNumber) {
      // $DATEADD('field', 'amount', 'fromdate')
      case 0:
        // A ParseException leaves returnVal empty, so the function is replaced by an empty string.
        try {
          Date dateSrc;
          String strTime = params.get(2);
          // A space in the date parameter marks it as date plus time. It is parsed with the
          // date-time pattern, and the result keeps the time.
          if(strTime.indexOf(' ') != -1){
            includeTime = true;
            dateSrc = dateTimeFormat.parse(strTime);
          }else{
            dateSrc = datePattern.parse(strTime);
          }
          
          // Field names are lower-cased before the lookup. An unknown field leaves date null.
          final String sField = params.get(0).toLowerCase();
          final int amount = Integer.parseInt(params.get(1));
          if (DateUtil.ADD_FIELDS_ALLOWED.containsKey(sField)) {
            final int field = DateUtil.ADD_FIELDS_ALLOWED.get(sField);
            date = DateUtil.add(dateSrc, field, amount, datePattern.getTimeZone());
          }
          returnVal = DateUtil.toString(date, includeTime ? dateTimeFormat : datePattern);
        } catch (ParseException e) {
          //Nothing
        }
        break;
      // $DATEFLOOR('field', 'fromdate')
      case 1:
        try {
          Date dateSrc;
          String strTime = params.get(1);
          if(strTime.indexOf(' ') != -1){
            includeTime = true;
            dateSrc = dateTimeFormat.parse(strTime);
          }else{
            dateSrc = datePattern.parse(strTime);
          }
          
          final String sField = params.get(0).toLowerCase();
          if (DateUtil.FLOOR_FIELDS_ALLOWED.containsKey(sField)) {
            final int field = DateUtil.FLOOR_FIELDS_ALLOWED.get(sField);
            date = DateUtil.floor(dateSrc, field, datePattern.getTimeZone());
          }
          returnVal = DateUtil.toString(date, includeTime ? dateTimeFormat : datePattern);
        } catch (ParseException e) {
          //Nothing
        }
        break;
      //$DATETOSTRING('date', 'format')
      case 2:
        try {
          Date dateSrc;
          String strTime = params.get(0);
          if(strTime.indexOf(' ') != -1){
            includeTime = true;
            dateSrc = dateTimeFormat.parse(strTime);
          }else{
            dateSrc = datePattern.parse(strTime);
          }
          String format = params.get(1);
          if (format.indexOf('\'') == 0) {
            format = format.substring(1, format.length() - 1);
          }
          // The custom pattern uses the JVM default locale. The session time zone is copied only
          // when client time zones are enabled.
          final SimpleDateFormat customDateFormat = new SimpleDateFormat(format);
          
          if (DfSessionUtil.isClientTimeZoneEnable) {
            customDateFormat.setTimeZone(datePattern.getTimeZone());
          }
          
          returnVal = DateUtil.toString(dateSrc, customDateFormat);
        } catch (ParseException e) {
          //Nothing
        }
        break;
      default:
    }
    return returnVal;
  }
  
  /**
   * This will replace all dollar function date by the value of function - only one function could be parsed at one time<BR>
   * $DATEADD(Month, -2, $create_date)
   * $DATEFLOOR(Year, $create_date)
   * $DATETOSTRING($create_date, 'yyyy')
   * @param text String to parse
   * @param attributes the source of data to query (can be not only IDfPersistentObject)
   * @param session IDfSession where get Locale and TimeZone
   * @throws DfException in case of DFC errors
   * @return string filled in dollars
   */
  public static String replaceDollarFunctionDate(final String text, final Object attributes, final IDfSession session) throws DfException {
    final Locale locale = DfSessionUtil.getLocale(session); 
    final String timeZoneId = DfSessionUtil.getTimeZoneId(session);
    DateFormat dateFormat = DfUtilEx.getFrenchDateFormat(timeZoneId);
    
    if ((locale != null) && (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()))) {
      dateFormat = DfUtilEx.getEnglishDateFormat(timeZoneId);
    }

    //Optimize object creation
    final StringBuffer result = new StringBuffer(256);
    
    int pos = 0;
    int posStart, posEnd = 0;
    posStart = text.toUpperCase().indexOf("$DATE");
    while (posStart != -1) {
      result.append(text.substring(pos, posStart));
      // The function is taken to end at the last ')' in the whole text, so $value(...) tags nested
      // in its parameters stay inside it. This is why only one function is handled per call.
      posEnd  = text.lastIndexOf(')');
      
      if ((posEnd != -1) && (posStart < posEnd)) {
        // The parameter text runs from the first '(' in the text to that last ')'. Its $value tags
        // are expanded before the split on ',', so an expanded value that contains a comma changes
        // the parameter count and no function matches.
        String dateFunctQuery = text.substring(text.toUpperCase().indexOf('(') + 1, posEnd);

        // Replace all $value() in query
        dateFunctQuery = D2DollarReplace.getStringForDql(dateFunctQuery, attributes);
        int i = 0;
        List<String> params = null;
        
        //Verifiy which functions are allowed and retreive the date parameters
        for (; i < ENABLED_DATE_OPTION.length; i++ ) {
          final String fct_name = ENABLED_DATE_OPTION[i][POS_FCT_NAME];
          
          final int param_number = Integer.parseInt(ENABLED_DATE_OPTION[i][POS_FCT_PARAM_SIZE]);
          params = extractListParams(text, dateFunctQuery, fct_name, param_number);
          if (params != null) {
            break; 
          }
        }
        
        // Remove unused space characters and variables
        if (params != null) {
          for (int j = 0; j < params.size(); j++) {
            String tmpValue = params.get(j);
            tmpValue = tmpValue.trim();
            if (tmpValue.toUpperCase().indexOf("$TODAY") != -1){
              final Date date = new Date();
              tmpValue = StringUtil.replaceAll(tmpValue, "$TODAY", DfUtilEx.getLocalizedDate(date, locale, timeZoneId));
            }
            if (tmpValue.toUpperCase().indexOf("$NOW") != -1){
              final Date date = new Date();
              tmpValue = StringUtil.replaceAll(tmpValue, "$NOW", DfUtilEx.getLocalizedDateTime(date, locale, timeZoneId));
            }
            
            params.set(j, tmpValue);
          }

          final String date = applyDateFunction(i, params, dateFormat);
          result.append(date);
        }
        
        // Everything up to the last ')' is consumed. A later $DATE can only match after it, and
        // since no ')' follows, it is copied verbatim.
        pos = posEnd + 1;     //Put the position after the last dollar function
        posStart = text.indexOf("$DATE", pos);   //Search if another function appears in the string
      } else {
        pos = posStart;
        posStart++;
        posStart = text.indexOf("$DATE", posStart);
      }
    }

    if (pos < text.length()) {
      result.append(text.substring(pos));
    }

    return result.toString();
  }

  /**
   * Extract params for a function.
   * 
   * @param text the string that contains the function - tag $value(...)
   * @param params_text all parameters passed to the function
   * @param function_name the function we want to retreive - tag $DATE
   * @param param_number the number of parameters used by the function
   * @return null if the function is not found in the string.
   */
  private static List<String> extractListParams(final String text, final String params_text, final String function_name, final int param_number) {
    // The name is searched case-sensitively anywhere in text, not at a given position. The split
    // list must have exactly param_number entries; "Month, -2, $TODAY" gives three.
    final int pos = text.indexOf(function_name);

    if (pos != -1) {
      final List<String> paramSplitted = StringUtil.split(params_text, ',');
      if ((paramSplitted != null) && ((param_number == paramSplitted.size()))) {
        return paramSplitted;
      }
    }
    return null;
  }
  
  /**
   * Get the format matching a file extension from the formats of the docbase.
   * 
   * @param session is the session we use
   * @param extension the extension of the file
   * @throws DfException in case of DFC errors
   * @return the format
   */
  public static String getFormatFromExtension(final String extension, final IDfSession session) throws DfException {
    final Map formats = getFormats(session);

    if (!formats.isEmpty()) {
      // The extension is lower-cased to match the keys. An unknown extension, or an empty map,
      // gives null.
      return (String) formats.get(extension.toLowerCase());
    }

    return null;
  }
  
  /**
   * Load the list of formats on the docbase and get all the formats.
   * 
   * @param session is the session we use
   * @throws DfException in case of DFC errors
   * @return map of formats
   */
  public static Map getFormats(final IDfSession session) throws DfException {
    final Map<String, String> formats = new HashMap<String, String>();    // map dos_extensions to names
    final StringBuffer dql = new StringBuffer(128);
    // Rows come sorted by extension, then name, so the first name per extension is kept. A later
    // name replaces it only if it is in the default format set. Keys are lower-cased.
    dql.append("select dos_extension, name from dm_format where dos_extension is not nullstring order by 1, 2");
    final Set setDefaultFormats = D2cPreferences.getInstance(session).getDefaultFormats();
    final IDfQuery query = new DfQuery();
    IDfCollection col = null;
    try {
      query.setDQL(dql.toString());
      // A read query; the collection is closed in finally even if the iteration throws.
      col = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (col.next()) {
        final String dosExtension = col.getString("dos_extension");
        final String formatName = col.getString("name");
        if (formats.containsKey(dosExtension.toLowerCase())) {
          if (setDefaultFormats.contains(formatName)) {
            // overwrite default format
            formats.put(dosExtension.toLowerCase(), formatName);
          } else {
            // not default format
            continue;
          }
        } else {
          formats.put(dosExtension.toLowerCase(), formatName);
        }
      }
    } finally {
      if (col != null) {
        col.close();
      }
    }

    return formats;
  }

  /**
   * Fix the fact that the version update is not propagated to the dependent objects: updates the
   * relations and the containments with the new version label. <BR>
   * @param sysObject the versioned object
   * @param versionOld Old version label
   * @param versionLabel new version label
   * @throws DfException in case of DFC problems
   */
  public static void fixAfterMarkVersion(final IDfSysObject sysObject, final String versionOld, String versionLabel) throws DfException {
    String attrName = "version_label";
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put(attrName, versionLabel);

    StringBuffer dql = new StringBuffer(128);
    // The version change does not reach dependent objects by itself. This rewrites child_label
    // from the old to the new label on relations whose child_id is the chronicle id.
    dql.append("update dm_relation objects set child_label = '").append(versionLabel == null ? null : StringUtil.escapeQuote(versionLabel));
    dql.append("' where child_id = '").append(sysObject.getChronicleId());
    dql.append("' and child_label = '").append(versionOld == null ? null : StringUtil.escapeQuote(versionOld)).append("'");
    
    IDfQuery query = new DfQuery();
    IDfCollection col = null;
    
    try {
      query.setDQL(dql.toString());
      col = query.execute(sysObject.getSession(), IDfQuery.DF_QUERY);
      // next() is called once on the result of the update; the collection is closed in finally.
      col.next();
    } finally {
      if (col != null) {
        col.close();
      } // end if
    } // end inner try
     
    // Both containment updates return without effect unless the session user is a superuser.
    updateOracleRootComponent(sysObject, sysObject, attributes);
    updateOracleAllChildComponent(sysObject, attributes, versionOld);
  } // end fixAfterMarkVersion

  /**
   * update root component
   * @param parentObject parent object
   * @param childObject child object
   * @param attributes attributes
   * @throws DfException a DFC error
   */
  public static void updateOracleRootComponent(final IDfSysObject parentObject, final IDfSysObject childObject, final Map attributes) throws DfException {
    final IDfSession session = parentObject.getSession();
    // The rows are written with raw SQL through execsql. Users who are not superusers return
    // silently, without an error.
    if (!session.getUser(null).isSuperUser()) {
      return;
    }
    
    StringBuffer sql = new StringBuffer(128);
    sql.append("update dmr_containment_s set i_vstamp = i_vstamp + 1");

    for (Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry e = (Map.Entry) iterator.next();
      String attrName = (String) e.getKey();
      Object value = e.getValue();
      
      sql.append(", ");
      sql.append(attrName);
      sql.append(" = ");
      // Strings are quoted and escaped. An empty string is written as one space, since Oracle
      // stores '' as NULL.
      if (value instanceof String) {
        String text = (String) value;
        sql.append("'");
        if (text.length() == 0) {
          sql.append(' ');
        } else {
          sql.append(StringUtil.escapeQuote(text));
        } // end if
        sql.append("'");
      } else if (value instanceof IDfTime) {
        IDfTime date = (IDfTime) value;
        
        // On Oracle the time is wrapped in sys_extract_utc unless the server version starts with
        // "5". SQL Server uses convert style 120.
        if (session.getDBMSName().equalsIgnoreCase("oracle")) {
          boolean isUTC = !session.getServerVersion().startsWith("5");
          
          if (isUTC) {
            sql.append("sys_extract_utc(");
          }
          sql.append("to_timestamp('");
          
          sql.append(date.asString("yyyy/mm/dd hh:mi:ss"));
          sql.append("', 'YYYY/MM/DD HH24:MI:SS')");
          
          if (isUTC) {
            sql.append(")");
          } // end if
        } else if (session.getDBMSName().equalsIgnoreCase("SQLServer")) {
          sql.append("convert(datetime, '");
          sql.append(date.asString("yyyy/mm/dd hh:mi:ss"));
          sql.append("', 120)");
        } // end if
      } else {
        // Other values go in unquoted through toString, so they must already be valid SQL
        // literals.
        sql.append(value.toString());
      } // end if
    } // end for
    
    // Only the row linking this parent to the child's chronicle is changed.
    sql.append(" where parent_id = '").append(parentObject.getObjectId()).append("'");
    sql.append(" and component_id = '").append(childObject.getChronicleId()).append("'");
    session.apiExec("execsql", sql.toString());
    
    // The commit is sent only on Oracle.
    if(session.getDBMSName().equalsIgnoreCase("oracle")){
      session.apiExec("execsql", "commit");
    }

    // force a refresh of the current SysObject
    parentObject.fetch(null);
  } // end updateOracleRootComponent

  /**
   * update all child component from a root component
   * @param parentObject parent object
   * @param attributes attributes
   * @param oldVersionLabel Old version label
   * @throws DfException a DFC error
   */
  public static void updateOracleAllChildComponent(final IDfSysObject parentObject, final Map attributes, final String oldVersionLabel) throws DfException {
    final IDfSession session = parentObject.getSession();
    if (!session.getUser(null).isSuperUser()) {
      return;
    }
    
    StringBuffer sql = new StringBuffer(128);
    sql.append("update dmr_containment_s set i_vstamp = i_vstamp + 1");

    for (Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry e = (Map.Entry) iterator.next();
      String attrName = (String) e.getKey();
      Object value = e.getValue();
      
      sql.append(", ");
      sql.append(attrName);
      sql.append(" = ");
      if (value instanceof String) {
        String text = (String) value;
        sql.append("'");
        if (text.length() == 0) {
          sql.append(' ');
        } else {
          sql.append(StringUtil.escapeQuote(text));
        }
        sql.append("'");
      } else if (value instanceof IDfTime) {
        IDfTime date = (IDfTime) value;
        
        if (session.getDBMSName().equalsIgnoreCase("oracle")) {
          boolean isUTC = !session.getServerVersion().startsWith("5");
          
          if (isUTC) {
            sql.append("sys_extract_utc(");
          }
          sql.append("to_timestamp('");
          
          sql.append(date.asString("yyyy/mm/dd hh:mi:ss"));
          sql.append("', 'YYYY/MM/DD HH24:MI:SS')");
          
          if (isUTC) {
            sql.append(")");
          } // end if
        } else if (session.getDBMSName().equalsIgnoreCase("SQLServer")) {
          sql.append("convert(datetime, '");
          sql.append(date.asString("yyyy/mm/dd hh:mi:ss"));
          sql.append("', 120)");
        } // end if
      } else {
        sql.append(value.toString());
      }
    }
    
    // Targets the containments in every other parent that hold this chronicle at the old version
    // label.
    sql.append(" where parent_id <> '").append(parentObject.getObjectId()).append("'");
    sql.append(" and component_id = '").append(parentObject.getChronicleId()).append("'");
    sql.append(" and version_label = '").append(oldVersionLabel == null ? null : StringUtil.escapeQuote(oldVersionLabel)).append("'");
    session.apiExec("execsql", sql.toString());
    
    if (session.getDBMSName().equalsIgnoreCase("oracle")) {
      session.apiExec("execsql", "commit");
    }

    // force a refresh of the current SysObject
    parentObject.fetch(null);
  } // end updateOracleAllChildComponent
  
  /**
   * handle null obj1 or obj2
   * 
   * @param object1 first object, may be null
   * @param object2 second object, may be null
   * @return true if null == null or A == B, false otherwise
   */
  public static boolean compareObjects(Object object1, Object object2) {
    // Null equals only null. Otherwise object1.equals decides, so an asymmetric equals makes the
    // result depend on argument order.
    if (object1 == null) {
      if (object2 != null) {
        return false;
      }
    } else if (!object1.equals(object2)) {
      return false;
    }
    
    return true;
  } // end compareObjects
} // end D2Util
