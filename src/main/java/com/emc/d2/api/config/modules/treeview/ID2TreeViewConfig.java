/*
 * Contract for a tree view configuration of repository type d2_treeview_config. Its reset deletes
 * the item objects whose parent_name equals this configuration's name.
 */
package com.emc.d2.api.config.modules.treeview;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

public interface ID2TreeViewConfig extends ID2ModuleConfig {
    /**
     * D2Config type
     */
    public static final String D2_TREEVIEW_CONFIG = "d2_treeview_config";

    public static final String DEFAULT_MENUS = "default";

    /**
     * Deletes the contained elements
     * @throws DfException
     */
    public void reset() throws DfException;
}
