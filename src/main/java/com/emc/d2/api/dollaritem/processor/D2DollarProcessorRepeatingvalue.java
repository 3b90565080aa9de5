/*
 * Resolves a "repeatingvalue" key to the value or values of an attribute. The value is read from a
 * repository object among the resolver's data items, or taken from a data item stored under the
 * parameter or its full key. getValue parses the attribute name, an optional bracketed index and
 * extra dot-separated parts, then calls getFormattedValue for each position it needs. Repeating
 * attributes and stored values come back as lists, and a single-valued attribute as one string.
 */
package com.emc.d2.api.dollaritem.processor;

import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.dollaritem.D2DollarData;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.ID2DollarProcessorResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class D2DollarProcessorRepeatingvalue implements ID2DollarProcessorResolver {

  public static String TYPE = "repeatingvalue";
  public static String START_SEPARATOR = "(";
  public static String END_SEPARATOR = ")";

  private final static int POS_ATTR_NAME = 0;
  private final static int POS_FORMAT_DATE = 1;

  public Object getValue(String parameter, D2DollarDataResolver dataResolver) throws DfException {
    Object result = null;
		Iterator<D2DollarData> iterator = dataResolver.iterator();

    while (iterator.hasNext()) {
      D2DollarData e = iterator.next();
      Object value = e.getValue();
      // Typed objects lacking the attribute are skipped, and a later object that has it overwrites
      // an earlier result; only the key match below ends the loop.
      if (value instanceof IDfTypedObject) {

        IDfTypedObject typedObject = (IDfTypedObject) value;

        List<String> splitElement = StringUtil.split(parameter, '.');

        String attrNameIndexed = splitElement.get(POS_ATTR_NAME);
        String attrName = attrNameIndexed;
        boolean isRepeatingIndexValid = false;
        int iRepeatingIndex = -1;

        // Parsed as in the note key: "keywords[2]" gives name "keywords" and index 2, while "[x]"
        // or an unclosed "[2" leaves the index invalid at -1.
        if (attrNameIndexed.indexOf("[") != -1) {
          List<String> splitElementAttr = StringUtil.split(attrNameIndexed, '[');
          attrName = splitElementAttr.get(0);
          try {
            String strIndex = splitElementAttr.get(1);
            int posLast = strIndex.indexOf("]");
            if (posLast != -1) {
              strIndex = strIndex.substring(0, posLast);
              iRepeatingIndex = Integer.parseInt(strIndex);
              isRepeatingIndexValid = true;
            }
          } catch (NumberFormatException nfe) {
            isRepeatingIndexValid = false;
          }

          splitElement.set(POS_ATTR_NAME, attrName);
        }

        if (!DfTypeUtil.hasAttr(typedObject, attrName)) {
          continue;
        }

        if (DfTypeUtil.isAttrRepeating(typedObject, attrName)) {

          List<Object> tmpValues = new ArrayList<Object>();
          int count = typedObject.getValueCount(attrName);

                // With an index, at most that one position is returned, so "keywords[5]" on a
                // three-value attribute yields an empty list. An index that failed to parse falls
                // into the second branch and returns all positions. Only "[-1]" matches neither
                // branch, giving an empty list.
                if(isRepeatingIndexValid && iRepeatingIndex != -1 ){
                  if(iRepeatingIndex < count) {
                    Object tmpValue = getFormattedValue(splitElement, typedObject, iRepeatingIndex);
                    if(tmpValue != null) {
                                  tmpValues.add(tmpValue);
                                }
                  }
                }else if(!isRepeatingIndexValid && iRepeatingIndex == -1) {
          for (int i = 0; i < count; i++) {
            Object tmpValue = getFormattedValue(splitElement, typedObject, i);
            if(tmpValue != null) {
                  tmpValues.add(tmpValue);
                }
          }
                }
          result = tmpValues;
        } else {
          // For a single-valued attribute any index is ignored and position 0 is read.
          result = getFormattedValue(splitElement, typedObject, 0);
        }
      } else {
        // A non-object item matches on the bare parameter or on "$repeatingvalue(param)". A single
        // value is wrapped in a list, so this branch always returns a list.
        if (parameter.equals(e.getKey()) || this.getFullKeyName(parameter).equals(e.getKey())) {
          if(!(e.getValue() instanceof List)) {
            List<Object> tmpValues = new ArrayList<Object>();
            tmpValues.add(e.getValue());
            result = tmpValues;
          }else {
          result = e.getValue();
          }
          break;
        }
      }
    }

    // An empty list gets one empty string, so callers see a single blank value rather than no
    // values.
    if(result != null && result instanceof List) {
      List list = ((List) result);
      if(list.size() == 0) {
        list.add("");
      }
    }

    return result;
  }

  public String getType() {
    return TYPE;
  }

  public String getStartSeparatorForParameter() {
    return START_SEPARATOR;
  }

  public String getEndSeparatorForParameter() {
    return END_SEPARATOR;
  }


  public String getFullKeyName(String attributeName) {
    return ('$' + TYPE + getStartSeparatorForParameter() + attributeName + getEndSeparatorForParameter());
  }


  /**
   * Returns the value at posRepeat as a string, and r_object_id is always read with getString. A
   * time attribute is read at that position, or read once when single-valued. It is formatted with
   * the pattern in the second part and the session locale when that part exists, and by toString
   * otherwise; a null date gives "". Other values become dictionary labels when three or more
   * parts exist, using the second and third parts.
   */
  private static Object getFormattedValue(List splitElement, IDfTypedObject typedObject, int posRepeat)
      throws DfException {
    Object result = null;

    StringBuffer values = new StringBuffer(256);
    String attrName = (String) splitElement.get(POS_ATTR_NAME);

    if (!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && typedObject.hasAttr(attrName) 
        && typedObject.getAttrDataType(attrName) == IDfValue.DF_TIME) {
      IDfTime date = null;
      if (DfTypeUtil.isAttrRepeating(typedObject, attrName)) {
        if (posRepeat < typedObject.getValueCount(attrName)) {
          date = typedObject.getRepeatingTime(attrName, posRepeat);
        }
      } else {
        date = typedObject.getTime(attrName);
      }
      if (date != null && !date.isNullDate()) {
        if (splitElement.size() > 1) {
          String tmpFormat = (String) splitElement.get(POS_FORMAT_DATE);
          Locale current = DfSessionUtil.getLocale(typedObject.getSession());
          SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, current);
          result = dateFormatter.format(date.getDate());
        } else {
          result = date.toString();
        }
        values.append(result);
      }
    } else {
      if (!DfDocbaseConstants.R_OBJECT_ID.equals(attrName) && DfTypeUtil.isAttrRepeating(typedObject, attrName)) {
        if (posRepeat < typedObject.getValueCount(attrName)) {
          result = typedObject.getRepeatingString(attrName, posRepeat);
        } 
      } else {
        result = typedObject.getString(attrName);
      }
      if (result != null && splitElement.size() > 2) {
        result = D2DictionaryCache.getCacheLabel(typedObject.getSession(), (String) splitElement.get(1),
            (String) splitElement.get(2), typedObject, result.toString());
      }

      values.append(result);
    }

    return values.toString();
  }

}
