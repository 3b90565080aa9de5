/*
 * Adds a type-name constant and a default folder path to the common menu config contract.
 */
package com.emc.d2.api.config.modules.menus.unity;

import com.emc.d2.api.config.modules.menus.ID2CommonMenuConfig;

public interface IU4MenuConfig extends ID2CommonMenuConfig {

	String U4_UNITYMENU_CONFIG = "u4_menu_config";

	String DEFAULT_PATH = "/System/U4/Menus";

}
