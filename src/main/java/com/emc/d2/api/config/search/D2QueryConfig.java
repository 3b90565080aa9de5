/*
 * Persists the single repository-wide search configuration as a d2_query_config object whose
 * settings live in plain and repeating attributes. Several of those attributes are read in step by
 * index: attr_name with attr_type, and the three search_extension attributes. getInstance loads
 * the object by name, or returns a new unsaved one when none is found. Saving it first rebuilds
 * the ACL of every query category except the public root and resaves each public query. It then
 * migrates the legacy type and attribute lists into a default search configuration, once. The
 * static getRootFolderId helpers resolve the public, private and recent search folders, creating
 * and securing them through an admin session; D2cQueryCategory.link relies on them.
 */
package com.emc.d2.api.config.search;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsHelper;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.search.D2SearchConfig;
import com.emc.d2.api.config.modules.search.D2SearchTypeList;
import com.emc.d2.api.config.modules.search.ID2SearchConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public final class D2QueryConfig extends D2SysObject implements ID2QueryConfig {

	private static final Logger LOG = C6Logger
			.getAPILogger(D2QueryConfig.class.getName());

	/**
	 * Looks the configuration up by name. A not-found exception is swallowed and a new, unsaved
	 * d2_query_config is created instead, so callers get an instance either way but must save a
	 * new one to persist it.
	 */
	public static ID2QueryConfig getInstance(IDfSession session)
			throws DfException {
		ID2QueryConfig queryConfig = null;

		try {
			queryConfig = (ID2QueryConfig) DfSessionUtil.getObjectByName(
					session, "d2_query_config", null);
		} catch (C6ObjectNotFoundByNameException ex) {
		}

		if (queryConfig == null) {
			queryConfig = (ID2QueryConfig) session.newObject("d2_query_config");
		}
		return queryConfig;
	}

	public int getObjectTypeCount() throws DfException {
		return getValueCount("object_type");
	}

	public String getObjectType(int pos) throws DfException {
		return getRepeatingString("object_type", pos);
	}

	public void setDefaultObjectType(String defaultObjectType)
			throws DfException {
		setString("default_object_type", defaultObjectType);
	}

    @Override
    public void reset() throws DfException {
        // Clears the legacy type and attribute lists, emptying attr_name and attr_type together so
        // their indices stay paired. save() calls this after copying those lists into the default
        // search configuration.
        removeAll("object_type");
        removeAll("attr_name");
        removeAll("attr_type");

        setDefaultObjectType("");
    }

	/**
	 * attr_type and attr_name are parallel repeating values, so index i of one pairs with index i
	 * of the other. For example, attr_type [doc, doc, folder] with attr_name [title, subject,
	 * name] and attrType doc gives [title, subject]. A type with no entries yields an empty list.
	 */
	public List<String> getAttrNames(String attrType) throws DfException {
		List<String> result = new ArrayList<String>();
		int count = getValueCount("attr_name");
		for (int i = 0; i < count; i++) {
			String tmpObjectType = getRepeatingString("attr_type", i);
			if (tmpObjectType.equals(attrType)) {
				result.add(getRepeatingString("attr_name", i));
			}
		}
		return result;

	}

	@Override
	public boolean isQuickSearchAll() throws DfException {
		// quick_search_all may not exist on the repository type. The getter then reports false and
		// the matching setter does nothing.
		if (hasAttr("quick_search_all"))
			return getBoolean("quick_search_all");
		else
			return false;
	}

	@Override
	public void setQuickSearchAll(boolean all) throws DfException {
		if (hasAttr("quick_search_all"))
			setBoolean("quick_search_all", all);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.search.ID2QueryConfig#isFullTextEnabled()
	 */
	@Override
	public boolean isFullTextEnabled() throws DfException {
		return getBoolean("full_text_search_enabled");
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.search.ID2QueryConfig#setFullTextEnabled(boolean)
	 */
	@Override
	public void setFullTextEnabled(boolean isEnabled) throws DfException {
		setBoolean("full_text_search_enabled", isEnabled);
	}

	@Override
	public int getReturnTopMax() throws DfException {
		// Negative stored values fall back to RETURN_TOP_MAX_DEFAULT_VALUE, while zero is returned
		// as is. The setter applies the same rule before writing, so passing -1 stores the
		// default.
		int result = getInt("return_top_max");
		if (result < 0) {
			result = RETURN_TOP_MAX_DEFAULT_VALUE;
		}
		return result;
	}

	@Override
	public void setReturnTopMax(int returnTop) throws DfException {
		if (returnTop < 0) {
			returnTop = RETURN_TOP_MAX_DEFAULT_VALUE;
		}
		setInt("return_top_max", returnTop);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.search.ID2QueryConfig#getXmlExport()
	 */
	@Override
	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.search.ID2QueryConfig#importXml(com.emc.common.java.xml.XmlNode)
	 */
	@Override
	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	}

	@Override
	public boolean canSavePublicSearch() throws DfException {
		// Starts true, so with no public security groups anyone may save public searches.
		// Otherwise the result is whether the session user is in at least one listed group, and
		// the loop stops at the first match. For example, with groups [a, b] and the user only in
		// b, the result is false after a and true after b.
		boolean result = true;
		for (int i = 0; i < getPublicSecurityGroupCount(); i++) {
			String groupName = getPublicSecurityGroupName(i);
			result = DfUserUtil.isUserInGroup(getSession(), groupName);
			if (result) {
				break;
			}
		}
		return result;
	}

	@Override
	public IDfGroup getPublicSecurityGroup(int pos) throws DfException {
		return getSession().getGroup(getPublicSecurityGroupName(pos));
	}

	@Override
	public int getPublicSecurityGroupCount() throws DfException {
		return getValueCount("public_security_group");
	}

	@Override
	public String getPublicSecurityGroupName(int pos) throws DfException {
		return getRepeatingString("public_security_group", pos);
	}

	@Override
	public void setPublicSecurityGroupNames(List groups) throws DfException {
		// Replaces the whole list. Each element is cast to String, so the list must hold only
		// strings.
		removeAll("public_security_group");
		for (int i = 0; i < groups.size(); i++) {
			appendString("public_security_group", (String) groups.get(i));
		}
	}

	@Override
	public void save() throws DfException {
		// Runs in a fixed order: rebuild category ACLs, resave public queries, run the one-time
		// migration, then persist this object and apply its default ACL. The stop watch times the
		// first two steps, is restarted, and then times the migration for debug logs.
		StopWatch sw = new StopWatch(true);
		IDfSession session = getSession();
		// Resolving the public root may create the Public searches folder through an admin
		// session. Its id is then excluded from the category query, so initACL is not run on that
		// root.
		IDfId idRoot = getRootFolderId(session, null, "node_saved_public_searches");
		// check acl categories
		String dql = "select r_object_id from d2c_query_category where r_object_id <> '" + idRoot + "'";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			// Each category other than the public root is reloaded, has its ACL rebuilt by initACL
			// from its reader groups, its is_public flag and the public security groups, and is
			// saved.
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				ID2cQueryCategory queryCategory = (ID2cQueryCategory) session
						.getObject(objectId);
				queryCategory.initACL();
				queryCategory.save();
			}
		} finally {
			// Closing in finally releases the query cursor even when a category fails to save.
			if (col != null)
				col.close();
		}
		// check acl queries
		dql = "select r_object_id from d2c_query where is_public = true";
		query = new DfQuery();
		col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				ID2cQueryCommon d2cQuery = (ID2cQueryCommon) session
						.getObject(objectId);
				// Public queries are reloaded and saved again unchanged, after every category has
				// its new ACL.
				d2cQuery.save();
			}
		} finally {
			if (col != null)
				col.close();
		}
		LOG.debug("Category setACL : {}", sw);

		// The migration runs only when the d2_search_config type is installed and no object of it
		// exists yet.
		if (DfTypeUtil.isInstalled(session, "d2_search_config")
				&& session.getIdByQualification("d2_search_config").isNull()) {
			sw.stop();
			sw.start();

			//import old attribute list to the default search configuration.
			int count = getObjectTypeCount();
			// With an empty legacy type list nothing is created, so this branch is entered again
			// on later saves until some d2_search_config exists.
			if (count > 0) {
				ID2SearchConfig defaultSearch = D2SearchConfig.newObject(
						session, "default");
				D2SearchTypeList searchTypeList = new D2SearchTypeList();
				for (int i = 0; i < count; i++) {
					String typeName = getObjectType(i);
					List<String> attrNames = getAttrNames(typeName);
					for (int j = 0; j < attrNames.size(); j++) {
						// Each legacy type and attribute pair becomes one entry with the fixed
						// remaining arguments. For example, type doc with attributes [title,
						// subject] gives two entries, doc/title and doc/subject, which are sorted
						// before saving.
						searchTypeList.add(typeName, attrNames.get(j), "", -1,
								false, 0, 0, "", false);
					}
				}
				Collections.sort(searchTypeList.getList());
				defaultSearch.setSearchTypes(searchTypeList);
				defaultSearch.save();

				// The legacy lists are cleared on this object once copied, and super.save below
				// persists that change.
				reset();

				ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch
						.getInstanceByName(session, "d2_search_config", true);
				documentSetSwitch.check(null, "default");
				documentSetSwitch.save();
			}
			LOG.debug("Default search first init : {}", sw);
		}

		// This object is linked, saved and given its default ACL only after the dependent
		// categories, queries and migration are done.
		linkIfNew("d2_query_config");
		super.save();
		D2Config.setDefaultACL(this);
	}

	/**
	 * Maps a node key to a folder name: node_saved_public_searches becomes Public searches,
	 * node_recent_searches becomes Recent searches, and any other key, node_saved_searches
	 * included, becomes Private searches. Only the public key sets isPublic. The overload below
	 * ignores the name for keys other than the three node keys.
	 */
	public static IDfId getRootFolderId(IDfSession session, IDfSysObject sysObject,
			String folderSpec) throws DfException {
        String folderName = "";
        // Manage specific cases
        boolean isPublic = folderSpec.equals("node_saved_public_searches");
        if (isPublic) {
            folderName = "Public searches";
        } else if (folderSpec.equals("node_recent_searches")) {
            folderName = "Recent searches";
        } else {
            folderName = "Private searches";
        }
        return getRootFolderId(session, folderName, isPublic, sysObject, folderSpec);
	}
	
    /**
     * For the three node keys, finds or creates the named search folder and returns its id. Any
     * other folderSpec is taken as an object id string and returned as a DfId without lookup.
     * Public folders sit under /Resources/D2 and belong to the install owner. Private and recent
     * folders sit in the resource folder of the given object's owner, or of the login user when
     * sysObject is null.
     */
    public static IDfId getRootFolderId(IDfSession session, String folderName, boolean isPublic,
            IDfSysObject sysObject, String folderSpec)
            throws DfException {
        if (folderSpec.equals("node_saved_searches")
                || folderSpec.equals("node_saved_public_searches")
                || folderSpec.equals("node_recent_searches")) {
            String ownerName = "";
            if (isPublic) {
                ownerName = DfSessionUtil.getInstallOwnerName(session);
            } else {
                if (sysObject != null) {
                    ownerName = sysObject.getOwnerName();
                } else {
                    ownerName = session.getLoginUserName();
                }
            }
            IDfFolder folder = null;

			String folderPath = "";
			if (isPublic) {
				folderPath = "/Resources/D2";
			} else {
                folderPath = DfUserUtil.getUserResourceFolderPath(session, ownerName, false);
			}
            folder = getSearchFolder(session, folderName, folderPath);
			// check if the current folder exist else create as administrator
			IDfSession adminSession;
			// A folder that is not found is created as a d2c_query_category through an admin
			// session. For a private folder, the user's resource folder is created first, then the
			// owner and admingroup are granted permit 7, the delete level.
			if (folder == null || folder.getObjectId() == null) {
                adminSession = D2Session.getAdminSession(session, false);
				//create the request folder if not found.
                if (!isPublic) {
                    DfUserUtil.getUserResourceFolderPath(adminSession,
                            ownerName, true);
				}
                IDfSessionManager adminSessionManager = adminSession.getSessionManager();
				try {
                    folder = (IDfFolder) adminSession.newObject("d2c_query_category");
					folder.setObjectName(folderName);
					folder.link(folderPath);
					if (!isPublic) {
						folder.grant(ownerName, 7,
									 null);
						folder.grant("admingroup", 7,
									 null);
					}
					folder.save();
				} finally {
					// Releasing in finally returns the admin session even when creation fails; it
					// is released only if it is still connected.
					if (adminSessionManager != null && adminSession != null
							&& adminSession.isConnected()) {
						adminSessionManager.release(adminSession);
					}
				}
			}
			// The public folder is given the public search ACL and saved on every call, not only
			// on creation, so each save of this configuration reapplies it.
			if (folderSpec.equals("node_saved_public_searches")) {
                adminSession = D2Session.getAdminSession(session, false);
				try {
					// Moving the folder to the admin session manager makes the ACL change and save
					// go through the admin session.
					folder.setSessionManager(adminSession.getSessionManager());
					D2OptionsHelper.setPublicSearchACL(folder);
					folder.save();
				} finally {
					IDfSessionManager adminSessionManager = adminSession
							.getSessionManager();
					if (adminSessionManager != null) {
                        adminSessionManager.release(adminSession);
                    }
				}
			} else if ((folderSpec.equals("node_saved_searches") || folderSpec
					.equals("node_recent_searches"))
					&& folder.getACLName().startsWith("dm_")) {
                // Private and recent folders are changed only while their ACL name starts with
                // dm_. The owner is then set and the owner ACL applied under the admin session.
                adminSession = D2Session.getAdminSession(session, false);
				try {
					folder.setSessionManager(adminSession.getSessionManager());
					folder.setOwnerName(ownerName);
					// set owner, owner grant and default security
					D2OptionsHelper.setOwnerACL(folder, !isPublic);

					folder.save();
				} finally {
					IDfSessionManager adminSessionManager = adminSession
							.getSessionManager();
					if (adminSessionManager != null) {
                        adminSessionManager.release(adminSession);
                    }
				}
			}
			// folderSpec is overwritten with the resolved folder id, so both branches end in the
			// same DfId construction.
			folderSpec = folder.getObjectId().toString();
		}
		return new DfId(folderSpec);
	}

	public static IDfFolder getSearchFolder(IDfSession session,
			String folderName, String folderPath) throws DfException {
		// A missing name or path defaults to the public folder.
		if (folderName == null) {
			folderName = "Public searches";
		}
		if (folderPath == null) {
			folderPath = "/Resources/D2";
		}
		// lookup the current folder
		StringBuffer qualification = new StringBuffer();
		// Quotes in both values are escaped before being placed in the DQL qualification.
		// folder(path) matches only folders directly inside that path, not deeper ones. When
		// nothing matches, null comes back and getRootFolderId creates the folder.
		qualification.append("dm_folder where object_name = '").append(
				StringUtil.escapeQuote(folderName));
		qualification.append("' and (folder('").append(
				StringUtil.escapeQuote(folderPath)).append("'))");
		IDfFolder folder = (IDfFolder) session
				.getObjectByQualification(qualification.toString());
		return folder;
	}

	@Override
	public String getObjectTypeDictionary() throws DfException {
		return getString("object_type_dictionary");
	}

	@Override
	public String getObjectTypeDictionaryAliasLocale() throws DfException {
		return getString("object_type_aliaslocale");
	}

	@Override
	public void setObjectTypeDictionaryAndAliasLocale(String dictionaryName,
			String aliasLocale) throws DfException {
		setString("object_type_dictionary", dictionaryName);
		setString("object_type_aliaslocale", aliasLocale);
	}

	@Override
	public int getAsyncSearchMax() throws DfException {
		// As with the return limit, negative values fall back to ASYNC_SEARCH_MAX_DEFAULT_VALUE
		// and zero is kept.
		int search = getInt("async_search_max");
		if (search < 0) {
			search = ASYNC_SEARCH_MAX_DEFAULT_VALUE;
		}
		return search;
	}

	@Override
	public void setAsyncSearchMax(int asyncSearchMax) throws DfException {
		if (asyncSearchMax < 0) {
			asyncSearchMax = ASYNC_SEARCH_MAX_DEFAULT_VALUE;
		}
		setInt("async_search_max", asyncSearchMax);
	}

	@Override
	public D2SearchExtensionList getSearchExtensions() throws DfException {
		// Entry i is built from index i of the name, value and type attributes, and the name count
		// governs the loop.
		D2SearchExtensionList result = new D2SearchExtensionList();
		int count = getValueCount("search_extension_name");
		for (int i = 0; i < count; i++) {
			D2SearchExtension searchExtension = new D2SearchExtension(
					getRepeatingString("search_extension_name", i),
					getRepeatingString("search_extension_value", i),
					getRepeatingString("search_extension_type", i));
			result.add(searchExtension);
		}
		return result;
	}

	@Override
	public D2SearchExtensionList getSearchExtensions(String searchExtensionType)
			throws DfException {
		D2SearchExtensionList result = new D2SearchExtensionList();
		int count = getValueCount("search_extension_name");
		for (int i = 0; i < count; i++) {
			String type = getRepeatingString("search_extension_type", i);
			// Only entries whose stored type equals the argument are kept. A null stored type is
			// skipped, and a null argument matches nothing.
			if (type != null && type.equals(searchExtensionType)) {
				D2SearchExtension searchExtension = new D2SearchExtension(
						getRepeatingString("search_extension_name", i),
						getRepeatingString("search_extension_value", i),
						getRepeatingString("search_extension_type", i));
				result.add(searchExtension);
			}
		}
		return result;
	}

	/**
	 * Sets the search extension list
	 */
	@Override
	public void setSearchExtensions(D2SearchExtensionList searchExtensionList)
			throws DfException {
		// All three attributes are cleared and refilled together, keeping their indices aligned
		// for the readers above. An empty list leaves no extensions.
		removeAll("search_extension_name");
		removeAll("search_extension_value");
		removeAll("search_extension_type");

		for (int i = 0; i < searchExtensionList.size(); i++) {
			D2SearchExtension searchExtension = searchExtensionList.get(i);
			appendString("search_extension_name", searchExtension.getName());
			appendString("search_extension_value", searchExtension.getValue());
			appendString("search_extension_type", searchExtension.getType());
		}
	}

	@Override
	public String getHttpMethod() throws DfException {
		return getString("http_method");
	}

	@Override
	public void setHttpMethod(String httpMethod) throws DfException {
		setString("http_method", httpMethod);
	}

	@Override
	public String getXsltName() throws DfException {
		return getString("xslt_name");
	}

	@Override
	public void setXsltName(String xsltName) throws DfException {
		setString("xslt_name", xsltName);
	}

	@Override
	public String getSearchEngineURL() throws DfException {
		return getString("search_engine_url");
	}

	@Override
	public void setSearchEngineURL(String url) throws DfException {
		setString("search_engine_url", url);
	}

	@Override
	public int getSearchEngineType() throws DfException {
		return getInt("search_engine_type");
	}

	@Override
	public void setSearchEngineType(int searchEngineType) throws DfException {
		setInt("search_engine_type", searchEngineType);
	}

	@Override
	public void setSearchCountMax(int countMax) throws DfException {
		// Zero or negative limits are stored as 50, and the getter maps them to 50 too. For
		// example, setSearchCountMax(0) stores 50, so a limit written here is at least 1.
		if (countMax <= 0) {
            countMax = 50;
		}
		setInt("count_max", countMax);
	}

	@Override
	public int getSearchCountMax() throws DfException {
		int result = getInt("count_max");
		if (result <= 0) {
			result = 50;
		}
		return result;
	}

	@Override
	public void setOpenNewWindow(boolean openNewWindow) throws DfException {
		if (hasAttr("open_new_window"))
			setBoolean("open_new_window", openNewWindow);
	}

	@Override
	public boolean isOpenNewWindow() throws DfException {
		// open_new_window is optional like quick_search_all: it reads false when absent, and the
		// setter then does nothing.
		return hasAttr("open_new_window") ? getBoolean("open_new_window")
				: false;
	}

	@Override
	public boolean isFacetsEnabled() throws DfException {
		return getBoolean("is_facet_enabled");
	}

	@Override
	public boolean isFtEnabledInAllSearches() throws DfException {
		return getBoolean("is_ft_enabled_all_searches");
	}

	@Override
	public void setIsFacetsEnabled(boolean isEnabled) throws DfException {
		setBoolean("is_facet_enabled", isEnabled);
	}

	@Override
	public void setIsFtEnabledInAllSearches(boolean isEnabled)
			throws DfException {
		setBoolean("is_ft_enabled_all_searches", isEnabled);
	}

	@Override
	public int getFacetMaxNumber() throws DfException {
		return getInt("facet_max_number");
	}

	@Override
	public void setFacetMaxNumber(int maxNumber) throws DfException {
		setInt("facet_max_number", maxNumber);
	}

	@Override
	public boolean isFastWildcardCompatible() throws DfException {
		boolean result = false;
		// Reads the dm_ftengine_config object found by qualification. param_name and param_value
		// are parallel, so the flag is the boolean at the index where fast_wildcard_compatible is
		// found. No engine config, or no such parameter, gives false.
		IDfPersistentObject ftEngineConfig = getSession()
				.getObjectByQualification("dm_ftengine_config");
		if (ftEngineConfig != null) {
			int index = ftEngineConfig.findString("param_name",
					"fast_wildcard_compatible");
			if (index != -1) {
				result = ftEngineConfig.getRepeatingBoolean("param_value",
						index);
			}
		}
		return result;
	}

	public void renameTo(String newObjectName) throws DfException {
		// renaming the query configuration is ignored
	}

	@Override
	public boolean isLocked() throws DfException {
		// lock_config is optional as well. A missing attribute means unlocked, and setLocked then
		// has no effect.
		return hasAttr("lock_config") ? getBoolean("lock_config") : false;
	}

	@Override
	public void setLocked(boolean lock) throws DfException {
		if (hasAttr("lock_config"))
			setBoolean("lock_config", lock);
	}

	@Override
	public List<String> getParentsConfig() throws DfException {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}

	@Override
	public boolean isDictionaryKeyNotHighlight() throws DfException {
		// The getter and setter share the is_dictionary_key_highlight attribute, so the value read
		// back is the flag last set.
		return getBoolean("is_dictionary_key_highlight");
	}

	@Override
	public void setIsDictionaryKeyNotHighlight(boolean isDictionaryKeyHighlight)
			throws DfException {
		setBoolean("is_dictionary_key_highlight", isDictionaryKeyHighlight);
	}
}
