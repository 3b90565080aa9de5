/*
 * Parses and writes XML for the DOM wrappers. Each loader ends in load, which parses with the JDK
 * builder, marks the document standalone, strips whitespace-only text between elements and wraps
 * the result in XmlDocumentImpl. toString is the single serializer behind XmlDocumentImpl and
 * XmlNodeImpl output, with or without declaration and indentation. check validates by serializing
 * a document, prepending a DOCTYPE that points at a DTD file and reparsing with a validating
 * builder, while newDocument supplies empty standalone documents for new nodes.
 */
package com.emc.common.java.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads, writes and validates XML documents with the JDK's own parser and serializer. External
 * DTDs are not fetched while loading; only check validates against one.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static XmlDocument loadFromString(final String xml) throws SAXException {
        try {
            // load declares IOException; wrapping it in a SAXException keeps this method to a
            // single checked exception.
            return load(new InputSource(new StringReader(xml)));
        } catch (final IOException e) {
            throw new SAXException(e);
        }
    }

    public static XmlDocument loadFromFile(final File file) throws IOException, SAXException {
        // The stream is closed once parsing ends or fails; loadFromURL does the same with the URL
        // stream.
        try (InputStream in = new FileInputStream(file)) {
            return loadFromStream(in);
        }
    }

    public static XmlDocument loadFromURL(final URL url) throws IOException, SAXException {
        try (InputStream in = url.openStream()) {
            return loadFromStream(in);
        }
    }

    public static XmlDocument loadFromStream(final InputStream in) throws IOException, SAXException {
        // Handing the parser bytes rather than characters lets it take the encoding from the XML
        // declaration.
        return load(new InputSource(in));
    }

    /**
     * Validates the document against the DTD file, with root as the document type name. Problems
     * go to the handler; use its isValid afterwards.
     */
    public static void check(final XmlDocument document, final String root, final File dtdFile, final ExtendedCheckErrorHandler handler)
        throws IOException, SAXException, ParserConfigurationException {
        // Serialized without indentation; the anchored pattern then strips the leading declaration
        // so the new one can come first: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a/>" becomes
        // "<a/>".
        String xml = document.toString(false);
        xml = xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
        // The DTD is named by its file URI as system id, so the validating parser reads it from
        // disk; root must equal the root element's name, or the parser reports an error.
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE " + root + " SYSTEM \"" + dtdFile.toURI() + "\">" + xml;
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // With validation on, validity errors go to the handler rather than being thrown.
        factory.setValidating(true);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(handler);
        try {
            builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (final SAXException e) {
            // already reported to the handler
            if (handler.isValid()) {
                // A SAXException while the handler still reports valid was never recorded there,
                // so it propagates instead of being lost.
                throw e;
            }
        }
    }

    static Document newDocument() {
        try {
            final Document result = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
            // Marked standalone like loaded documents, so documents built from scratch serialize
            // the same way, including the declaration handling in toString.
            result.setXmlStandalone(true);
            return result;
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static XmlDocument load(final InputSource source) throws IOException, SAXException {
        final DocumentBuilder builder;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            // An unsupported feature name would throw ParserConfigurationException, which surfaces
            // as IllegalStateException.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder = factory.newDocumentBuilder();
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        final Document document = builder.parse(source);
        document.setXmlStandalone(true);
        // Runs before wrapping, so every loaded document starts without indentation text.
        removeIndentation(document);
        return new XmlDocumentImpl(document);
    }

    /**
     * Drops whitespace-only text between elements, so that writing indented does not add blank
     * lines.
     */
    private static void removeIndentation(final Node node) {
        // First pass: whitespace is removed only where the node also has element children, so <a>
        // </a> keeps its spaces as value, while <a>\n  <b/>\n</a> becomes <a><b/></a>.
        boolean hasElement = false;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            hasElement |= child.getNodeType() == Node.ELEMENT_NODE;
        }
        Node child = node.getFirstChild();
        while (child != null) {
            final Node next = child.getNextSibling();
            // Only plain text nodes are dropped; whitespace-only CDATA stays.
            if (child.getNodeType() == Node.TEXT_NODE && hasElement && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeIndentation(child);
            }
            child = next;
        }
    }

    static String toString(final Node node, final boolean indent, final int indentAmount, final boolean declaration) {
        try {
            // A new transformer is made on each call rather than shared.
            final Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            if (indent) {
                // The indent-amount output property is read by the JDK's serializer and is set
                // only when indenting.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentAmount));
            }
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            final String result = writer.toString();
            // end is the index just past "?>", or -1 when no declaration was written, as for node
            // output; the end > 1 test then skips the fix. For "<?xml version=\"1.0\"
            // encoding=\"UTF-8\"?><a>" with indent, the platform line separator is inserted before
            // "<a>".
            final int end = result.startsWith("<?xml") ? result.indexOf("?>") + 2 : -1;
            // the JDK writes the root right after the declaration of a standalone document
            if (indent && end > 1 && end < result.length() && result.charAt(end) != '\n' && result.charAt(end) != '\r') {
                return result.substring(0, end) + System.lineSeparator() + result.substring(end);
            }
            return result;
        } catch (final TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
