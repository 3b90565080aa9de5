/*
 * Adds a type-name constant to the common menus config contract, plus an enum of default click
 * actions, each holding an action identifier string.
 */
package com.emc.d2.api.config.modules.menus.unity;

import com.emc.d2.api.config.modules.menus.ID2CommonMenusConfig;

public interface IU4MenusConfig extends ID2CommonMenusConfig {

	String U4_UNITYMENUS_CONFIG = "u4_menus_config";

	public static enum DEFAULT_CLICK_ACTIONS_LIST {
		DISPLAY_OVERVIEW("D2_ACTION_DISPLAY_OVERVIEW"),
		DOWNLOAD("D2_ACTION_CONTENT_EXPORT"),
		DOWNLOAD_OVERRIDE_C2("D2_ACTION_CONTENT_EXPORT_C2_OVERRIDE"),
		VIEW_OVERRIDE_C2("D2_ACTION_CONTENT_VIEW_C2_OVERRIDE"),
		VIEW_MINI_VIEWER("D2_ACTION_CONTENT_MINI_VIEW"),
		VIEW_FULL_VIEWER("D2_ACTION_CONTENT_FULL_VIEW");

		private String m_action;

		private DEFAULT_CLICK_ACTIONS_LIST(String action) {
			m_action = action;
		}

		/**
		 * Returns the action identifier rather than the constant name, so DOWNLOAD prints as
		 * D2_ACTION_CONTENT_EXPORT.
		 */
		public String toString() {
			return m_action;
		}
	}
}
