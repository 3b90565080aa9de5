package com.emc.d2.api.config.modules.menus.unity;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.menus.D2CommonMenusConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;

/**
 * The U4 menus configuration class
 */
public final class U4MenusConfig extends D2CommonMenusConfig implements IU4MenusConfig {

	private static final Logger LOG = C6Logger.getAPILogger(U4MenusConfig.class.getName());

	/**
	 * Gets instance by name
	 * @param session The current session
	 * @param objectName The object name
	 * @return IU4MenusConfig
	 * @throws DfException
	 */
	public static IU4MenusConfig getInstanceByName(IDfSession session, String objectName) throws DfException {
		// Looks up by object name only; parent menus configs have no parent of their own.
		return (IU4MenusConfig) DfSessionUtil.getObjectByName(session, U4_UNITYMENUS_CONFIG, objectName);
	}

	/**
	 * Creates new U4 menus config object
	 * 
	 * @param session
	 * @param objectName
	 * @return IU4MenusConfig interface
	 * @throws DfException
	 */
	public static IU4MenusConfig newObject(IDfSession session, String objectName) throws DfException { // @skip NLS
		return (IU4MenusConfig) D2ModuleConfig.newObject(session, U4_UNITYMENUS_CONFIG, objectName);
	}

	/**
	 * Finds valid config name
	 * @param session The current session
	 * @param persistentObject The persistent object
	 * @return String
	 * @throws DfException
	 */
	public static String findValidConfigName(IDfSession session, IDfPersistentObject persistentObject) throws DfException {
		// Narrows the shared lookup to the U4 menus type. The two trailing arguments are passed as
		// null.
		return D2CommonMenusConfig.findValidConfigName(session, persistentObject, U4_UNITYMENUS_CONFIG, null, null);
	}

	/************************* CONFIG INITIALIZATION (BEGIN) ************************/
	/** 
	 * Initializes documentset switch bindings with tables
	 * and adds a default configuration
	 * @param session
	 * @param importMode To specify if initialization is done via importXml mode or not
	 * @throws DfException
	 */
	public static void initDefault(IDfSession session, boolean importMode) throws DfException {

		// Runs only when the type is installed and no u4_menus_config object exists yet, so a
		// second call does nothing.
		if (DfTypeUtil.isInstalled(session, U4_UNITYMENUS_CONFIG) && session.getIdByQualification("u4_menus_config").isNull()) { // @skip NLS 

			// The default parent is created only if at least one menu was just re-parented to
			// "default", or when importing. A fresh install with no orphan menus creates nothing.
			if (setParentNameToDefault(session) || importMode) {

				// Creates a default u4 menus config
				IU4MenusConfig defaultMenus = U4MenusConfig.newObject(session, "default"); // @skip NLS 
				// Saved before the switch binding refers to "default" by name.
				defaultMenus.save();

				// Prepares Document Set bindings (creates and sets the documentset switch bindings)
				ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, U4_UNITYMENUS_CONFIG, true);
				// Binds the document set switch to the "default" menus config so it takes effect.
				documentSetSwitch.check(null, "default");
				documentSetSwitch.save();
			}
		}
	}

	public static void initDefault(IDfSession session) throws DfException {
		initDefault(session, false);
	}

	/**
	 * Gives every u4_menu_config with an empty parent_name the parent "default". Returns true if
	 * at least one row was updated; returns false when none were found.
	 */
	private static boolean setParentNameToDefault(IDfSession session) throws DfException {

		boolean hasParentNameEmpty = false;
		// DQL matches an empty string attribute with "is nullstring", not with = ''.
		String dql = "select r_object_id from " + IU4MenuConfig.U4_UNITYMENU_CONFIG + " where parent_name is nullstring"; // @skip NLS 
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			while (col.next()) {

				IDfId objectId = col.getId("r_object_id");

				IU4MenuConfig menuConfig = (IU4MenuConfig) session.getObject(objectId);
				menuConfig.setParentName("default");
				menuConfig.save();
				hasParentNameEmpty = true;
			}
		} finally {
			// Closed in finally so the session collection is released even if a save throws.
			if (col != null)
				col.close();
		}
		return hasParentNameEmpty;
	}

	@Override
	public String getChildTypeName() {
		return IU4MenuConfig.U4_UNITYMENU_CONFIG;
	}

	@Override
	public void save() throws DfException {
		// Linked before super.save so a new object is filed on its first save.
		linkIfNew(U4_UNITYMENUS_CONFIG);
		super.save();
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		// Only the first content node and its first child are read; any others are ignored.
		List<XmlNode> contentNode = xmlImport.getChildNodesByName("content"); // @skip NLS 
		if (contentNode.size() > 0) {
			XmlNode content = contentNode.get(0);
			List<XmlNode> xmlNode = content.getChildNodes();
			if (xmlNode.size() > 0) {
				List<XmlNode> menus = xmlNode.get(0).getChildNodes();
				for (XmlNode menuConfig : menus) {
					XmlNode parentNameNode = menuConfig.getFirstXmlNode("parent_name"); // @skip NLS 
					String parentName = parentNameNode.getStringAttribute("value"); // @skip NLS 
					// An empty parent falls back to "default", the same parent that initDefault
					// creates and assigns.
					if (parentName.length() == 0)
						parentName = "default"; // @skip NLS 
					XmlNode objectNameNode = menuConfig.getFirstXmlNode("object_name"); // @skip NLS 
					String objectName = objectNameNode.getStringAttribute("value"); // @skip NLS 

					XmlNode delta = menuConfig.getFirstXmlNode("delta");
					// The delta is taken out of the import tree before importXml runs, then stored
					// below as the menu's XML content.
					xmlImport.removeXmlNode(delta);

					IU4MenuConfig menu = null;
					try {
						menu = U4MenuConfig.getInstanceByName(getSession(), objectName, parentName);
					} catch (C6ObjectNotFoundByNameException e) {
						menu = U4MenuConfig.newObject(getSession(), objectName, parentName);
					}
					menu.importXml(menuConfig);

					// Converts the xml config into ByteArrayOutputStream in order to create a document 
					// with the content
					String contentStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + delta.toString();
					byte bytes[] = contentStr.getBytes(Charset.forName("UTF-8")); // @skip NLS 
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
						baos.write(bytes);
						baos.flush();

						IDfSysObject sysObj = (IDfSysObject) menu;
						sysObj.setContentType("xml"); // @skip NLS 
						sysObj.setContent(baos);
						sysObj.save();

						baos.close();
					} catch (Exception e) {
						// A content failure is logged and rethrown, so the import stops and fails.
						LOG.error(e.getMessage());
						throw new DfException(e.getMessage());
					}

					menu.save();
				}
			}

		}
		// The parent's own attributes are imported after all child menus are handled.
		super.importXmlConfig(xmlImport);
	}
}
