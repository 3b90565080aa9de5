/*
 * Holds the constants shared by D2UserPreferencesConfig and its callers: the
 * d2_user_preferences_config type name, attribute and preference key strings, the x3_preferences
 * companion type, the "@" prefix used to name companion objects, and a default portal menu width
 * of 160. Also declares the whole-list get and set pair for subscription defaults.
 */
package com.emc.d2.api.config.modules.userpreferences;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * The Interface ID2UserPreferencesConfig provides an access to the object type d2_user_preferences_config of DA.
 */
public interface ID2UserPreferencesConfig extends ID2ModuleConfig {
	/** The Constant D2_USER_PREFERENCES_CONFIG. */
	static final String D2_USER_PREFERENCES_CONFIG = "d2_user_preferences_config";
	
    final static String SUBSCRIPTION_DEFAULTS = "subscription_defaults";
    final static String DOWNLOAD_MACHINE_NAME_DEFAULT = "default";
    final static String CONFIGNAME_PREFIX = "@";
    final static String X3_PREFERENCES = "x3_preferences";
    public final static String DOWNLOAD_MACHINE_NAME = "download_machine_name";
    public final static String DOWNLOAD_LOCATION_VIEW = "download_location_view";
    public final static String DOWNLOAD_LOCATION_CHECKOUT = "download_location_checkout";
    public final static String PORTAL_ROW_HEIGHT = "portal_row_height";
    public final static String PORTAL_MENU_POSITION = "portal_menu_position";
    public final static String PORTAL_MENU_WIDTH = "portal_menu_width";
    public final static String SUBSCRIPTIONS = "subscriptions";
    public final static String IMPORT_CONTENT_SAME = "import_content_same";
    public final static String IMPORT_CONTENT_SAME_PROP = "import_content_same_prop";
    public final static String DEFAULT_WORKSPACE = "default_workspace";
    public final static String DEFAULT_WORKSPACE_CHANGE = "default_workspace_change";
    public final static String WORKSPACE_RESTORE = "workspace_restore";
    public final static String WORKSPACE_RESTORE_CHANGE = "workspace_restore_change";
    public final static int default_portal_menu_width = 160;
    
    /**
     * Existing preferences
     */
    public final static String ORDER_FOLDER_BEFORE = "order_folder_before";
    public final static String SV_ACCESSIBLE_COMPLIANT = "sv_accessible_compliant";
    public final static String SV_TASK_COMPLETION = "sv_task_completion";

    
    /**
     * Returns the repeating values in index order; empty when none are set.
     */
    List<String> getSubscriptionDefaults() throws DfException;

    /**
     * Replaces all existing values with the list; a null list leaves the attribute empty.
     */
    void setSubscriptionDefaults(List<String> defaults) throws DfException;
}
