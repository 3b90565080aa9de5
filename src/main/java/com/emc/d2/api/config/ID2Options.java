package com.emc.d2.api.config;

import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

/**
 * Options common to all configurations.
 */
public interface ID2Options extends ID2StandardMethods {
	/**
	 * Constants
	 */
	/** Group in charge of the configuration. */
	public static final String CONFIG_SECURITY_GROUP = "config_security_group";
	/** Group in charge of application administration. */
	public static final String ADMINGROUP = "admingroup";
	/** Group in charge of client administration. */
	public static final String CLIENT_SECURITY_GROUP = "client_security_group";
	/** Group in charge of node configurations. */
	public static final String NODE_ADMIN_SECURITY_GROUP = "node_admin_security_group";
	/** Group in charge of sub nodes and template configurations. */
	public static final String NODE_USER_SECURITY_GROUP = "node_user_security_group";
	/** Group in charge of group nodes configurations. */
	public static final String NODE_GROUP_SECURITY_GROUP = "node_group_security_group";
	/** Boolean indicating if all groups are displayed (not only the user belonging groups). */
	public static final String NODE_GROUP_DISPLAY_ALL = "node_group_display_all";
	/** Name of node for groups the user can access (if NODE_GROUP_DISPLAY_ALL is false). */
	public static final String NODE_GROUP_USER_PARENT = "node_group_user_parent";
	/** List of forbidden operations for copy. */
	public static final String FORBIDDEN_COPY = "forbidden_copy";
	/** Boolean indicating if comparison is enabled. */
	public static final String ENABLE_COMPARE = "enable_compare";
	/** Repeating string listing authorized urls for access. */
	public static final String CLIENT_URLS = "client_urls";
	/** Repeating string listing urls authorized by web server. */
	public static final String WEB_SERVER_URLS = "web_server_urls";
	/** Repeating string of possible actions fired by URL. */
	public static final String URL_ALLOWED_ACTIONS = "url_allowed_actions";
	/** Boolean indicating the validator should be DFC. */
	public static final String DFC_VALIDATOR = "dfc_validator";
	/** Boolean indicating all versions should be moved. */
	public static final String MOVE_ALL_VERSIONS = "move_all_versions";
	/** Redirection URL for client logout. */
	public static final String LOGOUT_REDIRECT_URL = "logout_redirect_url";
	/** Name of default application for configurations. */
	public static final String DEFAULT_APPLICATION_NAME = "default_application_name";
	/** Matrix evaluation mode. */
	public static final String MATRIX_EVALUATION_MODE = "matrix_evaluation_mode";
	/** Boolean indicating the application should be manually selected at login. */
	public static final String ALLOW_APPLICATION_SELECTION = "allow_application_selection";
	/** Attribute list display mode. */
	public static final String ATTRIBUTE_LIST_DISPLAY_MODE = "attribute_list_display_mode";
	/** Attribute List display mode - Display label. */
	public static final int ATTRIBUTE_LIST_DISPLAY_MODE_LABEL = 0;
	/** Attribute List display mode - Display attribute name. */
	public static final int ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE = 1;
	/** Attribute List display mode - Display attribute name and label. */
	public static final int ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE_LABEL = 2;
	/** Attribute List display mode - Display label and attribute name. */
	public static final int ATTRIBUTE_LIST_DISPLAY_MODE_LABEL_ATTRIBUTE = 3;

	/**
	 * ACL names.
	 * Configuration acl.
	 */
	public static final String D2_ACL_CONFIG = "d2_acl_config";
	/** ACL for private configurations. */
	public static final String D2_ACL_OWNER_PRIVATE = "d2_acl_owner_private";
	/** ACL for public configurations. */
	public static final String D2_ACL_OWNER_PUBLIC = "d2_acl_owner_public";
	/** ACL for search folders. */
	public static final String D2_ACL_PUBLIC_SEARCH_FOLDER = "d2_acl_public_search_folder";

