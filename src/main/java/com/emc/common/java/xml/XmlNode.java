package com.emc.common.java.xml;

import java.util.List;
import java.util.Map;

/**
 * An XML element: its name, attributes, text value and child elements. "Child" means a child
 * element; "descent" methods search all descendants in document order.
 */
public interface XmlNode {

    String getName();

    void setName(String name);

    /** The text of the element, or null when it has no text. */
    String getValue();

    /** Replaces the text of the element. */
    void setValue(String value);

    /** The attribute value, or null when it is absent. */
    Object getAttribute(String name);

    /** The attribute values by name, in document order. */
    Map<String, String> getAttributes();

    boolean hasAttribute(String name);

    /** The attribute value, or null when it is absent. */
    String getStringAttribute(String name);

    String getStringAttribute(String name, String defaultValue);

    /** The trimmed attribute value, or null when it is absent. */
    String getStringAttributeTrim(String name);

    /** true/t/yes/1 and false/f/no/0 in any case; the default otherwise. */
    boolean getBooleanAttribute(String name, boolean defaultValue);

    int getIntAttribute(String name, int defaultValue);

    /** Sets the attribute to the value's text; a null value removes it. */
    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    void removeAllAttributes();

    boolean hasChildNodes();

    int getChildNodeCount();

    XmlNode getChildNode(int index);

    List<XmlNode> getChildNodes();

    List<XmlNode> getChildNodesByName(String name);

    /** The first child with that name, or null. */
    XmlNode getFirstXmlNode(String name);

    /** The first child whose attribute has that value, or null. */
    XmlNode getFirstXmlNodeByAttribute(String attrName, String value);

    /** The index of the first child whose attribute has that value, or -1. */
    int findXmlNodeByAttribute(String attrName, String value);

    List<XmlNode> getAllXmlNodesByNameDescent(String name);

    List<XmlNode> getAllXmlNodesByAttributeDescent(String attrName, String value);

    List<XmlNode> getChildXmlNodesByAttributeDescent(String name, String attrName, String value);

    /** The first element the XPath expression selects from this node, or null. */
    XmlNode getXPathNode(String xpath);

    /**
     * In an exported configuration element, the value of the first "attribute" element named
     * name: its value attribute, or its "repeating" children joined with "¬" in their original
     * order (the export writes them last first). Null when there is no such element.
     */
    String getFirstValueForXmlImport(String name);

    boolean getFirstValueForXmlImportBoolean(String name, boolean defaultValue);

    /** Appends a new child element and returns it. */
    XmlNode appendChildNode(String name);

    /** Appends a new child element with the text value and returns it. */
    XmlNode appendChildNode(String name, String value);

    XmlNode appendChildNode(String name, boolean value);

    XmlNode appendChildNode(String name, int value);

    /**
     * Appends the node as last child and returns it. A node of another tree is moved here; the
     * given object keeps pointing at it.
     */
    XmlNode appendXmlNode(XmlNode node);

    /** Inserts the node before the child at that index, or appends it past the end. */
    XmlNode insertXmlNode(int index, XmlNode node);

    /** Detaches the node from its parent, wherever it is; null is ignored. */
    void removeXmlNode(XmlNode node);

    /** Removes all children, text included. */
    void removeAllXmlNode();

    /** A deep copy in a tree of its own. */
    XmlNode getClone();

    /** Sorts the attributes of this element and of all its descendants (comparing DOM Attr nodes). */
    void sortAllAttributes(java.util.Comparator comparator);

    /** The element as XML text, without declaration. */
    @Override
    String toString();

    /** The element as XML text, without declaration, indented by indentAmount when indent is set. */
    String toString(boolean indent, int indentAmount);
}
