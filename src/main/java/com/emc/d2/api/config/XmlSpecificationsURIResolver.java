/*
 * Resolves stylesheet includes and imports against the classpath folder xsl/specification/,
 * ignoring the base URI, so relative hrefs in the specification stylesheets load from bundled
 * resources; the generator installs it on its Saxon factory.
 */
package com.emc.d2.api.config;

import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSpecificationsURIResolver implements URIResolver {

    private static final Logger LOG = LoggerFactory.getLogger(XmlSpecificationsURIResolver.class.getName());

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            InputStream inputStream = XmlSpecificationsURIResolver.class.getClassLoader().
                    getResourceAsStream("xsl/specification/" + href);
            // A missing resource gives a StreamSource wrapping a null stream rather than an
            // exception here.
            return new StreamSource(inputStream);
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        return null;
    }
}
