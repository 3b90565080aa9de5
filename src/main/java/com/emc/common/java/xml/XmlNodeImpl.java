/*
 * Wraps one DOM element and performs each XmlNode operation directly on the DOM tree. Wrappers are
 * light and made anew for each child lookup, so identity is that of the wrapped element, as equals
 * and hashCode show. Child queries go through childElements, which keeps only element children, so
 * indexes and counts ignore text, comments and other node types. Nodes from another document are
 * brought in by adopt, which also repoints the caller's wrapper at the moved element; standalone
 * nodes get a document of their own from XmlUtil.newDocument.
 */
package com.emc.common.java.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import com.emc.common.java.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlNode over a W3C DOM element.
 */
public class XmlNodeImpl implements XmlNode {

    /**
     * Not final because renameNode in setName and adoptNode in adopt can hand back a different
     * Element object, and the wrapper must follow it.
     */
    private Element m_element;

    /**
     * A new element named "root" in a document of its own.
     */
    public XmlNodeImpl() {
        this("root");
    }

    /**
     * A new element in a document of its own.
     */
    public XmlNodeImpl(final String name) {
        final Document document = XmlUtil.newDocument();
        m_element = document.createElement(name);
        // Attaching the element as document element makes the new node a complete one-element
        // document.
        document.appendChild(m_element);
    }

    /**
     * A new element with a text value in a document of its own.
     */
    public XmlNodeImpl(final String name, final String value) {
        this(name);
        setValue(value);
    }

    public XmlNodeImpl(final Element element) {
        m_element = element;
    }

    public Element getElement() {
        return m_element;
    }

    @Override
    public String getName() {
        return m_element.getTagName();
    }

    @Override
    public void setName(final String name) {
        // renameNode either renames in place or returns a new element that takes the old one's
        // place in the tree; keeping the returned element keeps this wrapper valid. A null
        // namespace gives a plain name.
        m_element = (Element) m_element.getOwnerDocument().renameNode(m_element, null, name);
    }

