/*
 * Wraps a W3C DOM document so the rest of the code can work through XmlNode wrappers. Every output
 * path (input stream, output stream, file, string) goes through toBytes, which asks
 * XmlUtil.toString for text with the XML declaration and encodes it as UTF-8. Setting a root moves
 * the given node into this document through XmlNodeImpl.adopt, so the caller's node object keeps
 * working afterwards. Each call to getRootXmlNode builds a fresh wrapper, and two wrappers over
 * one element compare equal.
 */
package com.emc.common.java.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XmlDocument over a W3C DOM document.
 */
public class XmlDocumentImpl implements XmlDocument {

    private final Document m_document;

    /**
     * An empty document.
     */
    public XmlDocumentImpl() {
        m_document = XmlUtil.newDocument();
    }

    /**
     * A document whose root is a copy of the node.
     */
    public XmlDocumentImpl(final XmlNode root) {
        m_document = XmlUtil.newDocument();
        // importNode with deep set copies the whole subtree into the new document, so the given
        // node's own tree is left as it was. The cast means only XmlNodeImpl roots are accepted.
        m_document.appendChild(m_document.importNode(((XmlNodeImpl) root).getElement(), true));
    }

    public XmlDocumentImpl(final Document document) {
        m_document = document;
    }

    public Document getDocument() {
        return m_document;
    }

    @Override
    public XmlNode getRootXmlNode() {
        final Element root = m_document.getDocumentElement();
        // The no-argument constructor leaves the document without an element, so null comes back
        // until a root is set.
        return root == null ? null : new XmlNodeImpl(root);
    }

    @Override
    public void setRootXmlNode(final XmlNode root) {
        // The "root" element is never attached; it only carries m_document as owner document, so
        // adopt moves the node into this document.
        final XmlNodeImpl wrapper = new XmlNodeImpl(m_document.createElement("root"));
        final Element element = wrapper.adopt(root);
        // A node already in this document, such as a child of the current root, comes back from
        // adopt still attached, so it is detached first.
        if (element.getParentNode() != null) {
            element.getParentNode().removeChild(element);
        }
        final Element old = m_document.getDocumentElement();
        if (old != null) {
            // A document holds one element child, so an existing root is swapped out instead of a
            // second one being appended.
            m_document.replaceChild(element, old);
        } else {
            m_document.appendChild(element);
        }
    }

    @Override
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(toBytes(false, 0));
    }

    @Override
    public ByteArrayOutputStream getOutputStream(final boolean indent) {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The amount of 4 is passed even without indent; XmlUtil.toString only uses it when
        // indenting.
        final byte[] bytes = toBytes(indent, 4);
        result.write(bytes, 0, bytes.length);
        return result;
    }

    @Override
    public void save(final File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toBytes(true, 4));
        }
    }

    @Override
    public String toString(final boolean indent) {
        return toString(indent, 4);
    }

    @Override
    public String toString(final boolean indent, final int indentAmount) {
        return new String(toBytes(indent, indentAmount), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    private byte[] toBytes(final boolean indent, final int indentAmount) {
        return XmlUtil.toString(m_document, indent, indentAmount, true).getBytes(StandardCharsets.UTF_8);
    }
}
