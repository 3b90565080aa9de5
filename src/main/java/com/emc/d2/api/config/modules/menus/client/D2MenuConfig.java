/*
 * Represents one client menu entry, stored as a d2_menu_config object with /System/D2/Menus as its
 * default path. It belongs to a d2_menus_config parent. The static factories look up or create an
 * entry by object name and parent name, passing this type name to the inherited menu helpers.
 */
package com.emc.d2.api.config.modules.menus.client;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.d2.api.config.modules.menus.D2CommonMenuConfig;

public final class D2MenuConfig extends D2CommonMenuConfig implements ID2MenuConfig {

    public static ID2MenuConfig getInstanceByName(IDfSession session, String objectName, String parentObjectName)
            throws C6ObjectNotFoundByNameException, DfException {
        return (ID2MenuConfig) getInstanceByName(session, D2_MENU_CONFIG, objectName, parentObjectName);
    }

    public static ID2MenuConfig newObject(IDfSession session, String objectName, String parentName) throws DfException {
        return (ID2MenuConfig) newObject(session, D2_MENU_CONFIG, objectName, parentName);
    }

    @Override
    public String getDefaultPath() {
        return DEFAULT_PATH;
    }

    @Override
    public String getParentTypeName() throws DfException {
        return ID2MenusConfig.D2_MENUS_CONFIG;
    }
}
