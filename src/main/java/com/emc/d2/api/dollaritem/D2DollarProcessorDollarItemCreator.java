/*
 * Converts the raw tokens of one processor type into dollar items. Each token's parameter is cut
 * out between the resolver's separators, the resolver computes the value from the supplied data,
 * and tokens that fail are logged and skipped.
 */
package com.emc.d2.api.dollaritem;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.C6Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class D2DollarProcessorDollarItemCreator
{
  private static final Logger LOG = C6Logger.getAPILogger(D2DollarProcessorDollarItemCreator.class.getName());

  public List<D2DollarItem> getDollarItems(ID2DollarProcessorResolver resolver, List<String> dollarTokens, D2DollarDataResolver dataForResolver) {
    String errMsg = "Failed to create dollar item from token %s, error: %s";

    List<D2DollarItem> dollarItems = new ArrayList();
    // A DfException or ParseException only drops that token, so the result can be shorter than the
    // input list; other exceptions are not caught and end the whole call.
    for (String dollarToken : dollarTokens) {
      try {
        D2DollarItem dollarItem = createDollarItem(resolver, dollarToken, dataForResolver);
        dollarItems.add(dollarItem);
      } catch (DfException e) {
        LOG.error(String.format(errMsg, new Object[] { dollarToken, e.getMessage() }));
      } catch (ParseException e) {
        LOG.error(String.format(errMsg, new Object[] { dollarToken, e.getMessage() }));
      }
    }
    return dollarItems;
  }

  private D2DollarItem createDollarItem(ID2DollarProcessorResolver resolver, String dollarToken, D2DollarDataResolver dataForResolver)
    throws ParseException, DfException
  {
    String parameter = getParameter(resolver, dollarToken);
    Object value = getValue(resolver, parameter, dataForResolver);
    return new D2DollarItem(resolver.getType(), resolver.getStartSeparatorForParameter(), parameter, resolver.getEndSeparatorForParameter(), value);
  }

  /**
   * Uses the first occurrence of each separator: for $value(title) with ( and ), the start is at 6
   * and the end at 12, so the parameter is substring(7, 12), which is title.
   */
  private String getParameter(ID2DollarProcessorResolver resolver, String dollarToken) throws ParseException {
    if (!parameterExpected(resolver)) {
      return null;
    }
    String startSeparator = resolver.getStartSeparatorForParameter();
    String endSeparator = resolver.getEndSeparatorForParameter();
    int posbracketStart = dollarToken.indexOf(startSeparator);
    int posbracketEnd = dollarToken.indexOf(endSeparator);
    if (posbracketStart == -1)
      throw new ParseException("Failed to find start separator '" + startSeparator + "' in '" + dollarToken + "'", 0);
    if (posbracketEnd == -1) {
      throw new ParseException("Failed to find end separator '" + endSeparator + "' in '" + dollarToken + "'", 0);
    }
    return dollarToken.substring(posbracketStart + startSeparator.length(), posbracketEnd);
  }

  private boolean parameterExpected(ID2DollarProcessorResolver resolver)
  {
    // Only the start separator decides whether a parameter is expected; the end separator is not
    // checked here.
    return resolver.getStartSeparatorForParameter() != null;
  }

  private Object getValue(ID2DollarProcessorResolver resolver, String parameter, D2DollarDataResolver dataForResolver) throws DfException {
    Object value = null;
    // Without data the resolver is not called, and the item is still built with a null value.
    if (dataForResolver != null) {
      value = resolver.getValue(parameter, dataForResolver);
    }
    return value;
  }
}
