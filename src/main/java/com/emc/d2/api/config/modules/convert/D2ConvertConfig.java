/*
 * Manages d2_convert_config objects and turns a folder tree into a hierarchy of virtual documents.
 * createVDFromStructure walks the direct subfolders of a structure folder in name order. For each
 * subfolder it creates a node as the last child of the parent virtual document, fills the node's
 * attributes through transferAttributesUsingRule, and recurses into that subfolder. It then
 * appends each non-folder object in the folder as a further child. Attribute values are gathered
 * in one map from the default-value rule, then the parent's inheritance rule, then the source's
 * inheritance rule, with later entries replacing earlier ones. Progress goes into a
 * caller-supplied list of {level, text} arrays.
 */
package com.emc.d2.api.config.modules.convert;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.client.IDfVirtualDocumentNode;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.inheritance.D2InheritanceConfig;
import com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class D2ConvertConfig extends D2ModuleConfig implements ID2ConvertConfig {

    /**
     * Fetch an editable configuration from the repository given its name
     * 
     * @param session
     *            session
     * @param objectName
     *            object name
     * @return object instance
     * @throws DfException
     */
    public static ID2ConvertConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        // The cast assumes the object found under that name implements ID2ConvertConfig; any other
        // object class fails with a ClassCastException.
        return (ID2ConvertConfig) DfSessionUtil.getObjectByName(session, D2_CONVERT_CONFIG, objectName);
    }

    /**
     * Create a new empty configuration in memory
     * 
     * @param session
     *            session
     * @param objectName
     *            object name
     * @return object instance
     * @throws DfException
     */
    public static ID2ConvertConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2ConvertConfig) newObject(session, D2_CONVERT_CONFIG, objectName);
    }

    /**
     * Delegates to the inherited lookup with this module's type name, so only convert
     * configurations are considered.
     */
    public static String findValidConfigName(IDfSysObject sysObject) throws DfException {
        return findValidConfigName(sysObject, D2_CONVERT_CONFIG);

    }

    public static ID2ConvertConfig findValidConfig(IDfSysObject sysObject) throws DfException {
        ID2ConvertConfig result = null;
        String configName = findValidConfigName(sysObject);
        // A null name leaves the result null, so callers must handle the case where no
        // configuration applies.
        if (configName != null) {
            result = getInstanceByName(sysObject.getSession(), configName);
        }
        return result;
    }

    /**
     * Recursive: each subfolder becomes a node, and that node is the parent for the next level, so
     * the depth of the virtual document mirrors the depth of the folder tree. Report entries use
     * the levels message, warning or error. Only an error entry stops processing, and only at the
     * current level.
     */
    @Override
    public void createVDFromStructure(IDfFolder structureFolder, IDfSysObject nodeVDParent, String nodePath, List<String[]> pdfReportList)
        throws DfException {
        IDfSession session = getSession();
        String sNodeType = getVDNodeType();
        // A null or empty configured type falls back to dm_sysobject.
        sNodeType = getVDTypeOrDefault(sNodeType);
        // Folder types are refused as node types and replaced with dm_sysobject after a warning.
        // This check repeats at every recursion level, so the warning is reported once per folder
        // visited.
        if (DfTypeUtil.isSubType(session, sNodeType, "dm_folder")) {
            pdfReportList.add(new String[] { "warning",
                "[Configuration Error] Node type cannot be of a dm_folder or its sub type : " + sNodeType });
            // l'existence du type sera vérifié dans le createVDChildNode
            sNodeType = DfDocbaseConstants.DM_SYSOBJECT;
        }
        // A folder cannot be a virtual document parent. The call returns with an error entry
        // before any node is created for this folder.
        if (nodeVDParent instanceof IDfFolder) {
            pdfReportList.add(new String[] { "error",
                "[Creating VD Structure] Node cannot be a dm_folder : " + nodeVDParent.getObjectId().getId() });
            return;
        }

        // The node rule is applied to the source folder and the root rule to the parent node. All
        // three names are read from this configuration once per call.
        String sInheritanceConfigName = getVDNodeInheritanceConfig();
        String sRootInheritanceConfigName = getVDRootInheritanceConfig();
        String sDefaultValueName = getVDNodeDefaultValue();

        // Only the first folder path is taken, and it is used only in report text.
        String rootPath = structureFolder.getFolderPath(0);
        // Traitement de l'arbo de folder pour créer les composants VD

        StringBuffer dql = new StringBuffer(128);
        // folder(id(...)) without descend selects only the direct children. Ordering by the
        // upper-cased name gives case-insensitive alphabetical order, which becomes the order of
        // the child nodes.
        dql.append("select distinct r_object_id, upper(object_name) from dm_folder where (folder(id('");
        dql.append(structureFolder.getObjectId());
        dql.append("')))");
        dql.append(" order by 2");
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql.toString());
            col = query.execute(session, DfQuery.DF_READ_QUERY);
            // The configuration's own name is recorded in each audit entry written below.
            String configName = getObjectName();
            while (col.next()) {
                IDfId objectId = col.getId("r_object_id");
                IDfFolder folder = (IDfFolder) session.getObject(objectId);

                pdfReportList.add(new String[] { "message", "[Creating VD Structure] Node " + folder.getObjectName() });
                // The node is linked under nodePath, which is passed unchanged to every recursion
                // level, not under the folder's own path.
                IDfSysObject nodeVD = createVDChildNode(session, nodeVDParent, folder.getObjectName(), nodePath,
                    sNodeType);

                if (folder != null) {
                    pdfReportList.add(new String[] { "message", "--> Transfering information from folder to node" });

                    // analyse du folderRoot recu afin d'appliquer les règles de
                    // valeurs par défaut
                    transferAttributesUsingRule(session, nodeVD, folder, nodeVDParent, sDefaultValueName,
                        sInheritanceConfigName, sRootInheritanceConfigName);

                }
                // The node is saved after its attributes are filled and before recursion, so the
                // recursive call starts from a saved node it can check out and extend.
                nodeVD.save();

                // on traite ensuite les éventuels sous dossiers
                pdfReportList.add(new String[] { "message", "--> Child nodes Processing" });
                // Recursing before the audit call means a node's audit entry is written only after
                // its whole subtree has been built.
                createVDFromStructure(folder, nodeVD, nodePath, pdfReportList);

                D2AuditConfig.apply(nodeVD, "d2_vd_convert_to_vd", configName, null, null, null, null);

            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        // Traitement des documents contenus par le folder pour les ajouter en
        // children
        dql = new StringBuffer(128);
        // Second pass over the same folder, which also returns folders. Folders are skipped
        // because the first pass already turned them into nodes, so documents follow the folder
        // nodes in the child order.
        dql.append("select distinct r_object_id, upper(object_name), r_object_type from dm_sysobject where (folder(id('");
        dql.append(structureFolder.getObjectId());
        dql.append("')))");
        dql.append(" order by 2");
        try {
            query.setDQL(dql.toString());
            col = query.execute(session, DfQuery.DF_READ_QUERY);
            while (col.next()) {
                IDfId objectId = col.getId("r_object_id");
                String objectType = col.getString("r_object_type");
                if (DfTypeUtil.isSubType(session, objectType, "dm_folder")) {
                    // on ignore les dossiers
                    continue;
                }
                IDfSysObject document = (IDfSysObject) session.getObject(objectId);

                pdfReportList.add(new String[] { "message", "--> Document " + document.getObjectName()
                    + " located under the path " + rootPath });
                // The parent is checked out and flagged as a virtual document only once a document
                // is found. createVDChildNode does the same for folder nodes, so both paths
                // tolerate a parent that was already prepared.
                if (!nodeVDParent.isCheckedOut()) {
                    nodeVDParent.checkout();
                }
                if (!nodeVDParent.isVirtualDocument()) {
                    nodeVDParent.setIsVirtualDocument(true);

                }

                IDfVirtualDocument vDoc = nodeVDParent.asVirtualDocument(DfDocbaseConstants.CURRENT, false);
                IDfVirtualDocumentNode rootNode = vDoc.getRootNode();
                // on ajoute au nd le doc en fin de liste children
                // on positionne en lien avec le id chronicle
                try {
                    // The new child goes after the current last child, so documents keep the
                    // query's name order. When the node has no children yet, a null predecessor
                    // makes the document the first child.
                    if (rootNode.getChildCount() == 0) {
                        vDoc.addNode(rootNode, null, document.getChronicleId(), null, false, false);
                    } else {
                        vDoc.addNode(rootNode, rootNode.getChild(rootNode.getChildCount() - 1), document.getChronicleId(), null,
                            false, false);
                    }
                } catch (DfException dfe) {
                    // A document that would make the virtual document contain itself is reported
                    // and skipped. Any other DFC error propagates and aborts the remaining
                    // conversion, leaving earlier saves in place.
                    if (dfe.getMessageId().equals("DFC_VDM_CHILD_CAUSES_CYCLE")) {
                        pdfReportList
                            .add(new String[] { "warning", "Cycle detected, child node " + document.getObjectName()
                                + " is discarded : " + dfe.getMessage() });
                    } else {
                        throw dfe;
                    }
                }
                // The parent is saved after each document is added, so a later failure keeps the
                // children already attached.
                nodeVDParent.save();
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
    }

    /**
     * Null or empty maps to dm_sysobject; any other string is returned unchanged.
     */
    public static String getVDTypeOrDefault(String vdType) {
        return ((vdType == null) || (vdType.length() == 0)) ? DfDocbaseConstants.DM_SYSOBJECT : vdType;
    }

    /**
     * Creates an object of nodeType named objectName, links it under path, and appends it as the
     * last child of vDParent. If needed, the parent is first checked out and marked as a virtual
     * document. The returned object is the copy opened through the parent's session, not the one
     * created in session.
     */
    public static IDfSysObject createVDChildNode(IDfSession session, IDfSysObject vDParent, String objectName, String path,
        String nodeType) throws DfException {
        if (!vDParent.isCheckedOut()) {
            vDParent.checkout();
        }
        if (!vDParent.isVirtualDocument()) {
            vDParent.setIsVirtualDocument(true);
        }

        IDfVirtualDocument vDoc = vDParent.asVirtualDocument(DfDocbaseConstants.CURRENT, false);
        IDfVirtualDocumentNode rootNode = vDoc.getRootNode();

        // The node is created, saved and refetched in the caller's session. It is then reopened
        // through the parent's session, where the relinking and the final save take place.
        IDfSysObject node = (IDfSysObject) session.newObject(nodeType);
        node.setObjectName(objectName);
        node.save();
        node.fetch(null);

        // The parent's session may differ from session. The unlink, the link and the save that
        // follow all go through the parent's session.
        IDfSession adminSession = vDParent.getSession();
        IDfSysObject nodeAdmin = (IDfSysObject) adminSession.getObject(node.getObjectId());
        // allUnlink runs before forceLink so the node's folder links are reset before it is linked
        // under path.
        DfObjectUtil.allUnlink(nodeAdmin);
        DfObjectUtil.forceLink(nodeAdmin, path, null, null, false);
        nodeAdmin.save();
        // Same append rule as for documents: the first child gets a null predecessor, and later
        // children go after the current last child.
        if (rootNode.getChildCount() == 0) {
            vDoc.addNode(rootNode, null, nodeAdmin.getChronicleId(), null, false, false);
        } else {
            vDoc.addNode(rootNode, rootNode.getChild(rootNode.getChildCount() - 1), nodeAdmin.getChronicleId(), null, false, false);
        }
        // The parent is saved at once, so the node is attached before the caller fills in its
        // attributes.
        vDParent.save();

        return nodeAdmin;
    }

    /**
     * transferAttributesUsingRule
     * <p>
     * transfer all attributes and apply default and inheritance rules. Priority
     * is as follow:
     * <ol>
     * <li>Default rule</li>
     * <li>Root/Parent inheritance rule</li>
     * <li>Inheritance rule
     * </ol>
     * The last one overrides the previous ones for homonyme rule
     * </p>
     * 
     * @param session
     *            Session
     * @param targetObject
     *            Target Object
     * @param sourceObject
     *            Source Object
     * @param parentObject
     *            Parent Object
     * @param defaultValueConfigName
     *            Default values configuration rule
     * @param inheritanceConfigName
     *            Inheritance configuration rule
     * @param parentInheritanceConfigName
     *            Parent inheritance configuration rule
     * @throws DfException
     *             Any dfc exception
     */
    public static void transferAttributesUsingRule(IDfSession session, IDfSysObject targetObject, IDfSysObject sourceObject,
        IDfSysObject parentObject, String defaultValueConfigName, String inheritanceConfigName, String parentInheritanceConfigName)
        throws DfException {

        // object_name is seeded from the source, so a node takes its folder's name unless a
        // default or inheritance rule supplies another value for that key.
        Map<String, Object> defaultValues = new HashMap<String, Object>();
        defaultValues.put(DfDocbaseConstants.OBJECT_NAME, sourceObject.getObjectName());

        String typeName = sourceObject.getTypeName();
        // Default values are evaluated against the source object's type. Keys that are not
        // attributes of that type are dropped. A missing default-value configuration is ignored,
        // leaving only object_name and any inherited values.
        if ((defaultValueConfigName != null) && (defaultValueConfigName.length() > 0)) {
            try {
                ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig.getInstanceByName(session, defaultValueConfigName);
                IDfType type = session.getType(typeName);
                Map<Object, Object> values = defaultValueConfig.getDefaultValues();
                for (Iterator<Map.Entry<Object, Object>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<Object, Object> e = iterator.next();
                    String attrName = (String) e.getKey();
                    String attrValue = (String) e.getValue();
                    if (type.findTypeAttrIndex(attrName) != -1) {
                        List tmpValues = D2DefaultValueConfig.evalDefaultValue(session, sourceObject, type, attrName, attrValue);
                        if (tmpValues != null) {
                            // Repeating attributes that are not time attributes keep the whole
                            // evaluated list. Single attributes and repeating time attributes keep
                            // only the first value, so a result [a, b] for a single attribute
                            // stores a.
                            if (DfTypeUtil.isTypeAttrRepeating(type, attrName) && (type.getTypeAttrDataType(attrName) != IDfType.DF_TIME)) {
                                defaultValues.put(attrName, tmpValues);
                            } else {
                                defaultValues.put(attrName, tmpValues.get(0));
                            }
                        }
                    }
                }
            } catch (C6ObjectNotFoundByNameException onfe) {
                // ignore
            }
        }
        // priority of Parent node configuration. It overrides regular
        // inheritance configuration
        applyInheritanceConfig(session, parentObject, defaultValues, parentInheritanceConfigName);
        // apply inheritance configuration (may override default values or
        // parent values)
        // on the source node (doc or folder)
        applyInheritanceConfig(session, sourceObject, defaultValues, inheritanceConfigName);

        // Apply all values and rules
        for (Iterator<Map.Entry<String, Object>> iterator = defaultValues.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> e = iterator.next();
            String attrName = e.getKey();
            Object valueObj = e.getValue();

            // Map keys the target lacks are skipped, so rules written for the source's type do not
            // fail on a node of a different type.
            if (!targetObject.hasAttr(attrName)) {
                continue;
            }
            // Repeating attributes are cleared and rebuilt, and a lone value is wrapped in a
            // one-element list. Boolean and time values are parsed from strings, times using the
            // session's locale and time zone.
            if (DfTypeUtil.isAttrRepeating(targetObject, attrName)) {
                targetObject.removeAll(attrName);
                List<Object> listValues = new ArrayList<Object>();
                if (valueObj instanceof java.util.List) {
                    listValues = (List<Object>) valueObj;
                } else {
                    listValues.add(valueObj);
                }
                int listValuesSize = listValues.size();
                int dataType = targetObject.getAttrDataType(attrName);
                for (int v = 0; v < listValuesSize; v++) {
                    String strValue = (String) listValues.get(v);
                    switch (dataType) {
                    case IDfType.DF_BOOLEAN:
                        boolean booleanValue = DfUtil.toBoolean(strValue);
                        targetObject.appendBoolean(attrName, booleanValue);
                        break;
                    case IDfType.DF_TIME:
                        IDfTime time = DfUtilEx.getDfTime(strValue, DfSessionUtil.getLocale(session),
                            DfSessionUtil.getTimeZoneId(session));
                        targetObject.appendTime(attrName, time);
                        break;
                    default:
                        IDfValue value = new DfValue(strValue);
                        targetObject.appendValue(attrName, value);
                        break;
                    }
                }

            } else {
                if (valueObj instanceof java.util.List) {
                    // A single attribute takes the first list element; an empty list, such as one
                    // copied from an empty repeating attribute, leaves the target unchanged.
                    if (((List<Object>) valueObj).isEmpty()) continue;
                    valueObj = ((List<Object>) valueObj).get(0);
                }
                String strValue = (String) valueObj;
                // owner_name is set only when the value is non-empty and differs from the current
                // owner, so an empty value never clears the owner.
                if (attrName.equals(DfDocbaseConstants.OWNER_NAME)) {
                    if ((strValue.length() != 0) && (!targetObject.getOwnerName().equals(strValue))) {
                        // ignore changing owner if empty or the same value
                        targetObject.setOwnerName(strValue);
                    }

                } else {
                    switch (targetObject.getAttrDataType(attrName)) {
                    case IDfType.DF_BOOLEAN:
                        boolean booleanValue = DfUtil.toBoolean(strValue);
                        targetObject.setBoolean(attrName, booleanValue);
                        break;
                    case IDfType.DF_TIME:
                        IDfTime time = DfUtilEx.getDfTime(strValue, DfSessionUtil.getLocale(session),
                            DfSessionUtil.getTimeZoneId(session));
                        targetObject.setTime(attrName, time);
                        break;
                    default:
                        IDfValue value = new DfValue(strValue);
                        targetObject.setValue(attrName, value);
                        break;
                    }
                }
            }
        }
        // saveLock persists the changes while keeping the object checked out, so callers can keep
        // modifying the object and save it again.
        targetObject.saveLock();
    }

    /**
     * For each attribute named in the inheritance configuration, copies the object's current value
     * into the map and replaces any earlier entry. A null or empty name, or a configuration that
     * cannot be found, leaves the map unchanged.
     */
    private static void applyInheritanceConfig(IDfSession session, IDfSysObject inheritedObject, Map<String, Object> defaultValues,
        String inheritanceConfigName) throws DfException {
        if ((inheritanceConfigName == null) || (inheritanceConfigName.length() <= 0)) {
            return;
        }
        try {
            ID2InheritanceConfig inheritanceConfig = D2InheritanceConfig.getInstanceByName(session, inheritanceConfigName);
            int count = inheritanceConfig.getInheritAttrCount();
            for (int i = 0; i < count; i++) {
                String attrName = inheritanceConfig.getInheritAttrName(i);
                // Listed attributes that the inherited object lacks are skipped rather than
                // cleared in the map.
                if (inheritedObject.hasAttr(attrName)) {
                    // Repeating values are copied as a list of their string forms. An attribute
                    // with no values therefore stores an empty list, which later clears a
                    // repeating target.
                    if (DfTypeUtil.isAttrRepeating(inheritedObject, attrName)) {
                        int valueCount = inheritedObject.getValueCount(attrName);
                        List<String> values = new ArrayList<String>();
                        for (int v = 0; v < valueCount; v++) {
                            IDfValue value = inheritedObject.getRepeatingValue(attrName, v);
                            values.add(value.toString());
                        }
                        defaultValues.put(attrName, values);
                    } else {
                        IDfValue value = inheritedObject.getValue(attrName);
                        // doesn't inherit empty date
                        boolean isNullDate = (value.getDataType() == IDfType.DF_TIME) && value.asTime().isNullDate();
                        if (!isNullDate) {
                            defaultValues.put(attrName, value.toString());
                        }
                    }
                }
            }
        } catch (C6ObjectNotFoundByNameException onfe) {
            // ignore
        }
    }

    /**
     * Each accessor below reads or writes one string attribute of this configuration; setters
     * change only the object in memory until save is called.
     */
    @Override
    public String getVDCreateConfig() throws DfException {
        return getString(VD_CREATE_CONFIG);
    }

    @Override
    public String getVDNodeType() throws DfException {
        return getString(VD_NODE_TYPE);
    }

    @Override
    public String getVDNodeDefaultValue() throws DfException {
        return getString(VD_NODE_DEFAULT_VALUE);
    }

    @Override
    public String getVDRootInheritanceConfig() throws DfException {
        return getString(VD_ROOT_INHERITANCE_CONFIG);
    }

    @Override
    public String getVDNodeInheritanceConfig() throws DfException {
        return getString(VD_NODE_INHERITANCE_CONFIG);
    }

    @Override
    public void setVDCreateConfig(String createConfig) throws DfException {
        setString(VD_CREATE_CONFIG, createConfig);
    }

    @Override
    public void setVDNodeType(String nodeType) throws DfException {
        setString(VD_NODE_TYPE, nodeType);
    }

    @Override
    public void setVDNodeDefaultValue(String defaultValue) throws DfException {
        setString(VD_NODE_DEFAULT_VALUE, defaultValue);
    }

    @Override
    public void setVDRootInheritanceConfig(String inheritanceName) throws DfException {
        setString(VD_ROOT_INHERITANCE_CONFIG, inheritanceName);
    }

    @Override
    public void setVDNodeInheritanceConfig(String inheritanceName) throws DfException {
        setString(VD_NODE_INHERITANCE_CONFIG, inheritanceName);
    }

    public void save() throws DfException {
        // linkIfNew gets this module's type name before the inherited save, so its changes are
        // persisted by the same save.
        linkIfNew(D2_CONVERT_CONFIG);
        super.save();
    }
}
