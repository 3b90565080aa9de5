/*
 * Declares the repository type name of the client menus configuration.
 */
package com.emc.d2.api.config.modules.menus.client;

import com.emc.d2.api.config.modules.menus.ID2CommonMenusConfig;

public interface ID2MenusConfig extends ID2CommonMenusConfig {
    String D2_MENUS_CONFIG = "d2_menus_config";
}
