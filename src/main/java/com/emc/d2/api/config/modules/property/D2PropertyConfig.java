/*
 * Property page configurations: this class finds the config that applies to an object or type,
 * stores and reads the dialog XML, and lists the control ids that XML declares. It can also build
 * a default dialog from a type's display configurations and keeps a static per-repository cache of
 * dialog sizes. Lookup by object tries findValidConfigName first, then falls back to the nearest
 * config by type. getXmlContent feeds getPropertyPageAttributes, whose per-instance list save and
 * saveLock clear. destroy refuses while create configs reference the config by name, then clears
 * smart_version links to it. The size cache is loaded lazily per repository under a class-level
 * lock, and refreshCache drops all of it.
 */
package com.emc.d2.api.config.modules.property;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfValidator;
import com.documentum.fc.client.IDfValueAssistance;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfDisplayConfigEx;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.queries.D2DqlManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * @see ID2PropertyConfig
 */
public final class D2PropertyConfig extends D2ModuleDocConfig implements ID2PropertyConfig {

    private static final Logger LOG = C6Logger.getAPILogger(D2PropertyConfig.class.getName());

    /**
     * To keep the dialog size of the properties dialogs.
     */
    private static Map<String, Integer[]> s_dialogSizeCache = null;

    /**
     * To keep the dialog size of the properties dialogs per repository
     */
    private static volatile Map<String, Map<String, Integer[]>> s_dialogSizeCacheperrepo = null;

    /**
     * Per-instance cache of control ids read from the dialog XML; filled lazily by
     * getPropertyPageAttributes and emptied by save and saveLock so it is rebuilt from new
     * content.
     */
    private List<String> m_attributeList = new ArrayList<String>();

    public static ID2PropertyConfig getInstanceByName(IDfSession session, String objectName) throws DfException, C6ObjectNotFoundByNameException {
        return (ID2PropertyConfig) DfSessionUtil.getObjectByName(session, D2_PROPERTY_CONFIG, objectName);
    }

