/*
 * Builds a map of BusinessRule objects, keyed by control id, from a property-dialog XML
 * configuration, taking values from a Documentum persistent object or from its type defaults.
 * Callers construct it with a session and dialog node, may call checkImmutable and setObject, then
 * call getBusinessRules. That method clones the dialog, walks it with initValues, then adds string
 * length limits with initMaxLengthRules. initValues rewrites grids into header and content rows,
 * pushes fieldset and tab conditions down, and hands assisted controls to initAssistance, which
 * resolves register, dictionary, DQL and taxonomy sources. Rules live in one map per instance; the
 * taxonomy caches are static and shared.
 */
package com.emc.d2.api.validation;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOptionEx;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.dictionary.D2DictionaryInfoIterator;
import com.emc.d2.api.config.dictionary.D2DictionaryInfoMap;
import com.emc.d2.api.config.dictionary.D2DictionaryInfoValue;
import com.emc.d2.api.config.taxonomy.D2TaxonomyCache;
import com.emc.d2.api.config.taxonomy.KeyTaxonomy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * Holds per-instance state: the session, the dialog, the object and the rule map. Once
 * getBusinessRules has filled the map, later calls return it until a refresh is requested. Reusing
 * one instance for a different object therefore needs getBusinessRules(true).
 */
public class PropertyParser {
    private static final Logger LOG = C6Logger.getAPILogger(PropertyParser.class.getName());
    //properties
    public static final String ATTR_ID = "id";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_REQUIRED = "required";
    public static final String ATTR_READONLY = "readonly";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_DISPLAY_TIME = "display_time";
    public static final String ATTR_NO_EMPTY_CELL = "no_empty_cell";
    public static final String ATTR_CELL_WIDTH = "cell_width";
    public static final String ATTR_REPEATING = "repeating";
    public static final String ATTR_DEPENDENCIES = "dependencies";
    public static final String ATTR_MAXLENGTH = "maxlength";
    //assistance
    public static final String ATTR_ASSISTANCE_TYPE = "assistance_type"; //assistance_type (dql,dictionary,register,taxonomy)
    //-> DQL
    public static final String ASSISTANCE_DQL = "dql"; //default value
    public static final String ATTR_ASSISTANCE_DQL = "assistance_dql"; //dql, also generated from dictionary or register
    public static final String ATTR_DQL_NAME = "name";
    public static final String ATTR_DQL_LABEL = "label";
    /**
     * Captures the dotted word that follows whitespace or a comma and comes before "as name".
     * DOTALL lets the query span several lines. For "select r_object_id as name, object_name as
     * label from t", group 1 is "r_object_id".
     */
    public static final Pattern REGEX_ATTR_DQL_NAME = Pattern.compile(".*[\\s,]([\\w\\.]+)\\s+as\\s+name.*", Pattern.DOTALL);
    //-> Dictionary
    public static final String ASSISTANCE_DICTIONARY = "dictionary"; // and also for taxonomy
    public static final String ATTR_ASSISTANCE_DICTIONARY = "assistance_dictionary"; //assistance_dictionary cache identifier
    public static final String ATTR_ASSISTANCE_DICTIONARY_ALIAS = "assistance_dictionary_alias"; //assistance_dictionary_alias alias to query in dictionary
    public static final String ATTR_ASSISTANCE_DICTIONARY_LOCALE = "assistance_dictionary_locale"; //assistance_dictionary_locale locale to query in dictionary (auto = session locale or static value)
    //-> Taxonomy
    public static final String ASSISTANCE_TAXONOMY = "taxonomy";
    public static final String ATTR_ASSISTANCE_TAXONOMY = "assistance_taxonomy"; //assistance_taxonomy = cache id
    public static final String ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE = "assistance_taxo_attrib_before"; //assistance_taxo_attrib_before = attribute before
    public static final String ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER = "assistance_taxo_attrib_after"; //assistance_taxo_attrib_after = attribute after
    //-> Register
    public static final String ASSISTANCE_REGISTER = "register";
    public static final String ATTR_ASSISTANCE_REGISTER = "assistance_register"; //assistance_register = table name
    public static final String ATTR_ASSISTANCE_REGISTER_KEY = "assistance_register_key"; //assistance_register_key = table key
    public static final String ATTR_ASSISTANCE_REGISTER_LABEL = "assistance_register_label"; //assistance_register_label = value to display
    public static final String ATTR_ASSISTANCE_REGISTER_WHERE = "assistance_register_where";
    public static final String ATTR_ASYNCHRONOUS = "asynchronous";
    //conditions
    public static final String ATTR_CONDITION_VISIBLE = "condition_visible"; //filter for visible
    public static final String ATTR_CONDITION_ENABLED = "condition_enabled"; // filter for enabled
    //filter for visible and mode
    //<properties condition_visible_create="" condition_enabled_create=""/>
    public static final String ATTR_CONDITION_VISIBLE_PREFIX = "condition_visible_"; //filter for visible (create, edit, import)
    public static final String ATTR_CONDITION_ENABLED_PREFIX = "condition_enabled_"; // filter for enabled for mode (create, edit, import)
    //advanced
    public static final String ATTR_CONDITION_ENABLED_ADVANCED = "advancedView_enabled";
    public static final String ATTR_CONDITION_VISIBLE_ADVANCED = "advancedView_visible";

    //private
    private static final String GET_VALUE = "getValue(";
    /**
     * Control names ending with this suffix mark the rule as editable. isEditable checks the node
     * name, or for a grid column the control name kept in its type attribute.
     */
    private static final String SUFFIX_EDITABLE = "-editable";
    /**
     * Offset from the start of a "getValue(" match to the first character of the attribute name.
     * getAttributesInCondition uses it to cut out the name.
     */
    private static final int GET_VALUE_LENGTH = GET_VALUE.length();
    //static
    public static final String NODE_FIELDSET = "fieldset";
    public static final String NODE_COLUMNS = "columns";
    public static final String NODE_TAB = "tab";
    public static final String NODE_CELL = "cell";
    public static final String NODE_CONTENT = "content";
    public static final String NODE_HEADER = "header";
    public static final String NODE_ROW = "row";
    public static final String NODE_GRID = "grid";
    public static final String NODE_COL = "col";
    
    /**
     * Controls whose values are shown as options. For these, initValues stores the object's value
     * as a joined value attribute or as selected option nodes instead of a plain value attribute.
     */
    private static final Set<String> CONTROL_WITH_OPTION_VALUE = new HashSet<String>();
    static{
        CONTROL_WITH_OPTION_VALUE.add("combo");
        CONTROL_WITH_OPTION_VALUE.add("combo-std");
        CONTROL_WITH_OPTION_VALUE.add("combo-editable");
        CONTROL_WITH_OPTION_VALUE.add("list");
        CONTROL_WITH_OPTION_VALUE.add("list-editable");
        CONTROL_WITH_OPTION_VALUE.add("list-radio");
        CONTROL_WITH_OPTION_VALUE.add("list-checkbox");
    }
    
    /**
     * Placeholder name used by $value(filter). initAssistance leaves it out of the dependency
     * list, and asynchronous register queries use it in their where clause.
     */
    public static final String ATTR_NAME_FILTER = "filter";
    //mode
    public static final String MODE_CREATE = "create";
    public static final String MODE_EDIT = "edit";
    public static final String MODE_IMPORT = "import";
    //bean behaviour for condition
    private static final List<String> operators;
    /**
     * "&&" is listed before "&" and "||" before "|", so a double operand is reported when present.
     * A lone "&" or "|" is found only after the double form fails.
     */
    private static final List<String> operands;
    /**
     * Attribute names that the grid branch of initValues copies from each grid child onto its
     * header column. Both event handlers and condition attributes are carried along.
     */
    private static final List<String> events;
    static{
        operators=new ArrayList<String>();
        operators.add("equals");
        operators.add("notEquals");
        operators.add("beginWith");
        operators.add("endWith");
        operators.add("contains");
        operators.add("notContains");
        operators.add("isGreaterThan");
        operators.add("isGreaterOrEqualsThan");
        operators.add("isLessThan");
        operators.add("isLessOrEqualsThan");
        //
        operands=new ArrayList<String>();
        operands.add("&&");
        operands.add("&");
        operands.add("||");
        operands.add("|");
        //
        events=new ArrayList<String>();
        events.add("onclick");
        events.add("onfocus");
        events.add("onmousewheel");
        events.add("onblur");
        events.add("onkeypress");
        events.add("onkeydown");
        events.add("onkeyup");
        events.add("onclick");
        events.add("onbuttonclick");
        events.add("condition_enabled_create");
        events.add("condition_enabled_edit");
        events.add("condition_enabled_import");
        events.add("condition_enabled");
        events.add("reinit_enabled");
        events.add("condition_visible_create");
        events.add("condition_visible_edit");
        events.add("condition_visible_import");
        events.add("condition_visible");
        events.add("reinit_visible");
        events.add("reserved_space");
        events.add("reinit_attributes");
    }
    //taxonomy
    private static Map<String, XmlNode> s_xmlTaxonomies = Collections.synchronizedMap(new HashMap<String, XmlNode>());
    /**
     * Shared set of KeyTaxonomy strings that refreshCache also purges for a config name. Its
     * iteration goes through a copy there, so removal does not disturb the loop.
     */
    private static Set<String> s_updateMatrixLabels = Collections.synchronizedSet(new HashSet<String>());

