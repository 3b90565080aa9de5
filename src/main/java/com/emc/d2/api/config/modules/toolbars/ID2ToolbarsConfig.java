package com.emc.d2.api.config.modules.toolbars;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

/**
 * Module config grouping toolbar configs.
 */
public interface ID2ToolbarsConfig extends ID2ModuleConfig {

	public static final String D2_TOOLBARS_CONFIG = "d2_toolbars_config";
	/**
	 * Name of the toolbars config that receives toolbar configs whose parent_name is empty.
	 */
	public static final String DEFAULT_TOOLBARS = "default";
	
	/**
	 * Deletes all toolbar configs whose parent is this toolbars config; called when it is destroyed
	 * @throws DfException
	 */
	public void reset()throws DfException;
}
