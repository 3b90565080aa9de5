package com.emc.d2.api.config.modules.menus.unity;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.d2.api.config.modules.menus.D2CommonMenuConfig;

/**
 * The U4 menu configuration class
 */
public final class U4MenuConfig extends D2CommonMenuConfig implements IU4MenuConfig {

	/**
	 * Gets instance by name
	 * @param session The current session
	 * @param objectName The object name
	 * @param parentObjectName The parent object name
	 * @return IU4MenuConfig
	 * @throws C6ObjectNotFoundByNameException 
	 * @throws DfException
	 */
	public static IU4MenuConfig getInstanceByName(IDfSession session, String objectName, String parentObjectName) throws C6ObjectNotFoundByNameException, DfException {
		// Looks up by name within the given parent, because child menus are resolved under their
		// parent menus config.
		return (IU4MenuConfig) D2CommonMenuConfig.getInstanceByName(session, U4_UNITYMENU_CONFIG, objectName, parentObjectName);
	}

	/**
	 * Creates new U4 menu config object
	 * 
	 * @param session
	 * @param objectName
	 * @param parentName
	 * @return IU4MenuConfig interface
	 * @throws DfException
	 */
	public static IU4MenuConfig newObject(IDfSession session, String objectName, String parentName) throws DfException { // @skip NLS
		return (IU4MenuConfig) newObject(session, U4_UNITYMENU_CONFIG, objectName, parentName);
	}

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/

	@Override
	public String getDefaultPath() {
		return DEFAULT_PATH;
	}

	@Override
	public String getParentTypeName() throws DfException {
		// Ties this child type to its parent type. U4MenusConfig.getChildTypeName is the other
		// side of this pairing.
		return IU4MenusConfig.U4_UNITYMENUS_CONFIG;
	}
}
