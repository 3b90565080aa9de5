/*
 * Exports Documentum configuration objects as one XML document and lists the configuration types
 * and object names that can be exported. generateTypeNames picks type names with DQL against
 * dm_type. generateXmlDocumentForTypes builds a root element holding one configtype per type and
 * one element per matching object. buildQuery selects every attribute of a type plus r_object_id,
 * filtered by application. createConfigElement turns each result row into child elements, and
 * attachObjectXml adds the object's content, either as parsed XML or as deflated Base64 text. The
 * only shared state is static constants; the DocumentBuilder is passed down and reused to parse
 * every content string.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.content.impl.ContentInputStream;
import com.documentum.fc.client.content.impl.ContentManager;
import com.documentum.fc.client.impl.ISysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.create.ID2CreateConfig;
import com.emc.d2.api.config.dictionary.ID2Dictionary;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.extendedcreate.ID2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.menus.portal.ID2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.unity.IU4MenusConfig;
import com.emc.d2.api.config.modules.userpreferences.D2UserPreferencesConfig;
import com.emc.d2.api.config.modules.userpreferences.ID2UserPreferencesConfig;
import com.emc.d2.api.config.preset.D2PresetConfig;
import com.emc.d2.api.config.preset.ID2PresetConfig;
import com.emc.d2.api.config.register.ID2RegisterConfig;
import com.emc.d2.api.config.search.D2cQuery;
import com.emc.d2.api.config.search.ID2cQuery;
import com.emc.d2.api.config.search.ID2cQueryDql;
import com.emc.d2.api.config.search.ID2cQueryForm;
import com.emc.d2.api.config.search.ID2cQueryOpensearch;
import com.emc.d2.api.config.taxonomy.D2Taxonomy;
import com.emc.d2.api.config.taxonomy.ID2Taxonomy;
import com.lowagie.text.pdf.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static helpers and constants, so callers never create an instance and calls can run
 * in any order.
 */
public class GenerateXmlSpecification {
    private static final Logger LOG = LoggerFactory
            .getLogger(GenerateXmlSpecification.class.getName());

    /**
     * Joins all values of a repeating attribute into one string and splits them apart again in
     * createConfigElement.
     */
    private static final String REPEATING_SPLIT = "\u2654\u2654\u2654";

    /**
     * Output shape: root > configtype(value) > element(elementid) > attribute(name, value) with
     * optional repeating(value) children, plus r_object_id(value) and content(isxmlcontent,
     * format) children.
     */
    public static final String XML_ELEMENT_ROOT = "root";
    public static final String XML_ELEMENT_NAME = "element";
    public final static String XML_ELEMENT_ATTR = "attribute";
    public final static String XML_ELEMENT_TYPE = "configtype";

    public final static String XML_ATTRIBUTE_NAME = "name";
    public final static String XML_ATTRIBUTE_ID = "elementid";
    public final static String XML_ATTRIBUTE_VALUE = "value";
    public final static String XML_ATTRIBUTE_REPEATING = "repeating";
    public final static String XML_OBJECT_CONTENT_CONTAINER = "content";
    public final static String IS_XML_CONTENT = "isxmlcontent";
    public final static String CONTENT_FORMAT = "format";


    /**
     * Compared case-insensitively with the object's content type: these formats are parsed as XML,
     * and any other format is stored as compressed bytes.
     */
    public final static String XML_FORMAT = "xml";
    public final static String XSL_FORMAT = "xsl";
    public final static String HTML_FORMAT = "html";
    public final static String XSLFO_FORMAT = "xslfo";
    public final static String CRTEXT_FORMAT = "crtext";

    /**
     * Element names used by createRegisteredTableXml: each database row becomes one row element
     * under registered_table.
     */
    public final static String REGISTERED_TABLE = "registered_table";
    public final static String HEADER = "header";
    public final static String ROW = "row";

    /**
     * A regular expression, hence the escaped question marks, used with replaceFirst; only a
     * prolog written exactly like this is stripped before parsing.
     */
    public final static String XML_HEADER_REPLACEMENT = "<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?>";

    /**
     * Objects of this type are exported in order_no order; all other types keep the repository's
     * order.
     */
    private static final String TYPE_D2_DOCUMENTSET = "d2_documentset";

    /**
     * Three cases, each returning names as spelled in the repository. Case one, noAppEl with a
     * non-empty specificTypes: the requested types plus every listed type that lacks
     * application_names. Case two, a non-empty specificTypes without noAppEl: only the requested
     * types. Case three, an empty specificTypes: all listed types if noAppEl, otherwise only those
     * with application_names. specificTypes must not be null.
     */
    public static String[] generateTypeNames(String[] specificTypes, boolean noAppEl, IDfSession session)
            throws DfException
    {
        String[] result = new String[0];
        IDfQuery query = new DfQuery();
        // Example: specificTypes {"D2_DICTIONARY"} gives d2_dictionary plus every type without
        // application_names, sorted; the TreeSet drops a type that appears in both sets.
        if (noAppEl && specificTypes.length > 0) {
            query.setDQL(generateQueryString(true));
            String[] allTypes = getQueryResults(query, session, new String[0]);
            // Same list restricted to types that carry application_names; the loop below subtracts
            // it from allTypes.
            query.setDQL(generateQueryString(false));
            String[] typesWithApplications = getQueryResults(query, session, new String[0]);
            List<String> typesWithoutApplications = new LinkedList<>();
            for (String type : allTypes) {
                boolean isTypeWithoutApp = true;
                for (String typeWithApp : typesWithApplications) {
                    if (typeWithApp.equals(type)) {
                        isTypeWithoutApp = false;
                        break;
                    }
                }
                if (isTypeWithoutApp) {
                    typesWithoutApplications.add(type);
                }
            }
            TreeSet<String> sortedResult = new TreeSet<>();
            addSelectedTypesToList(query, session, specificTypes, sortedResult);
            for (String typeWithoutApplication : typesWithoutApplications) {
                sortedResult.add(typeWithoutApplication);
            }
            result = sortedResult.toArray(new String[sortedResult.size()]);
        } else if (specificTypes.length > 0) {
            TreeSet<String> sortedResult = new TreeSet<>();
            addSelectedTypesToList(query, session, specificTypes, sortedResult);
            result = sortedResult.toArray(new String[sortedResult.size()]);
        } else {
            // specificTypes is empty here, so getQueryResults keeps every row the query returns.
            query.setDQL(generateQueryString(noAppEl));
            result = getQueryResults(query, session, specificTypes);
        }
        return result;
    }

