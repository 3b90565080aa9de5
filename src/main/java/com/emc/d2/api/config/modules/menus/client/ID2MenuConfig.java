/*
 * Declares the client menu entry type name and the repository folder for its objects.
 */
package com.emc.d2.api.config.modules.menus.client;

import com.emc.d2.api.config.modules.menus.ID2CommonMenuConfig;

public interface ID2MenuConfig extends ID2CommonMenuConfig {
    String D2_MENU_CONFIG = "d2_menu_config";
    String DEFAULT_PATH = "/System/D2/Menus";
}
