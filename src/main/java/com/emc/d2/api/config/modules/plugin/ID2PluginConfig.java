/*
 * Plugin config contract adding the repository type name constant.
 */
package com.emc.d2.api.config.modules.plugin;

import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2PluginConfig extends ID2ModuleConfig {

    String D2_PLUGIN_CONFIG = "d2_plugin_config";
}
