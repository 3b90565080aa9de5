package com.emc.d2.api.config.dictionary;

import com.emc.common.java.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dictionary XML D2 parser.
 *
 */
public class D2DictionaryXmlParser
{
	//**************************************************
	// members
	//**************************************************
	
	private final String m_objectName;
	private final String m_applicationNames;
	private final String m_securityGroup;
	private final String m_searchGroup;
	private final int m_version;
	private final boolean m_isVersioned;
	private final boolean m_manualOrder;
	private final boolean m_isDql;
	private final boolean m_isDqlCache;
	private final String m_dql;
	
	private final int m_valuesCount;
	private final List<XmlNode> m_valuesNodes;
	
	private final Map<String, String> m_labels;

	private final int m_aliasCount;
	private final List<XmlNode> m_aliasNodes;
	private final int m_localesCount;
	private final List<XmlNode> m_localesNodes;
	private final List<String> m_locales;

	/**
	 * Parse the XML structure D2 of a dictionary.
	 * 
	 * @param rootNode
	 */
	public D2DictionaryXmlParser(XmlNode rootNode)
	{
		/* Dictionary part. First the linked object. */
		m_objectName = rootNode.getStringAttribute("object_name", "");
		// Missing attributes default to an empty string. The numeric and boolean attributes below
		// default to 0 and false.
		m_applicationNames = rootNode.getStringAttribute("application_names", "");
		m_securityGroup = rootNode.getStringAttribute("security_group", "");
		m_searchGroup = rootNode.getStringAttribute("search_group", "");

		/* Second the isXX */
		m_version = rootNode.getIntAttribute("version", 0);
		m_isVersioned = rootNode.getBooleanAttribute("is_versioned", false);
		m_manualOrder =rootNode.getBooleanAttribute("manual_order", false);
		m_isDql = rootNode.getBooleanAttribute("is_dql", false);
		m_isDqlCache = rootNode.getBooleanAttribute("is_dql_cache", false);
		m_dql = rootNode.getStringAttribute("dql", "");

		/* Third the values. */
		
		m_valuesNodes = new ArrayList<XmlNode>();
		// Every direct child of the root counts as a value node, whatever its element name.
		for (int i = 0; i < rootNode.getChildNodeCount(); i++)
			m_valuesNodes.add(rootNode.getChildNode(i));

		m_valuesCount = m_valuesNodes.size();

		m_localesNodes = new ArrayList<XmlNode>();
		m_aliasNodes = new ArrayList<XmlNode>();
		m_locales = new ArrayList<String>();
		
		// Locale and alias definitions come only from the first d2_dictionary_value child. Locale
		// and alias children of the other values are not read here.
		XmlNode firstChild = rootNode.getFirstXmlNode("d2_dictionary_value");
		if (firstChild != null)
		{
			for (int i = 0; i < firstChild.getChildNodeCount(); i++)
			{
				XmlNode node = firstChild.getChildNode(i);
				
				
				if ("locale".equals(node.getName()))
				{					
					m_localesNodes.add(node);
					// The locale names keep the order of the locale nodes, so list indexes line up
					// with m_localesNodes.
					m_locales.add(node.getStringAttribute("name"));
				}
				else if ("alias".equals(node.getName()))
					m_aliasNodes.add(node);
			}
		}
		
		// The counts are fixed at construction and match the sizes of the node lists.
		m_aliasCount = m_aliasNodes.size();
		m_localesCount = m_localesNodes.size();
		
		m_labels = new HashMap<String, String>();
		// The dictionary labels come from root attributes named label_<locale>, one per locale
		// found above. For locale "fr" the key is "label_fr", and a missing attribute maps to "".
		for (String locale : m_locales)
			m_labels.put("label_" + locale, rootNode.getStringAttribute("label_" + locale, ""));
	}

	/**
	 * Only direct children are matched, by element name. An empty list is returned when none
	 * match.
	 */
	public List<XmlNode> getNodesByType(XmlNode node, String type)
	{
		List<XmlNode> list = new ArrayList<XmlNode>();
		for (int i = 0; i < node.getChildNodeCount(); i++)
		{
			XmlNode child = node.getChildNode(i);
			if (type.equals(child.getName()))
				list.add(child);
		}
		return list;
	}

	/**
	 * @return the labels
	 */
	public Map<String, String> getLabels() {
		return m_labels;
	}

	/**
	 * @param locale
	 *            (example : label_en, label_fr ...)
	 * @return the label representation of the dictionary for this locale
	 */
	public String getLabel(String locale) {
		return m_labels.get(locale);
	}
	
	/**
	 * @return the locales
	 */
	public List<String> getLocales() {
		return m_locales;
	}

	/**
	 * @return the objectName
	 */
	public String getObjectName() {
		return m_objectName;
	}

	/**
	 * @return the applicationNames
	 */
	public String getApplicationNames() {
		return m_applicationNames;
	}

	/**
	 * @return the securityGroup
	 */
	public String getSecurityGroup() {
		return m_securityGroup;
	}

	/**
	 * @return the searchGroup
	 */
	public String getSearchGroup() {
		return m_searchGroup;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return m_version;
	}

	/**
	 * @return true if a dictionary is versioned, false if not
	 */
	public boolean isVersioned() {
		return m_isVersioned;
	}
	
	public boolean isManualOrder() {
		return m_manualOrder;
	}

	/**
	 * @return true if a dictionary is dql, false if not
	 */
	public boolean isDql() {
		return m_isDql;
	}
	
	/**
	 * @return true if a dictionary is dqlCache, false if not
	 */
	public boolean isDqlCache() {
		return m_isDqlCache;
	}

	/**
	 * @return the dql
	 */
	public String getDql() {
		return m_dql;
	}
	
	/**
	 * @return the valuesCount
	 */
	public int getValuesCount() {
		return m_valuesCount;
	}
	
	/**
	 * @return the valuesChildren
	 */
	public List<XmlNode> getValuesNodes() {
		return m_valuesNodes;
	}
	
	/**
	 * @return the aliasCount
	 */
	public int getAliasCount() {
		return m_aliasCount;
	}
	
	/**
	 * @return the aliasNodes
	 */
	public List<XmlNode> getAliasNodes() {
		return m_aliasNodes;
	}
	
	/**
	 * @return the localesCount
	 */
	public int getLocalesCount() {
		return m_localesCount;
	}
	
	/**
	 * @return the localesNodes
	 */
	public List<XmlNode> getLocalesNodes() {
		return m_localesNodes;
	}
}
