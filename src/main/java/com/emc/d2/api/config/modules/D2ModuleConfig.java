/*
 * Provides the shared base for module configuration objects. It keeps a fixed order of config type
 * names and, when the class loads, reads the "multiple" type names from a resource bundle. save()
 * rejects a duplicate name on a new object, and destroy() refuses to run while a document set
 * depends on this config. Static helpers decide which config names apply to an object through the
 * document set switch for a module type, either from a cache or by asking the switch directly. XML
 * export and import are handed to D2Config.
 */
package com.emc.d2.api.config.modules;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitchCache;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.exceptions.D2MatrixDependenciesException;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2ModuleConfig extends D2SysObject implements ID2ModuleConfig {
	/**
	 * Not stored in the repository; while it is true, save() applies D2Config.setDefaultACL after
	 * the object is persisted.
	 */
	private boolean m_isDefaultACL = true;

	/**
	 * Sets the front of getOrderedTypes, which copies this list and appends types it finds only
	 * afterward. The list is public and mutable, so a change here alters that order for every
	 * caller.
	 */
	public static List<String> s_orderedD2ConfigTypes = new ArrayList<String>();

	static {
		s_orderedD2ConfigTypes.add("d2_naming_config");
		s_orderedD2ConfigTypes.add("d2_property_config");
		s_orderedD2ConfigTypes.add("d2_inheritance_config");
		s_orderedD2ConfigTypes.add("d2_acl_config");

		s_orderedD2ConfigTypes.add("d2_link_config");
		s_orderedD2ConfigTypes.add("d2_template_config");
		s_orderedD2ConfigTypes.add("d2_vdtemplate_config");

		s_orderedD2ConfigTypes.add("d2_structure_config");
		s_orderedD2ConfigTypes.add("d2_convert_config");
		s_orderedD2ConfigTypes.add("d2_linked_document_config");
		s_orderedD2ConfigTypes.add("d2_checkin_config");
		s_orderedD2ConfigTypes.add("d2_checkout_config");
		s_orderedD2ConfigTypes.add("d2_extended_create_config");
		s_orderedD2ConfigTypes.add("d2_preset_config");

		s_orderedD2ConfigTypes.add("d2_lifecycle_config");
		s_orderedD2ConfigTypes.add("d2_lifecycle_batch_config");
		s_orderedD2ConfigTypes.add("d2_workflow_config");

		s_orderedD2ConfigTypes.add("d2_menus_config");
		s_orderedD2ConfigTypes.add("d2_portalmenus_config");
                s_orderedD2ConfigTypes.add("u4_menus_config");

		s_orderedD2ConfigTypes.add("d2_user_preferences_config");
		s_orderedD2ConfigTypes.add("d2_toolbars_config");
		s_orderedD2ConfigTypes.add("d2_skin_config");

		s_orderedD2ConfigTypes.add("d2_treeview_config");

		s_orderedD2ConfigTypes.add("d2_filter_config");
		s_orderedD2ConfigTypes.add("d2_search_config");
		s_orderedD2ConfigTypes.add("d2_queryform_config");
		s_orderedD2ConfigTypes.add("d2_mailing_config");
		s_orderedD2ConfigTypes.add("d2_sendmail_config");
		s_orderedD2ConfigTypes.add("d2_subscription_config");
		s_orderedD2ConfigTypes.add("d2_distribution_config");
		s_orderedD2ConfigTypes.add("d2_uniqueness_config");
		s_orderedD2ConfigTypes.add("d2_mass_update_config");
		s_orderedD2ConfigTypes.add("d2_audit_config");
		s_orderedD2ConfigTypes.add("d2_pdfrender_config");
		s_orderedD2ConfigTypes.add("d2_bocs_precache_config");
		s_orderedD2ConfigTypes.add("d2_plugin_config");

		s_orderedD2ConfigTypes.add("c2_rendition_config");
		s_orderedD2ConfigTypes.add("c2_view_config");
		s_orderedD2ConfigTypes.add("c2_print_config");
		s_orderedD2ConfigTypes.add("c2_export_config");

	}

	/**
	 * Filled once when the class loads, from the keys of the ModuleMultiplelist bundle; the
	 * bundle's values are ignored.
	 */
	private static Set<String> s_moduleMultipleList = new HashSet<String>();

	static {
		MultiResourceBundle strNameBundle = MultiResourceBundle.getBundle("strings.config.ModuleMultiplelist");
		Enumeration moduleMultipleList = strNameBundle.keys();
		while (moduleMultipleList.hasMoreElements()) {
			s_moduleMultipleList.add(moduleMultipleList.nextElement().toString());
		}
	}

	/**
	 * Creates the object and sets only object_name. Nothing is persisted until save() is called.
	 */
	public static ID2ModuleConfig newObject(IDfSession session, String moduleType, String objectName)
			throws DfException {
		ID2ModuleConfig result = (ID2ModuleConfig) session.newObject(moduleType);
		((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
		return result;
	}

	public void save() throws DfException {
		// Ensure module_type is updated
		setString("module_type", getTypeName());
		// The name check runs only for new objects. It uses the module_type value just written, so
		// it looks for an existing object of the same type and name.
		if (this.isNew() && DfSessionUtil.objectExistByName(getSession(), this.getModuleType(), this.getObjectName()))
			throw new C6ObjectNotUniqueException(getSession(), this.getModuleType(), this.getObjectName());

		super.save();
		// Runs after super.save(), so the default ACL is applied to an object that already exists
		// in the repository.
		if (isDefaultACL()) {
			D2Config.setDefaultACL(this);
		}
	}

	public void destroy() throws DfException {
		// The dependency query comes from D2DqlManager for this module type and name. Any matching
		// id throws before super.destroy(), so nothing is removed.
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		String qualification = dqlManager.getTestDocumentsetDependencies(getModuleType(), getObjectName());
		IDfId testId = getSession().getIdByQualification(qualification);
		if (!testId.isNull())
			throw new D2MatrixDependenciesException(getSession(), getObjectName());
		super.destroy();
	}

	/**
	 * The static form looks up a type name given by the caller, while the instance form uses this
	 * object's own type.
	 */
	public static boolean isModuleMultiple(String typeName) {
		return s_moduleMultipleList.contains(typeName);
	}

	public boolean isModuleMultiple() throws DfException {
		return s_moduleMultipleList.contains(this.getTypeName());
	}

	/**
	 * Copies the fixed list so the static list stays unchanged, then adds every subtype of
	 * d2_module_config or d2_moduledoc_config, except those two, in name order. Known types keep
	 * their fixed order. For example, if the query returns d2_acl_config and a type that is not in
	 * the list, only the second is appended at the end.
	 */
	public static List<String> getOrderedTypes(IDfSession session) throws DfException {
		List<String> result = new ArrayList<String>(s_orderedD2ConfigTypes);
		StringBuilder dql = new StringBuilder(128);
		dql.append(
				"select r_type_name as r_object_type from dmi_type_info where any r_supertype in ('"
						+ "d2_module_config" + "', '" + "d2_moduledoc_config" + "') and ");
		dql.append("r_type_name not in ('" + "d2_module_config" + "', '"
				+ "d2_moduledoc_config" + "') ");
		dql.append("order by 1");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next()) {
				String objectType = col.getString(DfDocbaseConstants.R_OBJECT_TYPE);
				// Skips names that are already present, so no type appears twice.
				if (result.indexOf(objectType) == -1) {
					result.add(objectType);
				}
			}
		} finally {
			// The finally block closes the collection even when execute or next throws.
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	public final String getObjectName() throws DfException {
		return getString(DfDocbaseConstants.OBJECT_NAME);
	}

	public final String getModuleType() throws DfException {
		return getString("module_type");
	}

	public final String getTitle() throws DfException {
		return getString(DfDocbaseConstants.TITLE);
	}

	public final void setTitle(String title) throws DfException {
		setString(DfDocbaseConstants.TITLE, title);
	}

	/**
	 * Returns an empty list when this type has no application_names attribute.
	 */
	public final List<String> getApplicationNames() throws DfException {
		List<String> result = new ArrayList<String>();
		if (hasAttr("application_names")) {
			int count = getValueCount("application_names");
			for (int i = 0; i < count; i++) {
				result.add(getRepeatingString("application_names", i));
			}
		}
		return result;
	}

	public final void setApplicationNames(List<String> applicationNames) throws DfException {
		// Does nothing when the attribute is absent. Otherwise it clears the values and appends
		// each name, so the stored order follows the list.
		if (hasAttr("application_names")) {
			removeAll("application_names");
			for (int i = 0; i < applicationNames.size(); i++) {
				appendString("application_names", applicationNames.get(i));
			}
		}
	}

	/**
	 * Wraps each application name in an XmlOption child of one application_names node.
	 */
	public final XmlNode getXmlApplicationNames() throws DfException {
		XmlNode xmlApplication = new XmlNodeImpl("application_names");

		List applis = getApplicationNames();
		for (int i = 0; i < applis.size(); i++) {
			XmlOption xmlOption = new XmlOption((String) applis.get(i));
			xmlApplication.appendXmlNode(xmlOption);
		}
		return xmlApplication;
	}

	public static String findValidConfigName(IDfPersistentObject persistentObject, String moduleType)
			throws DfException {
		return findValidConfigName(persistentObject, moduleType, null);
	}

	public static final String findValidConfigName(IDfPersistentObject persistentObject, String moduleType,
			String userName) throws DfException {
		return findValidConfigName(persistentObject.getSession(), persistentObject, moduleType, userName, null);
	}

	/**
	 * Returns null when no switch exists for moduleType. Otherwise it finds the logged-in user
	 * from userName and the object, then asks the switch for a single config name.
	 */
	public static final String findValidConfigName(IDfSession session, IDfPersistentObject persistentObject,
			String moduleType, String userName, String browserUserAgent) throws DfException {
		String result = null;
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, moduleType, false);
		if (documentSetSwitch != null) {
			String loggedinUser = DfSessionUtil.getLoginUserName(userName, persistentObject);
			result = documentSetSwitch.findValidConfigName(persistentObject, loggedinUser, browserUserAgent,
					moduleType);
		}
		return result;
	}

	public static final List<String> findValidConfigNames(IDfPersistentObject persistentObject, String moduleType)
			throws DfException {
		return findValidConfigNames(persistentObject, moduleType, null, null);
	}

	public static final List<String> findValidConfigNames(IDfSession session, String moduleType) throws DfException {
		return findValidConfigNames(session, moduleType, null, null);
	}

	public static final List<String> findValidConfigNames(IDfPersistentObject persistentObject, String moduleType,
			String userName, String browserUserAgent) throws DfException {
		return findValidConfigNames(persistentObject.getSession(), persistentObject, moduleType, userName,
				browserUserAgent);
	}

	public static final List<String> findValidConfigNames(IDfSession session, String moduleType, String userName,
			String browserUserAgent) throws DfException {
		return findValidConfigNames(session, null, moduleType, userName, browserUserAgent);
	}

	/**
	 * Returns an empty list when no switch exists for moduleType. Otherwise the names come from
	 * D2DocumentSetSwitchCache, and persistentObject is null when the call comes through the
	 * session-only overloads.
	 */
	private static final List<String> findValidConfigNames(IDfSession session, IDfPersistentObject persistentObject,
			String moduleType, String userName, String browserUserAgent) throws DfException {
		List<String> result;
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session, moduleType, false);
		if (documentSetSwitch == null) {
			result = new ArrayList<String>();
		} else {
			result = D2DocumentSetSwitchCache.getCachedValues(persistentObject, session, userName, documentSetSwitch,
					moduleType);
		}
		return result;
	}

	public static final List<String> findAllValidConfigNames(IDfPersistentObject persistentObject, String moduleType)
			throws DfException {
		return findAllValidConfigNames(persistentObject, moduleType, null);
	}

	/**
	 * Skips the cache and asks the switch directly, passing null for the browser user agent.
	 */
	public static final List<String> findAllValidConfigNames(IDfPersistentObject persistentObject, String moduleType,
			String userName) throws DfException {
		List<String> result;
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(persistentObject.getSession(),
				moduleType, false);
		if (documentSetSwitch == null) {
			result = new ArrayList<String>();
		} else {
			result = documentSetSwitch.findAllValidConfigNames(persistentObject, userName, null, moduleType);
		}
		return result;
	}

	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	}

	/**
	 * Returns an empty documentset-list node when no switch exists for this object's type.
	 * Otherwise it adds one path for each matching document set, plus "Default" when the switch's
	 * default names include this config. For example, a stored path "A¬B" is added as "A/B".
	 */
	public XmlNode getXmlListDocumentSet() throws DfException {
		XmlNode result = new XmlNodeImpl("documentset-list");

		// Check if a switch exists for this module type
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(getSession(), getTypeName(),
				false);
		if (documentSetSwitch != null) {
			// Search configuration name in document switches
			for (int i = 0; i < documentSetSwitch.getDocumentSetCount(); i++) {

				if (documentSetSwitch.getConfigName(i).equals(getObjectName()))
					// A document set is linked to this configuration : get path
					// of document set names and
					// replace delimitor by '/'
				{
					String path = documentSetSwitch.getPathDocumentSetNames(i);
					path = StringUtil.replaceAll(path, "\u00ac", "/");
					result.appendChildNode("documentset-name", path);
				}
			}

			// Check if configuration is in the list of default configurations
			if (documentSetSwitch.getDefaultConfigNames().contains(getObjectName())) {
				result.appendChildNode("documentset-name", "Default");
			}
		}

		return result;
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	/**
	 * Returns an empty list when this type has no parents_config attribute.
	 */
	public List<String> getParentsConfig() throws DfException {
		List<String> result = new ArrayList<String>();
		if (hasAttr("parents_config")) {
			int count = getValueCount("parents_config");
			for (int i = 0; i < count; i++) {
				result.add(getRepeatingString("parents_config", i));
			}
		}
		return result;
	}

	/**
	 * Clears the stored parents, then writes positions 0..n-1.
	 */
	public void setParentsConfig(List<String> parents) throws DfException {
		removeAll("parents_config");
		for (int i = 0; i < parents.size(); i++) {
			setRepeatingString("parents_config", i, parents.get(i));
		}
	}

	/**
	 * Returns the last entry of parents_config, which is where addParent writes, or an empty
	 * string when there are no entries or the lock_config attribute is absent.
	 */
	public String getParentConfig() throws DfException {
		String result = "";
		if (hasAttr("lock_config")) {
			int count = getValueCount("parents_config");
			if (count > 0) {
				result = getRepeatingString("parents_config", count - 1);
			}
		}
		return result;
	}

	public void addParent(String parentName) throws DfException {
		if (hasAttr("parents_config")) {
			// Writing at the current value count appends one new last entry. The method does
			// nothing when the attribute is absent.
			setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
		}
	}

	public boolean isDefaultACL() {
		return m_isDefaultACL;
	}

	public void setDefaultACL(boolean flag) {
		m_isDefaultACL = flag;
	}

	/**
	 * Passes the node to D2Config.importStandardXmlFromXmlConfig, a different import path from
	 * importXml.
	 */
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}

	/**
	 * Builds a new list on each call, so the caller can change it without affecting later calls.
	 */
	public static List<String> getLegacyModules() {
		List<String> removeList = new ArrayList<String>();
		removeList.add("d2_menus_config");
		removeList.add("d2_menu_config");
		removeList.add("d2_toolbars_config");
		removeList.add("d2_toolbar_config");
		removeList.add("d2_skin_config");
		removeList.add("d2_treeview_config");
		removeList.add("d2_treeview_item_config");
		return removeList;
	}
}
