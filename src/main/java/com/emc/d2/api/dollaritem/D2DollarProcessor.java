/*
 * Turns a text into resolved dollar items inside its constructor. The tokenizer groups the dollar
 * tokens in the text by processor type, the registry supplies the resolver for each type, and the
 * item creator resolves every token against the given data. The finished list is kept and handed
 * out as is.
 */
package com.emc.d2.api.dollaritem;

import com.emc.common.dctm.logs.C6Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class D2DollarProcessor
{
  private static String DOLLAR = "$";

  private static final Logger LOG = C6Logger.getAPILogger(D2DollarProcessor.class.getName());
  private final List<D2DollarItem> m_list = new ArrayList();
  private D2DollarProcessorTokenizer m_tokenizer = new D2DollarProcessorTokenizer();
  private D2DollarProcessorDollarItemCreator m_dollarItemCreator = new D2DollarProcessorDollarItemCreator();
  private D2DollarProcessorInstances m_processors = new D2DollarProcessorInstances();

  public D2DollarProcessor(String text, D2DollarDataResolver dataForResolver) {
    // All resolving happens here, once, so later changes to the data resolver do not affect the
    // stored items.
    this.m_list.addAll(createDollarItems(text, dataForResolver));
  }

  private List<D2DollarItem> createDollarItems(String text, D2DollarDataResolver dataForResolver) {
    List dollarItems = null;

    Map<String,List<String>> dollarTokens = getDollarTokens(text);
    dollarItems = createDollarItemsFromDollarTokens(dollarTokens, dataForResolver);
    return dollarItems;
  }

  private Map<String, List<String>> getDollarTokens(String text) {
    return this.m_tokenizer.getDollarTokens(text);
  }

  private List<D2DollarItem> createDollarItemsFromDollarTokens(Map<String, List<String>> dollarTokens, D2DollarDataResolver dataForResolver)
  {
    List<D2DollarItem> dollarItems = new ArrayList();
    // The tokenizer returns a HashMap, so items of different types do not follow their order in
    // the text, though tokens of one type keep text order.
    Iterator iter = dollarTokens.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry<String,List<String>> pair = (Map.Entry)iter.next();
      String processorType = pair.getKey();
      List<String> dollarTokensForProcessorType = pair.getValue();
      dollarItems.addAll(createDollarItemsForProcessorType(processorType, dollarTokensForProcessorType, dataForResolver));
    }

    return dollarItems;
  }

  private List<D2DollarItem> createDollarItemsForProcessorType(String processorType, List<String> dollarTokens, D2DollarDataResolver dataForResolver) {
    List<D2DollarItem> dollarItems = new ArrayList();
    ID2DollarProcessorResolver resolver = this.m_processors.getProcessor(processorType);
    // A type with no registered resolver yields no items, so its tokens are dropped without any
    // log entry.
    if (resolver != null) {
      dollarItems = this.m_dollarItemCreator.getDollarItems(resolver, dollarTokens, dataForResolver);
    }
    return dollarItems;
  }

  /**
   * Returns the internal list itself, so a caller that modifies it changes this processor's items.
   */
  public List<D2DollarItem> getDollarItems() {
    return this.m_list;
  }

  @Override
  public String toString() {
    return this.m_list.toString();
  }
}
