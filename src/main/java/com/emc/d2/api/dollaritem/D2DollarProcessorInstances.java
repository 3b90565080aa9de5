/*
 * Keeps the registry that maps a processor type name to the resolver object handling it. The map
 * is static, so every instance, including those held by each processor and tokenizer, reads and
 * writes the same entries. The tokenizer adds loaded resolvers at run time through
 * registerProcessor, and the processor later looks them up by type.
 */
package com.emc.d2.api.dollaritem;

import com.emc.d2.api.dollaritem.processor.D2DollarProcessorAlias;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorCount;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorDOCBASE;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorDqlvalue;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorForeachdoc;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorForeachworkflownote;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorLOGIN;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorNOW;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorNote;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorRepeatingskin;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorRepeatingvalue;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorSkin;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorTICKET;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorTODAY;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorUSER;
import com.emc.d2.api.dollaritem.processor.D2DollarProcessorValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class D2DollarProcessorInstances
{
  /**
   * Wrapped with Collections.synchronizedMap so that single calls from several threads are
   * serialized; each resolver is one shared object used for every lookup of its type.
   */
  private static Map<String, ID2DollarProcessorResolver> m_processors = Collections.synchronizedMap(new HashMap());

  static {
    // Registers sixteen built-in resolvers, each under its own TYPE constant; if two constants
    // were equal, the later put would replace the earlier one.
    m_processors.put(D2DollarProcessorAlias.TYPE, new D2DollarProcessorAlias());
    m_processors.put(D2DollarProcessorCount.TYPE, new D2DollarProcessorCount());
    m_processors.put(D2DollarProcessorDOCBASE.TYPE, new D2DollarProcessorDOCBASE());
    m_processors.put(D2DollarProcessorDqlvalue.TYPE, new D2DollarProcessorDqlvalue());
    m_processors.put(D2DollarProcessorForeachdoc.TYPE, new D2DollarProcessorForeachdoc());
    m_processors.put(D2DollarProcessorForeachworkflownote.TYPE, new D2DollarProcessorForeachworkflownote());
    m_processors.put(D2DollarProcessorLOGIN.TYPE, new D2DollarProcessorLOGIN());
    m_processors.put(D2DollarProcessorNote.TYPE, new D2DollarProcessorNote());
    m_processors.put(D2DollarProcessorNOW.TYPE, new D2DollarProcessorNOW());
    m_processors.put(D2DollarProcessorRepeatingskin.TYPE, new D2DollarProcessorRepeatingskin());
    m_processors.put(D2DollarProcessorRepeatingvalue.TYPE, new D2DollarProcessorRepeatingvalue());
    m_processors.put(D2DollarProcessorSkin.TYPE, new D2DollarProcessorSkin());
    m_processors.put(D2DollarProcessorTICKET.TYPE, new D2DollarProcessorTICKET());
    m_processors.put(D2DollarProcessorTODAY.TYPE, new D2DollarProcessorTODAY());
    m_processors.put(D2DollarProcessorUSER.TYPE, new D2DollarProcessorUSER());
    m_processors.put(D2DollarProcessorValue.TYPE, new D2DollarProcessorValue());
  }

  /**
   * The tokenizer calls this for each prefix it builds, so a type name matches only by exact,
   * case-sensitive string equality.
   */
  public boolean containsProcessor(String processorType)
  {
    return m_processors.containsKey(processorType);
  }

  public ID2DollarProcessorResolver getProcessor(String processorType) {
    // Returns null for an unknown type, which D2DollarProcessor treats as having no resolver.
    return m_processors.get(processorType);
  }

  public int getProcessorCount() {
    return m_processors.size();
  }

  public void registerProcessor(String type, ID2DollarProcessorResolver processor) {
    // Replaces any resolver already stored under the same type, for all instances at once.
    m_processors.put(type, processor);
  }
}