    @Override
    public String getValue() {
        // Stays null until a text or CDATA child is met, so an element without text gives null
        // while one with an empty text node gives "". Only direct children count: for
        // <a>x<b>y</b>z</a> the result is "xz".
        StringBuilder result = null;
        for (Node child = m_element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (result == null) {
                    result = new StringBuilder();
                }
                result.append(child.getNodeValue());
            }
        }
        return result == null ? null : result.toString();
    }

    @Override
    public void setValue(final String value) {
        Node child = m_element.getFirstChild();
        while (child != null) {
            // The next sibling is read before removal, because a removed node no longer links to
            // its former siblings.
            final Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                m_element.removeChild(child);
            }
            child = next;
        }
        if (value != null) {
            // The new text goes in front of the first remaining child, so child elements stay in
            // place; a null value only clears the text.
            m_element.insertBefore(m_element.getOwnerDocument().createTextNode(value), m_element.getFirstChild());
        }
    }

    @Override
    public Object getAttribute(final String name) {
        return getStringAttribute(name);
    }

    @Override
    public Map<String, String> getAttributes() {
        // LinkedHashMap keeps the order in which the NamedNodeMap reports the attributes.
        final Map<String, String> result = new LinkedHashMap<String, String>();
        final NamedNodeMap attributes = m_element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            result.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return result;
    }

    @Override
    public boolean hasAttribute(final String name) {
        return m_element.hasAttribute(name);
    }

    @Override
    public String getStringAttribute(final String name) {
        return getStringAttribute(name, null);
    }

    @Override
    public String getStringAttribute(final String name, final String defaultValue) {
        // The presence check is needed because DOM getAttribute returns "" for a missing
        // attribute, which would hide the default.
        return m_element.hasAttribute(name) ? m_element.getAttribute(name) : defaultValue;
    }

    @Override
    public String getStringAttributeTrim(final String name) {
        final String result = getStringAttribute(name);
        return result == null ? null : result.trim();
    }

    @Override
    public boolean getBooleanAttribute(final String name, final boolean defaultValue) {
        return StringUtil.toBoolean(getStringAttribute(name), defaultValue);
    }

    @Override
    public int getIntAttribute(final String name, final int defaultValue) {
        // The value is trimmed first, so " 12 " gives 12; an empty or blank value, "12a", or an
        // overflowing "3000000000" all give the default, the last two through the caught
        // NumberFormatException.
        final String value = getStringAttributeTrim(name);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        if (value == null) {
            m_element.removeAttribute(name);
        } else {
            m_element.setAttribute(name, value.toString());
        }
    }

    @Override
    public void removeAttribute(final String name) {
        m_element.removeAttribute(name);
    }

    @Override
    public void removeAllAttributes() {
        final NamedNodeMap attributes = m_element.getAttributes();
        // Item 0 is removed each time because the map is live and shrinks after every removal; a
        // rising index would skip entries.
        while (attributes.getLength() > 0) {
            m_element.removeAttributeNode((org.w3c.dom.Attr) attributes.item(0));
        }
    }

    @Override
    public boolean hasChildNodes() {
        return getChildNodeCount() > 0;
    }

    @Override
    public int getChildNodeCount() {
        // Counts element children only: <a>x<b/><!--c--><d/></a> gives 2.
        return childElements().size();
    }

    @Override
    public XmlNode getChildNode(final int index) {
        // The index counts element children only; an index out of range fails in the list lookup.
        return new XmlNodeImpl(childElements().get(index));
    }

    @Override
    public List<XmlNode> getChildNodes() {
        final List<XmlNode> result = new ArrayList<XmlNode>();
        for (final Element child : childElements()) {
            result.add(new XmlNodeImpl(child));
        }
        return result;
    }

    @Override
    public List<XmlNode> getChildNodesByName(final String name) {
        final List<XmlNode> result = new ArrayList<XmlNode>();
        for (final Element child : childElements()) {
            if (child.getTagName().equals(name)) {
                result.add(new XmlNodeImpl(child));
            }
        }
        return result;
    }

    @Override
    public XmlNode getFirstXmlNode(final String name) {
        for (final Element child : childElements()) {
            if (child.getTagName().equals(name)) {
                return new XmlNodeImpl(child);
            }
        }
        return null;
    }

    @Override
    public XmlNode getFirstXmlNodeByAttribute(final String attrName, final String value) {
        final int index = findXmlNodeByAttribute(attrName, value);
        return index < 0 ? null : getChildNode(index);
    }

    @Override
    public int findXmlNodeByAttribute(final String attrName, final String value) {
        final List<Element> children = childElements();
        for (int i = 0; i < children.size(); i++) {
            // Matching needs the attribute to exist and equal the value exactly, case included; a
            // null value never matches.
            if (hasAttributeValue(children.get(i), attrName, value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<XmlNode> getAllXmlNodesByNameDescent(final String name) {
        // A null attribute name makes the shared search skip the attribute test and match by tag
        // name alone.
        return getChildXmlNodesByAttributeDescent(name, null, null);
    }

    @Override
    public List<XmlNode> getAllXmlNodesByAttributeDescent(final String attrName, final String value) {
        return getChildXmlNodesByAttributeDescent(null, attrName, value);
    }

    @Override
    public List<XmlNode> getChildXmlNodesByAttributeDescent(final String name, final String attrName, final String value) {
        final List<XmlNode> result = new ArrayList<XmlNode>();
        // getElementsByTagName returns descendants in document order but not this element itself;
        // "*" matches any name.
        final NodeList all = m_element.getElementsByTagName(name == null ? "*" : name);
        for (int i = 0; i < all.getLength(); i++) {
            final Element element = (Element) all.item(i);
            if (attrName == null || hasAttributeValue(element, attrName, value)) {
                result.add(new XmlNodeImpl(element));
            }
        }
        return result;
    }

    @Override
    public XmlNode getXPathNode(final String xpath) {
        try {
            // This element is the context node, so relative paths start here; a result that is not
            // an element, such as an attribute or text node, gives null. A new factory and XPath
            // are made for each call.
            final Object node = XPathFactory.newDefaultInstance().newXPath().evaluate(xpath, m_element, XPathConstants.NODE);
            return node instanceof Element ? new XmlNodeImpl((Element) node) : null;
        } catch (final XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression: " + xpath, e);
        }
    }

    @Override
    public String getFirstValueForXmlImport(final String name) {
        // The method returns inside the first pass, so only the first matching "attribute" element
        // is read even when more follow.
        for (final XmlNode attribute : getChildXmlNodesByAttributeDescent("attribute", "name", name)) {
            if (attribute.hasAttribute("value")) {
                return attribute.getStringAttribute("value");
            }
            final List<XmlNode> values = attribute.getChildNodesByName("repeating");
            final List<String> result = new ArrayList<String>();
            // The list is walked from its end: repeating values c, b, a give "a¬b¬c". A repeating
            // element without a value adds an empty string, and no repeating children give "".
            for (int i = values.size() - 1; i >= 0; i--) {
                result.add(values.get(i).getStringAttribute("value", ""));
            }
            return String.join("\u00ac", result);
        }
        return null;
    }

    @Override
    public boolean getFirstValueForXmlImportBoolean(final String name, final boolean defaultValue) {
        // A missing element gives null, which goes to StringUtil.toBoolean together with the
        // default.
        return StringUtil.toBoolean(getFirstValueForXmlImport(name), defaultValue);
    }

    @Override
    public XmlNode appendChildNode(final String name) {
        // The element is created by this element's owner document, so it can be appended without
        // adoption.
        final Element child = m_element.getOwnerDocument().createElement(name);
        m_element.appendChild(child);
        return new XmlNodeImpl(child);
    }

    @Override
    public XmlNode appendChildNode(final String name, final String value) {
        final XmlNode result = appendChildNode(name);
        result.setValue(value);
        return result;
    }

    @Override
    public XmlNode appendChildNode(final String name, final boolean value) {
        return appendChildNode(name, String.valueOf(value));
    }

    @Override
    public XmlNode appendChildNode(final String name, final int value) {
        return appendChildNode(name, String.valueOf(value));
    }

    @Override
    public XmlNode appendXmlNode(final XmlNode node) {
        // adopt moves a foreign node into this document; DOM appendChild then takes it off any
        // former parent. The returned wrapper is the given one, now pointing at the moved element.
        m_element.appendChild(adopt(node));
        return node;
    }

    @Override
    public XmlNode insertXmlNode(final int index, final XmlNode node) {
        final Element element = adopt(node);
        final List<Element> children = childElements();
        // The index counts element children only; insertBefore with a null reference appends, so
        // any index at or past the count appends. A negative index fails in the list lookup.
        m_element.insertBefore(element, index < children.size() ? children.get(index) : null);
        return node;
    }

    @Override
    public void removeXmlNode(final XmlNode node) {
        if (node != null) {
            // The node's own element is detached from whatever parent it has, whether or not that
            // parent is this element.
            final Element element = ((XmlNodeImpl) node).m_element;
            if (element.getParentNode() != null) {
                element.getParentNode().removeChild(element);
            }
        }
    }

    @Override
    public void removeAllXmlNode() {
        while (m_element.getFirstChild() != null) {
            // Removes every child node, not only elements: text, comments and CDATA go too.
            m_element.removeChild(m_element.getFirstChild());
        }
    }

    @Override
    public XmlNode getClone() {
        final Document document = XmlUtil.newDocument();
        // A deep import into a fresh document makes the copy independent of this tree.
        final Element copy = (Element) document.importNode(m_element, true);
        document.appendChild(copy);
        return new XmlNodeImpl(copy);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sortAllAttributes(final java.util.Comparator comparator) {
        final NodeList all = m_element.getElementsByTagName("*");
        final List<Element> elements = new ArrayList<Element>();
        // getElementsByTagName leaves out this element, so it is added by hand before its
        // descendants.
        elements.add(m_element);
        for (int i = 0; i < all.getLength(); i++) {
            elements.add((Element) all.item(i));
        }
        for (final Element element : elements) {
            final NamedNodeMap attributes = element.getAttributes();
            final List<org.w3c.dom.Attr> sorted = new ArrayList<org.w3c.dom.Attr>();
            for (int i = 0; i < attributes.getLength(); i++) {
                // The attributes are copied into a list first, because the live NamedNodeMap
                // changes while they are removed and re-added.
                sorted.add((org.w3c.dom.Attr) attributes.item(i));
            }
            sorted.sort(comparator);
            for (final org.w3c.dom.Attr attr : sorted) {
                // All attributes are removed and then set again in sorted order, so the element's
                // attribute map is rebuilt in that order.
                element.removeAttributeNode(attr);
            }
            for (final org.w3c.dom.Attr attr : sorted) {
                element.setAttributeNode(attr);
            }
        }
    }

    @Override
    public String toString() {
        // No declaration and no indentation.
        return XmlUtil.toString(m_element, false, 0, false);
    }

    @Override
    public String toString(final boolean indent, final int indentAmount) {
        return XmlUtil.toString(m_element, indent, indentAmount, false);
    }

    @Override
    public boolean equals(final Object other) {
        // Wrappers made by separate lookups of one element compare equal, since the check compares
        // element identity.
        return other instanceof XmlNodeImpl && ((XmlNodeImpl) other).m_element == m_element;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(m_element);
    }

    /**
     * Moves the node's element into this document (detaching it from where it was) and makes the
     * node point at the moved element.
     */
    Element adopt(final XmlNode node) {
        final XmlNodeImpl impl = (XmlNodeImpl) node;
        final Document document = m_element.getOwnerDocument();
        // Only nodes of another document need moving; a node of this document comes back unchanged
        // and still attached where it is.
        if (impl.m_element.getOwnerDocument() != document) {
            final Node adopted = document.adoptNode(impl.m_element);
            // adoptNode returns null when the node cannot be adopted; a deep copy is imported
            // instead, leaving the original in its old tree. Either way the caller's wrapper is
            // repointed.
            impl.m_element = adopted != null ? (Element) adopted : (Element) document.importNode(impl.m_element, true);
        }
        return impl.m_element;
    }

    private List<Element> childElements() {
        final List<Element> result = new ArrayList<Element>();
        // The list is a snapshot and does not follow later changes to the DOM.
        for (Node child = m_element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static boolean hasAttributeValue(final Element element, final String attrName, final String value) {
        // Shared rule for the attribute searches: the attribute must exist and equal the value
        // exactly.
        return element.hasAttribute(attrName) && element.getAttribute(attrName).equals(value);
    }
}
