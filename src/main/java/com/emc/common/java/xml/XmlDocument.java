package com.emc.common.java.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * An XML document with a root element, written as UTF-8.
 */
public interface XmlDocument {

    /** The root element, or null for an empty document. */
    XmlNode getRootXmlNode();

    /** Makes the node the root; the node is moved into this document and stays usable. */
    void setRootXmlNode(XmlNode root);

    /** The document as UTF-8 bytes, not indented. */
    ByteArrayInputStream getInputStream();

    /** The document as UTF-8 bytes, indented by 4 when indent is set. */
    ByteArrayOutputStream getOutputStream(boolean indent);

    void save(File file) throws IOException;

    String toString(boolean indent);

    String toString(boolean indent, int indentAmount);
}