	/**
	 * Type name.
	 */
	public static final String D2_OPTIONS = "d2_options";
	/**
	 * Standard evaluation.
	 */
	public static final int STANDARD_MATRIX_EVALUATION = 0;
	/**
	 * Application driven evaluation.
	 */
	public static final int APPLICATION_MATRIX_EVALUATION = 1;

	/**
	 * Get the attribute list display mode. One of
	 * ATTRIBUTE_LIST_DISPLAY_MODE_LABEL
	 * ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE
	 * ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE_LABEL
	 * ATTRIBUTE_LIST_DISPLAY_MODE_LABEL_ATTRIBUTE
	 * @return the attribute list display mode
	 * @throws DfException
	 */
	int getAttributeListDisplayMode() throws DfException;

	/**
	 * Set the attribute list display mode. One of
	 * ATTRIBUTE_LIST_DISPLAY_MODE_LABEL
	 * ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE
	 * ATTRIBUTE_LIST_DISPLAY_MODE_ATTRIBUTE_LABEL
	 * ATTRIBUTE_LIST_DISPLAY_MODE_LABEL_ATTRIBUTE
	 * @param value
	 * @throws DfException
	 */
	void setAttributeListDisplayMode(int value) throws DfException;

	/**
	 * Get the name of an attribute depending on the current attribute list display mode.
	 * @param session
	 * @param _objectType
	 * @param attribute
	 * @return the name of an attribute depending on the current attribute list display mode.
	 * @throws DfException
	 */
	String getAttributeNameFormatted(IDfSession session, String _objectType, String attribute) throws DfException;

	/**
	 * Name of configuration security group.
	 */
	String getConfigSecurityGroupName() throws DfException;

	/**
	 * Get the group in charge of configuration.
	 */
	IDfGroup getConfigSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Get ACL accorded to configuration security group.
	 */
	IDfACL getConfigSecurityACL(IDfSession session, boolean force) throws DfException;

	/**
	 * Flag indicating if current user belongs to Config Security Group.
	 */
	boolean isInConfigSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Set the configuration group name.
	 */
	void setConfigSecurityGroupName(String groupName) throws DfException;

	/**
	 * Get name for client_security_group.
	 */
	String getClientSecurityGroupName() throws DfException;

	/**
	 * Set the client_security_group name.
	 */
	void setClientSecurityGroupName(String groupName) throws DfException;

	/**
	 * Get group of administrators.
	 */
	IDfGroup getClientSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Flag indicating if current user belongs to Client Security Group.
	 */
	boolean isInClientSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Get node admin security group name.
	 */
	String getNodeAdminSecurityGroupName() throws DfException;

	/**
	 * Get node user security group name.
	 */
	String getNodeUserSecurityGroupName() throws DfException;

	/**
	 * Get node group security group name.
	 */
	String getNodeGroupSecurityGroupName() throws DfException;

	/**
	 * Name of a parent folder for groups where user is in.
	 */
	String getGroupUserParentNode() throws DfException;

	/**
	 * Set node admin security group name.
	 */
	void setNodeAdminSecurityGroupName(String groupName) throws DfException;

	/**
	 * Set node user security group name.
	 */
	void setNodeUserSecurityGroup(String groupName) throws DfException;

	/**
	 * Set a parent folder for groups where user is in.
	 */
	void setGroupUserParentNode(String nodeName) throws DfException;

	/**
	 * Set node group security group name.
	 */
	void setNodeGroupSecurityGroup(String groupName) throws DfException;