    /**
     * Picks the config whose for_type equals the type, or else the one whose for_type sits at the
     * lowest index of the supertype list; returns null when the query yields no rows.
     */
    public static ID2PropertyConfig getInstanceForType(IDfSession session, String typeName) throws DfException {
        ID2PropertyConfig result = null;
        DqlRepeatingValuesList listSuperType = new DqlRepeatingValuesList(DfTypeUtil.getListSuperType(session, typeName), true);
        D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        String dql = dqlManager.getPropertyForType(listSuperType);
        
        IDfId propertyId = null;
        int pos = 0;
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next()) {
                String forType = col.getString("for_type");
                // An exact match wins over any supertype match and stops reading further rows.
                if (forType.equals(typeName)) {
                    // the property config exactly matches the type
                    propertyId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                    break;
                } else if (propertyId == null) {
                    // first property config, just record it
                    propertyId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                    pos = listSuperType.indexOf(forType);
                } else {
                    // the property config is closest to the type than a property config we already found
                    int newPos = listSuperType.indexOf(forType);
                    // Example: if listSuperType holds dm_document at index 1 and dm_sysobject at
                    // index 2, and rows arrive for dm_sysobject and then dm_document, pos drops
                    // from 2 to 1 and the dm_document config is kept.
                    if (newPos < pos) {
                        propertyId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                        pos = newPos;
                    }
                }
            }
        } finally {
            // Closed in finally so the collection is released even when reading a row throws.
            if (col != null) {
                col.close();
            }
        }
        
        // The object is fetched only after the collection is closed, and only when some row
        // matched.
        if (propertyId != null) {
            result = (ID2PropertyConfig) session.getObject(propertyId);
        }
        return result;
    }

    public static ID2PropertyConfig getInstanceForObject(IDfPersistentObject persistentObject) throws DfException {
        return getInstanceForObject(persistentObject, null);
    }

    /**
     * Tries findValidConfigName with the browser user agent first. When no name is found, dm_user
     * and dm_group objects (compared without case) get null, and every other type falls back to
     * the nearest config for its type.
     */
    public static ID2PropertyConfig getInstanceForObject(IDfPersistentObject persistentObject, String browserUserAgent) throws DfException {
        ID2PropertyConfig result = null;

        String configName = findValidConfigName(persistentObject, D2_PROPERTY_CONFIG, null, browserUserAgent);
        if (configName == null && !persistentObject.getType().getName().equalsIgnoreCase("dm_user")
                && !persistentObject.getType().getName().equalsIgnoreCase("dm_group")) {
            result = getInstanceForType(persistentObject.getSession(), persistentObject.getType().getName());
        } else if (configName == null && (persistentObject.getType().getName().equalsIgnoreCase("dm_user") || persistentObject.getType().getName().equalsIgnoreCase("dm_group"))) {
                result = null;
        } else {
            result = getInstanceByName(persistentObject.getSession(), configName);
        }
        return result;
    }

    public static String findValidConfigName(IDfSysObject sysObject) throws DfException {
        return findValidConfigName(sysObject, D2_PROPERTY_CONFIG);
    }

    public static ID2PropertyConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2PropertyConfig) newObject(session, D2_PROPERTY_CONFIG, objectName);
    }

    @Override
    public String getDefaultPath() throws DfException {
        return DEFAULT_PATH;
    }

    @Override
    public String getForType() throws DfException {
        return getString(FOR_TYPE);
    }

    @Override
    public void setForType(String forType) throws DfException {
        // The type name is resolved before anything is written, so an unknown type leaves for_type
        // unchanged and raises IllegalArgumentException.
        IDfType type = getSession().getType(forType);
        if (type == null) {
            throw new IllegalArgumentException(forType + " not found");
        }
        setString(FOR_TYPE, forType);
    }

    @Override
    public boolean isMultiPanel() throws DfException {
        boolean result = false;
        // Guarded by hasAttr so the accessors work on types without multi_panel: the getter then
        // reports false and the setter does nothing.
        if (hasAttr(MULTI_PANEL)) {
            result = getBoolean(MULTI_PANEL);
        }
        return result;
    }

    @Override
    public void setMultiPanel(boolean multiPanel) throws DfException {
        if (hasAttr(MULTI_PANEL)) {
            setBoolean(MULTI_PANEL, multiPanel);
        }
    }

    /**
     * Returns the default DCTM Properties configuration dialog, built from the webtop display configurations of the type.
     * 
     * @param session
     * @param objectType
     * @return The dctm properties configuration dialog, or null when the type has no display configuration
     * @throws DfException
     */
    public static XmlNode getDctmConfigDialog(IDfSession session, String objectType) throws DfException {
        // The skeleton is fixed: a resizable dialog of 500 by 550 with a tabs container, filled
        // below with one tab per display configuration.
        XmlNode result = new XmlNodeImpl("dialog");
        result.setAttribute("id", "PropertiesDialog");
        result.setAttribute("resizable", true);
        result.setAttribute("width", 500);
        result.setAttribute("height", 550);
        result.setAttribute("buttons_right", false);
        XmlNode xmlContent = result.appendChildNode("content");
        XmlNode xmlTabs = xmlContent.appendChildNode("tabs");
        // Shared across all tabs and never reset, so only the first '+' attribute of the whole
        // dialog gets a separator before it.
        boolean inSecondary = false;
        IDfType type = session.getType(objectType);
        IDfValidator validator = type.getTypeValidator(null, null);
        IDfList displayList = DfTypeUtil.getDisplayConfigIds(session, objectType, "webtop");
        // With no display configurations the skeleton built above is discarded and the caller gets
        // null.
        if (displayList.getCount() == 0)
            return null;
        for (int i = 0; i < displayList.getCount(); i++) {
            IDfId displayId = displayList.getId(i);
            IDfPersistentObject displayConfig = session.getObject(displayId);
            XmlNode xmlTab = xmlTabs.appendChildNode("tab");
            xmlTab.setAttribute("label", DfDisplayConfigEx.getLabel(displayConfig));
            IDfList attributeList = DfDisplayConfigEx.getAttributeList(displayConfig);
            int attributeCount = attributeList.getCount();
            for (int v = 0; v < attributeCount; v++) {
                // Getting Properties
                String attributeName = attributeList.getString(v);
                // A '+' prefix marks secondary attributes and is stripped before the name is used,
                // so '+title' is looked up as title.
                if (attributeName.startsWith("+")) {
                    if (!inSecondary) {
                        xmlTab.appendChildNode("separator");
                    }
                    attributeName = attributeName.substring(1);
                    inSecondary = true;
                }
                // This marker yields a plain separator instead of an attribute control.
                if (attributeName.equals("<---->")) {
                    xmlTab.appendChildNode("separator");
                } else {
                    IDfTypedObject attrDesc = session.getTypeDescription(objectType, attributeName, null, null);
                    String attributeLabel = attrDesc.getString("label_text");
                    int domainType = attrDesc.getInt("domain_type");
                    boolean readonly = attrDesc.getBoolean("read_only");
                    boolean required = attrDesc.getBoolean("is_required");
                    boolean repeating = DfTypeUtil.isTypeAttrRepeating(type, attributeName);
                    boolean hasAssistance = validator.hasValueAssistance(attributeName);
                    boolean isListComplete = false;
                    if (hasAssistance) {
                        IDfValueAssistance va = validator.getValueAssistance(attributeName, null);
                        isListComplete = va.isListComplete();
                    }
                    // Creating corresponding D2Control

                    String controlType = null;
                    // Read-only attributes always become labels whatever their other traits.
                    // Example: a writable single-valued DF_TIME attribute without value assistance
                    // falls through to the switch and becomes 'date'.
                    if (readonly) {
                        controlType = "label";
                    } else {
                        // Repeating attributes become lists, which are editable unless value
                        // assistance exists and its list is complete.
                        if (repeating) {
                            if (hasAssistance && isListComplete) {
                                controlType = "list";
                            } else {
                                controlType = "list-editable";
                            }
                        } else {
                            if (hasAssistance) {
                                if (isListComplete) {
                                    controlType = "combo";
                                } else {
                                    controlType = "combo-editable";
                                }
                            } else {
                                switch (domainType) {
                                    case IDfType.DF_BOOLEAN:
                                        controlType = "boolean";
                                        break;
                                    case IDfType.DF_TIME:
                                        controlType = "date";
                                        break;
                                    default:
                                        controlType = "text";
                                }
                            }
                        }
                    }
                    XmlNode xmlControl = xmlTab.appendChildNode(controlType);
                    xmlControl.setAttribute("label", attributeLabel);
                    xmlControl.setAttribute("id", attributeName);
                    // maxlength comes from the attribute's domain_length and is set only on
                    // editable string controls.
                    if (domainType == IDfType.DF_STRING) {
                        if (!controlType.equals("label")) {
                            int domainLength = attrDesc.getInt("domain_length");
                            xmlControl.setAttribute("maxlength", domainLength);
                        }
                    }

                    // Labels never carry required, even when the attribute is required.
                    if (!controlType.equals("label")) {
                        if (required) {
                            xmlControl.setAttribute("required", required);
                        }
                    }
                    // Set whenever value assistance exists, including on read-only labels.
                    if (hasAssistance) {
                        xmlControl.setAttribute("assistance_type", "dctm");
                    }
                }
            }
        }

        // Creating Buttons
        XmlNode xmlButtons = result.appendChildNode("buttons");
        XmlNode xmlButtonOk = xmlButtons.appendChildNode("button");
        xmlButtonOk.setAttribute("id", "buttonOk");
        xmlButtonOk.setAttribute("type", "submit");
        xmlButtonOk.setAttribute("action", "validDialog()");

        XmlNode xmlButtonCancel = xmlButtons.appendChildNode("button");
        xmlButtonCancel.setAttribute("id", "buttonCancel");
        xmlButtonCancel.setAttribute("type", "reset");
        xmlButtonCancel.setAttribute("action", "cancelDialog()");
        return result;
    }

    @Override
    public void setXmlContent(String xmlContent) throws DfException, SAXException {
        // The text is parsed with a UTF-8 declaration prepended. Malformed XML therefore throws
        // SAXException before the content type or content is touched.
        XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlContent);
        setContentType("xml");
        setContent(xmlDocument.getOutputStream(true));
    }

    @Override
    public XmlNode getXmlContent() throws DfException, SAXException {
        try {
            // Reads through the shared XML cache keyed by this object. An IOException is logged
            // and turned into null, while a SAXException reaches the caller.
            XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
            if (xmlDocument == null) {
                return null;
            }
            return xmlDocument.getRootXmlNode();

        } catch (IOException e) {
            LOG.error("{}", e);
            return null;
        }
    }

    @Override
    public List<String> getPropertyPageAttributes() throws DfException, SAXException {
        XmlNode propertyContent = getXmlContent();
        // The list is built only while empty, so XML that declares no ids is walked again on every
        // call. Callers receive the cached list itself, which a later save or saveLock empties.
        if (m_attributeList.size() == 0 && propertyContent != null) {
            m_attributeList = getChildAttributes(propertyContent);
        }
        return m_attributeList;
    }

    @Override
    public void save() throws DfException {
        super.save();
        // Cleared only after the inherited save succeeds, so the next getPropertyPageAttributes
        // reads the saved XML; if save throws, the old list stays.
        m_attributeList.clear();
    }


    @Override
    public void saveLock() throws DfException {
        super.saveLock();
        // Same clearing rule as save.
        m_attributeList.clear();
    }

    /**
     * Depth-first walk collecting the id of every descendant in document order. It skips nodes
     * named button but still descends into them, and the node passed in adds nothing itself.
     * Example: content > tabs > tab holding a text control with id title and a combo control with
     * id subject, plus buttons > button with id buttonOk, gives [title, subject].
     */
    private List<String> getChildAttributes(XmlNode xmlContent) {
        List<String> result = new ArrayList<String>();
        int count = xmlContent.getChildNodeCount();
        for (int i = 0; i < count; i++) {
            XmlNode child = xmlContent.getChildNode(i);
            String id = child.getStringAttribute("id", null);
            if (id != null && !child.getName().equals("button")) {
                result.add(id);
            }
            if (child.hasChildNodes()) {
                result.addAll(getChildAttributes(child));
            }
        }
        return result;
    }

    @Override
    public void destroy() throws DfException {
        String objName = getObjectName();

        // Deletion is refused while any create value config, checked here, or extended create
        // value config, checked next, uses this name as its property_config parameter. Both checks
        // run before super.destroy, so nothing is removed on refusal.
        List<String> result = D2CreateConfig.getCreateValueConfigDependencies(getSession(), "property_config", objName);
        if (result.size() != 0) {
            // This property is used as parameter in a create_value_config. It's not possible to delete it without removing this
            // parameter
            throw new D2DependenciesException(getSession(), objName, result, "d2_create_config");
        }
        result = D2ExtendedCreateConfig.getCreateValueConfigDependencies(getSession(), "property_config", objName);
        if (result.size() != 0) {
            // This property is used as parameter in an extended create_value_config. It's not possible to delete it without
            // removing this parameter
            throw new D2DependenciesException(getSession(), objName, result, "d2_extended_create_config");
        }
        super.destroy();
        // After the object is gone, other property configs whose smart_version names it get an
        // empty smart_version.
        StringBuffer dql = new StringBuffer(128);
        dql.append("update d2_property_config object set smart_version = '' where smart_version = '");
        // single quotes are doubled so the name stays inside the DQL string literal
        dql.append(objName == null ? null : objName.replace("'", "''"));
        dql.append("'");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            // Run as an exec query; next reads the first result row before the collection is
            // closed in finally.
            col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
            col.next();
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    /**
     * Clears the dialog size cache of all repositories and reloads it for the repository of the session.
     * 
     * @param session
     * @throws DfException
     */
    public static void refreshCache(IDfSession session) throws DfException {
        // Nulling the map discards every repository's sizes. Only the session's repository is
        // reloaded now; the others reload on their next getDialogSizeCache call.
        s_dialogSizeCacheperrepo = null;
        getDialogSizeCache(session);
    }

    /**
     * Gets the map <name, size>
     * 
     * @param session
     * @return the dialog sizes (width, height) by property config name for the repository of the session
     * @throws DfException
     */
    public static Map<String, Integer[]> getDialogSizeCache(IDfSession session) throws DfException {
        // Double-checked load: the volatile map is copied to a local and checked again under the
        // class lock, so each repository is loaded once. The final get also uses the local copy,
        // so a refreshCache that nulls the field in between does not affect this call.
        Map<String, Map<String, Integer[]>> local_s_dialogSizeCacheperrepo = s_dialogSizeCacheperrepo;
        if ((local_s_dialogSizeCacheperrepo == null) || (local_s_dialogSizeCacheperrepo != null && local_s_dialogSizeCacheperrepo.get(session.getDocbaseName()) == null)) {
            synchronized (D2PropertyConfig.class) {
                local_s_dialogSizeCacheperrepo = s_dialogSizeCacheperrepo;
                if ((local_s_dialogSizeCacheperrepo == null)
                        || (local_s_dialogSizeCacheperrepo != null && local_s_dialogSizeCacheperrepo.get(session.getDocbaseName()) == null)) {

                    LOG.debug("docbase name" + session.getDocbaseName());
                    // A fresh map for this repository, filled completely before it is put into the
                    // concurrent map, so readers see a repository's sizes only once loading is
                    // done.
                    s_dialogSizeCache = new HashMap<String, Integer[]>();
                    if (local_s_dialogSizeCacheperrepo == null) {
                        local_s_dialogSizeCacheperrepo = s_dialogSizeCacheperrepo = new ConcurrentHashMap<String, Map<String, Integer[]>>();
                    }
                    // Every property config in the repository is read, with its content id passed
                    // to the XML cache.
                    String dql = "select r_object_id, object_name,i_contents_id from d2_property_config";
                    IDfQuery query = new DfQuery();
                    IDfCollection col = null;
                    try {
                        query.setDQL(dql);
                        col = query.execute(session, IDfQuery.DF_READ_QUERY);
                        while (col.next()) {
                            IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
                            String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
                            IDfId contentsId = col.getId("i_contents_id");
                            try {
                                XmlNode xmlDialog = null;
                                XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache()
                                        .getXmlDocument(session, objectId.toString(), contentsId, null);
                                if (xmlDocument != null) {
                                    xmlDialog = xmlDocument.getRootXmlNode();
                                }
                                // Configs without XML are skipped with a warning, and parse or
                                // read failures are logged and skipped, so the map can lack names
                                // that exist in the repository.
                                if (xmlDialog == null) {

                                    LOG.warn("Property config {} has no XML Content and won't be part of the Dialog size cache", objectName);
                                    continue;
                                }

                                // Missing width or height attributes become 0. Example: a root
                                // dialog with width 600 and no height is cached as [600, 0] under
                                // its object_name, and a later row with the same object_name
                                // overwrites it.
                                int width = xmlDialog.getIntAttribute("width", 0);
                                int height = xmlDialog.getIntAttribute("height", 0);
                                s_dialogSizeCache.put(objectName, new Integer[]{width, height});
                            } catch (SAXException e) {
                                LOG.error("{}", e);
                            } catch (IOException e) {
                                LOG.error("{}", e);
                            }

                        }
                    } finally {
                        if (col != null) {
                            col.close();
                        }
                    }
                    local_s_dialogSizeCacheperrepo.put(session.getDocbaseName(), s_dialogSizeCache);

                }
            }
        }
        // Returns the sizes for the session's repository, keyed by docbase name.
        return local_s_dialogSizeCacheperrepo.get(session.getDocbaseName());
    }

    @Override
    public String getSmartVersion() throws DfException {
        String result = "";
        // Same hasAttr guard as multi_panel: without smart_version the getter returns an empty
        // string and the setter does nothing.
        if (hasAttr(SMART_VERSION)) {
            result = getString(SMART_VERSION);
        }
        return result;
    }

    @Override
    public void setSmartVersion(String smartVersion) throws DfException {
        if (hasAttr(SMART_VERSION)) {
            setString(SMART_VERSION, smartVersion);
        }
    }

    @Override
    public String getMobileVersion() throws DfException {
        String result = "";
        // Same guard and empty-string default for mobile_version.
        if (hasAttr(MOBILE_VERSION)) {
            result = getString(MOBILE_VERSION);
        }
        return result;
    }

    @Override
    public void setMobileVersion(String mobileVersion) throws DfException {
        if (hasAttr(MOBILE_VERSION)) {
            setString(MOBILE_VERSION, mobileVersion);
        }
    }
}