    /**
     * Matches the requested names case-insensitively against the full type list, so names that
     * don't exist in the repository are silently dropped.
     */
    private static void addSelectedTypesToList(IDfQuery query, IDfSession session, String[] specificTypes,
            TreeSet<String> sortedResult) {
        query.setDQL(generateQueryString(true));
        String[] selectedTypes = getQueryResults(query, session, specificTypes);
        for (String selectedType : selectedTypes) {
            sortedResult.add(selectedType);
        }
    }

    /**
     * Builds one DQL over a fixed list of configuration type names, sorted by name. With noAppEl
     * false, the list is wrapped in parentheses and ANDed with the application_names check.
     * d2_documentset_switch is added after the closing parenthesis, so it is returned in both
     * modes whether or not it has that attribute.
     */
    private static String generateQueryString(boolean noAppEl) {
        StringBuilder sb = new StringBuilder();
        sb.append("select name from dm_type where ");
        if (!noAppEl) {
            sb.append("(");
        }
        sb.append("name = 'c2_export_config' or ");
        sb.append("name = 'c2_layer' or ");
        sb.append("name = 'c2_merge' or ");
        sb.append("name = 'c2_options' or ");
        sb.append("name = 'c2_print_config' or ");
        sb.append("name = 'c2_rendition_config' or ");
        sb.append("name = 'c2_toc' or ");
        sb.append("name = 'c2_view_config' or ");
        sb.append("name = 'c2_watermark' or ");
        sb.append("name = 'c2_watermark_text' or ");
        sb.append("name = 'c2_xsl' or ");
        sb.append("name = 'd2_acl_config' or ");
        sb.append("name = 'd2_application' or ");
        sb.append("name = 'd2_attribute_mapping_config' or ");
        sb.append("name = 'd2_audit_config' or ");
        sb.append("name = 'd2_bin_options' or ");
        sb.append("name = 'd2_bocs_precache_config' or ");
        sb.append("name = 'd2_checkin_config' or ");
        sb.append("name = 'd2_checkout_config' or ");
        sb.append("name = 'd2_convert_config' or ");
        sb.append("name = 'd2_create_config' or ");
        sb.append("name = 'd2_dctmaudit_config' or ");
        sb.append("name = 'd2_default_value_config' or ");
        sb.append("name = 'd2_dictionary' or ");
        sb.append("name = 'd2_distribution_config' or ");
        sb.append("name = 'd2_documentset' or ");
        sb.append("name = 'd2_extended_create_config' or ");
        sb.append("name = 'd2_preset_config' or ");
        sb.append("name = 'd2_filter_config' or ");
        sb.append("name = 'd2_font_config' or ");
        sb.append("name = 'd2_image' or ");
        sb.append("name = 'd2_inheritance_config' or ");
        sb.append("name = 'd2_lifecycle_batch_config' or ");
        sb.append("name = 'd2_lifecycle_config' or ");
        sb.append("name = 'd2_link_config' or ");
        sb.append("name = 'd2_linked_document_config' or ");
        sb.append("name = 'd2_mail_attachment_config' or ");
        sb.append("name = 'd2_mail_config' or ");
        sb.append("name = 'd2_mailing_config' or ");
        sb.append("name = 'd2_mass_update_config' or ");
        sb.append("name = 'd2_naming_config' or ");
        sb.append("name = 'd2_options' or ");
        sb.append("name = 'd2_pdfrender_config' or ");
        sb.append("name = 'd2_plugin_config' or ");
        sb.append("name = 'd2_portalmenus_config' or ");
        sb.append("name = 'u4_menus_config' or ");
        sb.append("name = 'd2_property_config' or ");
        sb.append("name = 'd2_query_config' or ");
        sb.append("name = 'd2_queryform_config' or ");
        sb.append("name = 'd2_register_config' or ");
        sb.append("name = 'd2_relation_config' or ");
        sb.append("name = 'd2_search_config' or ");
        sb.append("name = 'd2_sendmail_config' or ");
        sb.append("name = 'd2_specifications' or ");
        sb.append("name = 'd2_structure_config' or ");
        sb.append("name = 'd2_subscription_config' or ");
        sb.append("name = 'd2_taxonomy' or ");
        sb.append("name = 'd2_template' or ");
        sb.append("name = 'd2_template_config' or ");
        sb.append("name = 'd2_uniqueness_config' or ");
        sb.append("name = 'd2_user_config' or ");
        sb.append("name = 'd2_user_preferences_config' or ");
        sb.append("name = 'd2_vdtemplate_config' or ");
        sb.append("name = 'd2_workflow_config' or ");
        sb.append("name = 'd2c_query' or ");
        sb.append("name = 'd2c_query_dql' or ");
        sb.append("name = 'd2c_query_opensearch' or ");
        sb.append("name = 'd2c_query_wizard' or ");
        sb.append("name = 'd2rps_markup_config' or ");
        sb.append("name = 'd2rps_retention_config' or ");
        sb.append("name = 'd2ia_server_config' or ");
        sb.append("name = 'd2xecm_options' or ");
        sb.append("name = 'o2_attribute_config' or ");
        sb.append("name = 'o2_options' or ");
        sb.append("name = 'p2_convert_config' or ");
        sb.append("name = 'p2_index_template' or ");
        sb.append("name = 'p2_layer_template' or ");
        sb.append("name = 'p2_manager_config' or ");
        sb.append("name = 'p2_options' or ");
        sb.append("name = 'p2_page_template' or ");
        sb.append("name = 'p2_publish_config' or ");
        sb.append("name = 'p2_structure_config' or ");
        sb.append("name = 'p2_tabsheet_template' or ");
        sb.append("name = 'p2_toc_template' or ");
        sb.append("name = 'p2_volume_sep_template' or ");
        sb.append("name = 'p2_watermark_template' or ");
        sb.append("name = 'p2_watermark_text_template' or ");

        sb.append("name = 'u4_landing' or ");
        sb.append("name = 'u4_landing_config' or ");
        sb.append("name = 'u4_theme_config' or ");

        sb.append("name = 'x3_graphic_config' or ");
        sb.append("name = 'x3_image' or ");
        sb.append("name = 'x3_options' or ");
        sb.append("name = 'x3_skin_config' or ");
        sb.append("name = 'x3_space' or ");
        sb.append("name = 'x3_space_config' or ");
        sb.append("name = 'x3_widget_config' or ");
        sb.append("name = 'x3_content_assist_config'");

        if (!noAppEl) {
            sb.append(") and (any attr_name = 'application_names')");
        }
        sb.append(" or name = 'd2_documentset_switch'");
        sb.append(" order by 1");

        return sb.toString();
    }