    private final IDfSession m_session;
    private String m_objectType;
    /**
     * Type of the last non-null object passed to setObject. setObject(null) keeps the previous
     * type, so initValues and initAssistance can still fall back to that type's default values
     * when no object is set.
     */
    private IDfType m_type;
    /**
     * When null, values come from m_type defaults. When set, values are read from its attributes,
     * and DQL assistance receives the object itself as its attribute source.
     */
    private IDfPersistentObject m_persistentObject;
    private final XmlNode m_configDialog;
    private final Locale m_locale;
    /**
     * When true and the object is an immutable sysobject, every attribute without ignore_immutable
     * in its type description gets a read_only rule and a readonly attribute on its node.
     */
    private boolean m_checkImmutable = false;
    private final Map<String, BusinessRule> m_businessRules;//key = controlId, value = businessRule

    /**
     * Stays "edit" unless the three-argument constructor receives a non-null mode.
     */
    private String m_mode = MODE_EDIT;

    public PropertyParser(IDfSession session, XmlNode configDialog) throws DfException {
        m_session = session;
        // Session locale, used to format DF_TIME values and to resolve the "auto" dictionary
        // locale in getAliasLocale.
        m_locale = DfSessionUtil.getLocale(session);
        m_configDialog = configDialog;
        m_businessRules = new HashMap<String, BusinessRule>();
    }

    public PropertyParser(IDfSession session, XmlNode configDialog, String mode)
        throws DfException {
        this(session, configDialog);
        if (mode != null) {
            m_mode = mode;
        }
    }

    private IDfSession getSession() throws DfException {
        return m_session;
    }

    public void checkImmutable(boolean checkImmutable) {
        m_checkImmutable = checkImmutable;
    }

    /**
     * Sets the object whose attributes supply values. It must be called before getBusinessRules
     * for those values, and for the immutable checks, to take effect.
     */
    public void setObject(IDfPersistentObject persistentObject) throws DfException {
        m_persistentObject = persistentObject;
        if (persistentObject != null) {
            m_type = persistentObject.getType();
        }
    }

    /**
     * Get-or-create lookup. Calling it for an attribute name puts an empty rule in the map even
     * when no rule is ever added, so every visited control with an id appears in the result. It
     * returns null only for a null name.
     */
    private BusinessRule getBusinessRule(String attrName) {
        BusinessRule bRule = null;
        if (attrName == null) {
            return null;
        }
        if (m_businessRules.containsKey(attrName)) {
            bRule = m_businessRules.get(attrName);
        } else {
            bRule = new BusinessRule();
            bRule.setName(attrName);
            m_businessRules.put(attrName, bRule);
        }
        return bRule;
    }

    private BusinessRule addBusinessRule(String attrName, String rule) {
        return addBusinessRule(attrName, null, rule);
    }

    /**
     * Appends the rule name to an existing entry, or creates a new BusinessRule holding the rule
     * and value. Callers use the returned rule to set further properties. A null attribute name
     * yields null and nothing is stored.
     */
    private BusinessRule addBusinessRule(String attrName, String value, String rule) {
        BusinessRule bRule = null;
        if (attrName == null) {
            return null;
        }
        if (m_businessRules.containsKey(attrName)) {
            bRule = m_businessRules.get(attrName);
            bRule.addRule(rule);
            if (value != null && bRule.getValue() != null) {
                bRule.setValue(value);
            }
        } else {
            bRule = new BusinessRule(rule, value);
            bRule.setName(attrName);
            m_businessRules.put(attrName, bRule);
        }
        return bRule;
    }

    public Map getBusinessRules() throws DfException {
        return getBusinessRules(false);
    }

    /**
     * Returns the cached map when refresh is false and the map is not empty. An empty result is
     * therefore rebuilt on every call. refresh=true clears the map and rebuilds it from the dialog
     * configuration.
     */
    public Map getBusinessRules(boolean refresh) throws DfException {
        if (m_businessRules != null && refresh) {
            m_businessRules.clear();
        } else if (m_businessRules != null && (!refresh) && (!m_businessRules.isEmpty())) {
            return m_businessRules;
        }

        // initValues edits the node it walks, adding attributes and option children and replacing
        // grid children. It receives the clone from getClone rather than m_configDialog itself.
        XmlNode result = m_configDialog.getClone();
        //clear cache if custom property
        refreshCache(m_configDialog.getStringAttribute("d2_property_config"));
        StopWatch stopWatchValues = new StopWatch(true);
        initValues(null, result);
        LOG.debug("initValues={}", stopWatchValues);
        StopWatch stopWatchMaxLength = new StopWatch(true);
        // Runs after initValues, so it walks the rewritten tree. Grid columns are reached through
        // their header col nodes, which carry the id, while content cells have none and are
        // skipped.
        initMaxLengthRules(result);
        LOG.debug("initMaxLength={}", stopWatchMaxLength);
        return m_businessRules;
    }

