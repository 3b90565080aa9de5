/*
 * Reports and saves work-offline module configs. isOffline is true when a repository object's
 * special app equals WORKOFFLINE, ignoring case, and save calls linkIfNew with that name before
 * the inherited save.
 */
package com.emc.d2.api.config.modules.workoffline;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.D2ModuleConfig;

public final class D2WorkOfflineConfig extends D2ModuleConfig implements ID2WorkOfflineConfig {

    public static boolean isOffline(IDfSysObject sysObject) {
        boolean result = false;
        try {
            result = sysObject.getSpecialApp()
                    .equalsIgnoreCase(ID2WorkOfflineConfig.WORKOFFLINE);
        }
        catch (DfException ex) {
        }
        return result;
    }

    @Override
    public void save() throws DfException {
        linkIfNew(WORKOFFLINE);
        super.save();
    }
}
