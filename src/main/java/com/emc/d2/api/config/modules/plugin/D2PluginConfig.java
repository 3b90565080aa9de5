/*
 * Plugin configuration objects stored under the repository type named by D2_PLUGIN_CONFIG, with
 * static helpers to fetch or create one by name and a check of whether a named plugin applies to
 * an object or a type. canApply reads the document set switch kept under that same type name and
 * compares the plugin against each switch entry. For a matching entry it tests the entry's
 * document set, and if nothing matches it falls back to the switch's default config names. Saving
 * runs linkIfNew for the type before the inherited save.
 */
package com.emc.d2.api.config.modules.plugin;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;

public final class D2PluginConfig extends D2ModuleConfig implements ID2PluginConfig {

    public static ID2PluginConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
        return (ID2PluginConfig) DfSessionUtil.getObjectByName(session, D2_PLUGIN_CONFIG, objectName);
    }

    public static ID2PluginConfig newObject(IDfSession session, String objectName) throws DfException {
        return (ID2PluginConfig) D2ModuleConfig.newObject(session, D2_PLUGIN_CONFIG, objectName);
    }

    /**
     * Determine if a plugin can be applied to the object or object type.
     * 
     * @param pluginName
     *            The plugin name
     * @param session
     *            The DFC session to use
     * @param persistentObject
     *            The object to be tested (NULL to test against objectType)
     * @param objectType
     *            The type of the object to be tested
     * @return TRUE if the plugin applies to the specified object or type, FALSE otherwise.
     * @throws DfException
     */
    public static boolean canApply(String pluginName, IDfSession session, IDfPersistentObject persistentObject, String objectType) throws DfException {
        // Starts as true, so a repository without the plugin config type, or without a plugin of
        // this name, never restricts anything.
        boolean result = true;
        if (DfTypeUtil.isInstalled(session, D2_PLUGIN_CONFIG)) {
            IDfId id = DfSessionUtil.getObjectIdByName(session, D2_PLUGIN_CONFIG, pluginName);
            if (!id.isNull()) {
                // plugin exists
                result = false;
                // Once the plugin exists the answer is false unless a switch entry or the default
                // names accept it, and a missing switch leaves it false.
                ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, D2_PLUGIN_CONFIG, false);
                if (documentSetSwitch != null) {
                    int count = documentSetSwitch.getDocumentSetCount();
                    for (int i = 0; i < count; i++) {
                        // Entries are compared by exact, case-sensitive name, and the first one
                        // whose document set accepts the target ends the loop.
                        if (documentSetSwitch.getConfigName(i).equals(pluginName)) {
                            String objectName = documentSetSwitch.getPathDocumentSetNames(i);
                            ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(session, objectName);
                            // A null object means only objectType is tested; otherwise objectType
                            // is ignored.
                            if (persistentObject == null) {
                                if (documentSet.isValidForType(objectType, null)) {
                                    result = true;
                                    break;
                                }
                            } else {
                                if (documentSet.isValidForObject(persistentObject, null)) {
                                    result = true;
                                    break;
                                }

                            }
                        }
                    }
                    if (!result) {
                        // Example: plugin "p" exists, its one entry's set rejects the object, and
                        // the default names contain "p", so indexOf finds it and the result
                        // becomes true.
                        result = documentSetSwitch.getDefaultConfigNames().indexOf(pluginName) != -1;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void save() throws DfException {
        // linkIfNew runs before super.save, so it acts on the object before it is written.
        linkIfNew(D2_PLUGIN_CONFIG);
        super.save();
    }
}
