/*
 * Manages the portal menus configuration, the d2_portalmenus_config parent of d2_portalmenu_config
 * entries. Static helpers look up, create or resolve it by name. On XML import, each portal menu
 * entry is found or created, receives its own XML, and gets its delta node saved as xml content.
 * The remaining tree then goes to the base import. Unlike the client menus class, it has no
 * default-seeding step.
 */
package com.emc.d2.api.config.modules.menus.portal;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.menus.D2CommonMenusConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;

public final class D2PortalMenusConfig extends D2CommonMenusConfig implements ID2PortalMenusConfig {

    private static final Logger LOG = C6Logger.getAPILogger(D2PortalMenusConfig.class.getName());

    public static ID2PortalMenusConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        return (ID2PortalMenusConfig) DfSessionUtil.getObjectByName(session, D2_PORTALMENUS_CONFIG, objectName);
    }

    public static ID2PortalMenusConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2PortalMenusConfig) D2ModuleConfig.newObject(session, D2_PORTALMENUS_CONFIG, objectName);
    }

    /**
     * Fixes the type to d2_portalmenus_config, with null for both trailing resolver arguments.
     */
    public static String findValidConfigName(IDfSession session, IDfPersistentObject persistentObject)
            throws DfException {
        return findValidConfigName(session, persistentObject, D2_PORTALMENUS_CONFIG, null, null);
    }

    @Override
    public String getChildTypeName() {
        return ID2PortalMenuConfig.D2_PORTALMENU_CONFIG;
    }

    @Override
    public void save() throws DfException {
        linkIfNew(D2_PORTALMENUS_CONFIG);
        super.save();
    }

    @Override
    public void importXmlConfig(XmlNode xmlImport) throws DfException {
        // Walks content, then its first child, then each entry node. A missing level skips
        // straight to the base import.
        List<XmlNode> contentNode = xmlImport.getChildNodesByName("content");
        if (contentNode.size() > 0) {
            XmlNode content = contentNode.get(0);
            List<XmlNode> xmlNode = content.getChildNodes();
            if (xmlNode.size() > 0) {
                List<XmlNode> portalMenus = xmlNode.get(0).getChildNodes();

                for (XmlNode portalMenuConfig : portalMenus) {
                    XmlNode parentNameNode = portalMenuConfig.getFirstXmlNode("parent_name");
                    String parentName = parentNameNode.getStringAttribute("value");
                    // An empty parent_name falls back to "default", so ("A", "") is handled as
                    // ("A", "default").
                    if (parentName.length() == 0) {
                        parentName = "default";
                    }
                    XmlNode objectNameNode = portalMenuConfig.getFirstXmlNode("object_name");
                    String objectName = objectNameNode.getStringAttribute("value");

                    XmlNode delta = portalMenuConfig.getFirstXmlNode("delta");
                    // Removes the delta from the shared tree before the base import, while the
                    // local reference still holds it.
                    xmlImport.removeXmlNode(delta);
                    ID2PortalMenuConfig portalMenu = null;
                    try {
                        // If the entry is not found by name and parent, it is created with those
                        // values.
                        portalMenu = D2PortalMenuConfig.getInstanceByName(getSession(), objectName, parentName);
                    } catch (C6ObjectNotFoundByNameException e) {
                        portalMenu = D2PortalMenuConfig.newObject(getSession(), objectName, parentName);
                    }
                    portalMenu.importXml(portalMenuConfig);

                    // Adds an XML declaration and writes the text as UTF-8 bytes for the xml
                    // content.
                    String contentStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + delta.toString();
                    byte[] bytes = contentStr.getBytes(Charset.forName("UTF-8"));
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
                        baos.write(bytes);
                        baos.flush();
                        IDfSysObject sysObj = (IDfSysObject) portalMenu;
                        sysObj.setContentType("xml");
                        sysObj.setContent(baos);
                        sysObj.save();
                        baos.close();
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                        // DfException passes through unchanged. Any other exception is wrapped
                        // with its message and attached as the cause, so the original stack trace
                        // is kept.
                        if (e instanceof DfException) {
                            throw (DfException) e;
                        }
                        DfException dfe = new DfException(e.getMessage());
                        dfe.initCause(e);
                        throw dfe;
                    }
                    portalMenu.save();
                }
            }
        }
        // Runs only after every entry's delta has been detached.
        super.importXmlConfig(xmlImport);
    }
}
