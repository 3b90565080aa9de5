package com.emc.d2.api.workflows;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfSession;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * Represent values of aliases
 */
public class D2WorkflowAliasValue {
  private static final Logger LOG = C6Logger.getAPILogger(D2WorkflowAliasValue.class.getName());

  public static String INPUT_TYPE_SINGLE = "single";
  public static String INPUT_TYPE_LIST = "list";

  /**
   * for XML representation
   */
  public static String XML_ALIAS = "alias";
  public static String XML_ALIAS_VALUE = "value";
  public static String XML_ALIAS_NAME_ATTR = "name";
  public static String XML_ALIAS_INPUT_ATTR = "input";

  /**
   * input type
   */
  public String m_input_type;
  /**
   * Name of the alias
   */
  public String m_name;
  /**
   * Value of the alias
   */
  public List<String> m_listValues;
  
  
  public D2WorkflowAliasValue(String sName, String sInputType) {
      setName(sName);
      setInputType(sInputType);
      m_listValues = new ArrayList<String>();
  }
  
  public D2WorkflowAliasValue(String sName, String sValue, String sInputType) {
    this(sName, sInputType);
    if (sValue != null)
      m_listValues.add(sValue);
  }  

  /**
   * Copies cValues; a null collection throws NullPointerException. Duplicates are kept, unlike
   * add.
   */
  public D2WorkflowAliasValue(String sName, Collection<String> cValues, String sInputType) {
    setName(sName);
    setInputType(sInputType);
    m_listValues = new ArrayList<String>(cValues);
  }
  
  public D2WorkflowAliasValue(XmlNode node) {
    String sName = node.getStringAttribute(D2WorkflowAliasValue.XML_ALIAS_NAME_ATTR);
    String sInputType = node.getStringAttribute(D2WorkflowAliasValue.XML_ALIAS_INPUT_ATTR);

    setName(sName);
    setInputType(sInputType);
    m_listValues = new ArrayList<String>();
    // Every child node is read, whatever its name; children with a null value are dropped.
    List<XmlNode> listValues = node.getChildNodes();
    for (int i = 0; i < listValues.size(); i++) {
      XmlNode nodeValue = listValues.get(i);
      if (nodeValue.getValue() != null)
        m_listValues.add(nodeValue.getValue());
    }
  }

  /**
   * @return the m_input_type
   */
  public String getInputType() {
    return m_input_type;
  }

  /**
   * @param inputType
   *          the m_input_type to set
   */
  public void setInputType(String inputType) {
    this.m_input_type = inputType;
  }

  /**
   * @return the list of values
   */
  public List<String> getListValues() {
    // Returns the live list, so changes made through it change this alias.
    return m_listValues;
  }

  /**
   * @param sSeparator
   *          the separator put between the values
   * @return the values joined by the separator
   */
  public String getStringValues(String sSeparator) {
    if (m_listValues == null)
      return "";
    String sReturn = "";
    for (int i=0; i<m_listValues.size(); i++) {
      // The separator goes in only once something non-empty has been written, so leading empty
      // values vanish: ["", "a", "", "b"] with "," gives "a,,b".
      if (sReturn.length() >  0)
        sReturn += sSeparator;
      sReturn += m_listValues.get(i);
    }
    return sReturn;
  }

  public void add(String sVal) {
    // Ignores a value already present, so add never creates duplicates.
    if (m_listValues != null && ! m_listValues.contains(sVal))
      m_listValues.add(sVal);
  }
  
  public void remove(String sVal) {
    // Removes only the first occurrence.
    if (m_listValues != null && m_listValues.contains(sVal))
      m_listValues.remove(sVal);
  }
  
  public boolean contains(String sVal) {
    return (m_listValues != null && m_listValues.contains(sVal));
  }

  public XmlNode toXMLNode() {
    XmlNode node = new XmlNodeImpl(XML_ALIAS);
    node.setAttribute(XML_ALIAS_INPUT_ATTR, this.getInputType());
    node.setAttribute(XML_ALIAS_NAME_ATTR, this.getName());
    for (int i = 0; i < this.getListValues().size(); i++) {
      node.appendChildNode(XML_ALIAS_VALUE, this.getListValues().get(i));
    }
    return node;
  }

  /**
   * @return the m_name
   */
  public String getName() {
    return m_name;
  }

  /**
   * @param name
   *          the m_name to set
   */
  public void setName(String name) {
    this.m_name = name;
  }

  /**
   * Set a string value to the alias
   * 
   * @param sValue
   */
  public void setValue(String sValue) {
    // Replaces the list rather than clearing it, so a list obtained earlier from getListValues no
    // longer reflects this alias.
    m_listValues = new ArrayList<String>();
    m_listValues.add(sValue);
  }

  /**
   * Set a collection of values to the alias
   * 
   * @param cValues
   */
  public void setValue(Collection<String> cValues) {
    m_listValues = new ArrayList<String>(cValues);
  }

  /**
   * Check if the alias is a single value type
   */
  public boolean isSingleValue() {
    // Requires a non-null input type; matching ignores case.
    return getInputType().equalsIgnoreCase(INPUT_TYPE_SINGLE);
  }

  /**
   * Check if the alias is a list value type
   */
  public boolean isListValue() {
    return getInputType().equalsIgnoreCase(INPUT_TYPE_LIST);
  }

  /**
   * Return the first value, or null if there is none
   */
  public String getSingleValue() {
    if (getListValues().size() > 0) {
      return getListValues().get(0);
    } else {
      return null;
    }
  }
  
  public void replace(String oldValue, String newValue)
  {
	  // Replaces only the first occurrence; a missing oldValue leaves the list unchanged.
	  if (m_listValues != null && m_listValues.contains(oldValue))
	  {
		  int index = m_listValues.indexOf(oldValue);
		  m_listValues.set(index, newValue);
	  }
  }
  
  /**
   * If oldValue is a group, replace each of its user names with newValue, else replace oldValue itself.
 * @param oldValue
 * @param newValue
 * @param session
 */
public void replace(String oldValue, String newValue, IDfSession session)
  {
	  IDfGroup group = null;
	  int userNamesCount=0;
	  if (m_listValues != null)
	  {
		  try
		  {
			  // If oldValue is a group, the group name itself stays in the list; each member
			  // present becomes newValue, so two members give two newValue entries.
			  group = session.getGroup(oldValue);
			  if (null != group)
			  {
				  userNamesCount = group.getUsersNamesCount();
				  for(int i = 0;i<userNamesCount;i++)
				  {
					  oldValue = group.getUsersNames(i);
					  replace(oldValue, newValue);
				  }
			  }
			  else
			  {
				  replace(oldValue, newValue);
			  }
		  }
		  catch (Exception e) {
			  // Any failure is logged as an error; replacements already made are kept.
			  LOG.error("Exception while getting group", e);
		}
	  }
  }  
}
