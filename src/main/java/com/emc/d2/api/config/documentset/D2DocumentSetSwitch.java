/*
 * Stores and evaluates a repository switch object, named after a module configuration type, that
 * maps document set paths to configuration names and keeps default configuration names as a
 * fallback. Each row pairs a position in documentset_name with the same position in config_name,
 * so every edit inserts, removes or reorders both repeating attributes together. Rows are added
 * through check and ordered by sortDocumentSets. The find methods load the document set
 * definitions for all rows via getDocumentSetList, test each path against an object and user with
 * isPathValidForObject, and fall back to the defaults when no path matches. XML export and the
 * import methods move rows and defaults in and out, sending imported rows through check.
 */
package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.D2fsThreadLocal;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.application.D2ApplicationCache;
import com.emc.d2.api.config.application.D2CachedApplication;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Repository-backed switch whose object_name is the module configuration type; its rows are read
 * and changed through the repeating attributes of the underlying persistent object, so all edits
 * take effect only when save is called.
 */
public final class D2DocumentSetSwitch extends D2SysObject
		implements ID2DocumentSetSwitch {

	private static final Logger LOG = C6Logger
			.getAPILogger(D2DocumentSetSwitch.class.getName());

	/**
	 * Get instance by name.
	 * 
	 * @param session
	 *            an active session
	 * @param moduleConfigType
	 *            the module config type
	 * @param create
	 *            create the switch object if it does not exist
	 * @return the instance
	 * @throws DfException
	 *             if an error occurs
	 */
	public static ID2DocumentSetSwitch getInstanceByName(IDfSession session,
			String moduleConfigType, boolean create) throws DfException {
		// Stays null when no switch exists and create is false, so callers must handle a null
		// result.
		ID2DocumentSetSwitch result = null;
		try {
			result = (ID2DocumentSetSwitch) DfSessionUtil.getObjectByName(
					session, "d2_documentset_switch",
					moduleConfigType);
		} catch (C6ObjectNotFoundByNameException e) {
			// Only the not-found case is caught; any other DfException from the lookup propagates
			// to the caller.
			if (create) {
				result = newObject(session, moduleConfigType);
			}
		}

		return result;
	}

	/**
	 * Create a new object.
	 * 
	 * @param session
	 *            an active session
	 * @param objectName
	 *            the module type.
	 * @return the object.
	 * @throws DfException
	 *             if an error occurs
	 */
	public static ID2DocumentSetSwitch newObject(IDfSession session,
			String objectName) throws DfException {
		// The object is saved at once, so the uniqueness check in save runs before the caller
		// receives it.
		ID2DocumentSetSwitch result = (ID2DocumentSetSwitch) session
				.newObject("d2_documentset_switch");
		result.setObjectName(objectName);
		result.save();

		return result;
	}

	/**
	 * Save
	 * 
	 * @throws DfException
	 *             if an error occurs
	 */
	@Override
	public void save()
			throws DfException {
		// Only new objects are checked, so an existing switch can be saved again under its own
		// name without being reported as a duplicate of itself.
		if (isNew() && DfSessionUtil.objectExistByName(getSession(),
				"d2_documentset_switch", getObjectName())) {
			throw new C6ObjectNotUniqueException(getSession(),
					"d2_documentset_switch", getObjectName());
		}
		linkIfNew("d2_documentset_switch");
		// The cache refresh runs after the persistent save so that it reads the stored state, and
		// the default ACL is applied last.
		super.save();
		D2DocumentSetSwitchCache.refreshCache(getSession());
		D2Config.setDefaultACL(this);
	}

	@Override
	public String getObjectName()
			throws DfException {
		return getString(DfDocbaseConstants.OBJECT_NAME);
	}

	/**
	 * Set the object name (typically it is the module type)
	 * 
	 * @param objectName
	 *            the new object name
	 * @throws DfException
	 *             if an error occurs
	 */
	@Override
	public void setObjectName(String objectName)
			throws DfException {
		setString(DfDocbaseConstants.OBJECT_NAME, objectName);
	}

	/**
	 * Get document set (repeating attribute) count
	 * 
	 * @return the count
	 * @throws DfException
	 *             if an error occurs
	 */
	@Override
	public int getDocumentSetCount()
			throws DfException {
		return getValueCount("documentset_name");
	}

	/**
	 * Is this object empty?
	 * 
	 * @return true if it is empty
	 * @throws DfException
	 *             if an error occurs
	 */
	@Override
	public boolean isEmpty()
			throws DfException {
		// A switch is empty only when it has no rows and no default: for multiple modules the
		// repeating default list must also be empty, and the single default must be blank in every
		// case.
		boolean result = getDocumentSetCount() == 0;
		if (result) {
			if (D2ModuleConfig.isModuleMultiple(getObjectName()))
				result = getValueCount("default_config_names") == 0;
			if (result)
				result = getDefaultConfigName() == null;
		}

		return result;
	}

	@Override
	public String getPathDocumentSetNames(int pos)
			throws DfException {
		return getRepeatingString("documentset_name", pos);
	}

	@Override
	public void setPathDocumentSetNames(int pos, String newPath)
			throws DfException {
		setRepeatingString("documentset_name", pos, newPath);
	}

	@Override
	public String getConfigName(int pos)
			throws DfException {
		return getRepeatingString("config_name", pos);
	}

	@Override
	public String getConfigName(String documentSetName)
			throws DfException {
		String result = null;
		// Only the first row whose path equals the argument exactly is used; later rows with the
		// same path are ignored here.
		int pos = findString("documentset_name", documentSetName);
		if (pos != -1) {
			result = getConfigName(pos);
		}

		return result;
	}

	@Override
	public List<String> getConfigNames(String documentSetName)
			throws DfException {
		List<String> result = new ArrayList<String>();
		// The scan starts at the first exact match and collects every later row with the same
		// path, whether or not those rows are adjacent.
		int pos = findString("documentset_name", documentSetName);
		if (pos != -1) {
			result.add(getConfigName(pos));
			int count = getDocumentSetCount();
			for (int i = pos + 1; i < count; i++)
				if (getPathDocumentSetNames(i).equals(documentSetName))
					result.add(getConfigName(i));
		}

		return result;
	}

	@Override
	public boolean isUnderChecked(String pathDocumentSetNames, String configName)
			throws DfException {
		return isChecked(pathDocumentSetNames, configName, true);
	}

	@Override
	public boolean isChecked(String pathDocumentSetNames, String configName)
			throws DfException {

		return isChecked(pathDocumentSetNames, configName, false);
	}

	/**
	 * With under false a row matches only when its path equals the argument; with under true a row
	 * matches when the argument's segments are a leading prefix of the row's path. For example,
	 * argument "A¬B" matches row paths "A¬B" and "A¬B¬C" but not "A". In both modes the row's
	 * config name must also match.
	 */
	private boolean isChecked(String pathDocumentSetNames, String configName,
			boolean under) throws DfException {
		boolean result = false;

		int count = getDocumentSetCount();
		for (int i = 0; i < count; i++) {
			String path = getPathDocumentSetNames(i);
			boolean isEquals;
			if (under) {
				List<String> pathList = StringUtil.split(path, "¬");
				List<String> pathDocumentSetNamesList = StringUtil
						.split(pathDocumentSetNames, "¬");
				isEquals = false;
				// A stored path shorter than the requested one can never start with it, so
				// isEquals stays false in that case.
				if (pathList.size() >= pathDocumentSetNamesList.size())
					for (int j = 0; j < pathDocumentSetNamesList.size(); j++) {
						isEquals = pathList.get(j)
								.equals(pathDocumentSetNamesList.get(j));
						if (!isEquals)
							break;
					}
			} else
				isEquals = path.equals(pathDocumentSetNames);

			if (isEquals && getConfigName(i).equals(configName)) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public boolean isDefaultChecked(String configName)
			throws DfException {
		boolean result = false;
		if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
			// For multiple modules the repeating default list is searched first; the single
			// default_config_name is checked as well so a value set before the module became
			// multiple still counts.
			result = findString("default_config_names", configName) != -1;
		}
		if (!result) {
			if (configName.equals(getDefaultConfigName())) {
				result = true;
			}
		}
		
		return result;
	}

	public String getDefaultConfigName()
			throws DfException {
		String result = getString("default_config_name");
		// The attribute holds an empty string when unset; it is mapped to null so callers can test
		// for null alone.
		if (result.length() == 0)
			result = null;

		return result;
	}

	@Override
	public List<String> getDefaultConfigNames()
			throws DfException {
		List<String> result = new ArrayList<>();
		// For multiple modules the repeating values come first, skipping blanks, and the single
		// default is added last only if it is not already listed; otherwise the list holds at most
		// the single default.
		if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
			final int count = getValueCount("default_config_names");
			for (int i = 0; i < count; i++) {
				String configName = getRepeatingString("default_config_names", i);
				if (configName != null && configName.length() != 0) {
					result.add(configName);
				}
			}
			String configName = getDefaultConfigName();
			if (configName != null && !StringUtils.isNullOrEmpty(configName)
					&& result.indexOf(configName) == -1) {
					result.add(configName);
			}
		} else {
			String configName = getDefaultConfigName();
			if (configName != null && !StringUtils.isNullOrEmpty(configName)
					&& result.indexOf(configName) == -1) {
				result.add(configName);
			}
		}

		return result;
	}

	@Override
	public void reset()
			throws DfException {
		// Clears both row attributes and both default forms, leaving the switch in the state that
		// isEmpty reports as true.
		removeAll("documentset_name");
		removeAll("config_name");
		setString("default_config_name", "");
		removeAll("default_config_names");
	}

	@Override
	public void check(String pathDocumentSetNames, String configName)
			throws DfException {
		
		//If this is no longer a valid switch configuration then just return
		String documentSetName = getDocumentSetNameFromPath(pathDocumentSetNames);
		try {
			// Both the last document set in the path and the configuration object must exist; if
			// either lookup fails the row is silently not added.
			if(documentSetName != null && documentSetName.length() != 0)
				D2DocumentSet.getInstanceByName(getSession(), documentSetName);
			DfSessionUtil.getObjectByName(getSession(), getObjectName(),
					configName);
		} catch (C6ObjectNotFoundByNameException e) {
			return;
		}
		
		// An empty or null path means the configuration is a default rather than a conditional
		// row.
		if (pathDocumentSetNames != null
				&& pathDocumentSetNames.length() != 0) {
			int iPos = findString("documentset_name", pathDocumentSetNames);
			if (iPos != -1) {
				// For multiple modules several configs may share a path; they are kept in
				// case-insensitive order inside that path's group. Example: rows P→alpha, P→gamma
				// and a new beta: the scan starts at alpha, moves past it because beta sorts after
				// it, stops at gamma, and beta is inserted at that position, giving alpha, beta,
				// gamma.
				if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
					int valueCount = getValueCount("documentset_name");
					String previousConfigName = getRepeatingString("config_name", iPos);
					if (configName
							.compareToIgnoreCase(previousConfigName) > 0) {
						// The loop stops at the first config in the path's group that sorts at or
						// after the new one, or at the end of the group.
						while (iPos < valueCount && getRepeatingString("documentset_name", iPos)
								.equals(pathDocumentSetNames)
								) {
							previousConfigName = getRepeatingString("config_name", iPos);
							if (configName.compareToIgnoreCase(previousConfigName) < 0 || configName.compareToIgnoreCase(previousConfigName) == 0) {
								break;
							}
							iPos++;
						}
					}
					String nextConfigName="";
					if(iPos+1 < valueCount && getRepeatingString("documentset_name", iPos+1)
									.equals(pathDocumentSetNames)) {
						nextConfigName = getRepeatingString("config_name", iPos+1);
					}
					// Skips the insert when the same name already sits at or right after the
					// insertion point, so checking a pair twice adds no duplicate row.
					if (!(configName.equals(previousConfigName)) && !(configName.equals(nextConfigName))) {
						insertString("documentset_name", iPos,
								pathDocumentSetNames);
						insertString("config_name", iPos, configName);
					}
				} else {
					// Single-config modules allow one config per path: the existing row is
					// removed, and the recursive call then finds no row for the path and takes the
					// append-and-sort branch.
					unCheck(pathDocumentSetNames,
							getRepeatingString("config_name", iPos));
					check(pathDocumentSetNames, configName);
				}
			} else {
				// A path seen for the first time is appended and the whole row list is re-sorted,
				// which rereads all document set definitions.
				appendCondition(pathDocumentSetNames, configName);
				sortDocumentSets();
			}
		} else
			appendDefaultConfigName(configName);
	}

	@Override
	public void unCheck(String pathDocumentSetNames, String configName)
			throws DfException {
		// Empty paths refer to defaults, so the config is removed from the repeating default list
		// (multiple modules) and from the single default if it matches.
		if (pathDocumentSetNames == null
				|| pathDocumentSetNames.length() == 0) {
			if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
				int pos = findString("default_config_names", configName);
				if (pos != -1)
					remove("default_config_names", pos);
			}
			if (configName.equals(getDefaultConfigName())) {
				setString("default_config_name", "");
			}
		} else {
			int iCount = getValueCount("documentset_name");
			// Only the first row matching both path and config is removed, as the loop stops right
			// after it.
			for (int i = 0; i < iCount; i++) {
				if (getRepeatingString("documentset_name", i).equals(
						pathDocumentSetNames)
						&& getRepeatingString("config_name", i).equals(
								configName)) {
					remove("documentset_name", i);
					remove("config_name", i);
					break;
				}
			}
		}
	}

	/**
	 * Returns the last "¬"-separated segment, which is the innermost document set of the path, or
	 * null when the split yields nothing.
	 */
	private String getDocumentSetNameFromPath(String pathDocumentSetNames) {
		List<String> path = StringUtil.split(pathDocumentSetNames, "¬");
		return (path.size() > 0 ? path.get(path.size() - 1) : null);
	}

	/**
	 * Re-sorts and saves every switch in the repository; each save also refreshes the switch
	 * cache.
	 */
	public static void sortAllDocumentSets(IDfSession session)
			throws DfException {
		String dql = "select r_object_id from d2_documentset_switch";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				ID2DocumentSetSwitch documentSetSwitch = (ID2DocumentSetSwitch) session
						.getObject(objectId);
				documentSetSwitch.sortDocumentSets();
				documentSetSwitch.save();
			}
		} finally {
			if (col != null)
				col.close();
		}
	}

	@Override
	public void sortDocumentSets()
			throws DfException {
		// All document sets are loaded once into a map keyed by object_name, so the path checks
		// below do not query the repository per row.
		Map docSetMap = DfQueryUtil.getAllValues(
				getSession(),
				"select r_object_id, object_name, order_no, parent_names, parent_order_no from d2_documentset",
				"object_name");
		// Order numbers are zero-padded to five digits so that string comparison in the TreeMap
		// matches numeric order for numbers of up to five digits.
		DecimalFormat df = new DecimalFormat("00000");
		// The key is the ordered path plus config name, compared case-insensitively; rows whose
		// keys differ only in case collapse to one, and the value keeps the original path and
		// config joined by "¦".
		Map<String, String> mapToSort = new TreeMap<>(
				String.CASE_INSENSITIVE_ORDER);
		int count = getValueCount("documentset_name");
		for (int i = 0; i < count; i++) {
			String pathDocumentSetNames = getRepeatingString("documentset_name",
					i);
			String configName = getRepeatingString("config_name", i);
			try {
				if (!(StringUtil.isNullOrEmpty(pathDocumentSetNames))) {
					List<String> path = StringUtil.split(pathDocumentSetNames,
							"¬");
					StringBuffer orderedPath = new StringBuffer();
					String previousDocSetName = null;
					for (String docSetName : path) {
						// Each segment must be a known document set; a root segment takes its own
						// order_no, a child takes the parent_order_no value at the index of its
						// previous segment in parent_names. Example: path "A¬B" with A at order 2
						// and B listed under A with order 5 gives "00002-A>00005-B".
						Map row = (Map) docSetMap.get(docSetName);
						if (row == null) {
							throw new IllegalArgumentException(
									"Context path does not exist");
						}
						List parentNames = (List) row.get("parent_names");
						// A document set without parents may only appear as the first segment;
						// finding it later means the path cannot exist in the tree.
						if (previousDocSetName != null
								&& parentNames.size() == 0) {
							throw new IllegalArgumentException(
									"Context path does not exist");
						}
						int orderNo;
						if (parentNames.size() == 0) {
							orderNo = (Integer) row.get("order_no");
						} else {
							int pos = parentNames.indexOf(previousDocSetName);
							List parentOrderNo = (List) row
									.get("parent_order_no");
							if (pos == -1) {
								throw new IllegalArgumentException(
										"Context path does not exist");
							} else {
								orderNo = Integer.parseInt(parentOrderNo
										.get(pos).toString());
							}
						}
						if (orderedPath.length() != 0)
							orderedPath.append('>');
						orderedPath.append(df.format(orderNo));
						orderedPath.append('-');
						orderedPath.append(docSetName);
						previousDocSetName = docSetName;
					}
					mapToSort.put(orderedPath.toString() + "-" + configName,
							pathDocumentSetNames + "¦" + configName);
				}
			} catch (IllegalArgumentException e) {
				// Rows whose path cannot be resolved are only logged here; because the attributes
				// are rebuilt from the map below, such rows, along with rows with an empty path,
				// are dropped from the switch.
				LOG.debug(
						"Checking for '{}' context names with '{}' config name: path does not exist",
						pathDocumentSetNames, configName);
			}

		}
		// Both attributes are cleared and refilled from the sorted map so rows stay paired and in
		// order.
		removeAll("documentset_name");
		removeAll("config_name");
		for (Iterator iterator = mapToSort.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry e = (Map.Entry) iterator.next();
			List<String> splitList = StringUtil.split(e.getValue().toString(),
					"¦");
			appendString("documentset_name", splitList.get(0));
			appendString("config_name", splitList.get(1));
		}
	}

	@Override
	public void appendCondition(String pathDocumentSetNames, String configName)
			throws DfException {
		// Appends without sorting or duplicate checks; check calls sortDocumentSets afterwards to
		// restore the order.
		appendString("documentset_name", pathDocumentSetNames);
		appendString("config_name", configName);
	}

	@Override
	public void insertCondition(int pos, String pathDocumentSetNames,
			String configName) throws DfException {
		insertString("documentset_name", pos, pathDocumentSetNames);
		insertString("config_name", pos, configName);
	}

	@Override
	public void appendDefaultConfigName(String configName)
			throws DfException {
		if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
			// A multiple module keeps defaults only in the repeating list, so the single value is
			// blanked and the name is appended once.
			setString("default_config_name", ""); // clean up any old value
			if (findString("default_config_names", configName) == -1)
				appendString("default_config_names", configName);
		} else
			setString("default_config_name", configName);
	}

	/**
	 * Application evaluation mode is on whenever the current thread carries a non-empty
	 * application name.
	 */
	public static boolean isMatrixApplicationEvalModeEnabled() {
		String applicationName = D2fsThreadLocal.getApplicationName();
		return applicationName != null && !applicationName.isEmpty();
	}

	public static boolean isApplicationNamesOk(IDfSession session,
			List<String> applicationNames) {
		// Without an application name on the thread every list is accepted; with one, the list
		// passes only if the cached application of that name exists and its name is in the list.
		String applicationName = D2fsThreadLocal.getApplicationName();
		if (applicationName != null && !applicationName.isEmpty()) {

			D2CachedApplication cachedApplication;
			try {
				cachedApplication = D2ApplicationCache
						.getCachedApplicationByName(session, applicationName);
				if (cachedApplication != null) {
					for (String contextApplicationName : applicationNames) {
						if (cachedApplication.getApplicationName() != null) {
							if (cachedApplication.getApplicationName().equals(
									contextApplicationName)) {
								return true;
							}
						}
					}
					return false;
				} else {
					return false;
				}
			} catch (DfException e) {
				// A repository error is logged and treated as a failed match rather than
				// propagated.
				LOG.error("Error setting the matrix evaluation mode.", e);
				return false;
			}
		}
		return true;
	}

	private List<D2DocumentSetBeanList> getDocumentSetList()
			throws DfException {
		// Returns one bean list per row, in row order, so index i of the result lines up with
		// config_name i for the find methods.
		StopWatch stopWatch = new StopWatch(true);
		List<D2DocumentSetBeanList> result = new ArrayList<>();

		IDfSession session = getSession();
		int count = getDocumentSetCount();
		if (count > 0) {
			Map values = new HashMap<>();
			// Distinct document set names from every path are collected and queried in batches,
			// flushing when a batch reaches 400 names or its text passes 10000 characters, to keep
			// each DQL statement bounded.
			DqlRepeatingValuesList repeatingList = new DqlRepeatingValuesList(
					true);
			String dqlTemplate = "select r_object_id, object_name, dql_from, dql_where, group_names, user_agent, application_names from d2_documentset"
					+ " where object_name in ($value(repeating))"
					+ " order by r_object_id, i_position desc";
			for (int i = 0; i < count; i++) {
				String pathDocumentSetNames = getPathDocumentSetNames(i);
				List<String> list = StringUtil.split(pathDocumentSetNames, "¬");
				for (String documentSetName : list) {
					if (!repeatingList.contains(documentSetName)) {
						repeatingList.add(documentSetName);

						// Each full batch is queried straight from the repository, while the names
						// left after the loop are resolved through the document set cache.
						if (repeatingList.size() == 400
								|| repeatingList.toString().length() > 10000) {
							String dql = D2DollarReplace.getString(dqlTemplate,
									repeatingList);
							values.putAll(DfQueryUtil.getAllValues(session, dql,
									DfDocbaseConstants.OBJECT_NAME));
							repeatingList.clear();
						}
					}
				}
			}
			if (repeatingList.size() > 0) {
				Map cacheValues = D2DocumentSetCache.getCachedValues(session,
						repeatingList);
				values.putAll(cacheValues);
			}

			for (int i = 0; i < count; i++) {
				String pathDocumentSetNames = getPathDocumentSetNames(i);
				List<String> list = StringUtil.split(pathDocumentSetNames, "¬");
				D2DocumentSetBeanList pathBeanList = new D2DocumentSetBeanList();
				for (String documentSetName : list) {
					Map row = (Map) values.get(documentSetName);
					// Segments with no definition, or whose application names do not include the
					// current application, are left out of the path's bean list, so the list can
					// be shorter than the path.
					if (row != null && row.size() > 0) {
						List<String> typeNames = (List<String>) row
								.get("dql_from");
						String predicate = (String) row.get("dql_where");
						List<String> groupNames = (List<String>) row
								.get("group_names");
						String userAgent = (String) row.get("user_agent");
						List<String> applicationNames = (List<String>) row
								.get("application_names");
						if (isApplicationNamesOk(getSession(),
								applicationNames)) {
							D2DocumentSetBean bean = new D2DocumentSetBean(
									documentSetName);

							bean.setTypeNames(typeNames);
							bean.setPredicate(predicate);
							bean.setGroupNames(groupNames);
							bean.setUserAgent(userAgent);
							bean.setApplicationNames(applicationNames);

							pathBeanList.add(bean);
						}
					}
				}
				// A bean list is added for every row even when it is empty, keeping the indexes
				// aligned with the rows.
				result.add(pathBeanList);
			}
		}

		LOG.info("D2DocumentSetSwitch.getDocumentSetList end: {} ", stopWatch);

		return result;
	}

	@Override
	public String findValidConfigName(IDfPersistentObject persistentObject,
			String userName, String browserUserAgent, String moduleConfigType)
			throws DfException {
		String result = null;

		StopWatch stopWatch = new StopWatch(true);

		// Rows are tried in their sorted order and the first path valid for the object decides the
		// config; the cache shares document set results across paths in this one call.
		if (getDocumentSetCount() > 0) {
			Map<String, Boolean> cache = new HashMap<>();
			List<D2DocumentSetBeanList> list = getDocumentSetList();
			for (int i = 0; i < list.size(); i++) {
				D2DocumentSetBeanList pathBeanList = list.get(i);
				if (isPathValidForObject(pathBeanList, cache, persistentObject,
						userName, browserUserAgent, false)) {
					result = getConfigName(i);
					break;
				}
			}
		}
		// With no matching row the single default is used, and in application mode the chosen name
		// is dropped if its application names do not include the current application.
		if (result == null)
			result = getDefaultConfigName();
		if(result != null){
			if(!isValidApplicationModeConfigName(result,moduleConfigType)){
				result = null;
			}
		}
		logResult(persistentObject, userName, stopWatch, result);

		return result;
	}

	/**
	 * Outside application mode every name is valid; inside it, a config whose application names
	 * are unknown (null) is rejected.
	 */
	boolean isValidApplicationModeConfigName(String configName, String moduleConfigType)
			throws C6ObjectNotFoundByNameException, DfException {
		if (!D2DocumentSetSwitch.isMatrixApplicationEvalModeEnabled()) {
			return true;
		} else {
			List<String> applicationNames;
			applicationNames = D2ApplicationCache.getApplicationNames(getSession(),
					moduleConfigType, configName);
			if(applicationNames == null)
				return false;
			return D2DocumentSetSwitch.isApplicationNamesOk(getSession(),
					applicationNames);
		}
	}

	@Override
	public List<String> findValidConfigNames(
			IDfPersistentObject persistentObject, String userName,
			String browserUserAgent, String moduleConfigType) throws DfException {
		List<String> result = null;

		StopWatch stopWatch = new StopWatch(true);

		if (getDocumentSetCount() > 0) {
			Map<String, Boolean> cache = new HashMap<>();
			// Rows with the same path string as the row just tested are skipped, because their
			// result would be the same; only adjacent repeats are skipped this way.
			String previousPathDocumentSetName = "";
			List<D2DocumentSetBeanList> list = getDocumentSetList();
			for (int i = 0; i < list.size(); i++) {
				D2DocumentSetBeanList pathBeanList = list.get(i);
				if (!previousPathDocumentSetName
						.equals(pathBeanList.toString())) {
					if (isPathValidForObject(pathBeanList, cache,
							persistentObject, userName, browserUserAgent, false)) {
						// The first valid path wins and all rows with the same path string
						// anywhere later in the list add their configs, in row order.
						result = new ArrayList<String>();
						result.add(getConfigName(i));
						for (int j = i + 1; j < list.size(); j++) {
							D2DocumentSetBeanList nextPathBeanList = list
									.get(j);
							if (pathBeanList.toString().equals(
									nextPathBeanList.toString()))
								result.add(getConfigName(j));
						}
						break;
					}
					previousPathDocumentSetName = pathBeanList.toString();
				}
			}
		}
		// In application mode configs not allowed for the current application are removed; if none
		// remain, the defaults are used after the same filtering.
		result = validateResult(result,moduleConfigType);
		if (result == null || result.isEmpty()) {
			result = getDefaultConfigNames();
			result = validateResult(result, moduleConfigType);
		}

		logResult(persistentObject, userName, stopWatch, result);

		return result;
	}

	private List<String> validateResult(List<String> configs,
			String moduleConfigType) throws C6ObjectNotFoundByNameException, DfException {
		List<String> result = configs;
		if (isMatrixApplicationEvalModeEnabled() && configs != null) {
			List<String> validatedConfig = new ArrayList<>();
			for (String configName : configs) {
				if (!(StringUtils.isNullOrEmpty(configName)))
					if(isValidApplicationModeConfigName(configName,moduleConfigType)) {
						validatedConfig.add(configName);
					}
			}
			result = validatedConfig;
		}
		return result;
	}

	@Override
	public String findValidDocumentSetName(IDfPersistentObject persistentObject,
			String userName, String browserUserAgent) throws DfException {
		String result = null;
		if (getDocumentSetCount() > 0) {
			Map<String, Boolean> cache = new HashMap<>();
			String previousPathDocumentSetName = "";
			List<D2DocumentSetBeanList> list = getDocumentSetList();
			for (int i = 0; i < list.size(); i++) {
				D2DocumentSetBeanList pathBeanList = list.get(i);
				if (!previousPathDocumentSetName
						.equals(pathBeanList.toString())) {
					if (isPathValidForObject(pathBeanList, cache,
							persistentObject, userName, browserUserAgent, false)) {
						result = pathBeanList.getPathName();
						break;
					}
					previousPathDocumentSetName = pathBeanList.toString();
				}
			}
		}
		// When no path matches but any default exists, the literal "default" is returned instead
		// of a document set path.
		if (result == null && getDefaultConfigNames().size() > 0)
			result = "default";

		return result;
	}

	@Override
	public List<String> findAllValidConfigNames(IDfPersistentObject persistentObject,
			String userName, String browserUserAgent, String moduleConfigType) throws DfException {
		List<String> result = null;

		StopWatch stopWatch = new StopWatch(true);

		// Unlike findValidConfigNames, every valid path contributes its configs, with duplicates
		// removed, and the defaults are then merged in.
		if (getDocumentSetCount() > 0) {
			Map<String, Boolean> cache = new HashMap<>();
			String previousPathDocumentSetName = "";
			List<D2DocumentSetBeanList> list = getDocumentSetList();
			for (int i = 0; i < list.size(); i++) {
				D2DocumentSetBeanList pathBeanList = list.get(i);
				if (!previousPathDocumentSetName
						.equals(pathBeanList.toString())) {
					//When the method is called with persistentObject null means is just a userchecked document set...
					boolean isJustUserChecked = persistentObject == null;
					if (isPathValidForObject(pathBeanList, cache,
							persistentObject, userName, browserUserAgent,isJustUserChecked)) {
						if (result == null)
							result = new ArrayList<String>();
						String configName = getConfigName(i);
						if (result.indexOf(configName) == -1)
							result.add(configName);
						for (int j = i + 1; j < list.size(); j++) {
							D2DocumentSetBeanList nextPathBeanList = list
									.get(j);
							if (pathBeanList.toString().equals(
									nextPathBeanList.toString())) {
								configName = getConfigName(j);
								if (configName != null
										&& result.indexOf(configName) == -1)
									result.add(configName);
							}
						}
					}
					previousPathDocumentSetName = pathBeanList.toString();
				}
			}
		}
		// Filtering happens before and after merging defaults, so defaults not allowed for the
		// current application are also removed before the case-insensitive sort.
		result = validateResult(result, moduleConfigType);
		if (result == null || result.isEmpty()) {
			result = getDefaultConfigNames();
		} else {
			List<String> defaultList = getDefaultConfigNames();
			for (String configName : defaultList) {
				if (configName!=null && result.indexOf(configName) == -1){
					result.add(configName);
				}
			}
		}
		result = validateResult(result, moduleConfigType);
		Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
		logResult(persistentObject, userName, stopWatch, result);
		
		return result;
	}

	/**
	 * A path is valid only when every non-EMPTY bean in it passes; the loop stops at the first
	 * failure. A path made only of EMPTY beans, or with no beans, yields false because result
	 * keeps its initial value.
	 */
	private boolean isPathValidForObject(D2DocumentSetBeanList pathBeanList,
			Map<String, Boolean> cache, IDfPersistentObject persistentObject,
			String userName, String browserUserAgent, boolean isJustUserChecked)
			throws DfException {
		boolean result = false;

		IDfSession session = getSession();
		String loggedinUser = DfSessionUtil.getLoginUserName(userName, this);
		for (D2DocumentSetBean bean : pathBeanList) {

			if (bean.getType().equals(D2DocumentSetBean.TYPE.EMPTY))
				continue;

			String documentSetName = bean.getName();
			// Results are cached by document set name for the duration of one find call, so a set
			// shared by several paths is evaluated once.
			if (!cache.containsKey(documentSetName)) {
				List<String> typeNames = bean.getTypeNames();
				String predicate = bean.getPredicate();
				List<String> groupNames = bean.getGroupNames();
				String configUserAgent = bean.getUserAgent();
				//application names
				boolean appNotFound = false;
				String applicationName = D2fsThreadLocal.getApplicationName();
				// When an application name is set on the thread, a document set that does not list
				// that application fails without any repository check.
				if (!StringUtils.isNullOrEmpty(applicationName)) {
					List<String> applicationNames = bean.getApplicationNames();
					appNotFound = !applicationNames.contains(applicationName);
				}
				if (appNotFound) {
					result = false;
				}else if (isJustUserChecked) {
					result = D2DocumentSet.isValidForUser(session, typeNames,
							predicate, groupNames, loggedinUser);
				} else {
					result = D2DocumentSet.isValidForObject(session,
							persistentObject, loggedinUser, documentSetName,
							typeNames, predicate, groupNames, configUserAgent,
							browserUserAgent);
				}
				cache.put(documentSetName, new Boolean(result));
			} else
				result = cache.get(documentSetName);

			if (!result)
				break;
		}

		return result;
	}

	private void logResult(IDfPersistentObject persistentObject,
			String userName, StopWatch stopWatch, Object result)
			throws DfException {
		// Resolves the login name the same way as isPathValidForObject so the logged user matches
		// the evaluated one.
		String tmpUserName = DfSessionUtil.getLoginUserName(userName, this);
		if (result == null
				|| (result instanceof List && ((List) result).size() == 0)) {
			LOG.debug(
					"No {} found for {} object and {} user ({})",
					new Object[] {
							getObjectName(),
							persistentObject == null ? null : persistentObject
									.getObjectId(), tmpUserName, stopWatch });
		} else {
			LOG.debug(
					"Used \"{}\" ({}) for {} object and {} user ({})",
					new Object[] {
							result,
							getObjectName(),
							persistentObject == null ? null : persistentObject
									.getObjectId(), tmpUserName, stopWatch });
		}
	}

	/**
	 * get an xml structure of the d2_documentset_switch object and its
	 * conditions/mapping
	 * 
	 * @throws DfException
	 */
	@Override
	public XmlNode getXmlExport()
			throws DfException {

		XmlNode result = new XmlNodeImpl("d2_documentset_switch");
		result.setAttribute(DfDocbaseConstants.OBJECT_NAME, getObjectName());

		// Exports every row without filtering; multiple modules export the repeating defaults,
		// others a single switch_default whose config may be null.
		for (int i = 0; i < getDocumentSetCount(); i++) {
			XmlNode documentset = result.appendChildNode("d2_documentset");
			documentset.setAttribute("name", getPathDocumentSetNames(i));
			documentset.setAttribute("config", getConfigName(i));
		}

		if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
			XmlNode xmlDefaults = result.appendChildNode("switch_defaults");
			List<String> defaultNames = getDefaultConfigNames();
			for (int i = 0; i < defaultNames.size(); i++) {
				xmlDefaults.appendChildNode("default", defaultNames.get(i));
			}
		} else {
			XmlNode xmlDefault = result.appendChildNode("switch_default");
			xmlDefault.setAttribute("config", getDefaultConfigName());
		}
		return result;
	}

	/**
	 * get an xml structure of the d2_documentset_switch object and its
	 * conditions/mapping
	 * 
	 * @throws DfException
	 */
	@Override
	public XmlNode getXmlExport(Set<String> modulesSet, Set<String> documentsSet)
			throws DfException {

		XmlNode result = new XmlNodeImpl("d2_documentset_switch");
		result.setAttribute(DfDocbaseConstants.OBJECT_NAME, getObjectName());

		for (int i = 0; i < getDocumentSetCount(); i++) {
			String path = getPathDocumentSetNames(i);
			// The last path segment is the document set tested against documentsSet, and configs
			// are matched in modulesSet as the object name, an underscore, then the config name.
			List<String> list = StringUtil.split(path, "¬");
			String docSetName = list.get(list.size() - 1);
			String moduleName = getConfigName(i);
			if (documentsSet.contains(docSetName)
					&& modulesSet.contains(getObjectName() + "_" + moduleName)) {
				XmlNode documentset = result.appendChildNode("d2_documentset");
				documentset.setAttribute("name", path);

				documentset.setAttribute("config", moduleName);
			}
		}

		if (D2ModuleConfig.isModuleMultiple(getObjectName())) {
			List<String> defaultNames = getDefaultConfigNames();
			if (defaultNames.size() != 0) {
				XmlNode xmlDefaults = result.appendChildNode("switch_defaults");
				for (String moduleName : defaultNames)
					if (modulesSet.contains(getObjectName() + "_" + moduleName))
						xmlDefaults.appendChildNode("default", moduleName);
			}
		} else {
			String defaultSwitch = getDefaultConfigName();
			if (defaultSwitch != null && defaultSwitch.length() != 0) {
				if (modulesSet.contains(getObjectName() + "_" + defaultSwitch)) {
					XmlNode xmlDefault = result
							.appendChildNode("switch_default");
					xmlDefault.setAttribute("config", defaultSwitch);
				}
			}

		}
		// A switch with nothing selected exports as an empty node, so callers can detect that
		// there is nothing to write.
		if (result.getChildNodeCount() == 0)
			result = new XmlNodeImpl();
		
		return result;
	}

	@Override
	public void importXml(XmlNode xmlImport)
			throws DfException {
		// The object name is the module type, so importing requires that type to be installed;
		// otherwise an import exception listing the type is thrown.
		if (DfTypeUtil.isInstalled(getSession(), getObjectName())) {
			for (int i = 0; i < xmlImport.getChildNodeCount(); i++) {
				XmlNode xmlChild = xmlImport.getChildNode(i);
				String configName = xmlChild.getStringAttribute("config");
				if (xmlChild.getName().equals("switch_default")) {
					// A default is added only when a config object with that name exists for the
					// module type; a missing one is skipped without error.
					try {
						DfSessionUtil.getObjectByName(getSession(),
								getObjectName(), configName);
						appendDefaultConfigName(configName);
					} catch (C6ObjectNotFoundByNameException e) {
					}
				} else if (xmlChild.getName().equals("switch_defaults")) {
					for (int j = 0; j < xmlChild.getChildNodeCount(); j++) {
						configName = xmlChild.getChildNode(j).getValue();
						try {
							DfSessionUtil.getObjectByName(getSession(),
									getObjectName(), configName);
							appendDefaultConfigName(configName);
						} catch (C6ObjectNotFoundByNameException e) {
						}
					}
				} else {
					// Any other child is treated as a conditional row and goes through check,
					// which itself skips rows whose document set or config does not exist.
					check(xmlChild.getStringAttributeTrim("name"), configName);
				}
			}
		} else {
			throwImportXmlException();
		}
	}

	@Override
	public void importSelectiveXml(XmlNode xmlImport,
			Map<String, Set<String>> importMap) throws DfException {
		String objectName = getObjectName();
		// Unlike importXml, an uninstalled type is skipped silently here instead of raising an
		// import exception.
		if (DfTypeUtil.isInstalled(getSession(), objectName)) {
			for (int i = 0; i < xmlImport.getChildNodeCount(); i++) {
				XmlNode xmlChild = xmlImport.getChildNode(i);
				String configName = xmlChild.getStringAttribute("config");
				if (xmlChild.getName().equals("switch_default")) {
					try {
						DfSessionUtil.getObjectByName(getSession(),
								objectName, configName);
					} catch (C6ObjectNotFoundByNameException e1) {
						continue;
					}

					if (D2Config.isElementImported(importMap, objectName,
							configName)) {
						appendDefaultConfigName(configName);
					}
				} else if (xmlChild.getName().equals("switch_defaults")) {
					for (int j = 0; j < xmlChild.getChildNodeCount(); j++) {
						configName = xmlChild.getChildNode(j).getValue();
						try {
							DfSessionUtil.getObjectByName(getSession(),
									objectName, configName);
						} catch (C6ObjectNotFoundByNameException e1) {
							continue;
						}
						if (D2Config.isElementImported(importMap, objectName,
								configName)) {
							appendDefaultConfigName(configName);
						}
					}
				} else {
					String docSetName = xmlChild
							.getStringAttributeTrim("name");
					// A row is imported when either its document set path or its config is
					// selected in the import map.
					if (D2Config.isElementImported(importMap,
							"d2_documentset", docSetName)
							|| D2Config.isElementImported(importMap,
									objectName, configName)) {
						check(docSetName, configName);
					}
				}
			}
		}
	}

	/**
	 * Does nothing.
	 */
	public void renameTo(String newObjectName)
			throws DfException {
	}

	/**
	 * This method checks old paths against the document set tree, if the old
	 * path does not exist then a new path alternative will be checked instead
	 * of the old one.
	 * 
	 * @param session
	 *            an active session
	 * @throws DfException
	 */
	public static void checkAllPaths(IDfSession session)
			throws DfException {
		// The document set tree is loaded once and used to test every row of every switch.
		D2DocumentSetBeanList documentSetBeanList = D2DocumentSetTree
				.getInstance(session);
		String dql = "select r_object_id from d2_documentset_switch";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				ID2DocumentSetSwitch documentSetSwitch = (ID2DocumentSetSwitch) session
						.getObject(objectId);
				for (int i = 0; i < documentSetSwitch.getDocumentSetCount(); i++) {
					String path = documentSetSwitch.getPathDocumentSetNames(i);
					String configName = documentSetSwitch.getConfigName(i);
					// For a path missing from the tree, the first segment found in the tree that
					// is not a root at position 0 is tried: each of its current paths, extended
					// with the remaining segments, is kept if it exists in the tree.
					if (!documentSetBeanList.hasPath(path)) {
						LOG.debug("old path : {}", path);

						List<String> names = StringUtil.split(path, "¬");
						for (int j = 0; j < names.size(); j++) {
							String name = names.get(j);
							D2DocumentSetBean documentSetBean = documentSetBeanList
									.search(name);
							if (documentSetBean == null
									|| (j == 0 && documentSetBean.isRoot()))
								continue;
							List<String> newPaths = documentSetBean.getPaths();
							boolean isFirst = true;
							for (String newPath : newPaths) {
								for (int k = j + 1; k < names.size(); k++)
									newPath = newPath + "¬" + names.get(k);

								if (documentSetBeanList.hasPath(newPath)) {
									LOG.debug("new path : {}", newPath);
									// The first valid replacement overwrites the old row; further
									// ones are inserted right after it, and i is advanced so the
									// outer loop does not re-examine inserted rows.
									if (isFirst)
										documentSetSwitch.setPathDocumentSetNames(
												i, newPath);
									else {
										i++;
										documentSetSwitch.insertCondition(i,
												newPath, configName);
									}
									isFirst = false;
								}
							}
							// Once a segment has produced at least one valid new path, later
							// segments are not tried for this row.
							if (!isFirst)
								break;
						}
					}
				}
				// Only changed switches are deduplicated and saved, since rewriting paths can
				// produce rows that already exist.
				if (documentSetSwitch.isDirty()) {
					documentSetSwitch.checkDuplicatedCondition();
					documentSetSwitch.save();
				}
			}
		} finally {
			if (col != null)
				col.close();
		}
	}

	/**
	 * Check for duplicated rows in the paths/name association
	 * 
	 * @throws DfException
	 */
	@Override
	public void checkDuplicatedCondition()
			throws DfException {
		LOG.debug("check duplicated conditions");
		Set<String> duplicate = new HashSet<String>();
		// The bound is reread each pass because removals shorten the attributes, and i is stepped
		// back so the row shifted into the removed position is still examined.
		for (int i = 0; i < getValueCount("documentset_name"); i++) {
			String pathName = getRepeatingString("documentset_name", i);
			String configName = getRepeatingString("config_name", i);
			String key = pathName + " => " + configName;
			if (duplicate.contains(key)) {
				LOG.debug("remove duplicate : {}", key);
				remove("documentset_name", i);
				remove("config_name", i);
				i--;
			}
			duplicate.add(key);
		}
	}

	/**
	 * Always returns null.
	 * 
	 * @throws DfException
	 */
	@Override
	public List<String> getParentsConfig()
			throws DfException {
		return null;
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport)
			throws DfException {
		// The object name must be set first because the install check and the config lookups below
		// use it as the module type.
		setObjectName(xmlImport
				.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME));
		if (DfTypeUtil.isInstalled(getSession(), getObjectName())) {
			XmlNode defaultConfigName = xmlImport.getFirstXmlNodeByAttribute(
					"name", "default_config_name");
			try {
				// String.valueOf turns a missing attribute into the text "null", which is why that
				// literal is rejected alongside blank values.
				String defaultConfig = String.valueOf(defaultConfigName
						.getAttribute("value"));
				if (!defaultConfig.equals("null")
						&& !defaultConfig.trim().isEmpty()) {
					DfSessionUtil.getObjectByName(getSession(),
							getObjectName(), defaultConfig);
					appendDefaultConfigName(defaultConfig);
				}
			} catch (C6ObjectNotFoundByNameException e) {
			}

			XmlNode defaultConfigNames = xmlImport
					.getFirstXmlNodeByAttribute("name", "default_config_names");
			for (XmlNode defaultConfigNode : defaultConfigNames.getChildNodes()) {
				String defaultConfig = String.valueOf(defaultConfigNode
						.getAttribute("value"));
				if (!defaultConfig.equals("null")
						&& !defaultConfig.trim().isEmpty()) {
					try {
						DfSessionUtil.getObjectByName(getSession(),
								getObjectName(), defaultConfig);
						appendDefaultConfigName(defaultConfig);
					} catch (C6ObjectNotFoundByNameException e) {
					}
				}
			}

			XmlNode configNames = xmlImport.getFirstXmlNodeByAttribute("name",
					"config_name");
			XmlNode docSetNames = xmlImport.getFirstXmlNodeByAttribute("name",
					"documentset_name");
			// Config and document set values are paired by index up to the shorter list, and each
			// pair goes through check so invalid rows are skipped.
			for (int i = 0; i < configNames.getChildNodeCount()
					&& i < docSetNames.getChildNodeCount(); i++) {
				XmlNode configName = configNames.getChildNode(i);
				XmlNode docSetName = docSetNames.getChildNode(i);
				check(docSetName.getStringAttribute("value"),
						configName.getStringAttribute("value"));
			}

		} else {
			throwImportXmlException();
		}
	}

	private void throwImportXmlException()
			throws DfException {
		// The message names the module type taken from the object name so the failing switch type
		// appears in the import error.
		StringBuffer errorBuffer = new StringBuffer();
		errorBuffer.append("\n");
		errorBuffer.append("Error importing switches for the ");
		errorBuffer.append(getObjectName());
		errorBuffer.append(" modules (Type not found in the docbase).");
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("error", errorBuffer.toString());
		throw new D2ImportXmlException(getSession(), attributes);
	}
}