    /**
     * Handles three kinds of node. A grid is rebuilt once into header columns and content rows. An
     * "o" option node is marked selected from its parent's value. Any other node gets its flags,
     * conditions, assistance and value, and then its children are visited recursively.
     */
    private void initValues(XmlNode xmlParentNode, XmlNode xmlNode) throws DfException {
        String nodeName = xmlNode.getName();
        BusinessRule bRule = null;
        if (nodeName != null && nodeName.equals(NODE_GRID)) {
            // A grid that already has a header is left as it is. This prevents a second conversion
            // when the same tree is walked again.
            if (xmlNode.getFirstXmlNode(NODE_HEADER) == null) {
                XmlNode xmlHeader = new XmlNodeImpl(NODE_HEADER);
                XmlNode xmlContent = new XmlNodeImpl(NODE_CONTENT);
                if (xmlNode.hasChildNodes()) {
                    List childXmlNodes = xmlNode.getChildNodes();
                    int attrCount = childXmlNodes.size();
                    // All column ids are collected before the main loop so that a noEmptyCell rule
                    // can list every column of the row as its dependency.
                    List<String> depAttrsName = new ArrayList<String>();
                    for (int i = 0; i < attrCount; i++) {
                        XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                        String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                        depAttrsName.add(attrName);
                    }
                    for (int i = 0; i < attrCount; i++) {
                        IDfTypedObject attrDesc = null;
                        XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                        String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                        // The readonly flag is put on the grid node itself, since the column nodes
                        // are only being built here. The read_only rule is still recorded per
                        // column attribute.
                        if (m_checkImmutable && m_persistentObject instanceof IDfSysObject) {
                            IDfSysObject sysObject = (IDfSysObject) m_persistentObject;
                            if (sysObject.isImmutable() && m_persistentObject.hasAttr(attrName)) {
                                attrDesc = getSession().getTypeDescription(sysObject.getTypeName(), attrName, null, null);
                                if (!attrDesc.getBoolean("ignore_immutable")) {
                                    xmlNode.setAttribute(ATTR_READONLY, true);
                                    bRule = addBusinessRule(attrName, "read_only");
                                }
                            }
                        }
                        // One header col per child. The col keeps the original control name in its
                        // type attribute, which isEditable reads later, and its cell width
                        // defaults to "100".
                        XmlNode xmlCol = xmlHeader.appendChildNode(NODE_COL);
                        xmlCol.setAttribute(ATTR_ID, attrName);
                        xmlCol.setAttribute(ATTR_TYPE, childXmlNode.getName());
                        xmlCol.setAttribute(ATTR_CELL_WIDTH, childXmlNode.getStringAttribute(ATTR_CELL_WIDTH, "100"));
                        if (childXmlNode.getBooleanAttribute(ATTR_REQUIRED, false)) {
                            xmlCol.setAttribute(ATTR_REQUIRED, true);
                            bRule = addBusinessRule(attrName, "required");
                        }
                        if (childXmlNode.getBooleanAttribute(ATTR_NO_EMPTY_CELL, false)) {
                            xmlCol.setAttribute(ATTR_NO_EMPTY_CELL, true);
                            bRule = addBusinessRule(attrName, "noEmptyCell");
                            // Each rule gets its own copy of the column list, so a later change to
                            // one rule's dependencies does not affect the others.
                            bRule.setRowDependency(new ArrayList<String>(depAttrsName));
                        }
                        //get event declared in XML
                        for (int e = 0; e < events.size(); e++) {
                            String eventName = events.get(e);
                            if (childXmlNode.hasAttribute(eventName)) {
                                xmlCol.setAttribute(eventName, childXmlNode.getAttribute(eventName));
                            }
                        }
                        //copy assistance, or options if there is no assistance
                        String assistanceType = childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TYPE);
                        // Without assistance, the child's static option nodes are moved onto the
                        // header column so that it carries the choice list.
                        if (assistanceType == null || assistanceType.length() == 0) {
                            if (childXmlNode.hasChildNodes()) {
                                List xmlChildNodesOption = childXmlNode.getChildNodesByName("option");
                                for (int j = 0; j < xmlChildNodesOption.size(); j++) {
                                    xmlCol.appendXmlNode((XmlNode) xmlChildNodesOption.get(j));
                                }
                            }
                        } else {
                            xmlCol.setAttribute(ATTR_ASSISTANCE_TYPE, assistanceType);
                            if (childXmlNode.hasAttribute(ATTR_ASYNCHRONOUS)) {
                                xmlCol.setAttribute(ATTR_ASYNCHRONOUS, childXmlNode.getStringAttribute(ATTR_ASYNCHRONOUS));
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_DQL)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_DQL, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_DQL));
                                bRule = addBusinessRule(attrName, ASSISTANCE_DQL);
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_DICTIONARY)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_DICTIONARY, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY));
                                // When a taxonomy is also declared, the taxonomy rule covers the
                                // dictionary, so no separate dictionary rule is created.
                                if (!childXmlNode.hasAttribute(ATTR_ASSISTANCE_TAXONOMY)) { //dico not created if taxonomy
                                    bRule = addBusinessRule(attrName, ASSISTANCE_DICTIONARY);
                                }
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS));
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE));
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_TAXONOMY)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_TAXONOMY, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXONOMY));
                                bRule = addBusinessRule(attrName, ASSISTANCE_TAXONOMY);
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE));
                                if (bRule != null) {
                                    bRule.setTaxonomyBefore(childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE));
                                }
                            }
                            if (childXmlNode.hasAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER)) {
                                xmlCol.setAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER, childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER));
                                if (bRule != null) {
                                    bRule.setTaxonomyAfter(childXmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER));
                                }
                            }
                            // The grid node is passed along so that initAssistance can tell
                            // whether a DQL dependency is another column of this grid and should
                            // be read per row.
                            initAssistance(xmlCol, xmlNode);
                        }
                    }
                    if (m_persistentObject == null) {
                        int maxValueCount = 0;
                        boolean isUnavailableValue = false;
                        for (int i = 0; i < attrCount; i++) {
                            Object values = null;
                            if (values != null && values.equals("#####")) {
                                isUnavailableValue = true;
                                break;
                            }
                            if (values != null && values instanceof List) {
                                int size = ((List) values).size();
                                if (bRule != null && bRule.getValue() == null && size != 0) {
                                    bRule.setValue(ArrayUtil.join((List) values, "\u00AC"));
                                }
                                maxValueCount = Math.max(maxValueCount, size);
                            }
                        }
                        if (isUnavailableValue) {
                            XmlNode xmlRow = xmlContent.appendChildNode(NODE_ROW);
                            for (int i = 0; i < attrCount; i++) {
                                XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                                String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                                XmlNode xmlCell = xmlRow.appendChildNode(NODE_CELL);
                                xmlCell.setAttribute(ATTR_VALUE, "#####");
                                bRule = getBusinessRule(attrName);
                                if (bRule != null && bRule.getValue() == null) {
                                    bRule.setValue("#####");
                                }
                                XmlNode xmlCol = xmlHeader.getFirstXmlNodeByAttribute("id", attrName);
                                if (xmlCol != null) {
                                    XmlNode xmlOption = xmlCol.getFirstXmlNodeByAttribute(ATTR_VALUE, "#####");
                                    if (xmlOption == null) {
                                        xmlCol.appendXmlNode(new XmlOptionEx("#####", "#####", true));
                                    }
                                }
                            }
                        } else {
                            for (int v = 0; v < maxValueCount; v++) {
                                XmlNode xmlRow = xmlContent.appendChildNode(NODE_ROW);
                                for (int i = 0; i < attrCount; i++) {
                                    XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                                    String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                                    XmlNode xmlCell = xmlRow.appendChildNode(NODE_CELL);
                                    String value = "";
                                    xmlCell.setAttribute(ATTR_VALUE, value);
                                    bRule = getBusinessRule(attrName);
                                    if (bRule != null && bRule.getValue() == null) {
                                        bRule.setValue(value);
                                    }
                                }
                            }
                        }
                    } else {
                        // The number of rows equals the largest value count among the columns. For
                        // example, if a has 3 values and b has 1, three rows are built and b's
                        // cells in rows 2 and 3 hold "". Repeating attributes store their values
                        // joined with U+00AC in the rule, and single ones store their string form.
                        int maxValueCount = 0;
                        for (int i = 0; i < attrCount; i++) {
                            XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                            String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                            int valueCount = m_persistentObject.getValueCount(attrName);
                            if (DfTypeUtil.isAttrRepeating(m_persistentObject, attrName)) {
                                bRule = getBusinessRule(attrName);
                                if (bRule != null && bRule.getValue() == null) {
                                    // A repeating attribute with no values leaves the rule value
                                    // unset here. The row loop below then gives it the first
                                    // cell's value, or leaves it unset if no row is built.
                                    if (valueCount != 0) {
                                        bRule.setValue(m_persistentObject.getAllRepeatingStrings(attrName, "\u00AC"));
                                    }
                                }
                            } else {
                                bRule = getBusinessRule(attrName);
                                if (bRule != null && bRule.getValue() == null) {
                                    bRule.setValue(m_persistentObject.getValue(attrName).asString());
                                }
                            }
                            maxValueCount = Math.max(maxValueCount, valueCount);
                        }
                        for (int v = 0; v < maxValueCount; v++) {
                            XmlNode xmlRow = xmlContent.appendChildNode(NODE_ROW);
                            for (int i = 0; i < attrCount; i++) {
                                XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
                                String attrName = childXmlNode.getStringAttribute(ATTR_ID);
                                String value = null;
                                XmlNode xmlCell = xmlRow.appendChildNode(NODE_CELL);
                                if (v < m_persistentObject.getValueCount(attrName)) {
                                    // DF_TIME cells are formatted in the session locale. The rule
                                    // is tagged "date" and given the same locale so that the text
                                    // can be read back.
                                    if (m_persistentObject.getAttrDataType(attrName) == IDfValue.DF_TIME) {
                                        IDfTime time = m_persistentObject.getRepeatingTime(attrName, v);
                                        value = DfUtilEx.getLocalizedDfTime(time, false, m_locale);
                                        bRule = addBusinessRule(attrName, "date");
                                        if (bRule != null) {
                                            bRule.setLocale(m_locale);
                                        }
                                    } else {
                                        value =  m_persistentObject.getRepeatingString(attrName, v);
                                    }
                                } else {
                                    value = "";
                                }
                                xmlCell.setAttribute(ATTR_VALUE, value);
                                bRule = getBusinessRule(attrName);
                                if (bRule != null && bRule.getValue() == null) {
                                    bRule.setValue(value);
                                }
                            }
                        }
                    }
                }
                //replace the grid children by header and content (rows x properties)
                xmlNode.removeAllXmlNode();
                xmlNode.appendXmlNode(xmlHeader);
                xmlNode.appendXmlNode(xmlContent);
            }
        } else if (nodeName != null && nodeName.equals("o")) { //list of node multi-value
            // Option values come from the parent control's value attribute, split on U+00AC. For
            // example, a parent value "A¬B" marks the option with v="B" as selected (s=true). The
            // whole parent value is also copied into the parent's rule.
            String nodeValue = xmlParentNode.getStringAttribute(ATTR_VALUE); //replace by attribute value from parent
            if (nodeValue != null && nodeValue.length() != 0) {
                List nodeValues = StringUtil.split(nodeValue, "\u00AC");
                String optionValue = xmlNode.getStringAttribute("v");
                if (nodeValues.indexOf(optionValue) != -1) {
                    xmlNode.setAttribute("s", true);
                }
                //report businessRule
                String attrName = xmlParentNode.getStringAttribute(ATTR_ID);
                bRule = getBusinessRule(attrName);
                if (bRule != null) {
                    bRule.setValue(nodeValue);
                }
            }
        } else {
            String attrName = xmlNode.getStringAttribute(ATTR_ID);
            // Conditions are pushed down before this node's children are visited at the end of the
            // method. The children then see the inherited flags and conditions when their own
            // rules are built.
            if (nodeName != null && (nodeName.equals(NODE_FIELDSET) || nodeName.equals(NODE_TAB))) { //recursive condition
                boolean isEnabled = xmlNode.getBooleanAttribute(ATTR_CONDITION_ENABLED_PREFIX + m_mode, true);
                boolean isVisible = xmlNode.getBooleanAttribute(ATTR_CONDITION_VISIBLE_PREFIX + m_mode, true);
                //advanced
                boolean isAdvancedViewVisible = xmlNode.getBooleanAttribute(ATTR_CONDITION_VISIBLE_ADVANCED, false);
                String conditionVisible = null;
                // When advancedView_visible is true, condition_visible is ignored and not
                // propagated. advancedView_enabled does the same below for condition_enabled.
                if (!isAdvancedViewVisible) {
                    conditionVisible = xmlNode.getStringAttribute(ATTR_CONDITION_VISIBLE);
                }
                //advanced
                boolean isAdvancedViewEnabled = xmlNode.getBooleanAttribute(ATTR_CONDITION_ENABLED_ADVANCED, false);
                String conditionEnabled = null;
                if (!isAdvancedViewEnabled) {
                    conditionEnabled = xmlNode.getStringAttribute(ATTR_CONDITION_ENABLED);
                }
                // Propagation is skipped when the container is enabled and visible and has no
                // conditions, since there is nothing to pass on.
                if (!(isEnabled && isVisible && conditionEnabled == null && conditionVisible == null)) {
                    if (xmlNode.hasChildNodes()) {
                        initRecursiveCondition(xmlNode, isEnabled, isVisible, conditionEnabled, conditionVisible);
                    }
                }
            }
            if (m_checkImmutable && m_persistentObject != null && attrName != null && m_persistentObject instanceof IDfSysObject) {
                IDfSysObject sysObject = (IDfSysObject) m_persistentObject;
                if (sysObject.isImmutable() && m_persistentObject.hasAttr(attrName)) {
                    IDfTypedObject attrDesc = getSession().
                        getTypeDescription(sysObject.getTypeName(), attrName, null, null);
                    if (!attrDesc.getBoolean("ignore_immutable")) {
                        xmlNode.setAttribute(ATTR_READONLY, true);
                        bRule = addBusinessRule(attrName, "read_only");
                    }
                }
            }
            boolean isRequired = xmlNode.getBooleanAttribute(ATTR_REQUIRED, false);
            // A control without an id gets no rules. Every rule below requires attrName to be
            // non-null.
            if (isRequired && attrName != null) {
                addBusinessRule(attrName, "required");
            }
            // Visibility defaults to true, so a "visible" rule is created here only when
            // condition_visible_<mode> is explicitly false.
            boolean isVisible = xmlNode.getBooleanAttribute(ATTR_CONDITION_VISIBLE_PREFIX + m_mode, true);
            if (!isVisible && attrName != null) {
                bRule = addBusinessRule(attrName, "visible");
                if (bRule != null) {
                    bRule.setVisible(isVisible);
                }
            }
            //advanced view disables the visible condition
            boolean isAdvancedViewVisible = xmlNode.getBooleanAttribute(ATTR_CONDITION_VISIBLE_ADVANCED, false);
            if (!isAdvancedViewVisible) {
                String conditionVisible = xmlNode.getStringAttribute(ATTR_CONDITION_VISIBLE);
                if (conditionVisible != null && conditionVisible.length() != 0 && attrName != null) {
                    bRule = addBusinessRule(attrName, "visible");
                    if (bRule != null) {
                        // The condition text is parsed by initCondition into one ConditionBean per
                        // getValue(...) test.
                        bRule.setConditionVisible(initCondition(conditionVisible));
                    }
                }
            }
            boolean isEnabled = xmlNode.getBooleanAttribute(ATTR_CONDITION_ENABLED_PREFIX + m_mode, true);
            if (!isEnabled && attrName != null) {
                bRule = addBusinessRule(attrName, "enabled");
                if (bRule != null) {
                    bRule.setEnabled(isEnabled);
                }
            }
            //advanced view disables the enabled condition
            boolean isAdvancedViewEnabled = xmlNode.getBooleanAttribute(ATTR_CONDITION_ENABLED_ADVANCED, false);
            if (!isAdvancedViewEnabled) {
                String conditionEnabled = xmlNode.getStringAttribute(ATTR_CONDITION_ENABLED);
                if (conditionEnabled != null && conditionEnabled.length() != 0 && attrName != null) {
                    bRule = addBusinessRule(attrName, "enabled");
                    if (bRule != null) {
                        bRule.setConditionEnabled(initCondition(conditionEnabled));
                    }
                }
            }
            //check assistance
            String assistanceType = xmlNode.getStringAttribute(ATTR_ASSISTANCE_TYPE);
            // Assisted controls get their values in initAssistance. Otherwise the value is read
            // from the object, or else from the type's default_expr_value.
            if (assistanceType != null && assistanceType.length() != 0) {
                initAssistance(xmlNode, null);
            } else if (m_persistentObject != null) {
                bRule = getBusinessRule(attrName);
                // A value attribute already present in the configuration is kept. Object values
                // fill only controls that have none.
                if (attrName != null && xmlNode.getAttribute(ATTR_VALUE) == null) {
                    if (m_persistentObject.hasAttr(attrName)) {
                        if (CONTROL_WITH_OPTION_VALUE.contains(nodeName)) {
                            if (bRule != null && nodeName.endsWith(SUFFIX_EDITABLE)) {
                                bRule.setEditable(true);
                            }
                            // Controls with static options receive the joined value as an
                            // attribute, and initValues later marks the matching "o" children as
                            // selected. Controls without options get one selected option node per
                            // value.
                            if (xmlNode.hasChildNodes()) {
                                int count = m_persistentObject.getValueCount(attrName);
                                String value = m_persistentObject.getAllRepeatingStrings(attrName, "\u00AC");
                                xmlNode.setAttribute(ATTR_VALUE, value);
                                if (bRule != null && count != 0) {
                                    bRule.setValue(value);
                                }
                            } else if (DfTypeUtil.isAttrRepeating(m_persistentObject, attrName)) {
                                int count = m_persistentObject.getValueCount(attrName);
                                for (int i = 0; i < count; i++) {
                                    String value = m_persistentObject.getRepeatingString(attrName, i);
                                    XmlOptionEx xmlOption = new XmlOptionEx(value, value, true);
                                    xmlNode.appendXmlNode(xmlOption);
                                }
                                if (bRule != null && count != 0) {
                                    bRule.setValue(m_persistentObject.getAllRepeatingStrings(attrName, "\u00AC"));
                                }
                            } else {
                                IDfValue value = m_persistentObject.getValue(attrName);
                                // A null DF_TIME gives no option and a null rule value. Other
                                // types use their string form.
                                String strValue = (value.getDataType() == IDfValue.DF_TIME && value.asTime().isNullDate())
                                    ? null : value.toString();
                                if (strValue != null) {
                                    XmlOptionEx xmlOption = new XmlOptionEx(strValue, strValue, true);
                                    xmlNode.appendXmlNode(xmlOption);
                                }
                                if (bRule != null) {
                                    bRule.setValue(strValue);
                                }
                            }
                        } else {
                            String value = null;
                            boolean isRepeating = DfTypeUtil.isAttrRepeating(m_persistentObject, attrName);
                            // Single-valued attributes count as 1, so the rule always receives
                            // their value. A repeating attribute with no values leaves the rule
                            // value unset.
                            int count = 1;
                            if (isRepeating) {
                                count = m_persistentObject.getValueCount(attrName);
                            }
                            if (m_persistentObject.getAttrDataType(attrName) == IDfValue.DF_TIME) {
                                if (isRepeating) {
                                    // Repeating dates are formatted one by one in the session
                                    // locale and joined with U+00AC. For example, two dates give
                                    // "d1¬d2". With no values, the value stays null.
                                    StringBuilder timeBuffer = new StringBuilder(128);
                                    for (int i = 0; i < count; i++) {
                                        IDfTime time = m_persistentObject.getRepeatingTime(attrName, i);
                                        if (i != 0) {
                                            timeBuffer.append("\u00AC");
                                        }
                                        timeBuffer.append(DfUtilEx.getLocalizedDfTime(time, false, m_locale));
                                    }
                                    if (count != 0) {
                                        value = timeBuffer.toString();
                                    }
                                } else {
                                    IDfTime time = m_persistentObject.getTime(attrName);
                                    value = DfUtilEx.getLocalizedDfTime(time, false, m_locale);
                                    bRule = addBusinessRule(attrName, "date");
                                    if (bRule != null) {
                                        bRule.setLocale(m_locale);
                                    }
                                }
                            } else if (isRepeating) {
                                value = m_persistentObject.getAllRepeatingStrings(attrName, "\u00AC");
                                // Marks text controls holding a joined list of repeating values.
                                xmlNode.setAttribute("repeating", true);
                            } else {
                                value = m_persistentObject.getValue(attrName).toString();
                            }
                            xmlNode.setAttribute(ATTR_VALUE, value);
                            if (bRule != null && count != 0) {
                                bRule.setValue(value);
                            }
                        }
                    }
                }
            } else if (m_type != null) {
                bRule = getBusinessRule(attrName);
                if (attrName != null && (m_type.findTypeAttrIndex(attrName) != -1)) {
                    IDfTypedObject attrDesc
                        = getSession().getTypeDescription(m_type.getName(), attrName, null, null);
                    int count = attrDesc.getValueCount("default_expr_value");
                    if (count == 1) {
                        String value = attrDesc.getRepeatingString("default_expr_value", 0);
                        xmlNode.setAttribute(ATTR_VALUE, value);
                        if (bRule != null) {
                            bRule.setValue(value);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            String value = attrDesc.getRepeatingString("default_expr_value", i);
                            XmlOptionEx xmlOption = new XmlOptionEx(value, value, true);
                            xmlNode.appendXmlNode(xmlOption);
                        }
                        if (bRule != null && count != 0) {
                            bRule.setValue(attrDesc.getAllRepeatingStrings("default_expr_value", "\u00AC"));
                        }
                    }
                }
            }
            // Children are visited after this node's own rules are built, with this node as
            // parent. An "o" child therefore reads its parent's value attribute as set above.
            if (xmlNode.hasChildNodes()) {
                List xmlChildNodes = xmlNode.getChildNodes();
                int size = xmlChildNodes.size();
                for (int i = 0; i < size; i++) {
                    XmlNode xmlChildNode = (XmlNode) xmlChildNodes.get(i);
                    initValues(xmlNode, xmlChildNode);
                }
            }
        }
    }

    /**
     * Pushes a container's false enabled or visible flags onto all of its descendants and combines
     * its conditions with theirs using AND. For example, fieldset condition_visible "X" with a
     * child condition "Y" gives "X && Y", and enabled conditions are joined as "X&&Y".
     */
    private void initRecursiveCondition(XmlNode xmlNode, boolean isEnabled, boolean isVisible, String conditionEnabled, String conditionVisible) {
        List childXmlNodes = xmlNode.getChildNodes();
        for (int i = 0; i < childXmlNodes.size(); i++) {
            XmlNode childXmlNode = (XmlNode) childXmlNodes.get(i);
            if (!isEnabled) {
                childXmlNode.setAttribute(ATTR_CONDITION_ENABLED_PREFIX + m_mode, isEnabled);
            }
            if (!isVisible) {
                childXmlNode.setAttribute(ATTR_CONDITION_VISIBLE_PREFIX + m_mode, isVisible);
            }
            if (conditionEnabled != null) {
                String condition = childXmlNode.getStringAttribute(ATTR_CONDITION_ENABLED, null);
                if (condition != null) {
                    childXmlNode.setAttribute(ATTR_CONDITION_ENABLED, conditionEnabled + "&&" + condition);
                } else {
                    childXmlNode.setAttribute(ATTR_CONDITION_ENABLED, conditionEnabled);
                }
            }
            if (conditionVisible != null) {
                String condition = childXmlNode.getStringAttribute(ATTR_CONDITION_VISIBLE, null);
                if (condition != null) {
                    childXmlNode.setAttribute(ATTR_CONDITION_VISIBLE, conditionVisible + " && " + condition);
                } else {
                    childXmlNode.setAttribute(ATTR_CONDITION_VISIBLE, conditionVisible);
                }
            }
            if (childXmlNode.hasChildNodes()) {
                initRecursiveCondition(childXmlNode, isEnabled, isVisible, conditionEnabled, conditionVisible);
            }
        }
    }

    /**
     * Runs only when a type is known. Every node whose id is a string attribute of that type gets
     * a max_length rule with the declared length; for example, an attribute declared as a
     * 32-character string gets 32. The whole tree is walked recursively.
     */
    private void initMaxLengthRules(XmlNode xmlNode) throws DfException {
        if (m_type != null) {
            String nodeName = xmlNode.getName();
            if (nodeName != null) {
                String attrName = xmlNode.getStringAttribute(ATTR_ID);
                if (attrName != null) {
                    int attrPos = m_type.findTypeAttrIndex(attrName);
                    if (attrPos != -1 && m_type.getTypeAttrDataTypeAt(attrPos) == IDfValue.DF_STRING) {
                        int maxLength = m_type.getTypeAttrLengthAt(attrPos);
                        BusinessRule bRule = addBusinessRule(attrName, "max_length");
                        bRule.setMaxLength(maxLength);
                    }
                }
            }
            if (xmlNode.hasChildNodes()) {
                List childNodes = xmlNode.getChildNodes();
                int size = childNodes.size();
                for (int i = 0; i < size; i++) {
                    XmlNode childNode = (XmlNode) childNodes.get(i);
                    initMaxLengthRules(childNode);
                }
            }
        }
    }

    /**
     * A "label" node shows the selected values as text and drops its dictionary assistance. Other
     * nodes either switch to DQL assistance, when the dictionary's DQL holds $value( placeholders,
     * or get the dictionary entries as rule values and as XML options.
     */
    private void appendDictionaryValues(XmlNode xmlNode, List<String> selectedValues,
        Set<String> setValues, boolean isARepeating) throws DfException {
        String attrName = xmlNode.getStringAttribute(ATTR_ID);
        BusinessRule bRule = getBusinessRule(attrName);
        if (xmlNode.getName().equals("label")) {
            if (selectedValues != null && !selectedValues.isEmpty()) {
                String value = null;
                value = ArrayUtil.join(selectedValues,
                    isARepeating ? "\u00AC" : "\u00AC");
                xmlNode.setAttribute(ATTR_VALUE, value);
                if (bRule != null) {
                    bRule.setValue(value);
                }
            }
            if (bRule != null) {
                bRule.removeRule(ASSISTANCE_DICTIONARY);
            }
            // The assistance attributes are removed so the label is handled as plain text from
            // here on.
            xmlNode.removeAttribute(ATTR_ASSISTANCE_TYPE);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE);
        } else {
            String dictionaryName = xmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY);
            String aliasLocale
                = getAliasLocale(xmlNode);
            String dql = D2DictionaryCache.getDql(getSession(), dictionaryName);
            // A dictionary DQL that uses $value( placeholders is passed on as DQL assistance.
            // initAssistance re-reads the type after this call and runs its DQL branch.
            if (dql != null && dql.length() != 0 && dql.indexOf("$value(") != -1) {
                xmlNode.setAttribute(ATTR_ASSISTANCE_TYPE, ASSISTANCE_DQL);
                xmlNode.setAttribute(ATTR_ASSISTANCE_DQL, dql);
                // The alias, or the resolved locale, is carried in the register label attribute of
                // the new DQL assistance.
                xmlNode.setAttribute(ATTR_ASSISTANCE_REGISTER_LABEL, aliasLocale);
                if (bRule != null) {
                    bRule.addRule(ASSISTANCE_DQL);
                }
                //clear attributes
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY);
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS);
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE);
            } else {
                // Without placeholders, the dictionary entries for this alias or locale are loaded
                // from the cache. The rule receives their keys through getDicoValues, and the node
                // receives their XML options.
                D2DictionaryInfoMap dictValues = D2DictionaryCache.getCacheValues(getSession(), dictionaryName, aliasLocale, m_persistentObject);
                if (bRule != null) {
                    bRule.setDictionary(getDicoValues(dictValues, selectedValues, setValues, isEditable(xmlNode)));
                }
                xmlNode.appendXmlNode(D2DictionaryCache.getCacheXmlValues(getSession(), dictionaryName, aliasLocale,
                    m_persistentObject, selectedValues, setValues, isEditable(xmlNode), false));
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY);
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS);
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE);
            }
        }
    }

    /**
     * A grid header col is named "col", so its original control name is read from the type
     * attribute set when the grid was rebuilt. For example, type "combo-editable" gives true, and
     * a node named "list" gives false.
     */
    private boolean isEditable(XmlNode xmlNode) {
        return xmlNode.getName().equals(NODE_COL)
            ? xmlNode.getStringAttribute(ATTR_TYPE).endsWith(SUFFIX_EDITABLE)
            : xmlNode.getName().endsWith(SUFFIX_EDITABLE);
    }

    /**
     * A non-empty alias takes precedence over the locale. For example, with no alias, locale
     * "auto" and a session locale of fr_FR, the result is "fr". The result may be null when
     * neither attribute is set.
     */
    private String getAliasLocale(XmlNode xmlNode) {
        String result = xmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS);
        if (result == null || result.length() == 0) {
            result = xmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE);
            if (result != null && result.equals("auto")) {
                result = m_locale.getLanguage();
            }
        }
        return result;
    }

    /**
     * Collects the text inside each "getValue(...)" in order of appearance. For
     * "getValue(a).equals('x') && getValue(b).contains('y')" it returns [a, b]. A "getValue(" with
     * no later ')' is skipped, and the search resumes one character further on.
     */
    private static List<String> getAttributesInCondition(String condition) {
        int posStart;
        //use to trap the attrName
        List<String> result = new ArrayList<String>();
        posStart = condition.indexOf(GET_VALUE);
        while (posStart != -1) {
            int posEnd = condition.indexOf(')', posStart);
            if (posEnd != -1) {
                String attrName = condition.substring(posStart + GET_VALUE_LENGTH, posEnd);
                result.add(attrName);
                posEnd++;
                posStart = condition.indexOf(GET_VALUE, posEnd);
            } else {
                ++posStart;
                posStart = condition.indexOf(GET_VALUE, posStart);
            }
        }
        return result;
    }

    /**
     * The key holds only the config name. Cached entries are parsed back into KeyTaxonomy and
     * removed when equal to it. Both collections are iterated over copies, because removing from a
     * HashSet-backed collection while iterating it would throw ConcurrentModificationException.
     * The method is static synchronized, so concurrent refreshes run one at a time.
     */
    private static synchronized void refreshCache(String propertyConfigName) {
        if (propertyConfigName != null && propertyConfigName.length() != 0) {
            KeyTaxonomy key = new KeyTaxonomy(null, null, propertyConfigName, null, null);
            //iterate over a copy to remove entries
            Set<String> keySet = s_xmlTaxonomies.keySet();
            Iterator<String> iterator = new ArrayList<String>(keySet).iterator();
            while (iterator.hasNext()) {
                KeyTaxonomy tmpKey = new KeyTaxonomy(iterator.next());
                if (tmpKey.equals(key)) {
                    s_xmlTaxonomies.remove(tmpKey.toString());
                }
            }
            iterator = new ArrayList<String>(s_updateMatrixLabels).iterator();
            while (iterator.hasNext()) {
                KeyTaxonomy tmpKey = new KeyTaxonomy(iterator.next());
                if (tmpKey.equals(key)) {
                    s_updateMatrixLabels.remove(tmpKey.toString());
                }
            }
        }
    }

    /**
     * Collects the currently selected values, then resolves the assistance type. A register is
     * turned into DQL. A dictionary may become DQL. DQL gets its dependencies and query data. A
     * taxonomy gets its values and level. Because both call sites in initValues pass only a
     * non-empty assistance_type, the equals call below does not get a null.
     */
    private void initAssistance(XmlNode xmlNode, XmlNode xmlGrid) throws DfException {
        StopWatch stopWatch = new StopWatch(true);
        String nodeName = xmlNode.getName();
        String assistanceType = xmlNode.getStringAttribute(ATTR_ASSISTANCE_TYPE);
        String attrName = xmlNode.getStringAttribute(ATTR_ID);
        BusinessRule bRule = getBusinessRule(attrName);
        List<String> selectedValues = null;
        //init selectedValues
        if (m_persistentObject != null && m_persistentObject.hasAttr(attrName)) {
            selectedValues = new ArrayList<String>();
            // Empty repeating values are left out of selectedValues. The rule still receives the
            // full joined list, including empty entries.
            if (DfTypeUtil.isAttrRepeating(m_persistentObject, attrName)) {
                int count = m_persistentObject.getValueCount(attrName);
                for (int i = 0; i < count; i++) {
                    String value = m_persistentObject.getRepeatingString(attrName, i);
                    if (value.length() > 0) {
                        selectedValues.add(value);
                    }
                }
                if (bRule != null && count != 0) {
                    bRule.setValue(m_persistentObject.getAllRepeatingStrings(attrName, "\u00AC"));
                }
            } else {
                IDfValue value = m_persistentObject.getValue(attrName);
                // A null date is not counted as selected, but the rule value still gets its string
                // form.
                if (!(value.getDataType() == IDfValue.DF_TIME && value.asTime().isNullDate())) {
                    selectedValues.add(value.toString());
                }
                if (bRule != null) {
                    bRule.setValue(value.toString());
                }
            }
        } else if (m_type != null) { //persistent object not define : load default value
            if (attrName != null && (m_type.findTypeAttrIndex(attrName) != -1)) {
                IDfTypedObject attrDesc
                    = getSession().getTypeDescription(m_type.getName(), attrName, null, null);
                int count = attrDesc.getValueCount("default_expr_value");
                if (count > 0) {
                    selectedValues = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        String value = attrDesc.getRepeatingString("default_expr_value", i);
                        if (value.length() > 0) {
                            selectedValues.add(value);
                        }
                    }
                    if (bRule != null && !selectedValues.isEmpty()) {
                        bRule.setValue(ArrayUtil.join(selectedValues, "\u00AC"));
                    }
                }
            }
        }
        if (assistanceType.equals(ASSISTANCE_REGISTER)) {
            transformRegisterValues(xmlNode, selectedValues, null);
            // transformRegisterValues switches the node to DQL assistance, so the type is re-read
            // to send it to the DQL branch below.
            assistanceType = xmlNode.getStringAttribute(ATTR_ASSISTANCE_TYPE);
        }
        if (assistanceType != null && assistanceType.equals(ASSISTANCE_DICTIONARY)) {
            appendDictionaryValues(xmlNode, selectedValues, null, DfTypeUtil.isAttrRepeating(m_persistentObject, attrName));
            // appendDictionaryValues may switch the node to DQL, and that result decides which
            // branch runs next.
            assistanceType = xmlNode.getStringAttribute(ATTR_ASSISTANCE_TYPE);
            if (assistanceType != null && assistanceType.equals(ASSISTANCE_DICTIONARY)) {
                bRule = addBusinessRule(attrName, ASSISTANCE_DICTIONARY);
            }
        }
        if (assistanceType != null && assistanceType.equals(ASSISTANCE_DQL)) {
            if (bRule != null) {
                // A node that arrives here as DQL, including one converted from a dictionary, must
                // not keep a dictionary rule.
                bRule.removeRule(ASSISTANCE_DICTIONARY);
            }
            String dql = xmlNode.getStringAttribute(ATTR_ASSISTANCE_DQL);
            boolean isAsynchronous = xmlNode.getBooleanAttribute(ATTR_ASYNCHRONOUS, false);
            bRule = addBusinessRule(attrName, ASSISTANCE_DQL);
            bRule.setAsynchronous(isAsynchronous);
            StringBuilder dependencies = new StringBuilder(128);
            // Each $value(...) name other than the attribute itself and "filter" becomes a
            // dependency. For example, if the DQL of attribute city yields [country, city,
            // filter], the dependencies attribute becomes "country" and the rule's dependency list
            // becomes [country].
            List depAttrsName = DfUtilEx.getDollarValueAttributes(dql);
            if (depAttrsName.size() > 0) {
                for (int i = 0; i < depAttrsName.size(); i++) {
                    String nameDep = (String) depAttrsName.get(i);
                    if (!nameDep.equals(attrName) && !nameDep.equals(ATTR_NAME_FILTER)) {//skip the attribute itself and the filter
                        if (dependencies.length() != 0) {
                            dependencies.append(',');
                        }
                        dependencies.append(nameDep);
                    }
                }
                xmlNode.setAttribute(ATTR_DEPENDENCIES, dependencies.toString());
                bRule.addRule("dependency");
                bRule.setDependency(StringUtil.split(dependencies.toString(), ","));
            } else if (!isAsynchronous) {
                xmlNode.removeAttribute(ATTR_ASSISTANCE_DQL); //dql only kept when dynamic or asynchronous
            }
            Object attributes = m_persistentObject;
            // A grid column with dependencies is handled row by row. For row r, a dependency that
            // is another grid column contributes its value at row r and marks grid validation. A
            // repeating attribute outside the grid contributes its whole list, and a single
            // attribute contributes its string. An attribute the object lacks contributes "".
            if (nodeName.equals(NODE_COL) && xmlNode.getAttribute(ATTR_DEPENDENCIES) != null) {
                int count = 0;
                if (m_persistentObject != null) {
                    count = m_persistentObject.getValueCount(attrName);
                }
                boolean isGridValidation = false;
                for (int r = 0; r < count; r++) {
                    // Initialize a map with all dependencies
                    Map<String, Object> tmpAttributes = new HashMap<String, Object>();
                    for (int i = 0; i < depAttrsName.size(); i++) {
                        String tmpAttrName = (String) depAttrsName.get(i);
                        Object tmpAttrValue = "";
                        if (m_persistentObject != null && m_persistentObject.hasAttr(tmpAttrName)) {
                            if (DfTypeUtil.isAttrRepeating(m_persistentObject, tmpAttrName)) {
                                int tmpCount = m_persistentObject.getValueCount(tmpAttrName);
                                // xmlGrid is non-null here because col nodes are only built, and
                                // passed with their grid, in the grid branch of initValues.
                                if (xmlGrid.findXmlNodeByAttribute(ATTR_ID, tmpAttrName) == -1) {
                                    List<String> dqlRepeatingList = new ArrayList<String>();
                                    for (int v = 0; v < tmpCount; v++) {
                                        dqlRepeatingList.add(m_persistentObject.getRepeatingString(tmpAttrName, v));
                                    }
                                    tmpAttrValue = dqlRepeatingList;
                                } else {
                                    isGridValidation = true;
                                    if (r < tmpCount) {
                                        tmpAttrValue = m_persistentObject.getRepeatingString(tmpAttrName, r);
                                    }
                                }
                            } else {
                                tmpAttrValue = m_persistentObject.getString(tmpAttrName);
                            }
                        }
                        tmpAttributes.put(tmpAttrName, tmpAttrValue);
                    }
                    List<String> tmpSelectedValues = new ArrayList<String>();
                    if (m_persistentObject != null) {
                        // The selected value for this row is the column attribute's value at index
                        // r.
                        tmpSelectedValues.add(m_persistentObject.getRepeatingString(attrName, r));
                    }
                    String keyTemplate = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_KEY);
                    String labelTemplate = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_LABEL);
                    if (bRule != null) {
                        bRule.setDQLQuery(dql);
                        bRule.setRegisterKey(keyTemplate);
                        bRule.setRegisterLabel(labelTemplate);
                        bRule.setGridValidation(isGridValidation);
                        if (isGridValidation) {
                            bRule.setDQLAttributesForLine(tmpAttributes);
                            bRule.setDQLSelectedValuesForLine(tmpSelectedValues);
                        } else {
                            bRule.setDQLAttributes(tmpAttributes);
                            bRule.setDQLSelectedValues(tmpSelectedValues);
                        }
                        bRule.setEditable(isEditable(xmlNode));
                    }
                }
            } else {
                // Outside grids, the whole persistent object is given as the attribute source,
                // together with the selected values collected above.
                String keyTemplate = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_KEY);
                String labelTemplate = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_LABEL);
                if (bRule != null) {
                    bRule.setDQLQuery(dql);
                    bRule.setRegisterKey(keyTemplate);
                    bRule.setRegisterLabel(labelTemplate);
                    bRule.setDQLAttributes(attributes);
                    bRule.setDQLSelectedValues(selectedValues);
                    bRule.setEditable(isEditable(xmlNode));
                }
            }
        } else if (assistanceType != null && assistanceType.equals(ASSISTANCE_TAXONOMY)) {
            String taxonomyName = xmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXONOMY);
            bRule = addBusinessRule(attrName, ASSISTANCE_TAXONOMY);
            String dictionaryName = xmlNode.getStringAttribute(ATTR_ASSISTANCE_DICTIONARY);
            // The dictionary name is also stored as taxo_level on the node.
            // D2TaxonomyCache.getCacheLevel gives the level used by the rule.
            xmlNode.setAttribute("taxo_level", dictionaryName);
            int taxoLevel = D2TaxonomyCache.getCacheLevel(
                getSession(), taxonomyName, dictionaryName);
            String aliasLocale = getAliasLocale(xmlNode);
            if (nodeName != null) {
                Set<Object> values;
                // With a non-zero level and no "before" attribute, the dictionary options are
                // built without a taxonomy filter, using the final flag true. Otherwise the
                // taxonomy's value set, or an empty set when the cache has none, is passed as a
                // filter with the flag false.
                if (taxoLevel != 0
                    && xmlNode.getAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE) == null) {
                    XmlNode xmlValues = D2DictionaryCache.getCacheXmlValues(
                        getSession(), dictionaryName, aliasLocale, m_persistentObject, selectedValues,
                        null, isEditable(xmlNode), true);
                    if (xmlValues.hasChildNodes()) {
                        xmlNode.appendXmlNode(xmlValues);
                    }
                    values = D2TaxonomyCache.getCacheValues(getSession(), taxonomyName, dictionaryName);
                    if (bRule != null) {
                        bRule.setTaxonomy(values);
                        // structure invalid
                        if (!xmlValues.hasChildNodes() || xmlValues.getChildNode(0).hasAttribute("c")) {
                            bRule.setTaxoError(true);
                        }
                        bRule.setTaxoLevel(taxoLevel);
                        bRule.setTaxonomyName(taxonomyName);
                        bRule.setEditable(isEditable(xmlNode));
                    }
                } else {
                    values = D2TaxonomyCache.getCacheValues(getSession(), taxonomyName, dictionaryName);
                    if (values == null) {
                        values = new HashSet<Object>();
                    }
                    XmlNode xmlValues = D2DictionaryCache.getCacheXmlValues(
                        getSession(), dictionaryName, aliasLocale, m_persistentObject, selectedValues,
                        values, isEditable(xmlNode), false);
                    if (xmlValues.hasChildNodes()) {
                        xmlNode.appendXmlNode(xmlValues);
                    }
                    if (bRule != null) {
                        bRule.setTaxonomy(values);
                        //Stucture invalid
                        if (!xmlValues.hasChildNodes()
                            || xmlValues.getChildNode(0).hasAttribute("c")) {
                            bRule.setTaxoError(true);
                        }
                        bRule.setTaxoLevel(taxoLevel);
                        bRule.setTaxonomyName(taxonomyName);
                        bRule.setEditable(isEditable(xmlNode));
                    }
                }
            }//end for null node
            if (bRule != null) {
                if (xmlNode.hasAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE)) {
                    bRule.setTaxonomyBefore(xmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_BEFORE));
                }
                if (xmlNode.hasAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER)) {
                    bRule.setTaxonomyAfter(xmlNode.getStringAttribute(ATTR_ASSISTANCE_TAXO_ATTRIB_AFTER));
                }
            }
            //define key
            String currentDocbase = getSession().getDocbaseName();
            KeyTaxonomy key = new KeyTaxonomy(currentDocbase, taxonomyName,
                m_configDialog.getStringAttribute("d2_property_config"), null, null);
            if (s_xmlTaxonomies.containsKey(key.toString())) {
                XmlNode xmlMatrix = s_xmlTaxonomies.get(key.toString());
            } else {
                XmlNode xmlMatrix = D2TaxonomyCache.getCacheXmlMatrixValues(getSession(), taxonomyName);
                s_xmlTaxonomies.put(key.toString(), xmlMatrix);
            }
            // The dictionary attributes have been used for the taxonomy lookup and are removed
            // from the node.
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_ALIAS);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_DICTIONARY_LOCALE);
        }
        if (assistanceType != null) {
            LOG.debug("initAssistance for {}({})={}", attrName, assistanceType, stopWatch);
        }
    }

    /**
     * Replaces register assistance with an equivalent DQL on dm_dbo.<register> and sets
     * assistance_type to dql, so initAssistance continues on its DQL path. Asynchronous registers
     * query name and label with a $value(filter) clause. Synchronous ones select either fixed
     * columns or the attributes named in $value(...) templates.
     */
    private void transformRegisterValues(XmlNode xmlNode, List selectedValues, Set setValues) throws DfException {
        String register = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER);
        boolean isAsynchronous = xmlNode.getBooleanAttribute(ATTR_ASYNCHRONOUS, false);
        String keyRegister = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_KEY);
        String labelRegister = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_LABEL);
        String whereRegister = xmlNode.getStringAttribute(ATTR_ASSISTANCE_REGISTER_WHERE);
        if (isAsynchronous) {

            StringBuilder dql = new StringBuilder();
            dql.append("select ");
            dql.append(keyRegister);
            dql.append(" as name,");
            dql.append(labelRegister);
            dql.append(" as label from dm_dbo.");
            dql.append(register);
            dql.append(" where ");
            // For example, key code, label descr and register countries give "select code as
            // name,descr as label from dm_dbo.countries where $value(filter)". With where
            // "active=1" the tail becomes "where (active=1)and ($value(filter))". A where clause
            // already holding "($value(filter))" is used unchanged.
            if (whereRegister == null) {
                dql.append("$value(filter)");
            } else if (whereRegister.contains("($value(filter))")) {
                dql.append(whereRegister);
            } else {
                dql.append('(');
                dql.append(whereRegister);
                dql.append(")and ($value(filter))");
            }
            xmlNode.setAttribute(ATTR_ASSISTANCE_TYPE, ASSISTANCE_DQL);
            xmlNode.setAttribute(ATTR_ASSISTANCE_DQL, dql);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_KEY);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_LABEL);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_WHERE);
        } else {
            StringBuilder dql = new StringBuilder();
            List keyRegisterAttributes = null;
            List labelRegisterAttributes = null;
            dql.append("select ");
            // A key template with $value( selects the attributes it names and keeps the template
            // for later use. A plain key is selected "as name", and its attribute is removed.
            if (keyRegister.contains("$value(")) {
                keyRegisterAttributes = DfUtilEx.getDollarValueAttributes(keyRegister);
                dql.append(ArrayUtil.join(keyRegisterAttributes, ','));
            } else {
                dql.append(keyRegister);
                dql.append(" as name");
                xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_KEY);
            }
            dql.append(",");
            if (labelRegister.contains("$value(")) {
                labelRegisterAttributes = DfUtilEx.getDollarValueAttributes(labelRegister);
                if (keyRegisterAttributes != null) {
                    // CollectionUtils.subtract returns label attributes not already in the key
                    // list, so a shared attribute is selected once. If the key yields [code] and
                    // the label yields [code, name], the select list is "code,name".
                    labelRegisterAttributes = (List) CollectionUtils.subtract(labelRegisterAttributes, keyRegisterAttributes);
                }
                dql.append(ArrayUtil.join(labelRegisterAttributes, ','));
            } else {
                dql.append(labelRegister);
                dql.append(" as label");
                xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_LABEL);
            }
            dql.append(" from dm_dbo.");
            dql.append(register);
            if (whereRegister != null) {
                dql.append(" where ");
                dql.append(whereRegister);
            }
            xmlNode.setAttribute(ATTR_ASSISTANCE_TYPE, ASSISTANCE_DQL);
            xmlNode.setAttribute(ATTR_ASSISTANCE_DQL, dql);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER);
            xmlNode.removeAttribute(ATTR_ASSISTANCE_REGISTER_WHERE);
        }
    }

    /**
     * Returns the keys of dictionary entries that pass the optional filter and are either enabled
     * or currently selected. For example, with entries A enabled, B disabled and C disabled, and
     * selected [C], the result is [A, C]. The selected list is copied first, so the caller's list
     * is not changed.
     */
    private static List<Object> getDicoValues(D2DictionaryInfoMap dictValues, List<String> selectedValues, Set<String> setValues, boolean isEditable) {
        List<Object> result = new ArrayList<Object>();
        List<String> tmpSelectedValues = null;
        if (selectedValues != null) {
            tmpSelectedValues = new ArrayList<String>(selectedValues);
        }
        if (dictValues != null) {
            D2DictionaryInfoIterator iterator = dictValues.iterator();
            while (iterator.hasNext()) {
                String label = iterator.next();
                D2DictionaryInfoValue infoValue = iterator.getValue();
                String key = infoValue.getName();
                //FILTER BY FILTER PRESENT
                if (setValues != null && !setValues.contains(infoValue)) {
                    continue;
                }
                boolean isEnabled = infoValue.isEnabled();
                int selectedPos = tmpSelectedValues == null ? -1 : tmpSelectedValues.indexOf(key);
                boolean isSelected = selectedPos != -1;
                if (isEnabled || isSelected) {//Keep all selected value with this pattern !isEnable && isSelected
                    XmlOptionEx xmlOption = new XmlOptionEx(key, label.toString(), isSelected);
                    if (isSelected) {
                        xmlOption.setPosition(selectedPos);
                    }
                    if (!isEnabled) {
                        xmlOption.setDeprecated();
                    }
                    result.add(key);
                    //to prevent duplicate ADD same option
                    if (isSelected && tmpSelectedValues != null) {
                        //because of duplicate, we need to remove all value regarding the key (not performance optimized)
                        do {
                            tmpSelectedValues.set(selectedPos, null);
                            selectedPos = tmpSelectedValues.indexOf(key);
                        } while (selectedPos != -1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Splits the condition at dots. In each segment, it looks for the first listed operator, then
     * a quoted value, then an operand before the next dot. Each match is paired by position with
     * attrNames. For "getValue(a).equals('x') && getValue(b).contains('y')" the result is (a,
     * equals, x, &&) and (b, contains, y, null).
     */
    private List<ConditionBean> getConditions(List<String> attrNames, String condition) {
        String attrName;
        int posStart, posEnd;
        int index = 0;
        List<ConditionBean> result = new ArrayList<ConditionBean>();

        posStart = condition.indexOf(".");
        while (posStart != -1) {
            boolean operatorFound = false;
            boolean valueFound = false;

            posEnd = condition.indexOf(".", posStart + 1);
            // For the last segment there is no next dot, so the search window ends at the last
            // character of the condition.
            if (posEnd == -1) {
                posEnd = condition.length() - 1;
            }
            //detect operator in sub condition
            String operator = null;
            int posOperator = -1;
            for (int i = 0; i < operators.size(); i++) {
                operator = operators.get(i);
                posOperator = condition.indexOf(operator, posStart);
                if (posOperator != -1 && posOperator > posStart && posOperator < posEnd) {
                    break;
                } else {
                    operator = null;
                }
            }
            if (operator != null && posOperator != -1) {//ok, detect operator
                operatorFound = true;
                int posStartValue = condition.indexOf("'", posOperator);
                if (posStartValue != -1) {
                    posStartValue++;
                    int posEndValue = condition.indexOf("'", posStartValue);
                    if (posEndValue != -1) {//ok value is present
                        valueFound = true;
                        String value = condition.substring(posStartValue, posEndValue);
                        //detect operand &, |, &&, ||
                        String operand = null;
                        for (int j = 0; j < operands.size(); j++) {
                            operand = operands.get(j);
                            int posOperand = condition.indexOf(operand, posEndValue);
                            if (posOperand != -1 && posOperand > posEndValue && posOperand < posEnd) {
                                break;
                            } else {
                                operand = null;
                            }
                        }
                        attrName = attrNames.get(index);
                        result.add(index, new ConditionBean(attrName, operator, value, operand));
                        index++;
                        // The next dot is searched from just past the closing quote. A dot inside
                        // the quoted value is then not taken as a segment start.
                        posEnd = posEndValue + 1;
                    }//value not exists : condition ill formed
                }//startValue not exists : condition ill formed
            }//no operator : condition can be skiped
            if (operatorFound && valueFound) {
                posEnd++;
                posStart = condition.indexOf(".", posEnd);
            } else if (operatorFound && valueFound) {
                //!implem
            } else {
                // A segment without an operator or a quoted value produces no bean and does not
                // use an attribute name. The scan moves on to the next dot.
                posStart = condition.indexOf(".", posStart + 1);
            }
        }
        return result;
    }

    /**
     * Public entry point. initValues also uses it to turn condition_visible and condition_enabled
     * text into ConditionBean lists for the rules.
     */
    public List<ConditionBean> initCondition(String condition) {
        List<String> attrNames = getAttributesInCondition(condition);
        return getConditions(attrNames, condition);
    }
}
