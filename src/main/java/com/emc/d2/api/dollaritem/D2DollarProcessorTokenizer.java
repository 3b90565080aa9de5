/*
 * Finds the dollar tokens in a text and groups them by processor type. For each dollar sign it
 * reads identifier characters until the name built so far is a registered type. If none matches,
 * it tries to load and register a resolver class named after the word. It then cuts the token,
 * including its parameter when the resolver uses separators, and files it under the type.
 */
package com.emc.d2.api.dollaritem;

import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class D2DollarProcessorTokenizer
{
  /**
   * Shares the static registry, so types registered here are visible to D2DollarProcessor's
   * lookup.
   */
  private D2DollarProcessorInstances m_processors = new D2DollarProcessorInstances();
  private static final String PACKAGE_NAME = ClassUtil.getPackageName(D2DollarProcessor.class.getName());
  private static final Logger LOG = C6Logger.getAPILogger(D2DollarProcessor.class.getName());

  public Map<String, List<String>> getDollarTokens(String text)
  {
    Map dollarTokens = new HashMap();
    int posDollarSign = findDollarSign(text, 0);
    while (posDollarSign != -1) {
      String processorType = getProcessorType(text, posDollarSign);
      if (processorType != null)
      {
        String dollarToken = getDollarToken(text, posDollarSign, processorType);
        if (dollarToken != null) {
          saveToken(processorType, dollarToken, dollarTokens);
        }
      }
      // Moves one character past the dollar sign, not past the token, so a dollar sign inside a
      // token's parameter is scanned as well.
      posDollarSign = findDollarSign(text, posDollarSign + 1);
    }
    return dollarTokens;
  }

  private String getProcessorType(String text, int posDollarSign) {
    String processorType = null;
    boolean isVarParseComplete = false;
    String tempType = "";
    // The shortest registered prefix wins: if ab and abc were both registered, $abc gives ab.
    for (int index = posDollarSign + 1; index < text.length(); index++) {
      char chr = text.charAt(index);
      if (!isValidCharacterForProcessorType(chr)) {
        isVarParseComplete = true;
        break;
      }
      tempType = tempType + chr;
      if (isValidProcessorType(tempType)) {
        processorType = tempType;
        break;
      }
    }
    // Unknown type: try to load a matching processor class from the processor package
    if ((isVarParseComplete) && (processorType == null) && (tempType != null)) {
      LOG.info("Processor type to check if present {}", tempType);
      Class classObject = null;
      try {
        classObject = getClassForType(tempType);
        LOG.info("Class object to be loaded {}", classObject.getCanonicalName());
        ID2DollarProcessorResolver newResolver = null;
        if (classObject != null) {
          newResolver = (ID2DollarProcessorResolver)classObject.newInstance();
          LOG.info("Class object instance created");

          processorType = tempType;
          this.m_processors.registerProcessor(processorType, newResolver);
        }
      } catch (ClassNotFoundException e) {
        // A failed load is logged and the type stays null, so this dollar sign produces no token.
        LOG.warn(e.getMessage());
      } catch (IllegalAccessException e) {
        LOG.warn(e.getMessage());
      } catch (InstantiationException e) {
        LOG.warn(e.getMessage());
      }
    }
    return processorType;
  }

  private String getDollarToken(String text, int posDollarSign, String processorType)
  {
    String dollarToken = null;
    ID2DollarProcessorResolver resolver = getResolver(processorType);
    String startSeparator = resolver.getStartSeparatorForParameter();
    String endSeparator = resolver.getEndSeparatorForParameter();
    if (startSeparator == null) {
      // Without separators the token is the dollar sign plus the matched type, even if more
      // identifier characters follow it.
      dollarToken = text.charAt(posDollarSign) + processorType;
    } else {
      String parameter = text.substring(posDollarSign + 1 + processorType.length());
      if (isValidParameter(parameter, startSeparator, endSeparator)) {
        // The token runs from the dollar sign through the first end separator after it: x
        // $value(a) y with ( and ) gives $value(a).
        int posEndSeparator = text.indexOf(endSeparator, posDollarSign);
        dollarToken = text.substring(posDollarSign, posEndSeparator + endSeparator.length());
      }
    }

    return dollarToken;
  }

  private boolean isValidCharacterForProcessorType(char chr) {
    // Java identifier characters include letters, digits, underscore and the dollar sign itself.
    return Character.isJavaIdentifierPart(chr);
  }

  private int findDollarSign(String text, int startPos) {
    return text.indexOf('$', startPos);
  }

  private boolean isValidProcessorType(String processorType) {
    return this.m_processors.containsProcessor(processorType);
  }

  private ID2DollarProcessorResolver getResolver(String processorType) {
    return this.m_processors.getProcessor(processorType);
  }

  private boolean isValidParameter(String parameter, String startSeparator, String endSeparator) {
    if (!parameter.startsWith(startSeparator))
      return false;
    // The end separator may be anywhere in the rest of the text, not only within this token.
    if (parameter.indexOf(endSeparator) == -1) {
      return false;
    }
    return true;
  }

  private void saveToken(String processorType, String dollarToken, Map<String, List<String>> dollarTokens) {
    List dollarTokensForType = null;
    // Tokens of a type keep text order, and a repeated token is stored again.
    if (dollarTokens.containsKey(processorType)) {
      dollarTokensForType = (List)dollarTokens.get(processorType);
    } else {
      dollarTokensForType = new ArrayList();
      dollarTokens.put(processorType, dollarTokensForType);
    }
    dollarTokensForType.add(dollarToken);
  }

  private Class<?> getClassForType(String type) throws ClassNotFoundException {
    StringBuilder className = new StringBuilder();
    className.append(PACKAGE_NAME);
    className.append(".processor.D2DollarProcessor");
    className.append(StringUtils.capitalize(type));

    String key = className.toString();
    try {
      Class result = Class.forName(key);

      return result;
    }
    catch (ClassNotFoundException cnfe) {
      throw cnfe;
    }
  }
}
