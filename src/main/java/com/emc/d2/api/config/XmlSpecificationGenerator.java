package com.emc.d2.api.config;

import com.emc.common.java.utils.FileTypeEnum;
import com.emc.common.java.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NamePool;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders an XML configuration as one HTML specification page by running three XSLT passes in
 * sequence, each reading the previous pass's output.
 */
public class XmlSpecificationGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(XmlSpecificationGenerator.class.getName());

    /**
     * Generate an HTML representation of the content of an XML file
     *
     * @param config
     *     The configuration file as a File
     * @param outputPath
     *     The path of the output file, if set to null a new temp file will be generated
     * @param locale
     *     The locale of the labels stylesheet to use
     * @param fileName
     *     The file name passed to the specification stylesheet
     * @return The output File, or null if it could not be created; its content may be incomplete if
     *     an error occurred during the generation.
     */
    public static File generateXmlSpecification(File config, String outputPath, String locale, String fileName) {

        // Defaulting return value for error management.
        File result = null;

        File tempFile = null;
        File tempFile2 = null;
        InputStream legacyIS = null;
        InputStream labelIS = null;
        InputStream specsIS = null;

        try {

            // Accessing config here means a null config fails before result is assigned, so the
            // method then returns null.
            LOG.info("Config : " + config.canRead() + " : " + config.getCanonicalPath() + " - " + config.length());

            LOG.info("Output path set as : {}", outputPath);

            // With no output path, a temp file with the HTML extension is used. Otherwise the
            // given path is written or overwritten by the last pass.
            if (outputPath == null) {
                result = FileUtil.createTempFile(FileTypeEnum.HTML.getExtension());
            } else {
                result = new File(outputPath);
            }

            // convert legacy tag to D2 ui_section
            URL legacyFilterUrl = XmlSpecificationGenerator.class.getClassLoader()
                    .getResource("xsl/legacy/legacy-tag-filter.xsl");
            URL labelPath_ = XmlConfigMergeGenerator.class.getClassLoader()
                    .getResource("xsl/specification/strings/" + locale + "/strings.xsl");
            URL xmlSpecificationUrl = XmlSpecificationGenerator.class.getClassLoader().getResource(
                    "xsl/specification/xml-specification.xsl");

            URL cssUrl = XmlSpecificationGenerator.class.getClassLoader().getResource(
                    "xsl/specification/xml-specification.css");
            URL jsUrl = XmlSpecificationGenerator.class.getClassLoader().getResource(
                    "xsl/specification/xml-specification.js");

            InputStream cssIS = cssUrl.openStream();
            InputStream jsIS = jsUrl.openStream();

            // CSS and JS are read as UTF-8 text and passed in as stylesheet parameters, so the
            // page embeds them instead of linking to them.
            String cssContent = IOUtils.toString(cssIS, StandardCharsets.UTF_8.name());
            String jsContent = IOUtils.toString(jsIS, StandardCharsets.UTF_8.name());

            cssIS.close();
            jsIS.close();

            // Create Streams for the xslt
            legacyIS = legacyFilterUrl.openStream();
            labelIS = labelPath_.openStream();
            specsIS = xmlSpecificationUrl.openStream();
            Source legacyXslt = new StreamSource(legacyIS);
            Source labelXslt = new StreamSource(labelIS);
            Source specsXslt = new StreamSource(specsIS);

            // Create Saxon URI Resolver
            XmlSpecificationsURIResolver uriResolver = new XmlSpecificationsURIResolver();

            // Create Saxon Transformer Factory
            TransformerFactory factory = new net.sf.saxon.TransformerFactoryImpl();
            // A new NamePool per call keeps this factory's names out of any pool shared with other
            // Saxon factories.
            factory.setAttribute("http://saxon.sf.net/feature/namePool", new NamePool());
            // Includes and imports inside the stylesheets are resolved from the classpath folder
            // xsl/specification/.
            factory.setURIResolver(uriResolver);

            // Create Transformers
            Transformer legacyTransform = factory.newTransformer(legacyXslt);
            Transformer labelTransform = factory.newTransformer(labelXslt);
            Transformer specsTransform = factory.newTransformer(specsXslt);

            // Parametrize the transformer
            specsTransform.setParameter("css", cssContent);
            specsTransform.setParameter("js", jsContent);
            specsTransform.setParameter("file", fileName);

            // The order is fixed: legacy tag filter, then labels, then specification. Each pass
            // reads the temp file written by the one before.
            tempFile = FileUtil.createTempFile("xml");
            Source configSource = new StreamSource(config);
            legacyTransform.transform(configSource, new StreamResult(tempFile));

            tempFile2 = FileUtil.createTempFile("xml");
            configSource = new StreamSource(tempFile);
            labelTransform.transform(configSource, new StreamResult(tempFile2));

            configSource = new StreamSource(tempFile2);
            specsTransform.transform(configSource, new StreamResult(result));

        } catch (Exception e) {
            // Failures are logged and swallowed. The caller still gets the output file, which may
            // be empty or partial.
            LOG.error("{}", e);
        } finally {
            // Intermediate files are removed on every path. Only the output file is kept.
            FileUtil.deleteQuietly(tempFile);
            FileUtil.deleteQuietly(tempFile2);
            IOUtils.closeQuietly(legacyIS);
            IOUtils.closeQuietly(labelIS);
            IOUtils.closeQuietly(specsIS);
        }

        return result;
    }
}
