/*
 * Declares the work-offline config type with two string constants, one used by isOffline.
 */
package com.emc.d2.api.config.modules.workoffline;

import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2WorkOfflineConfig extends ID2ModuleConfig {

    String WORKOFFLINE = "workoffline";
    String IS_OFFLINE = "offline";
}