    /**
     * Reads the name column of each row. An empty specificTypes keeps every row; otherwise a row
     * is kept only if it equals one of the names, ignoring case. The break stops duplicate
     * requested names from adding a row twice. Query errors are only logged at debug level, and
     * the names read so far are returned, possibly none.
     */
    private static String[] getQueryResults(IDfQuery query, IDfSession session, String[] specificTypes) {
        IDfCollection col = null;
        List<String> result = new LinkedList<>();
        try {
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                String typeName = col.getString("name");
                if (specificTypes.length == 0) {
                    result.add(typeName);
                } else {
                    for (String specificType : specificTypes) {
                        if (specificType.equalsIgnoreCase(typeName)) {
                            result.add(typeName);
                            break;
                        }
                    }
                }
            }
        } catch (DfException e) {
            LOG.debug("Error obtaining query results : " + e.getMessage());
        } finally {
            if (col != null) {
                try {
                    col.close();
                } catch (DfException e) {
                    LOG.debug("Error obtaining query results : " + e.getMessage());
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Serializes the DOM with four-space indentation through the JAXP identity transformer; the
     * indent-amount key is the Apache serializer property. The UTF-8 setting only labels the
     * output declaration, while the writer decides the actual bytes.
     */
    public static void writeDocumentToWriter(Document xmlDocument, Writer writer) throws Exception {
        DOMSource source = new DOMSource(xmlDocument);
        StreamResult result = new StreamResult(writer);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        transformer.transform(source, result);
    }

    public static Document generateXmlDocumentForTypes(String[] types, String application, IDfSession session,
            DocumentBuilder builder, Map<String, Set<String>> exportMap, boolean noAppEl, boolean isForXmlSpecs)
            throws Exception {
        // A builder made here is also the one used later to parse every content string, so these
        // parser settings apply to all embedded XML; a builder passed in by the caller is used as
        // given.
        if (builder == null) {
            DocumentBuilderFactory xmlDocumentBuilderFactory = DocumentBuilderFactory.newInstance();

            // 1) Disable document type declaration (XXE injection)
            // 2) Do not resolve external references (XXE injection)
            // 3) Do not load external document type definition (file read, etc)

            xmlDocumentBuilderFactory.setValidating(false);
            xmlDocumentBuilderFactory.setNamespaceAware(false);
            xmlDocumentBuilderFactory
                    .setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                            true);
            xmlDocumentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            xmlDocumentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            xmlDocumentBuilderFactory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlDocumentBuilderFactory.setXIncludeAware(false);
            xmlDocumentBuilderFactory.setExpandEntityReferences(false);

            builder = xmlDocumentBuilderFactory.newDocumentBuilder();
        }

        Document xmlDocument = builder.newDocument();
        Element xmlRootElement = xmlDocument.createElement(XML_ELEMENT_ROOT);
        xmlDocument.appendChild(xmlRootElement);

        for (String type : types) {
            // A null exportMap exports every type and element. Otherwise a type is exported only
            // if it is a key, and a key mapped to null exports all of that type's elements.
            if (exportMap == null || exportMap.containsKey(type)) {
                Set<String> elementsSelected = (exportMap == null) ? null : exportMap.get(type);

                List<Element> elements =
                        generateXmlNodesForType(type, application, xmlDocument, session,
                                builder, elementsSelected, noAppEl, isForXmlSpecs);

                // Types with no exported element leave no empty configtype node behind.
                if (elements.size() > 0) {
                    Element typeNode = xmlDocument.createElement(XML_ELEMENT_TYPE);
                    typeNode.setAttribute(XML_ATTRIBUTE_VALUE, type);
                    for (Element element : elements) {
                        typeNode.appendChild(element);
                    }
                    xmlRootElement.appendChild(typeNode);
                }
            }
        }

        return xmlDocument;
    }

    /**
     * Same export, with a builder created from the hardened factory settings above.
     */
    public static Document generateXmlDocumentForTypes(String[] types, String application, IDfSession session,
            Map<String, Set<String>> exportMap, boolean noAppEl, boolean isForXmlSpecs) throws Exception {
        return generateXmlDocumentForTypes(types, application, session, null, exportMap, noAppEl, isForXmlSpecs);
    }

    /**
     * Runs the attribute query for one type and builds one element per object whose name passes
     * isConfigElementAllowed and is in selectedElements, or every such object when
     * selectedElements is null. An exception inside the loop is logged, and the elements built
     * before it are still returned.
     */
    public static List<Element> generateXmlNodesForType(String type, String application, Document xmlDocument,
            IDfSession session, DocumentBuilder builder, Set<String> selectedElements, boolean noAppEl, boolean isForXmlSpecs)
                    throws Exception {
        List<Element> configTypeElements = new LinkedList<>();

        String queryStr = buildQuery(type, application, session);

        if (!queryStr.isEmpty()) {
            LOG.info("Working on type : {}", type);
            IDfQuery query = new DfQuery();
            IDfCollection col = null;
            try {
                if (type.equals(TYPE_D2_DOCUMENTSET)) {
                    // Appended after any application where-clause that buildQuery added, so the
                    // resulting DQL stays valid.
                    queryStr += " order by order_no";
                }
                query.setDQL(queryStr);
                col = query.execute(session, IDfQuery.DF_READ_QUERY);
                while (col.next()) {
                    String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                    if (isConfigElementAllowed(type, objectName)) {

                        if (selectedElements == null || selectedElements.contains(objectName)) {
                            Element configElement =
                                    createConfigElement(col, xmlDocument, type, session, builder,
                                            application, noAppEl, isForXmlSpecs);
                            configTypeElements.add(configElement);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
            } finally {
                if (col != null) {
                    col.close();
                }
            }
        }

        return configTypeElements;
    }

    // check if element is allowed
    private static boolean isConfigElementAllowed(String type, String objectName) {
        // We don't want to export lastSearch
        if (objectName.equals("lastSearch") && type.equals("d2c_query")) {
            return false;
        }

        return true;
    }

    /**
     * Lighter listing for a selection screen. Each type becomes a list-modules node labelled from
     * the type bundle, with one module child per object name. Rows with a null name are skipped, a
     * type with no modules is left out, and the returned container node has no name of its own.
     * Unlike the full export, no exportMap filtering or order_no ordering is applied.
     */
    public static XmlNode generateSelectionXmlNodesForTypes(String[] types, String application,
            IDfSession session) throws Exception {
        IDfBundle typeBundle = DfTypeBundle.getBundle(session);
        XmlNode result = new XmlNodeImpl();
        for (String type : types) {
            String queryStr = buildQuery(type, application, session);
            if (!queryStr.isEmpty()) {
                XmlNode xmlModules = new XmlNodeImpl("list-modules");
                xmlModules.setAttribute(DfDocbaseConstants.R_OBJECT_TYPE, type);
                xmlModules.setAttribute("label", typeBundle.getLabel(type, type));
                LOG.info("Working on type : {}", type);
                IDfQuery query = new DfQuery();
                IDfCollection col = null;
                try {
                    query.setDQL(queryStr);
                    col = query.execute(session, IDfQuery.DF_READ_QUERY);
                    while (col.next()) {
                        String value = col.getString(DfDocbaseConstants.OBJECT_NAME);
                        if (value != null) {
                            if (isConfigElementAllowed(type, value)) {
                                XmlNode xmlModule =
                                        xmlModules.appendChildNode("module");
                                xmlModule.setAttribute(DfDocbaseConstants.OBJECT_NAME, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                } finally {
                    if (col != null) {
                        col.close();
                    }
                }
                if (xmlModules.hasChildNodes()) {
                    result.appendXmlNode(xmlModules);
                }
            }
        }

        return result;
    }

    /**
     * Turns the current collection row into an element. isIncluded drops r_ and i_ columns except
     * r_object_id. Repeating columns become attribute elements with repeating children,
     * object_name also sets elementid, r_object_id gets its own element, and other columns become
     * name/value attribute elements. Content is attached last.
     */
    private static Element createConfigElement(IDfCollection col, Document xmlDocument, String type,
            IDfSession session, DocumentBuilder builder, String applicationName, boolean noAppEl,
            boolean isForXmlSpecs) throws DfException {
        Element xmlElement = xmlDocument.createElement(XML_ELEMENT_NAME);

        for (int i = 0; i < col.getAttrCount(); i++) {
            IDfAttr attr = col.getAttr(i);

            if (isIncluded(attr)) {
                Element xmlElementAttribute = xmlDocument.createElement(XML_ELEMENT_ATTR);

                if (attr.isRepeating()) {
                    xmlElementAttribute.setAttribute(XML_ATTRIBUTE_NAME, attr.getName());

                    // Example: values a, "" and b are joined as "a" SEP "" SEP "b" and split back
                    // into three repeating children.
                    String separatedVals = col.getAllRepeatingStrings(attr.getName(), REPEATING_SPLIT);

                    // An empty joined string, whether from no values or from one empty value,
                    // leaves the attribute element with no repeating children.
                    if (separatedVals.length() > 0) {
                        // The -1 limit keeps trailing empty values; without it, values a and ""
                        // would split back to just a.
                        String[] vals = separatedVals.split(REPEATING_SPLIT, -1);
                        for (int x = 0; x < vals.length; x++) {
                            Element xmlRepeating = xmlDocument.createElement(XML_ATTRIBUTE_REPEATING);
                            xmlRepeating.setAttribute(XML_ATTRIBUTE_VALUE, vals[x]);
                            xmlElementAttribute.appendChild(xmlRepeating);
                        }
                    }
                    xmlElement.appendChild(xmlElementAttribute);
                } else if (attr.getName().equals(DfDocbaseConstants.OBJECT_NAME)) {
                    String val = col.getString(attr.getName());
                    // Example: a d2_dictionary object named Countries gets elementid
                    // "d2_dictionary/Countries".
                    xmlElement.setAttribute(XML_ATTRIBUTE_ID, type + "/" + val);
                    xmlElementAttribute.setAttribute(XML_ATTRIBUTE_NAME, attr.getName());
                    xmlElementAttribute.setAttribute(XML_ATTRIBUTE_VALUE, val);
                    xmlElement.appendChild(xmlElementAttribute);
                } else if (attr.getName().equals("r_object_id")) {
                    String val = col.getString(attr.getName());
                    // Written as a separate element rather than an attribute element, so an
                    // importer can tell the object id apart from ordinary attributes.
                    Element xmlObjectId = xmlDocument.createElement(DfDocbaseConstants.R_OBJECT_ID);
                    xmlObjectId.setAttribute(XML_ATTRIBUTE_VALUE, val);
                    xmlElement.appendChild(xmlObjectId);
                } else {
                    String val = col.getString(attr.getName());
                    xmlElementAttribute.setAttribute(XML_ATTRIBUTE_NAME, attr.getName());
                    xmlElementAttribute.setAttribute(XML_ATTRIBUTE_VALUE, val);
                    xmlElement.appendChild(xmlElementAttribute);
                }
            }
        }

        attachObjectXml(xmlElement, col, session, xmlDocument, builder, applicationName, noAppEl, isForXmlSpecs);

        return xmlElement;
    }

    /**
     * Reloads the object by id and adds its content according to its interfaces. The checks up to
     * the preset block are independent ifs, so one object can match several of them. The taxonomy
     * block onward is an else-if chain, so raw content is read only for system objects that are
     * none of those four kinds. Any exception or missing class is logged, and the element is kept
     * without the content that failed.
     */
    private static void attachObjectXml(Element xmlElement, IDfCollection col, IDfSession session,
            Document xmlDocument, DocumentBuilder builder, String applicationName, boolean noAppEl, boolean isForXmlSpecs) {
        try {
            IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
            IDfPersistentObject object = session.getObject(objectId);


            // Runs before any other content is attached, which createRegisteredTableXml relies on
            // when it looks up the first registered_table element.
            if (isForXmlSpecs) {
                if (object instanceof ID2RegisterConfig) {
                    String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                    createRegisteredTableXml(objectName, session, xmlElement, xmlDocument, builder);
                }
            }

            // Collects the child d2_portalmenu_config objects whose parent_name equals this
            // object's name, ordered by name. Each child's export node, followed by its own XML
            // content, goes into one d2_portalmenus_config node.
            if (object instanceof ID2PortalMenusConfig ) {
                XmlNode xmlNode = new XmlNodeImpl("d2_portalmenus_config");
                String name = col.getString(DfDocbaseConstants.OBJECT_NAME);
                List<IDfPersistentObject> relatedModules =
                        getModulesByQualificationForParentObjectRelation(session,
                                "d2_portalmenu_config",
                                "d2_portalmenus_config",
                                "parent_name", name, applicationName, noAppEl, true, null);
                for (IDfPersistentObject relatedModuleObject : relatedModules) {
                    XmlNode relatedNode = ((ID2StandardMethods) relatedModuleObject).getXmlExport();
                    IDfSysObject sysObj = (IDfSysObject) relatedModuleObject;
                    // getFile copies the content to a local file named after the object; the
                    // finally block deletes it even if loading fails. A failure on one child skips
                    // the remaining children and this whole block's content.
                    File contentFile = new File(sysObj.getFile(sysObj.getObjectName()));
                    try {
                        XmlDocument xmlContentDocument = XmlUtil.loadFromFile(contentFile);

                        relatedNode.appendXmlNode(xmlContentDocument.getRootXmlNode());

                        xmlNode.appendXmlNode(relatedNode);
                    } finally {
                        contentFile.delete();
                    }
                }

                writeXmlNodeToDocument(xmlNode, XML_FORMAT, xmlElement, xmlDocument, builder);
            }

            // Same child-gathering pattern as the portal menus above, over u4_menu_config children
            // of a u4_menus_config parent.
            if (object instanceof IU4MenusConfig ) {
                String configsType = "u4_menus_config";
                String configType =  "u4_menu_config";
                String parentName = "parent_name";


                XmlNode xmlNode = new XmlNodeImpl(configsType);
                String name = col.getString(DfDocbaseConstants.OBJECT_NAME);
                List<IDfPersistentObject> relatedModules =
                        getModulesByQualificationForParentObjectRelation(session,
                                configType,
                                configsType,
                                parentName, name, applicationName, noAppEl, true, null);
                for (IDfPersistentObject relatedModuleObject : relatedModules) {
                    XmlNode relatedNode = ((ID2StandardMethods) relatedModuleObject).getXmlExport();
                    IDfSysObject sysObj = (IDfSysObject) relatedModuleObject;
                    File contentFile = new File(sysObj.getFile(sysObj.getObjectName()));
                    try {
                        XmlDocument xmlContentDocument = XmlUtil.loadFromFile(contentFile);

                        relatedNode.appendXmlNode(xmlContentDocument.getRootXmlNode());

                        xmlNode.appendXmlNode(relatedNode);
                    } finally {
                        contentFile.delete();
                    }
                }

                writeXmlNodeToDocument(xmlNode, XML_FORMAT, xmlElement, xmlDocument, builder);
            }

            if (object instanceof ID2UserPreferencesConfig) {

                String prefName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                // The object is loaded again by name to get its typed export. A null result from
                // the lookup fails here and is caught by the outer handler.
                ID2UserPreferencesConfig pref =
                        D2UserPreferencesConfig.getInstanceByName(session, prefName);
                XmlNode node = pref.getXmlExport();
                if (node != null) {
                    // Attributes on the exported root are dropped, since the object's attributes
                    // are already written as attribute elements.
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            }

            if (object instanceof ID2ExtendedCreateConfig) {

                String extendedName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                ID2ExtendedCreateConfig ecc =
                        D2ExtendedCreateConfig.getInstanceByName(session, extendedName);
                XmlNode node = ecc.getXmlExport();
                if (node != null) {
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            }

            if (object instanceof ID2PresetConfig) {

                String extendedName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                ID2PresetConfig ecc =
                        D2PresetConfig.getInstanceByName(session, extendedName);
                XmlNode node = ecc.getXmlExport();
                if (node != null) {
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            }

            if (object instanceof ID2Taxonomy) {

                String taxonomyName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                ID2Taxonomy taxonomy = D2Taxonomy.getInstanceByName(session, taxonomyName);
                XmlNode node = taxonomy.getXmlExport();
                if (node != null) {
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            } else if (object instanceof ID2Dictionary) {

                ID2Dictionary dictionary = (ID2Dictionary) session.getObject(objectId);
                XmlNode node = dictionary.getXmlExport();
                if (node != null) {
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            } else if (object instanceof ID2CreateConfig) {

                ID2CreateConfig createConfig = (ID2CreateConfig) session.getObject(objectId);
                XmlNode node = createConfig.getXmlExport();
                if (node != null) {
                    node.removeAllAttributes();
                    writeXmlNodeToDocument(node, XML_FORMAT, xmlElement, xmlDocument, builder);
                }

            } else if (object instanceof ID2cQuery || object instanceof ID2cQueryForm
                    || object instanceof ID2cQueryOpensearch || object instanceof ID2cQueryDql) {

                // Keeps only the category_readers children of the query export, with its title
                // removed; removeAllXmlNode runs after they are collected so they can be
                // re-attached.
                XmlNode queryContent = D2cQuery.getD2cQueryXmlExport((IDfSysObject) object);
                queryContent.removeAttribute("title");
                List<XmlNode> readers = queryContent.getChildNodesByName("category_readers");
                queryContent.removeAllXmlNode();
                for (XmlNode reader : readers) {
                    queryContent.appendXmlNode(reader);
                }
                writeXmlNodeToDocument(queryContent, XML_FORMAT, xmlElement, xmlDocument, builder);

            } else if (object instanceof IDfSysObject) {

                IDfSysObject sysObject = (IDfSysObject) object;

                // Objects with no content get no content element. Formats in the list below must
                // parse as well-formed XML, or the outer catch logs the parse error.
                if (sysObject.getContentSize() > 0) {
                    String format = sysObject.getContentType();
                    // xml-like formats are read from the XML cache, other formats as raw content
                    if (format.equalsIgnoreCase(XML_FORMAT) || format.equalsIgnoreCase(HTML_FORMAT)
                            || format.equalsIgnoreCase(XSL_FORMAT)
                            || format.equalsIgnoreCase(XSLFO_FORMAT)
                            || format.equalsIgnoreCase(CRTEXT_FORMAT)) {
                        XmlDocument document = D2CommonBofServicesUtil.getD2CacheManager()
                                .getXmlCache().getXmlDocument(sysObject);
                        if (document != null) {
                            writeXmlNodeToDocument(document.toString(true, 4), format, xmlElement, xmlDocument, builder);
                        }

                    } else {

                        // Reads the first content page in the object's own format and stores it as
                        // compressed, Base64-encoded bytes.
                        ContentManager contentManager = ((ISysObject) sysObject).getContentManager();
                        ContentInputStream inputStream =
                                contentManager.getStream(format, 0, null, false);

                        if (inputStream != null) {
                            writeByteContentToDocument(inputStream, format, xmlElement,
                                    xmlDocument);
                        }
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            LOG.error("{}", e);
        } catch (Exception e) {
            LOG.error("Error obtaining configuration content");
            LOG.error("{}", e);
        }
    }

    /**
     * Serializes the node with four-space indentation and hands it to the string overload.
     */
    private static Element writeXmlNodeToDocument(XmlNode nodeToWrite, String format,
            Element elementToAppendTo, Document parentDocument, DocumentBuilder builder)
                    throws SAXException, IOException {
        return writeXmlNodeToDocument(nodeToWrite.toString(true, 4), format, elementToAppendTo, parentDocument, builder);
    }

    /**
     * Strips the prolog, parses the string with the shared builder, and wraps a deep imported copy
     * in a content element marked isxmlcontent="true" with the given format. The import is needed
     * because nodes from the parsed document cannot be appended to parentDocument directly. If
     * parsing fails, nothing is appended.
     */
    private static Element writeXmlNodeToDocument(String nodeToWrite, String format,
            Element elementToAppendTo, Document parentDocument, DocumentBuilder builder)
                    throws SAXException, IOException {

        Element objectXmlContainer = parentDocument.createElement(XML_OBJECT_CONTENT_CONTAINER);

        // we remove any prolog here...
        nodeToWrite = nodeToWrite.replaceFirst(XML_HEADER_REPLACEMENT, "");

        objectXmlContainer.setAttribute(IS_XML_CONTENT, "true");
        objectXmlContainer.setAttribute(CONTENT_FORMAT, format);

        Document doc = builder
                .parse(new InputSource(new StringReader(nodeToWrite)));
        Element objectXml = doc.getDocumentElement();
        objectXmlContainer.appendChild(parentDocument.importNode(objectXml, true));

        elementToAppendTo.appendChild(objectXmlContainer);

        // Returns the element from the temporary parsed document, not the imported copy, so
        // changing it does not change the output; createRegisteredTableXml therefore finds its
        // copy by tag name.
        return objectXml;
    }

    /**
     * Parses the string and returns a deep copy owned by parentDocument but not attached anywhere,
     * so the caller has to append it.
     */
    private static Element createElementFromString(String nodeToWrite, Document parentDocument, DocumentBuilder builder) throws SAXException, IOException {

        Document doc = builder
                .parse(new InputSource(new StringReader(nodeToWrite)));

        Node objectXml = parentDocument.importNode(doc.getDocumentElement(), true);

        return (Element) objectXml;

    }

    /**
     * Like writeXmlNodeToDocument but always labels the format as xml, and returns the container
     * unattached instead of appending it.
     */
    private static Element createElementFromContentString(String nodeToWrite,
            Document parentDocument, DocumentBuilder builder)
                    throws SAXException, IOException {

        Element objectXmlContainer = parentDocument.createElement(XML_OBJECT_CONTENT_CONTAINER);

        // we remove any prolog here...
        nodeToWrite = nodeToWrite.replaceFirst(XML_HEADER_REPLACEMENT, "");

        objectXmlContainer.setAttribute(IS_XML_CONTENT, "true");
        objectXmlContainer.setAttribute(CONTENT_FORMAT, XML_FORMAT);

        Document doc = builder
                .parse(new InputSource(new StringReader(nodeToWrite)));
        Element objectXml = doc.getDocumentElement();
        objectXmlContainer.appendChild(parentDocument.importNode(objectXml, true));

        return objectXmlContainer;
    }

    /**
     * Reads the whole stream into memory and compresses it with a default Deflater, which writes
     * zlib-format data. It stores the result as Base64 text in a content element marked
     * isxmlcontent="false". A reader must Base64-decode and then inflate it. Any failure is
     * rethrown as an IOException, and no element is added.
     */
    private static void writeByteContentToDocument(InputStream contentStream, String format,
            Element elementToAppendTo, Document parentDocument) throws SAXException, IOException {
        String gzipBase64String = "";
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int read;
            while ((read = contentStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, read);
            }

            contentStream.close();

            Deflater deflater = new Deflater();
            byte[] array = outputStream.toByteArray();
            deflater.setInput(array);

            // The initial capacity only sizes the buffer; it grows if the compressed data is
            // larger.
            ByteArrayOutputStream encodeStr = new ByteArrayOutputStream(array.length);

            // finish() marks the end of input so the loop drains every compressed byte until
            // finished() turns true.
            deflater.finish();
            buffer = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                encodeStr.write(buffer, 0, count);
            }
            // end() frees the Deflater's native memory, which is not tied to garbage collection.
            deflater.end();

            encodeStr.close();

            byte[] output = encodeStr.toByteArray();
            gzipBase64String = Base64.encodeBytes(output);
        } catch (Exception e) {
            LOG.debug("Error encoding and compressing content stream " + e.getMessage());
            throw new IOException("Error encoding and compressing content stream", e);
        }

        Element objectXmlContainer = parentDocument.createElement(XML_OBJECT_CONTENT_CONTAINER);
        objectXmlContainer.setAttribute(IS_XML_CONTENT, "false");
        objectXmlContainer.setAttribute(CONTENT_FORMAT, format);

        objectXmlContainer.setTextContent(gzipBase64String);

        elementToAppendTo.appendChild(objectXmlContainer);
    }

    /**
     * Example: r_object_id and object_name are kept, while r_modify_date and i_chronicle_id are
     * dropped, so only values an import can set, plus the id, are exported.
     */
    private static boolean isIncluded(IDfAttr attr) {
        String name = attr.getName();

        if (name.equals(DfDocbaseConstants.R_OBJECT_ID)) {
            return true;
        }

        if (!name.startsWith("r_") && !name.startsWith("i_")) {
            return true;
        }

        return false;
    }

    /**
     * Builds "select <all attributes> from <type>". Example: application Finance on a type with
     * application_names adds where any "application_names" = 'Finance'. An empty application adds
     * no filter.
     */
    private static String buildQuery(String type, String application, IDfSession session)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(getAttributeNames(type, session));
        sb.append(" from ");
        sb.append(type);

        // The filter is added only when application_names is in the select list, because DQL
        // rejects an unknown attribute. On this path the application must not be null.
        if (sb.toString().contains("application_names")) {
            // NONE or "Elements without application", in any case, selects objects with no
            // non-empty, non-null application_names value.
            if (application.equalsIgnoreCase("NONE")
                    || application.equalsIgnoreCase("Elements without application")) {
                sb.append(
                        " where not any \"application_names\" != '' and not any \"application_names\" is not nullstring");
            } else if (!application.isEmpty()) {
                sb.append(" where any \"application_names\" = '");
                sb.append(StringUtil.escapeQuote(application));
                sb.append("'");
            }
        }

        LOG.debug(sb.toString());

        return sb.toString();
    }

    /**
     * Lists the type's attribute names from dm_type, sorted, each in double quotes, and appends
     * r_object_id. Example: a_status and object_name give "a_status", "object_name",
     * "r_object_id". If the query fails, it logs the error and returns an empty string.
     */
    private static String getAttributeNames(String type, IDfSession session) {
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        String attrNames = "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select \"attr_name\" from dm_type where \"name\" = '");
            sb.append(StringUtil.escapeQuote(type));
            sb.append("' order by 1");
            query.setDQL(sb.toString());

            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (col.next()) {
                String attrName = "\"" + col.getString("attr_name") + "\"";
                attrNames = attrNames.concat(", ").concat(attrName);
            }
            // Each name was prefixed with ", ", so removing the first one leaves a clean
            // comma-separated list.
            attrNames = attrNames.replaceFirst(", ", "");

        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            if (col != null) {
                try {
                    col.close();
                } catch (DfException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        if (!attrNames.isEmpty()) {
            attrNames = attrNames.concat(", \"r_object_id\"");
        }

        return attrNames;
    }

    /**
     * Loads the objects whose ids the query below returns. A load failure stops there, and the
     * objects loaded so far are returned.
     */
    private static List<IDfPersistentObject> getModulesByQualificationForParentObjectRelation(IDfSession session,
            String moduleType, String parentModuleType, String parentNameAttribute, String parentName,
            String applicationName, boolean addEmpty, boolean orderByObjectName, String moduleName)
                    throws DfException, IOException {
        List<IDfPersistentObject> result = new ArrayList<>();
        List<IDfId> listIds = getModulesIdsByQualificationForParentObjectRelation(session, moduleType,
                parentModuleType, parentNameAttribute, parentName, applicationName, addEmpty, orderByObjectName,
                moduleName);
        try {
            for (IDfId moduleId : listIds) {
                result.add(session.getObject(moduleId));
            }
        } catch (DfException de) {
            LOG.warn("Cannot get related modules :{}", de.getMessage());
        }
        return result;
    }

    /**
     * With a parentName, it selects modules whose parent attribute equals that name, and the
     * application is ignored. Example: parent MainMenus gives where parent_name='MainMenus'.
     * Without one, it selects modules whose parent is any object of parentModuleType in the
     * application; with addEmpty, parents with no application count too. Only the values are
     * quote-escaped, while the type and attribute names are inserted as given.
     */
    private static List<IDfId> getModulesIdsByQualificationForParentObjectRelation(IDfSession session,
            String moduleType, String parentModuleType, String parentNameAttribut, String parentName,
            String applicationName, boolean addEmpty, boolean orderByObjectName, String moduleName)
                    throws DfException, IOException {
        List<IDfId> result = new ArrayList<>();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            StringBuffer dql = new StringBuffer();
            if (parentName != null && parentName.length() > 0) {
                dql.append("select r_object_id, object_name, r_object_type, ");
                dql.append(parentNameAttribut);
                dql.append(" from ");
                dql.append(moduleType);
                dql.append(" where ");
                dql.append(parentNameAttribut);
                dql.append("='" + StringUtil.escapeQuote(parentName) + "'");
                if (moduleName != null && moduleName.length() > 0) {
                    dql.append(" and object_name='" + StringUtil.escapeQuote(moduleName) + "'");
                }
            } else {
                dql.append("select r_object_id, object_name, r_object_type, ");
                dql.append(parentNameAttribut);
                dql.append(" from ");
                dql.append(moduleType);
                dql.append(" where ");
                if (moduleName != null && moduleName.length() > 0) {
                    dql.append("object_name='" + StringUtil.escapeQuote(moduleName) + "' and ");
                }
                dql.append(parentNameAttribut);
                dql.append(" in (select object_name from ");
                dql.append(parentModuleType);
                if (applicationName != null && applicationName.length() != 0) {
                    dql.append(" where any application_names = '");
                    dql.append(StringUtil.escapeQuote(applicationName));
                    dql.append("'");
                    // also keep parents that have no application at all
                    if (addEmpty) {
                        dql.append(" or r_object_id not in (select r_object_id from ");
                        dql.append(parentModuleType);
                        dql.append(" where any application_names is not nullstring");
                        dql.append(" and any application_names is not null)");
                    }
                }
                dql.append(")");
            }
            if (orderByObjectName) {
                dql.append(" order by object_name");
            }

            query.setDQL(dql.toString());
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                result.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
            }
        } catch (DfException de) {
            LOG.warn("Cannot get related modules :{}", de.getMessage());
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return result;
    }

    /**
     * Picks a month-first date pattern for English sessions and day-first otherwise. It appends an
     * empty registered_table content element, then fills it with one row element per row of the
     * registered table named objectName. Each column becomes an attribute, with time values
     * formatted. Errors are logged and rows added so far stay. The returned XmlNode stays empty;
     * the rows exist only in xmlElement.
     */
    private static XmlNode createRegisteredTableXml(String objectName, IDfSession session,
            Element xmlElement, Document xmlDocument, DocumentBuilder builder) throws DfException {
        Locale locale = DfSessionUtil.getLocale(session);
        String language = locale.getLanguage();
        String format = (language.equals(Locale.ENGLISH.getLanguage())) ? "MM/dd/yyyy HH:mm:ss"
                : "dd/MM/yyyy HH:mm:ss";

        XmlNode result = new XmlNodeImpl(REGISTERED_TABLE);
        IDfCollection col = null;
        try {
            // Written before the query runs, so an empty registered_table appears even if the
            // table cannot be read.
            writeXmlNodeToDocument(result, XML_FORMAT, xmlElement, xmlDocument, builder);

            NodeList nodeList = xmlElement.getElementsByTagName(REGISTERED_TABLE);

            // The first registered_table under xmlElement is the one just written, because
            // attachObjectXml calls this method before adding any other content.
            Element parent = (Element) nodeList.item(0);

            IDfQuery query = new DfQuery();
            StringBuffer dql = new StringBuffer(64);
            dql.append("select * from dm_dbo.");
            dql.append(objectName);
            dql.append(" order by 1 ");

            query.setDQL(dql.toString());

            col = query.execute(session, IDfQuery.DF_READ_QUERY);

            int attrCount = col.getAttrCount();

            if (attrCount > 0) {
                while (col.next()) {
                    Element row = xmlDocument.createElement(ROW);
                    for (int i = 0; i < attrCount; i++) {
                        // Time columns are formatted with the session locale's pattern; every
                        // other type is written through asString.
                        if (col.getValueAt(i).getDataType() == IDfType.DF_TIME) {
                            IDfTime time = col.getValueAt(i).asTime();
                            row.setAttribute(col.getAttr(i).getName(), DfUtilEx.getDateString(time, format, locale));
                        } else {
                            row.setAttribute(col.getAttr(i).getName(), col.getValueAt(i).asString());
                        }
                    }
                    parent.appendChild(row);
                }
            }

        } catch (Exception e) {
            LOG.error("{}", e);
        } finally {
            if (col != null) {
                try {
                    col.close();
                } catch (Exception e) {
                    LOG.error("{}", e);
                }
            }
        }
        return result;
    }

}
