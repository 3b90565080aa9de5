/*
 * Declares the repository type name of the portal menus configuration parent.
 */
package com.emc.d2.api.config.modules.menus.portal;

import com.emc.d2.api.config.modules.menus.ID2CommonMenusConfig;

public interface ID2PortalMenusConfig extends ID2CommonMenusConfig {
    String D2_PORTALMENUS_CONFIG = "d2_portalmenus_config";
}