	/**
	 * Get node admin security group.
	 */
	IDfGroup getNodeAdminSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Get node user security group.
	 */
	IDfGroup getNodeUserSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Get node group security group.
	 */
	IDfGroup getNodeGroupSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Flag indicating if all groups (and not only user's groups) are displayed.
	 */
	boolean isDisplayingAllGroups() throws DfException;

	/**
	 * Boolean indicating if user is in node admin security group.
	 */
	boolean isInNodeAdminSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Boolean indicating if user is in node user security group.
	 */
	boolean isInNodeUserSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Boolean indicating if user is in node group security group.
	 */
	boolean isInNodeGroupSecurityGroup(IDfSession session) throws DfException;

	/**
	 * Set display of all groups in the client.
	 */
	void setDisplayOfAllGroups(boolean displayAllGroups) throws DfException;

	/**
	 * Set the List of types forbidden for copy.
	 */
	void setForbiddenCopyList(List<String> forbiddenList) throws DfException;

	/**
	 * Get List of types forbidden for copy.
	 */
	List<String> getForbiddenCopyList() throws DfException;

	/**
	 * Get number of forbidden copy categories.
	 */
	int getForbiddenCopyCategoryCount() throws DfException;

	/**
	 * Tells if a user can copy a list of objects.
	 */
	List<IDfId> canCopy(IDfSession session, List<IDfId> ids) throws DfException;

	/**
	 * Get allowed client URLs.
	 */
	List<String> getClientURLS() throws DfException;

	/**
	 * Set allowed client URLs.
	 */
	void setClientURLS(List<String> urls) throws DfException, MalformedURLException;

	/**
	 * Get allowed web server URLs.
	 */
	List<String> getWebServerURLS() throws DfException;

	/**
	 * Set allowed web server URLs.
	 */
	void setWebServerURLS(List<String> urls) throws DfException, MalformedURLException;

	/**
	 * Get allowed actions in URLs.
	 */
	List<String> getAllowedActionsInURL() throws DfException;

	/**
	 * Allowed actions in URLs.
	 */
	void setAllowedActionsInUrl(List<String> actions) throws DfException;

	/**
	 * Boolean enabling comparison
	 */
	boolean isCompareEnabled() throws DfException;

	/**
	 * Enable or disable comparison.
	 */
	void setCompareEnabled(boolean flag) throws DfException;

	/**
	 * Set that the validator should be the DFC one.
	 */
	void setDfcValidator(boolean flag) throws DfException;

	/**
	 * Boolean indicating all versions should be moved.
	 */
	boolean isMoveAllVersions() throws DfException;

	/**
	 * Set that all versions should be moved.
	 */
	void setMoveAllVersions(boolean flag) throws DfException;

	/**
	 * Boolean indicating if the object is locked or not.
	 */
	boolean isLocked() throws DfException;

	/**
	 * Set the lock state for the object.
	 */
	void setLocked(boolean flag) throws DfException;

	/**
	 * Get url for logout redirection.
	 */
	String getLogoutRedirectURL() throws DfException;

	/**
	 * Set url for redirection.
	 */
	void setLogoutRedirectURL(String url) throws DfException;

	/**
	 * Boolean indicating if an application should be selected before options are chosen.
	 */
	boolean isAllowApplicationSelection() throws DfException;

	/**
	 * Boolean indicating if an application should be selected before options are chosen.
	 */
	void setAllowApplicationSelection(boolean flag) throws DfException;

	/**
	 * Matrix evaluation mode.
	 */
	int getMatrixEvaluationMode() throws DfException;

	/**
	 * Matrix evaluation mode.
	 */
	void setMatrixEvaluationMode(int mode) throws DfException;

	/**
	 * Get the default application name to use for reference evaluation.
	 */
	String getDefaultApplicationName() throws DfException;

	/**
	 * Set the default application name to use for reference evaluation.
	 */
	void setDefaultApplicationName(String applicationName) throws DfException;

	/**
	 * Unified save method for all objects.
	 */
	void save() throws DfException;

	/**
	 * Get labels for each type in the list.
	 */
	Map<String, String> getTypeLabels(IDfSession session, List<String> types) throws DfException;

	/**
	 * @return  true if the validator should be the DFC one.
	 */
	boolean isDfcValidator() throws DfException;

}
