package com.emc.d2.api.config.taxonomy;

import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a <d2_taxonomy> root node once, in the constructor, and keeps the values as read. A
 * missing attribute gives "" or false, never null.
 */
public class D2TaxonomyXmlParser
{
  /** Name of the taxonomy */
  private final String m_objectName;

  /** Indicate whether the taxonomy is versioned or not */
  private final boolean m_isVersioned;

  /** Title of the taxonomy */
  private final String m_title;

  /** Comma separated list of applications */
  private final String m_applicationNames;

  /** Security group */
  private final String m_securityGroup;

  /** Number of levels */
  private final int m_levelsCount;

  /** XML levels nodes */
  private final List<XmlNode> m_levelsNodes;

  /** Number of paths */
  private final int m_pathCount;

  /** XML paths nodes */
  private final List<XmlNode> m_pathNodes;

  /**
   * Constructor.
   * @param rootNode XML root node <d2_taxonomy>
   */
  public D2TaxonomyXmlParser(XmlNode rootNode)
  {
    // Get the taxonomy name
    m_objectName = rootNode.getStringAttribute(ID2Taxonomy.XML_ATTR_OBJECT_NAME, "");

    // Get the is_versioned value
    m_isVersioned = rootNode.getBooleanAttribute(ID2Taxonomy.IS_VERSIONED, false);

    // Get the taxonomy title
    m_title = rootNode.getStringAttribute(ID2Taxonomy.XML_ATTR_TITLE, "");

    // Get the taxonomy application names list
    m_applicationNames = rootNode.getStringAttribute(ID2Taxonomy.APPLICATION_NAMES, "");

    // Get the taxonomy security group
    m_securityGroup = rootNode.getStringAttribute(ID2Taxonomy.SECURITY_GROUP, "");

    // Only direct children named level or path are kept, in document order. Children with any
    // other name are ignored.
    m_levelsNodes = new ArrayList<XmlNode>();
    m_pathNodes = new ArrayList<XmlNode>();

    // For each children
    for (int i = 0; i < rootNode.getChildNodeCount(); i++)
    {
      // Get the child node
      XmlNode node = rootNode.getChildNode(i);

      // If it is a level node
      if (ID2Taxonomy.XML_NODE_LEVEL.equals(node.getName()))
      {
        // Store the level node
        m_levelsNodes.add(node);
      }
      // Else if it is a path node
      else if (ID2Taxonomy.XML_NODE_PATH.equals(node.getName()))
      {
        // Store the path node
        m_pathNodes.add(node);
      }
    }

    // The counts are taken once here. The getters return these same lists, so anything added to
    // them later does not change the counts.
    m_levelsCount = m_levelsNodes.size();
    m_pathCount = m_pathNodes.size();
  }

  /**
   * This method returns the name of the taxonomy.
   * @return the name of the taxonomy.
   */
  public String getObjectName()
  {
    return m_objectName;
  }

  /**
   * This method returns whether the taxonomy is versioned or not.
   * @return true if it is, false otherwise
   */
  public boolean isVersioned()
  {
    return m_isVersioned;
  }

  /**
   * This method returns the taxonomy's title.
   * @return the taxonomy's title.
   */
  public String getTitle()
  {
    return m_title;
  }

  /**
   * This method returns the comma separated list of applications associated with the taxonomy.
   * @return the comma separated list of applications associated with the taxonomy.
   */
  public String getApplicationNames()
  {
    return m_applicationNames;
  }

  /**
   * This method returns the taxonomy's security group.
   * @return the taxonomy's security group.
   */
  public String getSecurityGroup()
  {
    return m_securityGroup;
  }

  /**
   * This method returns the number of levels.
   * @return the number of levels.
   */
  public int getLevelsCount()
  {
    return m_levelsCount;
  }

  /**
   * This method returns the levels nodes.
   * @return the levels nodes.
   */
  public List<XmlNode> getLevelsNodes()
  {
    return m_levelsNodes;
  }

  /**
   * This method returns the number of paths.
   * @return the number of paths.
   */
  public int getPathCount()
  {
    return m_pathCount;
  }

  /**
   * This method returns the paths nodes.
   * @return the paths nodes.
   */
  public List<XmlNode> getPathNodes()
  {
    return m_pathNodes;
  }

  /**
   * This method returns the XML node structure of taxonomy paths.
   * @return the XML node structure of taxonomy paths.
   */
  public XmlNode getXmlTreeNodeValues()
  {
    // Merges all paths into one tree of "node" elements whose value is one path segment. Paths
    // with the same prefix share nodes: "A/B" and "A/C" give one A node with children B and C.
    XmlNode result = new XmlNodeImpl();

    // For each path node
    for (XmlNode node : m_pathNodes)
    {
      // Get the value attribute
      String value = node.getStringAttribute(ID2Taxonomy.XML_ATTR_VALUE, "");

      // Split the value based on the path separator
      String[] splitValues = value.split("/");

      // Every path starts again from the result root.
      XmlNode parent = result;

      // For each sub path
      for (int i = 0; i < splitValues.length; i++)
      {
        // Retrieve the corresponding XML node in tree
        XmlNode child = parent.getFirstXmlNodeByAttribute(ID2Taxonomy.XML_ATTR_VALUE, splitValues[i]);

        // If there are no corresponding XML node in tree
        if (child == null)
        {
          // Create a new XML node and store the sub path as value attribute
          child = parent.appendChildNode(ID2Taxonomy.XML_NODE);
          // A leading "/" gives an empty first segment, and an empty value gives a single ""
          // segment. Both become nodes with value "". Trailing empty segments are dropped by
          // String.split.
          child.setAttribute(ID2Taxonomy.XML_ATTR_VALUE, splitValues[i]);
        }

        // Descending here makes the next segment a child of this one.
        parent = child;
      }
    }

    return result;
  }

  /**
   * This method returns a list of all taxonomy paths.
   * @return a list of all taxonomy paths.
   */
  public List<String> getAllPaths()
  {
    List<String> result = new ArrayList<String>();

    // For each path node
    for (XmlNode node : m_pathNodes)
    {
      // A path without a value attribute still adds "", so the list size always matches
      // getPathCount.
      result.add(node.getStringAttribute(ID2Taxonomy.XML_ATTR_VALUE, ""));
    }

    return result;
  }

}
