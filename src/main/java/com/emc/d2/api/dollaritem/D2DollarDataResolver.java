/*
 * Collects the key/value data that dollar resolvers read, as an ordered list of entries together
 * with an optional session, a default value and a URL-encoding flag.
 */
package com.emc.d2.api.dollaritem;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class D2DollarDataResolver
{
  private final IDfSession m_session;
  private String m_defaultValue = null;
  private boolean m_encode = false;
  /**
   * Entries keep insertion order, and a second entry with the same key is added rather than
   * replacing the first.
   */
  private final List<D2DollarData> m_list = new ArrayList();

  public D2DollarDataResolver()
  {
    // With this constructor getSession returns null.
    this.m_session = null;
  }

  public D2DollarDataResolver(IDfSession session)
  {
    this.m_session = session;
  }

  public IDfSession getSession()
  {
    return this.m_session;
  }

  public void put(String key, Object val) {
    this.m_list.add(new D2DollarData(key, val));
  }

  public void put(IDfTypedObject obj) {
    this.m_list.add(new D2DollarData(obj));
  }

  public void put(ID2DollarProcessorData data) {
    this.m_list.add(new D2DollarData(data));
  }

  /**
   * Each map key is converted with toString, so a null key throws NullPointerException; put(Map)
   * below adds entries the same way through put(String, Object).
   */
  public void putAll(Map<String, ? extends Object> parameters) {
    Iterator iterator = parameters.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry)iterator.next();
      this.m_list.add(new D2DollarData(e.getKey().toString(), e.getValue()));
    }
  }

  public Iterator<D2DollarData> iterator() {
    return this.m_list.iterator();
  }

  public void put(Map <String,? extends Object> attributes) {
    Iterator iterator = attributes.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry)iterator.next();
      put(e.getKey().toString(), e.getValue());
    }
  }

  public void setDefaultValue(String value) {
    this.m_defaultValue = value;
  }

  public String getDefaultValue() {
    return this.m_defaultValue;
  }

  public void setEncodeURL(boolean encode) {
    this.m_encode = encode;
  }

  public boolean isEncodeURL() {
    return this.m_encode;
  }

  /**
   * Scans the whole list and keeps the last match, so after put("a", 1) then put("a", 2) the
   * result is 2; null means either no entry with that key or a stored null value.
   */
  public Object getValueByKey(String key)
  {
    Object result = null;
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      D2DollarData d2DollarData = (D2DollarData)iterator.next();
      String tmpKey = d2DollarData.getKey();
      if ((tmpKey != null) && (tmpKey.equals(key))) {
        result = d2DollarData.getValue();
      }
    }
    return result;
  }
}
