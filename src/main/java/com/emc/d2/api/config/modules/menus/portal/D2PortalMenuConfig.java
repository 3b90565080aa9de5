/*
 * Represents one portal menu entry, stored as a d2_portalmenu_config object with
 * "/System/D2/Portal menus" as its default path. It belongs to a d2_portalmenus_config parent. The
 * static factories look up or create an entry by object name and parent name through the inherited
 * menu helpers, supplying this type name.
 */
package com.emc.d2.api.config.modules.menus.portal;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.d2.api.config.modules.menus.D2CommonMenuConfig;

public final class D2PortalMenuConfig extends D2CommonMenuConfig implements ID2PortalMenuConfig {

    public static ID2PortalMenuConfig getInstanceByName(IDfSession session, String objectName, String parentObjectName)
            throws C6ObjectNotFoundByNameException, DfException {
        return (ID2PortalMenuConfig) getInstanceByName(session, D2_PORTALMENU_CONFIG, objectName, parentObjectName);
    }

    public static ID2PortalMenuConfig newObject(IDfSession session, String objectName, String parentName) throws DfException {
        return (ID2PortalMenuConfig) newObject(session, D2_PORTALMENU_CONFIG, objectName, parentName);
    }

    @Override
    public String getDefaultPath() {
        return DEFAULT_PATH;
    }

    @Override
    public String getParentTypeName() throws DfException {
        return ID2PortalMenusConfig.D2_PORTALMENUS_CONFIG;
    }
}
