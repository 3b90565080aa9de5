/*
 * Builds folder paths from templates stored in a link configuration, filling them in from a
 * repository object's attribute values. It makes sure each destination cabinet and folder exists,
 * creating any that are missing with configured types, default values and ACLs. It then links the
 * object to those folders and unlinks it from folders no template produced. The five per-path
 * settings are parallel repeating attributes that stay aligned by index: path, type,
 * default_value, acl and is_home_cabinet. Control runs from apply or applyForAnotherObject through
 * getAllLinks, getAllPaths, getAllFolders and getFormattedValue to getLinkId and finally
 * createLinks, which also writes an audit entry. When a configuration applies to all versions, the
 * non-CURRENT versions of the chronicle are relinked before the object itself.
 */
package com.emc.d2.api.config.modules.link;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.C6DqlManager;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingRegex;
import com.emc.d2.api.config.modules.naming.D2NamingRegexList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.slf4j.Logger;

public final class D2LinkConfig extends D2ModuleConfig implements
		ID2LinkConfig {
	private static final Logger	LOG = C6Logger.getAPILogger(D2LinkConfig.class.getName());
	/** Index of the date format in a $value(attr.format) element. */
	private static final int POS_FORMAT_DATE = 1;

	/**
	 * Retrieve a specific configuration from the object name.
	 * 
	 * @param session session
	 * @param objectName object name
	 * @return the configuration
	 * @throws DfException the df exception
	 */
	public static ID2LinkConfig getInstanceByName(
		final IDfSession session,
		final String objectName
		)
		throws DfException
	{
		// Looks the object up by name within the link configuration type. The cast requires the
		// returned object to implement ID2LinkConfig.
		return (ID2LinkConfig) DfSessionUtil.getObjectByName(session, "d2_link_config", objectName);
	}

	/**
	 * Create a new configuration.
	 * 
	 * @param session session
	 * @param objectName object name
	 * @return the configuration
	 * @throws DfException the df exception
	 */
	public static ID2LinkConfig newObject(
		final IDfSession session,
		final String objectName
		)
		throws DfException
	{
		// Creates the object as the link configuration type, so that save() later runs linkIfNew
		// for that same type name.
		return (ID2LinkConfig)D2ModuleConfig.newObject(session, "d2_link_config", objectName);
	}

	/**
	 * Retrieve a valid configuration list.
	 *
	 * @param sysobj sysObject
	 * @return the list of valid configurations for this applying
	 * @throws DfException the df exception
     */
    public static List<String> findValidConfigNames(
        final IDfSysObject sysobj
        )
        throws DfException
    {
        // Supplies the link configuration type name, so only link configurations are considered
        // for this object.
        return findValidConfigNames(sysobj, "d2_link_config");
    }

	/** {@inheritDoc} */
	@Override
	public int getPathCount() throws DfException {
		// The path count is read from "path" alone. Readers of type, acl, default_value and
		// is_home_cabinet use the same index, so those attributes must hold matching positions.
		return getValueCount("path");
	}

	/** {@inheritDoc} */
	@Override
	public String getLinkPath(final int pos) throws DfException {
		return getRepeatingString("path", pos);
	}

	/** {@inheritDoc} */
	@Override
	public void removeAllPaths() throws DfException {
		// All five parallel attributes are cleared together so that indexes stay aligned. Clearing
		// only "path" would leave stale types or ACLs at the positions of the next appended paths.
		removeAll("is_home_cabinet");
		removeAll("path");
		removeAll("type");
		removeAll("default_value");
		removeAll("acl");
	}

	/** {@inheritDoc} */
	@Override
	public void appendPath(
		final boolean isHomeCabinet,
		final String path,
		final String type,
		final String default_value,
		final String acl
		)
		throws DfException
	{
		// Validation runs before any append, so a rejected entry adds nothing to any of the five
		// attributes and their lengths stay equal.
		testPath(path, type, default_value, acl);
		appendBoolean("is_home_cabinet", isHomeCabinet);
		appendString("path", path);
		appendString("type", type);
		appendString("default_value", default_value);
		appendString("acl", acl);
	}

	/** {@inheritDoc} */
	@Override
	public void setPath(
		final int pos,
		final boolean isHomeCabinet,
		final String path,
		final String type,
		final String default_value,
		final String acl
		)
		throws DfException
	{
		// Validates first and then overwrites the same index in every parallel attribute. The
		// caller must pass a pos that the underlying setRepeating calls accept.
		testPath(path, type, default_value, acl);
		setRepeatingBoolean("is_home_cabinet", pos, isHomeCabinet);
		setRepeatingString("path", pos, path);
		setRepeatingString("type", pos, type);
		setRepeatingString("default_value", pos, default_value);
		setRepeatingString("acl", pos, acl);
	}

	/**
	 * Test the path elements.
	 * 
	 * @param path the path
	 * @param type the type
	 * @param defaultValue the default value
     * @param acl the acl
	 * @throws DfException the df exception
	 */
	private void testPath(
		final String path,
		final String type,
		final String defaultValue,
		final String acl
		)
		throws DfException
	{
		// The path must start with '/', and so must type, default value and ACL when given.
		// Splitting "/a/b" on '/' gives ["", "a", "b"], so index 0 is the empty text before the
		// leading slash and every check loop starts at 1.
		if (!path.startsWith("/"))
			throw new IllegalArgumentException(path);
		if (!StringUtil.isNullOrEmpty(type))
		{
			if (!type.startsWith("/"))
				throw new IllegalArgumentException(type);
		}
		if (!StringUtil.isNullOrEmpty(defaultValue))
		{
			if (!defaultValue.startsWith("/"))
				throw new IllegalArgumentException(defaultValue);
		}
		if (!StringUtil.isNullOrEmpty(acl))
		{
			if (!acl.startsWith("/"))
				throw new IllegalArgumentException(acl);
		}
		List<String> listPaths = StringUtil.split(path, '/');
		for (int i = 1; i < listPaths.size(); i++)
		{
			String folderTemplate = listPaths.get(i);
			// An empty segment in the middle, as in "/a//b", is rejected with the whole path as
			// the exception message.
			if (folderTemplate.length() == 0)
				throw new IllegalArgumentException(path);
		}
		if (!StringUtil.isNullOrEmpty(type))
		{
			List<String> listTypes = StringUtil.split(type, '/');
			for (int i = 1; i < listTypes.size(); i++)
			{
				String typeName = listTypes.get(i);
				if (typeName.length() == 0)
					throw new IllegalArgumentException(type);
				// Each type segment must name an existing repository type. Otherwise an
				// IllegalArgumentException is thrown that carries only the bad type name.
				IDfType dctmType = getSession().getType(typeName);
				if (dctmType == null)
					throw new IllegalArgumentException(typeName);
			}
		}
		if (!StringUtil.isNullOrEmpty(defaultValue))
		{
			List<String> listDefs = StringUtil.split(defaultValue, '/');
			for (int i = 1; i < listDefs.size(); i++)
			{
			}
		}
		if (!StringUtil.isNullOrEmpty(acl))
		{
			List<String> listAcls = StringUtil.split(acl, '/');
			for (int i = 1; i < listAcls.size(); i++)
			{
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String getType(final int pos) throws DfException {
		return getRepeatingString("type", pos);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getACL(final int pos) throws DfException {
		return getRepeatingString("acl", pos);
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultValue(final int pos) throws DfException {
		String result = null;
		
		// Returns null rather than failing when fewer default values than paths are stored, so
		// older configurations with short default_value lists still resolve.
		if (pos < getValueCount("default_value"))
			result = getRepeatingString("default_value", pos);
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String getUndefinedLabel() throws DfException {
		return getString("undefined_label");
	}

	/** {@inheritDoc} */
	@Override
	public D2NamingRegexList getRegexs() throws DfException {
		D2NamingRegexList result = new D2NamingRegexList();
		// The count comes from regexp_name. regexp_pattern and regexp_replace must hold at least
		// as many values, because they are read at the same indexes.
		int count = getValueCount("regexp_name");
		for (int i = 0; i < count; i++)
		{
			D2NamingRegex regex = new D2NamingRegex(
				getRepeatingString("regexp_pattern", i),
				getRepeatingString("regexp_replace", i),
				getRepeatingString("regexp_name", i)
			);
			result.add(regex);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void setRegexs(D2NamingRegexList regexList) throws DfException {
		// Replaces the whole regex list. The three attributes are cleared and then appended in
		// list order, and that order matters because applyRegex chains the expressions one after
		// another.
		removeAll("regexp_name");
		removeAll("regexp_pattern");
		removeAll("regexp_replace");
		for (int i = 0; i < regexList.size(); i++)
		{
			D2NamingRegex regex = regexList.get(i);
			appendString("regexp_name", regex.getName());
			appendString("regexp_pattern", regex.getPattern());
			appendString("regexp_replace", regex.getReplace());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setUndefinedLabel(final String undefinedLabel) throws DfException {
		setString("undefined_label", undefinedLabel);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isUndefinedConcat() throws DfException {
		return getBoolean("undefined_concat");
	}

	/** {@inheritDoc} */
	@Override
	public void setUndefinedConcat(final boolean state) throws DfException {
		setBoolean("undefined_concat", state);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFirstRepeating() throws DfException {
		return getBoolean("first_repeating");
	}

	/** {@inheritDoc} */
	@Override
	public void setFirstRepeating(final boolean state) throws DfException {
		setBoolean("first_repeating", state);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isLinkedRepeating() throws DfException {
		return getBoolean("linked_repeating");
	}

	/** {@inheritDoc} */
	@Override
	public void setLinkedRepeating(final boolean state) throws DfException {
		setBoolean("linked_repeating", state);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isHomeCabinet(final int pos) throws DfException {
		boolean result = false;

		// Positions beyond the stored values count as not a home cabinet, so getAllPaths treats
		// them as ordinary paths.
		if (pos < getValueCount("is_home_cabinet"))
			result = getRepeatingBoolean("is_home_cabinet", pos);
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void setHomeCabinet(
		final int pos,
		final boolean state
		)
		throws DfException
	{
		setRepeatingBoolean("is_home_cabinet", pos, state);
	}

	/**
	 * Static entry point that gathers links from every configuration valid for this user and
	 * object, then links the object. Older versions are relinked first, and only with
	 * configurations flagged for all versions. The returned flag reflects only the final
	 * createLinks on the given object, because each per-version result is overwritten.
	 */
	public static boolean apply(
		final String userName,
		final IDfSysObject sysObject
		)
		throws DfException
	{
		boolean result = false;
		// Keys are folder ids and values are the resolved paths. Insertion order is kept, so
		// putting an id that is already present replaces its path without moving it.
		ListOrderedMap newLinkIds = new ListOrderedMap();	
		ListOrderedMap newLinkIdsAllVersions = new ListOrderedMap();
		
		// Get all links
		D2LinkConfig.getAllConfigLinks(userName, sysObject, newLinkIds, newLinkIdsAllVersions);				
		// Apply on all versions
		if(newLinkIdsAllVersions.size() != 0 && sysObject.getAllRepeatingStrings("r_version_label", ",").contains("CURRENT"))
		{	
			// This branch runs only when at least one valid configuration applies to all versions
			// and the given object carries the CURRENT label. Processing an older version
			// therefore does not spread links to its siblings.
			StringBuffer dql = new StringBuffer(128);
			
			// "(all)" widens the query to every version. The chronicle id groups the versions, and
			// excluding CURRENT keeps the given object from being processed twice.
			dql.append("select r_object_id from dm_sysobject(all) where i_chronicle_id = '").
				append(sysObject.getChronicleId()).append("' and not any r_version_label = 'CURRENT'");
			
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			IDfSession session =  sysObject.getSession();
			try
			{			
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
				
				// Add new links for each version
				IDfSysObject previousSysObject;
				while(col.next())
				{
					previousSysObject = (IDfSysObject)session.getObject(col.getId("r_object_id"));
					// Each older version is wrapped before its links change. A version whose
					// folders changed is then saved through saveLock, and an unchanged one goes
					// through updateOracle(true).
					DfAdminSysObject adminSysObject = new DfAdminSysObject(previousSysObject);
					
					LOG.info("Apply Autolink on previous version ID: {} version number:{}", previousSysObject.getObjectId(),previousSysObject.getVersionLabel(0));						
					
					// Apply link with new folders
					result = createLinks(newLinkIdsAllVersions, previousSysObject);					
					
					if(result == true)
					{
						adminSysObject.saveLock();
					}
					else
						adminSysObject.updateOracle(true);
				}
			}
			finally
			{
				// The query collection is closed even when loading or relinking a version throws.
				if(col != null)
					col.close();
			}
		}
		// Apply link with new folders
		result = createLinks(newLinkIds, sysObject);
		
		// The object itself receives the links of every valid configuration, including those that
		// are not flagged for all versions.
		return result;
	}
	
	public static void getAllConfigLinks(
			final String userName,
			final IDfSysObject sysObject,
			ListOrderedMap newLinks,
			ListOrderedMap newLinksAllVersions
			)
			throws DfException
	{
		// Fills the two caller-supplied maps in place. newLinksAllVersions may be null, and then
		// only newLinks is filled.
		if (sysObject.getObjectId().getTypePart() != 12) // cabinets are never linked
		{
			// Configuration names are visited in the order returned here. When two configurations
			// resolve to the same folder id, the later one's path replaces the earlier one's.
			List<String> configNames = D2LinkConfig.findValidConfigNames(sysObject, "d2_link_config", userName, null);
			
			for (int i = 0; i < configNames.size(); i++)
			{
				String configName = configNames.get(i);
				ID2LinkConfig linkConfig = D2LinkConfig.getInstanceByName(sysObject.getSession(), configName);
				// Resolving links can already create cabinets and folders in the repository, even
				// if nothing is linked later.
				Map tempMap = linkConfig.getAllLinks(sysObject);
				LOG.info("Auto link configuration {} : {}", linkConfig.getObjectName(), tempMap);
				if(newLinksAllVersions != null && linkConfig.isApplyOnAllVersions())
				{
					newLinksAllVersions.putAll(tempMap);
				}
				newLinks.putAll(tempMap);
			}
		}			
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public boolean applyForObject(final IDfSysObject sysObject) throws DfException {
		// Resolves and applies the links on the same object.
		return applyForAnotherObject(sysObject, sysObject);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean applyForAnotherObject(
		final IDfSysObject sysObject,
		final IDfSysObject anotherSysObject
		)
		throws DfException
	{
		// Paths are resolved from sysObject's attributes but linked onto anotherSysObject. The
		// older versions come from sysObject's chronicle. Only this configuration is used, and a
		// changed older version is saved directly with saveLock.
		boolean result  = false;
		// The cabinet check tests the target object, not the source whose attributes drive the
		// paths.
		if (anotherSysObject.getObjectId().getTypePart() != 12) // cabinets are never linked
		{
			ListOrderedMap newLinkIds = new ListOrderedMap();	
			ListOrderedMap newLinkIdsAllVersions = new ListOrderedMap();
			
			Map tempMap = getAllLinks(sysObject);	
			if(this.isApplyOnAllVersions())
				newLinkIdsAllVersions.putAll(tempMap);
			newLinkIds.putAll(tempMap);

			// Apply on all previous versions
			if(newLinkIdsAllVersions.size() != 0 && sysObject.getAllRepeatingStrings("r_version_label", ",").contains("CURRENT"))
			{
				// Uses the same version query as apply: every version of sysObject's chronicle
				// except the one labelled CURRENT.
				StringBuffer dql = new StringBuffer(128);
				
				dql.append("select r_object_id from dm_sysobject(all) where i_chronicle_id = '").
					append(sysObject.getChronicleId()).append("' and not any r_version_label = 'CURRENT'");
				
				IDfQuery query = new DfQuery();
				IDfCollection col = null;
				IDfSession session =  sysObject.getSession();
				try
				{			
					query.setDQL(dql.toString());
					col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
					
					IDfSysObject previousSysObject;
					while(col.next())
					{
						previousSysObject = (IDfSysObject)session.getObject(col.getId("r_object_id"));
						LOG.info("Apply Autolink on previous version ID: {} version number:{}", previousSysObject.getObjectId(),previousSysObject.getVersionLabel(0));
						result = createLinks(newLinkIdsAllVersions, previousSysObject);	
						if(result == true)
							previousSysObject.saveLock();
					}
				}
				finally
				{
					if(col != null)
						col.close();
				}
			}			
			// The returned flag comes only from the target object. Results for older versions
			// affect only whether each of them was saved.
			result = createLinks(newLinkIds, anotherSysObject);	
		}
		return result;		
	}

	/**
	 * Create links for specified sysobject.
	 * 
	 * @param newLinkIds new links
	 * @param sysObject sysobject
	 * @return true if links has changed
	 * @throws DfException the df exception
	 */
	private static boolean createLinks(
		final ListOrderedMap newLinkIds,
		final IDfSysObject sysObject
		)
		throws DfException
	{
		// Brings the object's folder links in line with the wanted set. Example: current {A,B} and
		// wanted {B,C} unlinks A, links C and leaves B alone. An empty map returns false and
		// unlinks nothing, so an object whose templates resolve to no folders keeps its links.
		boolean result = false;
		
		if (newLinkIds.size() != 0)
		{
			// unlink
			List<IDfId> oldLinkIds	= new ArrayList<IDfId>();
			for (int i = 0; i < sysObject.getFolderIdCount(); i++)
			{
				oldLinkIds.add(sysObject.getFolderId(i));
			}
			// ListUtils.subtract keeps the order of the first list and removes one occurrence for
			// each element of the second. Folders that are current but not wanted are unlinked.
			List unlinkIds = ListUtils.subtract(oldLinkIds, newLinkIds.keyList());
			for (int i = 0; i < unlinkIds.size(); i++)
			{
				sysObject.unlink(unlinkIds.get(i).toString());
				result = true;
			}
			// link
			int auditPathIndex = 0;
			// The audit call takes exactly five path arguments, so only the first five added links
			// are recorded. Later links are still made, and unused slots are passed as null.
			String auditPath[] = new String[5];
			List linkIds = ListUtils.subtract(newLinkIds.keyList(), oldLinkIds);
			for (int i = 0; i < linkIds.size(); i++)
			{
				IDfId folderId = (IDfId) linkIds.get(i);
				// Rechecks i_folder_id so that an id already present on the object is not linked
				// twice.
				if (sysObject.findId("i_folder_id", folderId) == -1)
				{
					sysObject.link(folderId.toString());
					if(auditPathIndex < 5) // Store only 5 auto paths
					{
						// Runs of slashes collapse to one, so "//Proj///Docs" is recorded as
						// "/Proj/Docs".
						String path = newLinkIds.get(folderId).toString().replaceAll("/+", "/");
						
						LOG.info("Add path: {} on objectID : {} ", path, sysObject.getObjectId());
						auditPath[auditPathIndex++] = path;
					}			
					result = true;
				}
			}
			// audit
			if(auditPathIndex != 0)
				D2AuditConfig.apply(sysObject, "d2_autolink", auditPath[0], auditPath[1], auditPath[2], auditPath[3], auditPath[4]);			
		}
		// The audit event is written only when at least one folder was linked. Unlinking alone
		// produces no audit entry.
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public ListOrderedMap getAllLinks(final IDfSysObject sysObject) throws DfException
	{
		// Expands each path index into concrete paths with that index's type, default value and
		// ACL paths, then resolves or creates each destination folder. Paths with an empty cabinet
		// segment are skipped, and templates that resolve to the same folder keep a single entry.
		ListOrderedMap result = new ListOrderedMap();
		for (int i = 0; i < getPathCount(); i++)
		{
			List<String> listPaths = getAllPaths(sysObject, i);
			String type = getType(i);
			String defaultValue = getDefaultValue(i);
			String acl = getACL(i);
			// getAllPaths can return null when nothing resolves, and such an index contributes no
			// links.
			for (int j = 0; listPaths != null && j < listPaths.size(); j++)
			{
				String path = listPaths.get(j);
				if(isCabinetNameEmpty(path) == false)
				{
					IDfId newLinkId = getLinkId(sysObject, path, type, defaultValue, acl);
					result.put(newLinkId, path);
				}				
			}
		}
		return result;
	}
	
	/**
	 * Tests segment 1, the cabinet name. "//Docs" splits to ["", "", "Docs"] and counts as empty,
	 * and so does a path with fewer than two segments.
	 */
	private boolean isCabinetNameEmpty(final String path)
	{
		boolean result = false;
		List<String> folders = StringUtil.split(path, '/');
		String objectName;
		if (folders.size() >= 2)
			objectName = folders.get(1);
		else
			objectName = "";
		result = objectName.length() == 0;
		
		return result;
	}
	
	/** {@inheritDoc} */
	@Override
	public void importXml(final XmlNode xmlImport) throws DfException
	{
		// The new XML format goes to the standard importer. In the legacy format, each XML
		// attribute names a repository attribute, and repeating values are separated by the '¬'
		// character.
		if (D2Config.isNewXmlFormat(xmlImport))
		{
			D2Config.importStandardXml(this, xmlImport);
		}
		else
		{
			// The object is saved before the loop and after every repeating value written.
			// Single-valued attributes are only set, so a trailing single-valued attribute stays
			// unsaved until the caller saves.
			save();
			for (Iterator it = xmlImport.getAttributes().entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry e = (Map.Entry) it.next();
				String attrName = (String) e.getKey();
				String strValue = e.getValue().toString();
				IDfValue value;
				if (isAttrRepeating(attrName))
				{
					// Existing values are removed before the split values are written at indexes
					// 0, 1, 2 and onward.
					List<String> repeatValues = StringUtil.split(strValue, "\u00ac");
					removeAll(attrName);
					for (int i = 0; i < repeatValues.size(); i++)
					{
						String repeatValue = repeatValues.get(i);
						value = new DfValue(repeatValue);
						setRepeatingValue(attrName, i, value);
						save();
					}
				}
				else
				{
					value = new DfValue(strValue);
					setValue(attrName, value);
				}
			}
		}
	}

	/**
	 * Retrieve the home cabinet path(s) from a user or group name.
	 * 
	 * @param userOrGroupName the user or group name
	 * @return a path list
	 * @throws DfException the df exception
	 */
	private List<String> getUserAllPaths(final String userOrGroupName) throws DfException
	{
		// Returns the default folders of a user, or of every user listed for a group. Returns null
		// when the name is empty, no user or group has that name, or nobody has a default folder.
		List<String> result = null;

		if (!StringUtil.isNullOrEmpty(userOrGroupName))
		{
			IDfUser user = getSession().getUser(userOrGroupName);
			if (user != null)
			{
				if (user.isGroup())
				{
					IDfGroup group = getSession().getGroup(userOrGroupName);
					int count = group.getAllUsersNamesCount();
					for (int i = 0; i < count; i++)
					{
						String userName = group.getAllUsersNames(i);
						user = getSession().getUser(userName);
						if (user != null)
						{
							String defaultFolder = user.getDefaultFolder();
							if (!StringUtil.isNullOrEmpty(defaultFolder))
							{
								if (result == null)
									result = new ArrayList<String>();
								// Folders follow the group's member order. Members sharing a
								// folder produce duplicates, which getAllPaths removes later.
								result.add(defaultFolder);
							}
						}
					}
				}
				else
				{
					String defaultFolder = user.getDefaultFolder();
					if (!StringUtil.isNullOrEmpty(defaultFolder))
					{
						result = new ArrayList<String>();
						result.add(defaultFolder);
					}
				}
			}
		}
			
		return result;
	}
	
	/**
	 * Retrieve all paths for the specified position.
	 * 
	 * @param sysObject sysObject
	 * @param pos position
	 * @return folder path list
	 * @throws DfException the df exception
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getAllPaths(
		final IDfSysObject sysObject,
		final int pos
		)
		throws DfException
	{
		// While segments are built, result holds either a single path String or a List of paths,
		// and stays null until some segment yields a folder.
		Object result = null;

		String pathTemplate = getLinkPath(pos);
		boolean firstRepeating = isFirstRepeating();
		boolean linkedRepeating = isLinkedRepeating();
		
		String undefinedLabel = getUndefinedLabel();
		boolean undefinedConcat = isUndefinedConcat();
		
		// Element 0 is the empty text before the leading '/', so only indexes 1 and up are folder
		// templates.
		List<String> folderTemplates = StringUtil.split(pathTemplate, '/');
		List<String> startPaths = null;
		
		if (isHomeCabinet(pos))
		{
			// In home-cabinet mode, the first segment must contain exactly one $value reference
			// naming a user or group attribute. That segment is removed and replaced by start
			// paths built from default folders. Any other form of the segment stays as an ordinary
			// template.
			String homeCabinetTemplate = folderTemplates.get(1);
			List<String> attributes	= DfUtilEx.getDollarValueAttributes(homeCabinetTemplate);
			if (attributes.size() == 1)
			{
				folderTemplates.remove(1);
				String attrHomeCabinet = attributes.get(0);
				if (DfTypeUtil.isAttrRepeating(sysObject, attrHomeCabinet))
				{
					int count = sysObject.getValueCount(attrHomeCabinet);
					for (int i = 0; i < count; i++)
					{
						String userOrGroupName = sysObject.getRepeatingString(attrHomeCabinet, i);
						if (startPaths == null)
						{
							// If the first value gives null, startPaths stays null and the next
							// value's list becomes the starting list. Later lists are appended to
							// it.
							startPaths = getUserAllPaths(userOrGroupName);
						}
						else
						{
							List<String> tmpStartPaths = getUserAllPaths(userOrGroupName);
							if (tmpStartPaths != null)
							{
								startPaths.addAll(tmpStartPaths);
							}
						}
					}
				}
				else
				{
					String userOrGroupName = sysObject.getString(attrHomeCabinet);
					startPaths = getUserAllPaths(userOrGroupName);
				}
				// When no user yields a default folder, the home part becomes "/" followed by the
				// undefined label.
				if (startPaths == null)
				{
					startPaths = new ArrayList<String>();
					startPaths.add('/' + undefinedLabel);
				}
			}
		}
		// In linked mode, this is the largest value count among the repeating attributes
		// referenced anywhere in the path. Every segment then expands to the same number of
		// entries, and entry i pairs with entry i. Example: authors with 3 values and keywords
		// with 2 gives 3. A value of -1 means not linked.
		int maxRepeatSize = -1;
		if (!firstRepeating && linkedRepeating)
		{
			List<String> attributes	= DfUtilEx.getDollarValueAttributes(pathTemplate);
			for (String element : attributes)
			{
				List<String> splitElement = StringUtil.split(element, '.');
				String attrName = splitElement.get(0);
				// A bracketed name such as "attr[2]" is reduced to "attr" before its value count
				// is looked up.
				if (attrName.indexOf('[') > 0)
				{
					attrName = attrName.substring(0, attrName.indexOf('['));
				}
				if (sysObject.hasAttr(attrName)
					&& DfTypeUtil.isAttrRepeating(sysObject, attrName))
				{
					maxRepeatSize = Math.max(maxRepeatSize, sysObject.getValueCount(attrName));
				}
			}
		}
		// Segments are processed from deepest to shallowest, each one prefixed to what has been
		// built so far. Stopping at 1 skips the empty element 0.
		for (int i = folderTemplates.size() -1; i >= 1; i--)
		{
			Object folders = getAllFolders(sysObject, folderTemplates.get(i), maxRepeatSize, -1);
			if (result == null)
			{
				if (folders instanceof String)
				{
					String element = (String) folders;
					// With undefinedConcat set, a deepest segment that resolved to exactly the
					// undefined label is dropped. The next segment up then becomes the deepest, so
					// "/A/$value(x)" with x empty yields "/A".
					if (!undefinedConcat || !element.equals(undefinedLabel))
					{
						String folderName = '/' + element;
						result = folderName;
					}
				}
				else if (folders instanceof List)
				{
					List<String> listResult = null;
					List listFolders = (List) folders;
					for (int j = 0; j < listFolders.size(); j++)
					{
						String element = (String) listFolders.get(j);
						if (!undefinedConcat || !element.equals(undefinedLabel))
						{
							String folderName = '/' + element;
							if (listResult == null)
								listResult = new ArrayList<String>();
							listResult.add(folderName);
						}
					}
					// If every entry was dropped, listResult is null and result stays null, so the
					// parent segment is tried as the deepest one.
					result = listResult;
				}
			}
			else
			{
				// Linked mode pairs by index: entry j of this segment prefixes entry j of result.
				// A missing folder becomes the undefined label, and a missing tail becomes "/"
				// plus the label, or "" with undefinedConcat. Example: [a,b,c] over ["/x","/y"]
				// gives "/a/x", "/b/y", "/c/<label>".
				if (linkedRepeating && folders instanceof List)
				{
					List<String> tmpResult = new ArrayList<String>();
					
					List listResult = (result instanceof List) ? (List)result : null;
					List listFolders = (List) folders;
					
					int listFoldersSize = listFolders.size();
					// A single String result counts as size 1 and is reused as the tail for every
					// j.
					int resultSize = listResult != null ? listResult.size() : 1;
					
					int size = Math.max(listFoldersSize, resultSize);
					for (int j = 0; j < size; j++)
					{
						String element = j < listFoldersSize ? (String) listFolders.get(j) : undefinedLabel;
						String folderName = '/' + element;
						String tmpPath = null;
								
						if (listResult == null)
						{
							tmpPath = (String) result;
						}
						else if (j < listResult.size())
						{
							tmpPath = (String) listResult.get(j);
						}
						else
						{
							// Applies when this segment has more entries than the deeper result
							// list.
							tmpPath =  (undefinedConcat ? "" : '/' + undefinedLabel);
						}
						tmpPath = folderName + tmpPath;
						tmpResult.add(tmpPath);
					}
					result = tmpResult;
				}
				else if (folders instanceof String)
				{
					String element = (String) folders;
					String folderName = '/' + element;
					if (result instanceof String)
					{
						String tmpPath = (String) result;
						tmpPath = folderName + tmpPath;
						result = tmpPath;
					}
					else if (result instanceof List)
					{
						List<String> tmpResult = new ArrayList<String>();
						List listResult = (List) result;
						for (int v = 0; v < listResult.size(); v++)
						{
							String tmpPath = (String) listResult.get(v);
							tmpPath = folderName + tmpPath;
							tmpResult.add(tmpPath);
						}
						// In linked mode, paths missing from a short result list are filled with
						// the bare folder. Example: maxRepeatSize 3 and two deeper paths give a
						// third entry of just "/A".
						if (maxRepeatSize != -1)
						{
							for (int v = listResult.size(); v < maxRepeatSize; v++)
							{
								tmpResult.add(folderName);
							}
						}
						result = tmpResult;
					}
				}
				else if (folders instanceof List)
				{
					// Outside linked pairing, a list segment forms every combination. Example:
					// [a,b] over ["/x","/y"] gives "/a/x", "/a/y", "/b/x", "/b/y", ordered by
					// folder first.
					List listFolders = (List) folders;
					if (result instanceof String)
					{
						List<String> tmpResult = new ArrayList<String>();
						for (int j = 0; j < listFolders.size(); j++)
						{
							String element = (String) listFolders.get(j);
							String folderName = '/' + element;
							String tmpPath = (String) result;
							tmpPath = folderName + tmpPath;
							tmpResult.add(tmpPath);
						}
						result = tmpResult;
					}
					else if (result instanceof List)
					{
						List<String> tmpResult = new ArrayList<String>();
						List listResult = (List) result;
						for (int j = 0; j < listFolders.size(); j++)
						{
							String element = (String) listFolders.get(j);
							String folderName = '/' + element;
							for (int v = 0; v < listResult.size(); v++)
							{
								String tmpPath = (String) listResult.get(v);
								tmpPath = folderName + tmpPath;
								tmpResult.add(tmpPath);
							}
						}
						result = tmpResult;
					}
				}
			}
		}
		// Start paths from home-cabinet mode prefix each built path as a cross product. With no
		// built paths, the start paths are returned alone. With neither, null is returned.
		List<String> listResult = null;
		if (result instanceof String)
		{
			listResult = new ArrayList<String>();
			String path = (String) result;
			if (startPaths != null)
			{
				for (int i = 0; i < startPaths.size(); i++)
					listResult.add(startPaths.get(i) + path);
			}
			else
			{
				listResult.add(path);
			}
		}
		else
		{
			if (startPaths != null)
			{
				List endPaths = (List) result;
				if (endPaths == null)
				{
					listResult = startPaths;
				}
				else
				{
					listResult = new ArrayList<String>();
					for (int i = 0; i < startPaths.size(); i++)
					{
						String startPath = startPaths.get(i);
						for (int j = 0; j < endPaths.size(); j++)
						{
							String endPath = (String) endPaths.get(j);
							listResult.add(startPath + endPath);
						}
					}
				}
			}
			else
			{
				listResult = (List) result;
			}
		}
		// Remove duplicate entries
		if(listResult != null && listResult.size() > 1)
		{
			// Removes duplicates while keeping the first occurrence of each path in place, because
			// HashSet.add returns false for a repeat.
			Set<String> set = new HashSet<String>();		
			List<String> newList = new ArrayList<String>();		
			for (String element : listResult)
			{			
				if (set.add(element))
				    newList.add(element);
			}	
			listResult = newList;
		}
		
		if(listResult != null)
			LOG.info("{}", listResult);
		return listResult;
	}
	
	/**
	 * Apply a regex_string.
	 * 
	 * @param attrValue attribute value to transform
	 * @return the transformed string
	 * @throws DfException the df exception
	 */
	private String applyRegex(final String attrValue) throws DfException
	{
		// Applies every configured regex in order to the whole value, each output feeding the
		// next. The value may be empty, because getFormattedValue calls this for missing values
		// too.
		String result = attrValue;
		
		D2NamingRegexList regexList = getRegexs();
		for (D2NamingRegex regex : regexList)
		{
			String pattern = regex.getPattern();
			String replace = regex.getReplace();
			// Each backslash in the replacement is doubled so replaceAll emits it literally: a
			// configured "a\b" produces "a\b". '$' group references such as "$1" still work.
			if (replace != null)
				replace = replace.replaceAll("\\\\", "\\\\\\\\");
			result = result.replaceAll(pattern, replace);
		}
		return result;
	}

	/**
	 * Retrieve all folders for attributes elements.
	 * 
	 * @param sysObject sysObject
	 * @param folderTemplate folder template string
	 * @param maxRepeatSize maximum count of repeating parameters defined in path
	 * @param repeatPos repeat position to resolve for an attribute (-1 for all)
	 * @return folder name or list of folder names
	 * @throws DfException the df exception
	 */
	@SuppressWarnings("unchecked")
	private Object getAllFolders(
		final IDfSysObject sysObject,
		final String folderTemplate,
		final int maxRepeatSize,
		final int repeatPos
		)
		throws DfException
	{
		// Returns a String when nothing expands into several names, and a List when a repeating
		// attribute does. References are resolved left to right with the literal text between them
		// kept. After a repeating value is substituted, the rest of the segment is resolved again
		// recursively.
		Object result = null;
		boolean firstRepeating = isFirstRepeating();
		int posStart = folderTemplate.indexOf("$value(");
		// A segment with no $value reference is returned unchanged as a String.
		if (posStart == -1)
		{
			result = folderTemplate;
		}
		else
		{
			StringBuffer folderName = new StringBuffer(256);
			int pos = 0;
			while (posStart != -1)
			{
				folderName.append(folderTemplate.substring(pos, posStart));
				int posEnd = folderTemplate.indexOf(')', posStart);
				if (posEnd != -1)
				{
					// Takes the reference's inner text, such as "attr" or "attr.format". Splitting
					// on '.' puts the attribute name at index 0.
					String element = folderTemplate.substring(posStart + DfUtilEx.DOLLAR_VALUE_LENGTH, posEnd);
					List<String> splitElement = StringUtil.split(element, '.');
					String attrName = splitElement.get(0);
					boolean repeatIndexForced = false;
					// An explicit index such as "attr[1]" turns off the repeating expansion. The
					// single value is then picked by getFormattedValue.
					if (attrName.indexOf('[') > 0)
					{
						attrName = attrName.substring(0, attrName.indexOf('['));
						repeatIndexForced = true;
					}
					String value = null;
					// An attribute the object lacks leaves value null, so the reference becomes
					// the undefined label.
					if (sysObject.hasAttr(attrName))
					{
						// In first-repeating mode a repeating attribute is not expanded, and falls
						// through to read index 0 below.
						if (!firstRepeating
								&& !repeatIndexForced
								&& DfTypeUtil.isAttrRepeating(sysObject, attrName))
						{
							List listResult = new ArrayList();
							String nameStart = folderName.toString();
							String nameEnd = pos < folderTemplate.length() ? folderTemplate.substring(posEnd + 1) : "";
							int count = sysObject.getValueCount(attrName);
							// With no values and no linked size, the reference becomes a single
							// entry holding the undefined label, which is then resolved further.
							if (count == 0 && maxRepeatSize == -1)
							{
								String finalName = nameStart + getUndefinedLabel() + nameEnd;
								Object folders = getAllFolders(sysObject, finalName, maxRepeatSize, -1);
								if (folders instanceof String)
								{
									String tmpFolderName = (String) folders;
									listResult.add(tmpFolderName);
								}
								else if (folders instanceof List)
								{
									List listFolders = (List) folders;
									listResult.addAll(listFolders);
								}
							}
							else
							{
								int start = 0;
								// In linked mode, a recursive call that already carries a slot
								// resolves only that slot. "$value(a)-$value(b)" with a=[1,2] and
								// b=[x,y] then gives "1-x", "2-y". Unlinked, it gives "1-x",
								// "1-y", "2-x", "2-y".
								int end = (maxRepeatSize != -1 ? maxRepeatSize : count);
								if (maxRepeatSize != -1 && repeatPos != -1)
								{
									start = repeatPos;
									end = repeatPos + 1;
								}
								for (int i = start; i < end; i++)
								{
									String repeatValue = null;
									// Slots beyond this attribute's own value count get the
									// undefined label.
									if (i < sysObject.getValueCount(attrName))
									{
										repeatValue = getFormattedValue(sysObject, splitElement, i);
									}
	
									if (StringUtil.isNullOrEmpty(repeatValue))
									{
										repeatValue = getUndefinedLabel();
									}
									String finalName = nameStart + repeatValue + nameEnd;
									// The slot index is passed down so that later repeating
									// references in the same segment pair with it.
									Object folders = getAllFolders(sysObject, finalName, maxRepeatSize, i);
									if (folders instanceof String)
									{
										String tmpFolderName = (String) folders;
										listResult.add(tmpFolderName);
									}
									else if (folders instanceof List)
									{
										List listFolders = (List) folders;
										listResult.addAll(listFolders);
									}
								}
							}

							// At the top level in linked mode, the list is padded to maxRepeatSize
							// with the bare undefined label, without the surrounding literal text.
							if (maxRepeatSize != -1 && repeatPos == -1)
							{
								String undefinedLabel = getUndefinedLabel();
								for (int i = listResult.size(); i < maxRepeatSize; i++)
								{
									listResult.add(undefinedLabel);
								}
							}
							return listResult;
						}
						// Reached for single-valued attributes, in first-repeating mode and for
						// bracketed references. posRepeat 0 selects the first value where one
						// applies.
						value = getFormattedValue(sysObject, splitElement, 0);
					}
					if (StringUtil.isNullOrEmpty(value))
						value = getUndefinedLabel();
					folderName.append(value);
					pos = posEnd + 1;
					posStart = folderTemplate.indexOf("$value(", pos);
				}
				else
				{
					// A "$value(" with no closing ')' is kept as literal text. The search moves
					// on, and the final tail append copies it.
					posStart = folderTemplate.indexOf("$value(", posStart + 1);
				}
			}
			// Appends the literal text after the last resolved reference, for example ".pdf" in
			// "$value(name).pdf".
			if (pos < folderTemplate.length())
			{
				folderName.append(folderTemplate.substring(pos));
			}
			result = folderName.toString();
		}		
		return result;
	}

	/**
	 * Reads one attribute value as text for a template reference. A bracketed index wins over
	 * posRepeat: "attr[3]" reads index 3, while "attr[]" and a non-numeric or negative index read
	 * 0. Without brackets the index is -1, and posRepeat selects the value.
	 */
	private String getFormattedValue(
		final IDfSysObject sysObject,
		final List<String> splitElement,
		final int posRepeat
		)
		throws DfException
	{
		String result = "";
		
		String attrNameFull = splitElement.get(0);
		String attrName = attrNameFull;
		int iRepeatIndex = -1;
		int hookStartPos = attrNameFull.indexOf('[');
		int hookEndPos = attrNameFull.indexOf(']');
		if (hookStartPos > 0 && hookStartPos < hookEndPos)
		{
			attrName = attrNameFull.substring(0, hookStartPos);
			iRepeatIndex = 0;
			String attrIndex = attrNameFull.substring(hookStartPos + 1, hookEndPos);
			if (!StringUtil.isNullOrEmpty(attrIndex))
			{
				try
				{
					iRepeatIndex = Integer.parseInt(attrIndex);
				}
				catch (NumberFormatException ignore)
				{
				}
				if (iRepeatIndex < 0)
				{
					iRepeatIndex = 0;
				}
			}
		}
		// Time values are formatted with the pattern in element 1 and the session locale, so
		// "date.yyyy" yields a four-digit year. A pattern containing '.' is cut at the first '.'.
		// Null dates give "", which callers replace with the undefined label.
		if (sysObject.getAttrDataType(attrName) == IDfAttr.DM_TIME)
		{
			IDfTime date = null;
			if (DfTypeUtil.isAttrRepeating(sysObject, attrName))
			{
				if (iRepeatIndex >= 0)
				{
					if (iRepeatIndex < sysObject.getValueCount(attrName))
					{
						date = sysObject.getRepeatingTime(attrName, iRepeatIndex);
					}
				}
				else
				{
					if (posRepeat < sysObject.getValueCount(attrName))
					{
						date = sysObject.getRepeatingTime(attrName, posRepeat);
					}
				}
			}
			else
			{
				date = sysObject.getTime(attrName);
			}
			if (date != null && !date.isNullDate())
			{
				if (splitElement.size() > 1)
				{
					String tmpFormat = splitElement.get(POS_FORMAT_DATE);
					Locale locale = DfSessionUtil.getLocale(getSession());
					SimpleDateFormat dateFormatter = new SimpleDateFormat(tmpFormat, locale);
					result = dateFormatter.format(date.getDate());
				}
				else
				{
					result = date.toString();
				}
			}
		}
		else
		{
			if (DfTypeUtil.isAttrRepeating(sysObject, attrName))
			{
				if (iRepeatIndex >= 0)
				{
					if (iRepeatIndex < sysObject.getValueCount(attrName))
					{
						result = sysObject.getRepeatingString(attrName, iRepeatIndex);
					}
				}
				else
				{
					if (posRepeat < sysObject.getValueCount(attrName))
					{
						result = sysObject.getRepeatingString(attrName, posRepeat);
					}
				}
			}
			else
			{
				result = sysObject.getString(attrName);
			}
			// Non-time values with at least three dot-separated parts are translated through the
			// dictionary, which receives the full split list. Time values are never translated.
			if (!StringUtil.isNullOrEmpty(result) && splitElement.size() > 2)
			{
				// translate the value through a dictionary
				result = D2Dictionary.getDictionaryValue(sysObject.getSession(), splitElement, result, sysObject);
			}
		}
		// The regex chain runs on every result, including formatted dates and empty strings.
		result = applyRegex(result);
		
		return result;
	}

	/**
	 * Links the object to one path, creating missing folders, with no default values. No existing
	 * link is removed and the object is not saved here.
	 */
	public static void forceLink(
		final IDfSysObject sysObject,
		final String folderPath,
		final String typePath,
		final String aclPath
		)
		throws DfException
	{
		// Both overloads pass the paths straight to getLinkId without the '/' checks that testPath
		// applies to stored configurations.
		IDfId linkId = getLinkId(sysObject, folderPath, typePath, null, aclPath);
		sysObject.link(linkId.toString());
	}
	
	/**
	 * Same as the overload above, but the created folders also receive default values from
	 * defaultValuePath.
	 */
	public static void forceLink(
		final IDfSysObject sysObject,
		final String folderPath,
		final String typePath,
		final String defaultValuePath,
		final String aclPath
		)
		throws DfException
	{
		IDfId linkId = getLinkId(sysObject, folderPath, typePath, defaultValuePath, aclPath);
		sysObject.link(linkId.toString());
	}
	
	/**
	 * Retrieve the destination folder id for a sysobject, creating missing folders.
	 * 
	 * @param sysObject sysObject
	 * @param folderPath destination path
	 * @param typePath destination path types
	 * @param defaultValuePath destination default value path
	 * @param aclPath destination ACL path
	 * @return the destination folder id
	 * @throws DfException the df exception
	 */
	private static IDfId getLinkId(
		final IDfSysObject sysObject,
		final String folderPath,
		final String typePath,
		final String defaultValuePath,
		final String aclPath
		)
		throws DfException
	{
		// Returns the id of folderPath, creating the cabinet and folders that are missing. The
		// type, default value and ACL paths line up by segment: element 1 applies to the cabinet
		// and element i to the folder at segment i. Example: "/Proj/Docs" with types "/T1/T2"
		// creates Proj as T1 and Docs as T2 inside it.
		IDfId result;
		
		IDfSession session = sysObject.getSession();
		// An existing folder is returned as is, so the type, default value and ACL settings apply
		// only to folders created here.
		IDfId parentFolderId = DfSessionUtil.getFolderIdByPath(session, folderPath);
		if (!parentFolderId.isNull())
		{
			result = parentFolderId;
		}
		else
		{
			List<String> folders = StringUtil.split(folderPath, '/');
			List<String> types = StringUtil.isNullOrEmpty(typePath) ? null : StringUtil.split(typePath, '/');
			List<String> defaultValues = StringUtil.isNullOrEmpty(defaultValuePath) ? null : StringUtil.split(defaultValuePath, '/');
			List<String> acls = StringUtil.isNullOrEmpty(aclPath) ? null : StringUtil.split(aclPath, '/');
			IDfFolder cabinet = null;
			String objectName;
			int errorCount = 0;
			if (folders.size() > 1)
			{
				objectName = folders.get(1);
			}
			else
			{
				// A path with no segment after the split falls back to element 0 as the cabinet
				// name.
				objectName = folders.get(0);
			}
			IDfId parentId = DfSessionUtil.getObjectIdByName(session, DfDocbaseConstants.DM_CABINET, objectName);
			// Retries until a cabinet with this name exists. After each failure, the name is
			// looked up again, so a cabinet created meanwhile by someone else ends the loop. The
			// sixth failure rethrows.
			while (parentId.isNull())
			{
				try
				{
					// When a type path is given, element 1 is the cabinet type, otherwise a plain
					// cabinet is created.
					String objectType = types == null ? DfDocbaseConstants.DM_CABINET : types.get(1);
					Map<String, Object> attributes = new HashMap<String, Object>();
					cabinet = (IDfFolder) session.newObject(objectType);
					cabinet.setObjectName(objectName);
					// Default values come from the configuration with that name and are evaluated
					// against sysObject. When no configuration has that name, the cabinet gets
					// none.
					String defaultValueName = (defaultValues != null && defaultValues.size() != 1) ? defaultValues.get(1) : null;
					if (defaultValueName != null)
					{
						try
						{
							ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig.getInstanceByName(session, defaultValueName);
							Map defaultValuesMap = defaultValueConfig.getDefaultValues();
							for (Iterator defIt = defaultValuesMap.entrySet().iterator(); defIt.hasNext(); )
							{
								Map.Entry e = (Map.Entry) defIt.next();
								String attrName = e.getKey().toString();
				        		String attrValue = e.getValue().toString();
				        		List tmpValues = D2DefaultValueConfig.evalDefaultValue(session, sysObject, cabinet.getType(), attrName, attrValue);
				        		if (tmpValues != null)
				        			attributes.put(attrName, tmpValues);
							}
							saveAttributes(session, cabinet, attributes);
						}
						catch (C6ObjectNotFoundByNameException ignoreInheritedConfig)
						{
						}
					}
					// Naming runs after default values and before the ACL, so naming rules can use
					// attributes that were just defaulted.
					D2NamingConfig.apply(session.getLoginUserName(), cabinet, true);
					String aclName = (acls == null) ? null : acls.get(1);
					if (!StringUtil.isNullOrEmpty(aclName))
					{
						// FOLDER, TYPE and USER are passed to useACL. Any other name is looked up
						// first as an ACL configuration, then as an ACL with that name.
						if (aclName.equals("FOLDER") || aclName.equals("TYPE") || aclName.equals("USER"))
						{
							cabinet.useACL(aclName);
						}
						else
						{
							try
							{
								ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(session, aclName);
								IDfACL acl = aclConfig.getACL(cabinet);
								cabinet.setACL(acl);
							}
							catch (C6ObjectNotFoundByNameException ignoreInheritedACL)
							{
								IDfACL acl = DfSessionUtil.getACL(session, aclName);
								cabinet.setACL(acl);
							}
						}
					}
					cabinet.save();
					parentId = cabinet.getObjectId();
				}
				catch (DfException e)
				{
					// Counting starts at zero for each cabinet, so at most six attempts are made
					// before the exception propagates.
					if (++errorCount > 5)
						throw e;
					LOG.warn("Cabinet creation error n\u00c2\u00b0{} : {}", Integer.valueOf(errorCount), e.getMessage());
					// Cleanup tries to destroy the half-created cabinet. Any error in cleanup,
					// including when no object exists yet, is swallowed so the retry goes ahead.
					try
					{
						session.flushObject(cabinet.getObjectId());
						cabinet = (IDfFolder) session.getObject(cabinet.getObjectId());
						LOG.warn("Destroy {}", cabinet.getObjectName());
						cabinet.destroy();
					}
					catch (Exception ignored2)
					{
					}
					parentId = DfSessionUtil.getObjectIdByName(session, DfDocbaseConstants.DM_CABINET, objectName);
				}
			}
			C6DqlManager dqlManager = (C6DqlManager) DqlManager.getInstance(C6DqlManager.class);
			// Folders are created from segment 2 downward, each inside the previous one. Empty
			// segments are skipped, so "/A//B" puts B directly under A.
			for (int i = 2; i < folders.size(); i++)
			{
				objectName = folders.get(i);
				if (objectName.length() != 0)
				{
					Map<String, Object> attributes = new HashMap<String, Object>();
					// Name and parent are preset, but this map is written only when a default
					// value configuration applies. i_folder_id falls in the r_/i_ branch of
					// saveAttributes and is not written there. The parent comes from the link call
					// further down.
					attributes.put(DfDocbaseConstants.OBJECT_NAME, objectName);
					attributes.put("i_folder_id", parentId);
					IDfFolder folder;
					errorCount = 0;
					folder = null;
					// The folder is looked up by name under the current parent, and the same
					// qualification is used again after each failed attempt.
					String qualification = dqlManager.getFolderByPath(parentId, objectName);
					IDfId folderId = session.getIdByQualification(qualification);
					while (folderId.isNull())
					{
						try
						{
							// Segments beyond the end of the type path default to a plain folder.
							String objectType = ((types != null) && (i < types.size())) ? types.get(i) : DfDocbaseConstants.DM_FOLDER;
							folder = (IDfFolder) session.newObject(objectType);
							folder.setObjectName(objectName);
							String defaultValueName = (defaultValues != null && (i < defaultValues.size())) ? defaultValues.get(i) : null;
							if (defaultValueName != null)
							{
								try
								{
									ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig.getInstanceByName(session, defaultValueName);
									Map defaultValuesMap = defaultValueConfig.getDefaultValues();
									for (Iterator defIt = defaultValuesMap.entrySet().iterator(); defIt.hasNext(); )
									{
										Map.Entry e = (Map.Entry) defIt.next();
										String attrName = e.getKey().toString();
						        		String attrValue = e.getValue().toString();
						        		List tmpValues = D2DefaultValueConfig.evalDefaultValue(session, sysObject, folder.getType(), attrName, attrValue);
						        		if (tmpValues != null)
						        			attributes.put(attrName, tmpValues);
									}
									saveAttributes(session, folder, attributes);
								}
								catch (C6ObjectNotFoundByNameException ignoreInheritedConfig)
								{
								}
							}
							D2NamingConfig.apply(session.getLoginUserName(), folder, true);
							String aclName = (acls != null && (i < acls.size())) ? acls.get(i) : null;
							if (aclName != null && aclName.length() != 0)
							{
								if (aclName.equals("FOLDER") || aclName.equals("TYPE") || aclName.equals("USER"))
								{
									folder.useACL(aclName);
								}
								else
								{
									try
									{
										ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(session, aclName);
										IDfACL acl = aclConfig.getACL(folder);
										folder.setACL(acl);
									}
									catch (C6ObjectNotFoundByNameException ignoreInheritedACL)
									{
										IDfACL acl = DfSessionUtil.getACL(session, aclName);
										folder.setACL(acl);
									}
								}
							}
							// The folder is linked to its parent before the first save, so it is
							// saved already filed there.
							folder.link(parentId.toString());
							folder.save();
							folderId = folder.getObjectId();
						}
						catch (DfException e)
						{
							if (++errorCount > 5)
								throw e;
							LOG.warn("Folder creation error n\u00c2\u00b0{} : {}", Integer.valueOf(errorCount), e.getMessage());
							try
							{
								session.flushObject(folder.getObjectId());
								folder = (IDfFolder) session.getObject(folder.getObjectId());
								LOG.warn("Destroy {}", folder.getObjectName());
								folder.destroy();
							}
							catch (Exception ignored1)
							{
							}
							folderId = session.getIdByQualification(qualification);
						}
					}
					// The next segment is created inside this folder, whether it was found or just
					// created.
					parentId = folderId;
				}
			}
			result = parentId;
		}
		return result;
	}

	/**
	 * Save attributes.
	 * 
	 * @param session session
	 * @param sysObject sysObject to save by fill
	 * @param attributes attributes as a source
	 * @throws DfException the df exception
	 */
	@SuppressWarnings("unchecked")
	private static void saveAttributes(
		final IDfSession session,
		final IDfSysObject sysObject,
		final Map<String, Object> attributes
		)
		throws DfException
	{
		// Copies configured values onto a new object. Keys may carry a bracket suffix, and keys
		// naming attributes the type lacks are skipped. Repeating attributes are replaced in full,
		// while single-valued ones take the first element of a list. Values of an unexpected Java
		// type are silently not written.
		List<String> listAttrName = new ArrayList<String>(attributes.keySet());
		for (int i = 0; i < listAttrName.size(); i++)
		{
			String attrKey = listAttrName.get(i);
			String attrName = attrKey;
			if (attrName.indexOf('[') > 0)
			{
				attrName = attrName.substring(0, attrName.indexOf('['));
			}
			if (sysObject.hasAttr(attrName))
			{
				// On an immutable object, only attributes whose type description sets
				// ignore_immutable are written.
				if (sysObject.isImmutable())
				{
					IDfTypedObject attrDesc = session.getTypeDescription(sysObject.getTypeName(), attrName, null, null);
					if (!attrDesc.getBoolean("ignore_immutable"))
					{
						continue;
					}
				}
				// Among r_ and i_ attributes, only the frozen and immutable flags are handled,
				// through freeze or unfreeze. Every other system attribute in the map is ignored.
				if (attrName.startsWith("r_") || attrName.startsWith("i_"))
				{
					Object value = attributes.get(attrKey);
					if (attrName.equals("r_frozen_flag"))
					{
						boolean state = false;
						if (value instanceof Boolean)
							state = (Boolean) value;
						else if (value instanceof String)
							state = Boolean.valueOf((String)value);
						// The flag accepts a Boolean or a String such as "true". A missing or
						// other value counts as false and can unfreeze a frozen object.
						if (state && !sysObject.isFrozen())
							sysObject.freeze(false);
						else if (!state && sysObject.isFrozen())
							sysObject.unfreeze(false);
					}
					else if (attrName.equals("r_immutable_flag"))
					{
						boolean state = false;
						if (value instanceof Boolean)
							state = (Boolean) value;
						else if (value instanceof String)
							state = Boolean.valueOf((String)value);
						if (state && !sysObject.isImmutable())
							sysObject.freeze(false);
						else if (!state && sysObject.isImmutable())
							sysObject.unfreeze(false);
					}
				}
				else if (DfTypeUtil.isAttrRepeating(sysObject, attrName))
				{
					// Existing values are cleared before anything else. A value that is neither a
					// List nor a '¬'-separated String therefore leaves the attribute empty.
					sysObject.removeAll(attrName);
					Object values = attributes.get(attrKey);
					List listValues = new ArrayList();
					if (values instanceof List)
					{
						listValues = (List) values;
					}
					else if (values instanceof String)
					{
						listValues = StringUtil.split((String) values, "\u00ac");
					}
					// Booleans accept Boolean or String values. Times are parsed from strings
					// using the session locale and time zone. Other types are written only from
					// strings.
					int dataType = sysObject.getAttrDataType(attrName);
					for (Object value : listValues)
					{
						switch (dataType)
						{
							case IDfAttr.DM_BOOLEAN:
								if (value instanceof Boolean)
								{
									sysObject.appendBoolean(attrName, (Boolean) value);
								}
								else if (value instanceof String)
								{
									sysObject.appendBoolean(attrName, Boolean.valueOf((String)value));
								}
								break;
							case IDfAttr.DM_TIME:
								if (value instanceof String)
								{
									sysObject.appendTime(attrName, DfUtilEx.getDfTime((String)value, DfSessionUtil.getLocale(session), DfSessionUtil.getTimeZoneId(session)));
								}
								else if (value instanceof IDfTime)
								{
									sysObject.appendTime(attrName, (IDfTime)value);
								}
								break;
							default:
								if (value instanceof String)
								{
									IDfValue dfvalue = new DfValue((String) value);
									sysObject.appendValue(attrName, dfvalue);
								}
						}
					}
				}
				else
				{
					Object value = attributes.get(attrKey);
					// An empty list is not unwrapped, so for most attributes nothing is written
					// because it is not a String.
					if (value instanceof List && ((List) value).size() > 0)
						value = ((List) value).get(0);
					if (attrName.equals("owner_name"))
					{
						// Only set a non-empty owner that differs from the current one
						String strValue = (String) value;
						// The owner changes only when the new name is non-empty and differs from
						// the current owner.
						if (strValue.length() != 0 && !sysObject.getOwnerName().equals(strValue))
							sysObject.setOwnerName(strValue);
					}
					else
					{
						switch (sysObject.getAttrDataType(attrName))
						{
						case IDfAttr.DM_BOOLEAN:
							if (value instanceof Boolean)
							{
								sysObject.setBoolean(attrName, (Boolean) value);
							}
							else if (value instanceof String)
							{
								sysObject.setBoolean(attrName, Boolean.valueOf((String)value));
							}
							break;
						case IDfAttr.DM_TIME:
							if (value instanceof String)
							{
								sysObject.setTime(attrName, DfUtilEx.getDfTime((String)value, DfSessionUtil.getLocale(session), DfSessionUtil.getTimeZoneId(session)));
							}
							else if (value instanceof IDfTime)
							{
								sysObject.setTime(attrName, (IDfTime)value);
							}
							break;
						default:
							if (value instanceof String)
							{
								IDfValue dfvalue = new DfValue((String) value);
								sysObject.setValue(attrName, dfvalue);
							}
						}
					}
				}
			}
		}
	}

	/**{@inheritDoc}*/
	@Override
	public boolean isApplyOnAllVersions() throws DfException {
		// apply and applyForAnotherObject read this flag to decide whether non-CURRENT versions
		// get the same links.
		return getBoolean("apply_on_all_versions");
	}

	/**{@inheritDoc}*/
	@Override
	public void setApplyOnAllVersions(boolean state) throws DfException {
		setBoolean("apply_on_all_versions",state);		
	}
	
	@Override
	public void save() throws DfException {
		// linkIfNew runs before the inherited save, so any folder link it adds is written by that
		// same save.
		linkIfNew("d2_link_config");
		super.save();
	}

}
