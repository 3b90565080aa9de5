/*
 * Declares the portal menu entry type name and the repository folder used for its objects.
 */
package com.emc.d2.api.config.modules.menus.portal;

import com.emc.d2.api.config.modules.menus.ID2CommonMenuConfig;

public interface ID2PortalMenuConfig extends ID2CommonMenuConfig {
    String D2_PORTALMENU_CONFIG = "d2_portalmenu_config";
    String DEFAULT_PATH = "/System/D2/Portal menus";
}
