package com.emc.d2.api.dollaritem;

import com.documentum.fc.client.IDfTypedObject;

/**
 * One entry of a D2DollarDataResolver: a named value, or a whole typed object or processor data
 * that has no key (null).
 */
public class D2DollarData
{
  private final String m_key;
  private final Object m_value;

  public D2DollarData(String key, Object value)
  {
    this.m_key = key;
    this.m_value = value;
  }

  public D2DollarData(IDfTypedObject typedObject)
  {
    this(null, typedObject);
  }

  public D2DollarData(ID2DollarProcessorData data)
  {
    this(null, data);
  }

  public String getKey()
  {
    return this.m_key;
  }

  public Object getValue()
  {
    return this.m_value;
  }
}
