package com.emc.d2.api.config.taxonomy;

import com.emc.common.java.utils.StringUtil;

import java.util.List;

/**
 * Key value container to use as a key in a Map
 * container childs
 */
public final class KeyTaxonomy
{
  /** The docbase name */
  private String m_docbaseName;

  /** The object name of the taxonomy */
  private String m_taxonomyName;

  /** The attribute name for an internationalization */
  private String m_propertyConfigName;

  /** The dictionary name */
  private String m_dictionaryName;

  /** The locale as defined by a property configuration */
  private String m_aliasLocale;

  /**
   * Constructor
   * @param docbaseName The docbase name
   * @param taxonomyName The object name of the taxonomy
   * @param propertyConfigName The attribute name for an internationalization
   * @param dictionaryName The dictionary name
   * @param aliasLocale The locale as defined by a property configuration
   */
  public KeyTaxonomy(String docbaseName, String taxonomyName, String propertyConfigName, String dictionaryName, String aliasLocale)
  {
    // Any argument may be null. A null part is written as nothing by toString and matches any
    // value in equals.
    m_docbaseName = docbaseName;
    m_taxonomyName = taxonomyName;
    m_propertyConfigName = propertyConfigName;
    m_dictionaryName = dictionaryName;
    m_aliasLocale = aliasLocale;
  }

  /**
   * Constructror built from a string coming from the toString accessor
   * @param key A key obtained from the toString accessor
   */
  public KeyTaxonomy(String key)
  {
    // Get each part separated by a |
    List values = StringUtil.split(key, '|');

    // Get parts
    m_docbaseName = (String) values.get(0);
    // The key must split into at least five parts, or List.get throws IndexOutOfBoundsException. A
    // '|' inside any part shifts all later parts.
    m_taxonomyName = (String) values.get(1);
    m_propertyConfigName = (String) values.get(2);
    m_dictionaryName = (String) values.get(3);
    m_aliasLocale = (String) values.get(4);
  }

  /**
   * Checks whether two instances are identical or not.
   * @param object Instance to check with
   * @return True if the two instances are identical, false otherwise
   */
  @Override
  public boolean equals(Object object)
  {
    // A null field on either side is a wildcard, so equality is not transitive. With only the
    // docbase set, ("r1") equals a key with all fields null, and that key equals ("r2"), yet
    // ("r1") does not equal ("r2").
    boolean result;

    // If this object is a KeyTaxonomy
    if (object instanceof KeyTaxonomy)
    {
      // We assume they are equals for the moment
      result = true;

      KeyTaxonomy key = (KeyTaxonomy) object;

      // Compare the docbase names if defined in both instances
      if ((m_docbaseName != null) && (key.m_docbaseName != null))
      {
        result = m_docbaseName.equals(key.m_docbaseName);
      }

      // If they are still equals
      if (result)
      {
        // Compare the taxonomy names if defined in both instances
        if ((m_taxonomyName != null) && (key.m_taxonomyName != null))
        {
          result = m_taxonomyName.equals(key.m_taxonomyName);
        }

        // If they are still equals
        if (result)
        {
          // Compare the property config name if defined in both instances
          if ((m_propertyConfigName != null) && (key.m_propertyConfigName != null))
          {
            result = m_propertyConfigName.equals(key.m_propertyConfigName);
          }

          // If they are still equals
          if (result)
          {
            // Compare the dictionary names if defined in both instances
            if ((m_dictionaryName != null) && (key.m_dictionaryName != null))
            {
              result = m_dictionaryName.equals(key.m_dictionaryName);
            }

            // If they are still equals
            if (result)
            {
              // Compare the locales if defined in both instances
              if ((m_aliasLocale != null) && (key.m_aliasLocale != null))
              {
                result = m_aliasLocale.equals(key.m_aliasLocale);
              }
            }
          }
        }
      }
    }
    // Else
    else
    {
      // We compare a KeyTaxonomy object with a different type (String for example)
      result = false;
    }

    return result;
  }

  /**
   * Gets a hash code consistent with equals.
   * @return The hash code of this instance
   */
  @Override
  public int hashCode()
  {
    // A null field matches any value in equals, so no field can take part in the hash code.
    return 0;
  }

  /**
   * Gets the information formed as a string.
   * @return A string like : docbase_name|taxonomy_name|property_config_name|dictionary_name|locale
   */
  @Override
  public String toString()
  {
    // Always writes four '|' separators and so five positions, even when every field is null. The
    // KeyTaxonomy(String) constructor relies on this layout.
    StringBuffer result = new StringBuffer();

    // Concatenate the docbase name
    if (m_docbaseName != null)
    {
      result.append(m_docbaseName);
    }

    // The separator is appended even for a null field so that later fields keep their positions.
    result.append('|');

    // Concatenate the taxonomy name
    if (m_taxonomyName != null)
    {
      result.append(m_taxonomyName);
    }

    result.append('|');

    // Concatenate the property configuration name
    if (m_propertyConfigName != null)
    {
      result.append(m_propertyConfigName);
    }

    result.append('|');

    // Concatenate the dictionary name
    if (m_dictionaryName != null)
    {
      result.append(m_dictionaryName);
    }

    result.append('|');

    // Concatenate the aliasLocale
    if (m_aliasLocale != null)
    {
      result.append(m_aliasLocale);
    }

    return result.toString();
  }
}
