/*
 * Manages the client menus configuration, the d2_menus_config parent of d2_menu_config entries.
 * Static helpers look up, create or resolve it by name. initDefault seeds a "default"
 * configuration on a repository that has none, first reattaching entries whose parent name is
 * empty. importXmlConfig finds or creates a D2MenuConfig for each imported entry and stores that
 * entry's delta node as its XML content. Only then does the base class import the rest of the
 * tree.
 */
package com.emc.d2.api.config.modules.menus.client;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.menus.D2CommonMenusConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;

public final class D2MenusConfig extends D2CommonMenusConfig implements ID2MenusConfig {

    private static final Logger LOG = C6Logger.getAPILogger(D2MenusConfig.class.getName());

    public static ID2MenusConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        return (ID2MenusConfig) DfSessionUtil.getObjectByName(session, D2_MENUS_CONFIG, objectName);
    }

    public static ID2MenusConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2MenusConfig) D2ModuleConfig.newObject(session, D2_MENUS_CONFIG, objectName);
    }

    /**
     * Fixes the type to d2_menus_config and passes null for the resolver's two trailing arguments.
     */
    public static String findValidConfigName(IDfSession session, IDfPersistentObject persistentObject)
            throws DfException {
        return findValidConfigName(session, persistentObject, D2_MENUS_CONFIG, null, null);
    }

    /**
     * Creates "default" only when the type is installed, no d2_menus_config object exists yet, and
     * either orphan entries were repaired or importMode is set. Because of short-circuit order,
     * setParentNameToDefault runs only after the first two checks pass, and then runs even when
     * importMode is true.
     */
    public static void initDefault(IDfSession session, boolean importMode) throws DfException {
        if (DfTypeUtil.isInstalled(session, D2_MENUS_CONFIG)
                && session.getIdByQualification(D2_MENUS_CONFIG).isNull()
                && (setParentNameToDefault(session) || importMode)) {
            ID2MenusConfig defaultMenus = newObject(session, "default");
            defaultMenus.save();
            // The new default is also registered in this type's document set switch, which is then
            // saved.
            ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, D2_MENUS_CONFIG, true);
            documentSetSwitch.check(null, "default");
            documentSetSwitch.save();
        }
    }

    public static void initDefault(IDfSession session) throws DfException {
        initDefault(session, false);
    }

    /**
     * Sets parent_name to "default" on each d2_menu_config whose parent_name is the empty string
     * (DQL nullstring), saving each one. Returns true if any entry changed; with no matches it
     * returns false.
     */
    private static boolean setParentNameToDefault(IDfSession session) throws DfException {
        boolean hasParentNameEmpty = false;
        String dql = "select r_object_id from d2_menu_config where parent_name is nullstring";
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        try {
            query.setDQL(dql);
            col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            while (col.next()) {
                IDfId objectId = col.getId("r_object_id");
                ID2MenuConfig menuConfig = (ID2MenuConfig) session.getObject(objectId);
                menuConfig.setParentName("default");
                menuConfig.save();
                hasParentNameEmpty = true;
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return hasParentNameEmpty;
    }

    @Override
    public String getChildTypeName() {
        return ID2MenuConfig.D2_MENU_CONFIG;
    }

    @Override
    public void save() throws DfException {
        linkIfNew(D2_MENUS_CONFIG);
        super.save();
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        // Expected shape is content, then one wrapper node, then one node per entry. If a level is
        // missing, the loop is skipped but the base import still runs.
        List<XmlNode> contentNode = xmlImport.getChildNodesByName("content");
        if (contentNode.size() > 0) {
            XmlNode content = contentNode.get(0);
            List<XmlNode> xmlNode = content.getChildNodes();
            if (xmlNode.size() > 0) {
                List<XmlNode> menus = xmlNode.get(0).getChildNodes();

                for (XmlNode menuConfig : menus) {
                    XmlNode parentNameNode = menuConfig.getFirstXmlNode("parent_name");
                    String parentName = parentNameNode.getStringAttribute("value");
                    // Falls back like setParentNameToDefault: an entry with object_name "A" and an
                    // empty parent is looked up as ("A", "default").
                    if (parentName.length() == 0) {
                        parentName = "default";
                    }
                    XmlNode objectNameNode = menuConfig.getFirstXmlNode("object_name");
                    String objectName = objectNameNode.getStringAttribute("value");

                    XmlNode delta = menuConfig.getFirstXmlNode("delta");
                    // Detaches the delta from the shared tree so the final base import does not
                    // see it. The local reference keeps it for the content written below.
                    xmlImport.removeXmlNode(delta);
                    ID2MenuConfig menu = null;
                    try {
                        // An entry that does not exist yet is created with the same name and
                        // parent.
                        menu = D2MenuConfig.getInstanceByName(getSession(), objectName, parentName);
                    } catch (C6ObjectNotFoundByNameException e) {
                        menu = D2MenuConfig.newObject(getSession(), objectName, parentName);
                    }
                    // Receives only this entry.
                    menu.importXml(menuConfig);

                    // Prefixes an XML declaration and encodes the text as UTF-8, so the declared
                    // and actual encodings agree in the stored xml content.
                    String contentStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + delta.toString();
                    byte[] bytes = contentStr.getBytes(Charset.forName("UTF-8"));
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
                        baos.write(bytes);
                        baos.flush();
                        IDfSysObject sysObj = (IDfSysObject) menu;
                        sysObj.setContentType("xml");
                        sysObj.setContent(baos);
                        sysObj.save();
                        baos.close();
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                        // Non-DfException failures are rethrown as DfException with the same
                        // message, keeping the declared exception type. The import stops at the
                        // failing entry.
                        throw e instanceof DfException ? (DfException) e : new DfException(e.getMessage());
                    }
                    menu.save();
                }
            }
        }
        // Runs after every entry is handled, so all delta nodes are gone by then.
        super.importXmlConfig(xmlImport);
    }
}
