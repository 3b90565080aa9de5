/*
 * Holds one resolved dollar expression: its processor type, the optional parameter with the
 * separators around it, and the value it resolved to.
 */
package com.emc.d2.api.dollaritem;

public class D2DollarItem
{
  private final String m_type;
  private final String m_startSeparator;
  private final String m_parameter;
  private final String m_endSeparator;
  private final Object m_value;

  /**
   * Leaves the parameter and separators null, so getName yields only $ plus the type.
   */
  public D2DollarItem(String type, Object value)
  {
    this.m_type = type;
    this.m_startSeparator = null;
    this.m_parameter = null;
    this.m_endSeparator = null;
    this.m_value = value;
  }

  public D2DollarItem(String type, String startSeparator, String parameter, String endSeparator, Object value) {
    this.m_type = type;
    this.m_startSeparator = startSeparator;
    this.m_parameter = parameter;
    this.m_endSeparator = endSeparator;
    this.m_value = value;
  }

  public String getType()
  {
    return this.m_type;
  }

  /**
   * Rebuilds the expression text: a type named value with separators ( and ) and parameter title
   * gives $value(title), while a null parameter gives just $value.
   */
  public String getName() {
    String name = null;
    if (this.m_parameter == null) {
      name = "$" + this.m_type;
    } else {
      name = "$" + this.m_type + this.m_startSeparator + this.m_parameter + this.m_endSeparator;
    }
    return name;
  }

  public String getParameter() {
    return this.m_parameter;
  }

  public Object getValue() {
    return this.m_value;
  }

  @Override
  public String toString() {
    return getName() + "=" + getValue();
  }
}
