/*
 * Stores and uses a creation matrix as a repository object: a list of dictionary headers
 * (dictionary_name paired with attr_name by index), several mode flags, localized labels and a set
 * of value rows. The value rows are separate d2_create_value_config objects, linked to the matrix
 * by D2_CREATE relations. Static finders choose the configs a user may use by group, application
 * names, mode and folder properties. XML export and the two import methods rebuild headers and
 * rows, reusing rows whose joined dictionary values match. importNewDocument builds a new document
 * from the matching row inside a session-manager transaction.
 */
package com.emc.d2.api.config.create;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfValidator;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfPolicyEx;
import com.emc.common.dctm.queries.DfQueryUtil;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.queries.DqlRepeatingValuesList;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleConfig;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.property.D2PropertyConfig;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.queries.D2DqlManager;
import com.emc.d2.api.recentlyused.D2CreateConfigValidate;
import com.emc.d2.api.recentlyused.ID2ProfileClone;
import com.emc.d2.api.utils.D2fsProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public final class D2CreateConfig extends D2SysObject implements ID2CreateConfig, ID2ProfileClone {
	// Name and id pair that the finders return. Both fields are set only by the constructor and
	// never change afterwards.
	public static class D2CreateConfigInfo {
		private String m_objectName;
		private IDfId m_id;

		public String getObjectName() {
			return m_objectName;
		}

		public IDfId getId() {
			return m_id;
		}

		public D2CreateConfigInfo(String objectName, IDfId id) {
			m_objectName = objectName;
			m_id = id;
		}
	}

	private static final Logger LOG = C6Logger.getAPILogger(D2CreateConfig.class.getName());

	// Working copy of the value rows, used by addValues to reject duplicates within one run. It is
	// loaded from the server on the first addValues call, and every new row is added to it. reset
	// and resetCache set it back to null so the next addValues reloads it.
	private Set<ID2CreateValueConfig> m_cacheValues;
	// Kept only in memory through setObjectRefId and getObjectRefId and never written to the
	// repository. getAllValuesFromServer fills it with the id read from the query row.
	private String m_id;

	// Looks the config up by object_name in type d2_create_config, and throws
	// C6ObjectNotFoundByNameException when no object has that name.
	public static ID2CreateConfig getInstanceByName(IDfSession session, String objectName)
			throws DfException, C6ObjectNotFoundByNameException {
		return (ID2CreateConfig) DfSessionUtil.getObjectByName(session, "d2_create_config", objectName);
	}

	// Creates an unsaved object whose only field set is its name. Name uniqueness is checked
	// later, in save, not here.
	public static ID2CreateConfig newObject(IDfSession session, String objectName) throws DfException {
		ID2CreateConfig result = (ID2CreateConfig) session.newObject("d2_create_config");
		((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
		return result;
	}

	@Override
	public void save() throws DfException {
		// The duplicate-name check runs only for objects not yet saved, so renaming an existing
		// config to a name already in use is not caught here.
		if (this.isNew() && DfSessionUtil.objectExistByName(this.getSession(), "d2_create_config", this.getObjectName())) {
			throw new C6ObjectNotUniqueException(this.getSession(), "d2_create_config", this.getObjectName());
		}
		this.linkIfNew("d2_create_config");
		// The default ACL is applied only after super.save returns. If the save throws, the ACL
		// step is skipped.
		super.save();
		D2Config.setDefaultACL(this);
	}

	@Override
	public String getObjectName() throws DfException {
		return this.getString(DfDocbaseConstants.OBJECT_NAME);
	}

	@Override
	public void setObjectName(String objectName) throws DfException {
		this.setString(DfDocbaseConstants.OBJECT_NAME, objectName);
	}

	@Override
	public String getTitle() throws DfException {
		return this.getString(DfDocbaseConstants.TITLE);
	}

	@Override
	public void setTitle(String title) throws DfException {
		this.setString(DfDocbaseConstants.TITLE, title);
	}

	@Override
	public boolean isForCreation() throws DfException {
		// Each guarded flag reads as false when the type does not define its attribute, and the
		// matching setter then does nothing. The same pattern repeats for the paste, mobile,
		// inheritance, skip-edit and lock flags below.
		if (this.hasAttr("is_for_creation")) {
			return this.getBoolean("is_for_creation");
		}
		return false;
	}
	
	// Returns isForCreation unchanged and ignores isForImport. As a result, the default branch of
	// findValidConfigNamesFromServer accepts only configs whose creation flag is set.
	private static boolean isForCreation(boolean isForCreation , boolean isForImport) {
		boolean result=true;
		result=isForCreation;
		return result;		
	}

	@Override
	public boolean isForImport() throws DfException {
		if (this.hasAttr("is_for_import")) {
			return this.getBoolean("is_for_import");
		}
		return false;
	}

	@Override
	public void setIsForCreation(boolean isForCreation) throws DfException {
		if (this.hasAttr("is_for_creation")) {
			this.setBoolean("is_for_creation", isForCreation);
		}
	}

	@Override
	public void setIsForImport(boolean isForImport) throws DfException {
		if (this.hasAttr("is_for_import")) {
			this.setBoolean("is_for_import", isForImport);
		}
	}

	@Override
	public boolean isForLinkedDocument() throws DfException {
		// Unlike its sibling flags, for_linked_document is read and written with no hasAttr check,
		// so the type must define it.
		return this.getBoolean("for_linked_document");
	}

	@Override
	public void setForLinkedDocument(boolean state) throws DfException {
		this.setBoolean("for_linked_document", state);
	}

	@Override
	public boolean isForPasteSingle() throws DfException {
		if (this.hasAttr("for_paste_single")) {
			return this.getBoolean("for_paste_single");
		}
		return false;
	}

	@Override
	public void setForPasteSingle(boolean state) throws DfException {
		if (this.hasAttr("for_paste_single")) {
			this.setBoolean("for_paste_single", state);
		}
	}

	@Override
	public boolean isForPasteMulti() throws DfException {
		if (this.hasAttr("for_paste_multi")) {
			return this.getBoolean("for_paste_multi");
		}
		return false;
	}

	@Override
	public void setForPasteMulti(boolean state) throws DfException {
		if (this.hasAttr("for_paste_multi")) {
			this.setBoolean("for_paste_multi", state);
		}
	}

	@Override
	public boolean isForImportMobile() throws DfException {
		if (this.hasAttr("is_for_import_mobile")) {
			return this.getBoolean("is_for_import_mobile");
		}
		return false;
	}

	@Override
	public void setIsForImportMobile(boolean isForImport) throws DfException {
		if (this.hasAttr("is_for_import_mobile")) {
			this.setBoolean("is_for_import_mobile", isForImport);
		}
	}

	@Override
	public void setObjectRefId(String objectId) throws DfException {
		// Sets only the in-memory reference id. Nothing is persisted, so the value is lost when
		// the object is fetched again.
		this.m_id = objectId;

	}

	@Override
	public String getObjectRefId() throws DfException {
		return this.m_id;
	}

	@Override
	public String getLabelValue(Locale locale) throws DfException {
		// The lookup matches label_locale exactly against locale.getLanguage() and returns the
		// label_value at the same index. For example, Locale.FRANCE looks up "fr". If several
		// entries match, the last one wins. It returns null when nothing matches or the type has
		// no label attributes, and locale must not be null.
		String result = null;
		if (this.hasAttr("label_locale")) {
			int iCount = this.getValueCount("label_locale");
			for (int i = 0; i < iCount; i++) {
				if (this.getRepeatingString("label_locale", i).equals(locale.getLanguage())) {
					result = this.getRepeatingString("label_value", i);
				}
			}
		}
		return result;
	}

	@Override
	public Map<String, String> getLabelValues() throws DfException {
		// Keys are sorted and compared without regard to case. Entries such as "en" and "EN"
		// therefore collapse into one key, and the later index overwrites the earlier one.
		Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (this.hasAttr("label_locale")) {
			int iCount = this.getValueCount("label_locale");
			for (int i = 0; i < iCount; i++) {
				result.put(this.getRepeatingString("label_locale", i), this.getRepeatingString("label_value", i));
			}
		}
		return result;
	}

	@Override
	public void setLabelValues(List locales, List values) throws DfException {
		// locales and values are parallel lists, and values must hold at least as many entries as
		// locales. Both repeating attributes are cleared before refilling, which keeps index i
		// aligned in each. Nothing changes when the type lacks label_locale.
		if (this.hasAttr("label_locale")) {
			this.removeAll("label_value");
			this.removeAll("label_locale");
			for (int i = 0; i < locales.size(); i++) {
				this.appendString("label_locale", (String) locales.get(i));
				this.appendString("label_value", (String) values.get(i));
			}
		}
	}

	@Override
	public String getConditionGroupName() throws DfException {
		return this.getString("condition_group_name");
	}

	@Override
	public void setConditionGroupName(String groupName) throws DfException {
		this.setString("condition_group_name", groupName);
	}

	@Override
	public void reset() throws DfException {
		// Clears the dictionary headers and then destroys every value row that the
		// getCreateAllValues query returns for this config. Each row is loaded as a full object
		// and destroyed while the collection is still open, and the finally block closes the
		// collection even if a destroy throws.
		this.removeAll("dictionary_name");
		this.removeAll("attr_name");
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		IDfId objectId = this.getObjectId();
		String dql = dqlManager.getCreateAllValues(objectId);
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(this.getSession(), IDfQuery.DF_EXEC_QUERY);
			while (col.next()) {
				IDfId rowId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				IDfPersistentObject row = this.getSession().getObject(rowId);
				row.destroy();
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		// With the rows gone, relations left pointing at them are cleaned up. Both the in-memory
		// row copy and the shared cache entry for this config are then cleared, so the next read
		// reloads from the server.
		DfObjectUtil.destroyOrphanRelations(this);
		m_cacheValues = null;
		D2CreateConfigCache.resetCreateValueConfig(this.getSession(), objectId);
	}

	@Override
	public void resetCache() {
		m_cacheValues = null;

	}

	@Override
	public void destroy() throws DfException {
		// The value rows are destroyed first, so they are not left behind without their parent
		// config.
		this.reset();
		super.destroy();
	}

	@Override
	public void resetDictionary() throws DfException {
		// Clears only the headers and leaves the value rows in place, so the import methods can
		// update existing rows. Both attributes must exist before either is cleared.
		if (this.hasAttr("dictionary_name") && this.hasAttr("attr_name")) {
			this.removeAll("attr_name");
			this.removeAll("dictionary_name");
		}
	}

	@Override
	public void addDictionary(String dictionaryName, String attrName) throws DfException {
		// Rejects a dictionary name that does not exist in the repository. The two appends that
		// follow keep dictionary_name and attr_name the same length, so index i refers to one
		// header in both.
		if (!D2Dictionary.exist(this.getSession(), dictionaryName)) {
			throw new C6ObjectNotFoundByNameException(this.getSession(), "d2_dictionary", dictionaryName);
		}
		this.appendString("dictionary_name", dictionaryName);
		this.appendString("attr_name", attrName);

	}

	@Override
	public int getDictionaryCount() throws DfException {
		return this.getValueCount("dictionary_name");
	}

	@Override
	public String getDictionaryName(int pos) throws DfException {
		return this.getRepeatingString("dictionary_name", pos);
	}

	@Override
	public String getAttrName(int pos) throws DfException {
		return this.getRepeatingString("attr_name", pos);
	}

	@Override
	public void addValues(String typeName, String o2Config, String propertyConfig, String startVersion,
			String attrInheritance, String lifecycle, String defaultValue, String workflow,
			boolean blockInheritanceModification, List<String> dictionaryValues, String objectId) throws DfException {
		// An empty name or a type unknown to the repository gives an IllegalArgumentException.
		// Both import methods catch exactly this exception and turn it into an import error naming
		// the value.
		if (typeName == null || typeName.length() == 0 || this.getSession().getType(typeName) == null) {
			throw new IllegalArgumentException("Wrong object type selected : " + typeName);
		}
		if (propertyConfig != null && propertyConfig.length() != 0) {
			// The result is discarded. The lookup is made only so that it throws when no property
			// config has this name.
			D2PropertyConfig.getInstanceByName(this.getSession(), propertyConfig);
		}
		ID2CreateValueConfig newValueConfig = new D2CreateValueConfig();
		newValueConfig.init(typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue,
				workflow, blockInheritanceModification, dictionaryValues);
		if (m_cacheValues == null) {
			// The first call loads the rows straight from the server, bypassing the shared cache.
			// The copy comes back as a TreeSet, so contains below uses
			// D2CreateValueConfigComparator rather than equals.
			m_cacheValues = this.getValues(false);
		}
		// A new entry must not repeat the dictionary values of an existing one
		boolean idExists = m_cacheValues.stream().map(ID2CreateValueConfig::getObjectRefId)
				.anyMatch(objectId::equals);
		// When objectId equals the reference id of a loaded row, the call updates that row, so the
		// duplicate check is skipped. objectId must not be null, because the method reference
		// would then throw.
		if (!idExists) {
			if (m_cacheValues.contains(newValueConfig)) {
				throw new DfException("Repeated entry : " + newValueConfig);
			}
		}
		m_cacheValues.add(newValueConfig);
		LOG.debug("Value of the object id: " + objectId);
		// For rows not yet in the repository, objectId is the marker "newRecord"; otherwise it is
		// the id of the row to update.
		ID2CreateValueConfig row = D2CreateValueConfig.saveObject(this.getSession(), typeName, o2Config, propertyConfig,
				startVersion, attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification,
				dictionaryValues, objectId);
		row.save();
		// Only new rows get a D2_CREATE relation from this config, dated now and named after the
		// config. Rows being updated are already linked. The marker is compared without regard to
		// case.
		if (objectId.equalsIgnoreCase("newRecord")) {
			IDfRelation relation = this.addChildRelative("D2_CREATE", row.getObjectId(), null, false, getObjectName());
			relation.setEffectiveDate(new DfTime());
			relation.save();
		}
	}

	@Override
	public Set<ID2CreateValueConfig> getValues(boolean useCache) throws DfException {
		// true reads through the shared cache; false queries the server directly, as addValues and
		// getClone do.
		if (useCache) {
			return D2CreateConfig.getValues(this.getSession(), this.getObjectId());
		}
		return D2CreateConfig.getValuesFromServer(this.getSession(), this.getObjectId());
	}

	@Override
	public Set<ID2CreateValueConfig> getValues() throws DfException {
		return D2CreateConfig.getValues(this.getSession(), this.getObjectId());
	}

	public static Set<ID2CreateValueConfig> getValues(IDfSession session, IDfId objectId) throws DfException {
		return D2CreateConfigCache.getCreateValueConfigs(session, objectId);
	}

	public static Set<ID2CreateValueConfig> getValuesFromServer(IDfSession session, IDfId objectId) throws DfException {
		// The rows are collected in a TreeSet ordered by D2CreateValueConfigComparator. Two rows
		// that the comparator ranks equal therefore keep only the first one read.
		Set<ID2CreateValueConfig> result = new TreeSet<ID2CreateValueConfig>(new D2CreateValueConfigComparator());
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		String dql = dqlManager.getCreateAllValues(objectId);
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.READ_QUERY);
			while (col.next()) {
				IDfId valueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				IDfPersistentObject value = session.getObject(valueId);
				// Each row is rebuilt as a detached D2CreateValueConfig that carries its
				// repository id as its reference id. The optional attributes o2_config,
				// default_value, workflow and block_inheritance_mod fall back to null or false
				// when the row type lacks them.
				int count = value.getValueCount("dictionary_value");
				List<String> listValues = new ArrayList<String>(count);
				for (int i = 0; i < count; i++) {
					listValues.add(value.getRepeatingString("dictionary_value", i));
				}
				String typeName = value.getString("type_name");
				String o2Config = null;
				if (value.hasAttr("o2_config")) {
					o2Config = value.getString("o2_config");
				}

				String propertyConfig = value.getString("property_config");
				String startVersion = value.getString("start_version");
				String attrInheritance = value.getString("attr_inheritance");
				String lifecycle = value.getString("lifecycle");
				String defaultValue = value.hasAttr("default_value") ? value.getString("default_value") : null;
				String workflow = value.hasAttr("workflow") ? value.getString("workflow") : null;

				boolean blockInheritanceModification = value.hasAttr("block_inheritance_mod")
						? value.getBoolean("block_inheritance_mod")
						: false;
				ID2CreateValueConfig valueConfig = new D2CreateValueConfig();
				valueConfig.init(typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle,
						defaultValue, workflow, blockInheritanceModification, listValues);
				valueConfig.setObjectRefId(valueId.getId());
				result.add(valueConfig);
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		LOG.debug("returning result size=" + result.size());
		return result;
	}

	@Override
	public Map getValuesAsTree() throws DfException {
		// Builds a nested map keyed by dictionary values. For example, rows [A,B] and [A,C] first
		// give {A:{B:null}}; the second row shares the key A, so mergeTree adds C, giving
		// {A:{B:null,C:null}}. Every row must hold at least one dictionary value, since get(0) is
		// read without a check.
		Map result = new HashMap();
		Set<ID2CreateValueConfig> values = getValues();
		Iterator<ID2CreateValueConfig> iterator = values.iterator();
		int i = 1;
		while (iterator.hasNext()) {
			ID2CreateValueConfig createValue = iterator.next();
			List<String> listValues = createValue.getDictionaryValues();
			String value = listValues.get(0);
			Map map = getMap(listValues);
			LOG.info("{} : {}", Integer.toString(i++), map);
			if (result.containsKey(value)) {
				Map subMap = (Map) result.get(value);
				LOG.info("TODO {} ' ' {}", value, subMap);
				LOG.info(map.values().toString());
				mergeTree(result, map);
			} else {
				LOG.info("ADD {}", map);
				result.putAll(map);
			}
		}
		return result;
	}

	public Map getMap(List list) {
		// Turns a list into a chain of single-key maps, recursing on the tail. For example,
		// [A,B,C] gives {A:{B:{C:null}}}. The last element maps to null, and a null or empty list
		// returns null.
		Map result = null;
		if (list != null) {
			int size = list.size();
			if (size != 0) {
				result = new HashMap();
				String key = (String) list.get(0);
				Map value = null;
				if (size > 1) {
					value = getMap(list.subList(1, size));
				}
				result.put(key, value);
			}
		}
		return result;
	}

	/**
	 * Merges the source tree into the target: branches under the same key are merged, and a key
	 * the target already holds keeps its value.
	 */
	public static void mergeTree(Map target, Map source) {
		if (source == null) {
			return;
		}
		for (Object o : source.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Object existing = target.get(e.getKey());
			// Recurses only when both sides are maps. A key present in the target with a null
			// value counts as missing and is replaced. For example, target {B:null} merged with
			// source {B:{D:null}} becomes {B:{D:null}}.
			if (existing instanceof Map && e.getValue() instanceof Map) {
				mergeTree((Map) existing, (Map) e.getValue());
			} else if (existing == null) {
				target.put(e.getKey(), e.getValue());
			}
		}
	}

	public static final List<String> findValidConfigNames(IDfSession session, String sMode) throws DfException {
		List<String> result = new ArrayList<String>();
		// Reads through D2CreateConfigCache and keeps only the names. The order is the order of
		// the cached list.
		List<D2CreateConfigInfo> configInfo = D2CreateConfigCache.getValidConfigNames(session, sMode);
		for (D2CreateConfigInfo info : configInfo) {
			result.add(info.getObjectName());
		}
		return result;
	}

	public static final List<D2CreateConfigInfo> findValidConfigInfo(IDfSession session, String sMode)
			throws DfException {
		return D2CreateConfigCache.getValidConfigNames(session, sMode);
	}

	public static final List<D2CreateConfigInfo> findValidConfigNamesFromServer(IDfSession session, String sMode)
			throws DfException {
		// Queries every d2_create_config ordered by upper(object_name), which gives a
		// case-insensitive alphabetical order. A row must pass three tests: group membership when
		// condition_group_name is not empty, the application-name check, and then the mode test.
		LOG.debug("findValidConfigNames: Getting valid config name for user: {} with mode {}",
				session.getLoginUserName(), sMode);
		List<D2CreateConfigInfo> result = new ArrayList<D2CreateConfigInfo>();
		String dql = "select r_object_id, upper(object_name), object_name, application_names, "
				+ "condition_group_name, is_for_creation, is_for_import, for_paste_single, for_paste_multi "
				+ "from d2_create_config order by 2";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.READ_QUERY);
			while (col.next()) {
				String groupName = col.getString("condition_group_name");
				boolean isValid = true;
				if (groupName.length() != 0) {
					isValid = DfUserUtil.isUserInGroup(session, groupName);
				}
				List<String> applicationNames = D2CreateConfig.getApplicationNames(col);
				if (!D2DocumentSetSwitch.isApplicationNamesOk(session, applicationNames)) {
					isValid = false;
				}
				if (isValid) {
					String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
					IDfId id = col.getId(DfDocbaseConstants.R_OBJECT_ID);
					// Modes are matched as exact strings. A null sMode, or a string that matches
					// none of these and holds no "¬", falls through to the creation flag alone.
					if (sMode != null && sMode.equals("import")) {
						isValid = col.getBoolean("is_for_import");
					} else if (sMode != null && sMode.equals("create")) {
						isValid = col.getBoolean("is_for_creation");
					} else if (sMode != null && sMode.equals("pasteSingle")) {
						isValid = col.getBoolean("for_paste_single");
					} else if (sMode != null && sMode.equals("pasteMulti")) {
						isValid = col.getBoolean("for_paste_multi");
					} else if (sMode != null && sMode.equals("createImport")) {
						isValid = col.getBoolean("is_for_creation") || col.getBoolean("is_for_import");
					} else if (sMode != null && sMode.contains("¬")) {
						// Multiple modes, e.g. "create¬import"
						isValid = matchForMultipleMode(col, sMode);
					} else {
						isValid = isForCreation(col.getBoolean("is_for_creation"), col.getBoolean("is_for_import"));
					}
					if (isValid) {
						result.add(new D2CreateConfigInfo(objectName, id));
					}
				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}

		if (result.isEmpty())
			LOG.debug("findValidConfigNamesFromServer: no valid configurations found");
		else
			LOG.debug("findValidConfigNamesFromServer: Found {} configurations: ", result.size(), result.toString());
		return result;
	}

	/**
	 * Loops on modes and check is config is valid for any mode. sMode is a list of selected modes separated by ¬.
	 * 
	 */
	private static boolean matchForMultipleMode(IDfCollection col, String sMode) throws DfException {
		// Splits a multi-mode string and returns true as soon as any named mode has its flag set.
		// For example, "create¬pasteMulti" is true for a config with only for_paste_multi set.
		// Unknown tokens are ignored.
		String[] modes = sMode.split("¬");
		for (String mode : modes) {
			if (mode.equals("create") && col.getBoolean("is_for_creation")) {
				return true;
			} else if (mode.equals("import") && col.getBoolean("is_for_import")) {
				return true;
			} else if (mode.equals("pasteSingle") && col.getBoolean("for_paste_single")) {
				return true;
			} else if (mode.equals("pasteMulti") && col.getBoolean("for_paste_multi")) {
				return true;
			}
		}
		return false;
	}

	public static final List<String> findValidConfigNames(IDfSession session, String sMode, List<String> ids)
			throws DfException {
		// ids lists folder ids in traversal order. When ids is null or no config is valid, the
		// plain list of valid names is returned unchanged.
		List<String> result = new ArrayList<String>();
		List<String> validConfigNames = findValidConfigNames(session, sMode);
		if (ids != null && validConfigNames != null && validConfigNames.size() > 0) {
			DqlRepeatingValuesList repeatList = new DqlRepeatingValuesList(validConfigNames, true);
			String dql = "select object_name, config_properties from d2_create_config " + "where object_name in ("
					+ repeatList.toString() + ")";
			// One DQL query fetches config_properties for all valid names, keyed by object_name.
			// Each valid name must come back as a key, because the loops below read the map
			// without a null check.
			Map<String, Map<String, List<String>>> configPropertiesMap = DfQueryUtil.getAllValues(session, dql,
					"object_name");

			boolean hasConfigProperties = false;
			for (String configName : validConfigNames) {
				List<String> configProperties = configPropertiesMap.get(configName).get("config_properties");
				if (configProperties.size() > 0) {
					hasConfigProperties = true;
					break;
				}
			}

			// When no valid config lists any config_properties, the folders are not examined and
			// every valid name is returned.
			if (hasConfigProperties) {
				String maxFolderDepthForCreationProfiles = D2fsProperties
						.getProperty("maxFolderDepthForCreationProfiles", "0");
				// The limit comes from the maxFolderDepthForCreationProfiles property and defaults
				// to "0". A value that is not numeric throws NumberFormatException.
				int creationProfileLimit = Integer.parseInt(maxFolderDepthForCreationProfiles);
				int traversalCount = 0;
				for (String strId : ids) {
					traversalCount++;
					// Null, malformed and null-id entries are skipped, but traversalCount has
					// already been increased, so they still count toward the limit.
					IDfId objectId = strId != null && DfId.isObjectId(strId) ? new DfId(strId) : null;
					if (objectId != null && !objectId.equals(DfId.DF_NULLID)) {
						IDfPersistentObject folder = session.getObject(objectId);
						for (String configName : validConfigNames) {
							if (!result.contains(configName)) {
								List<String> configProperties = configPropertiesMap.get(configName)
										.get("config_properties");
								if (isValidConfig(configProperties, configName, folder)) {
									result.add(configName);
								}
							}
						}
						// Folders are searched until one yields a match. After that, a limit of 0
						// lets the walk continue to the end, and otherwise it stops after the
						// folder whose count passes the limit. For example, with limit 2 and a
						// match in the first of ids [f1,f2,f3], f2 and f3 are still searched and
						// the result is returned after f3. If no folder matches, the empty result
						// is returned.
						if (result.size() == 0) {
							// keep searching the next folders
							continue;
						} else if (creationProfileLimit == 0) {
							// unlimited creation profile search requested
						} else if (traversalCount <= creationProfileLimit) {
							// keep searching since within the folder traversal limit
							continue;
						} else {
							// return the list of configs
							return result;
						}
					}
				}
			} else {
				// return the list of config names
				return validConfigNames;
			}
		} else {
			result = validConfigNames;
		}
		return result;
	}

	public static final List<ID2CreateConfig> findValidConfigs(IDfSession session, String sMode) throws DfException {
		List<ID2CreateConfig> result = new ArrayList<ID2CreateConfig>();
		// Loads each named config with its own lookup, so a name deleted since it was cached makes
		// getInstanceByName throw.
		List<String> configNames = D2CreateConfig.findValidConfigNames(session, sMode);
		for (String configName : configNames) {
			result.add(D2CreateConfig.getInstanceByName(session, configName));
		}
		return result;
	}

	public static final List<ID2CreateConfig> findValidConfigs(IDfSession session, String sMode, List<String> ids)
			throws DfException {
		List<ID2CreateConfig> result = new ArrayList<ID2CreateConfig>();
		List<String> configNames = D2CreateConfig.findValidConfigNames(session, sMode, ids);
		for (String configName : configNames) {
			result.add(D2CreateConfig.getInstanceByName(session, configName));
		}
		return result;
	}

	@SuppressWarnings("unused")
	private static boolean isValidConfig(ID2CreateConfig config, IDfPersistentObject folder) throws DfException {
		return D2CreateConfig.isValidConfig(config.getConfigProperties(), config.getObjectName(), folder);
	}

	private static boolean isValidConfig(List<String> configProperties, String configName, IDfPersistentObject folder)
			throws DfException {
		// Returns true when any listed property exists on the folder and holds the config name
		// exactly, comparing case-sensitively. For a repeating property, any one of its values can
		// match. For example, config_properties [subject], folder subject "Invoices" and config
		// "Invoices" gives true. Properties the folder lacks are ignored.
		for (String property : configProperties) {
			if (folder.hasAttr(property)) {
				boolean isRepeating = folder.isAttrRepeating(property);
				if (isRepeating) {
					for (int i = 0; i < folder.getValueCount(property); i++) {
						if (folder.getRepeatingString(property, i).equals(configName)) {
							return true;
						}
					}
				} else {
					if (folder.getString(property).equals(configName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public XmlNode getXmlExport() throws DfException {

		// Multi-valued settings are joined with "¬", each label becomes an attribute named
		// "label_" plus its locale, every header becomes a header child node, and every value row
		// becomes a row child node.
		XmlNode result = new XmlNodeImpl("d2_create_config");
		result.setAttribute(DfDocbaseConstants.OBJECT_NAME, this.getObjectName());
		result.setAttribute(DfDocbaseConstants.TITLE, this.getTitle());
		result.setAttribute("lock_config", this.isLocked());

		List<String> parentsConfig = this.getParentsConfig();
		String strParentsConfig = ArrayUtil.join(parentsConfig, "¬");
		result.setAttribute("parents_config", strParentsConfig);
		List<String> applicationList = this.getApplicationNames();
		String applications = ArrayUtil.join(applicationList, "¬");
		result.setAttribute("application_names", applications);
		result.setAttribute("condition_group_name", this.getConditionGroupName());

		result.setAttribute("for_linked_document", this.isForLinkedDocument());
		result.setAttribute("is_for_creation", this.isForCreation());
		result.setAttribute("is_for_import", this.isForImport());
		result.setAttribute("is_for_import_mobile", this.isForImportMobile());
		result.setAttribute("for_paste_multi", this.isForPasteMulti());
		result.setAttribute("for_paste_single", this.isForPasteSingle());
		List<String> configPropertiesList = this.getConfigProperties();
		String configProperties = ArrayUtil.join(configPropertiesList, "¬");
		result.setAttribute("config_properties", configProperties);

		result.setAttribute("skip_edit_content", this.isSkipEditContent());
		result.setAttribute("inheritance_hidden", this.isInheritanceHidden());
		result.setAttribute("inheritance_properties", this.isInheritanceProperties());
		result.setAttribute("inheritance_content", this.isInheritanceContent());
		result.setAttribute("inheritance_vd", this.isInheritanceVd());
		result.setAttribute("block_inheritance_mod", this.isBlockInheritanceModification());

		Map<String, String> labelValues = this.getLabelValues();
		Iterator<Map.Entry<String, String>> it = labelValues.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String locale = e.getKey();
			String value = e.getValue();
			result.setAttribute("label_" + locale, value);
		}

		for (int i = 0; i < this.getDictionaryCount(); i++) {
			XmlNode dico = result.appendChildNode("header");
			dico.setAttribute("dictionary_name", this.getDictionaryName(i));
			dico.setAttribute("attr_name", this.getAttrName(i));
		}

		StringBuffer concatDictValues = new StringBuffer();
		Set<ID2CreateValueConfig> values = this.getValues();
		Iterator<ID2CreateValueConfig> iterator = values.iterator();
		while (iterator.hasNext()) {
			ID2CreateValueConfig valueConfig = iterator.next();
			XmlNode xmlRow = result.appendChildNode("row");
			xmlRow.setAttribute("type_name", valueConfig.getD2TypeName());
			xmlRow.setAttribute("property_config", valueConfig.getPropertyConfig());
			xmlRow.setAttribute("o2_config", valueConfig.getO2Config());

			xmlRow.setAttribute("start_version", valueConfig.getStartVersion());
			xmlRow.setAttribute("attr_inheritance", valueConfig.getAttrInheritance());
			xmlRow.setAttribute("lifecycle", valueConfig.getLifecycle());
			xmlRow.setAttribute("default_value", valueConfig.getDefaultValue());
			xmlRow.setAttribute("workflow", valueConfig.getWorkflow());

			concatDictValues.setLength(0);
			List<String> dictValues = valueConfig.getDictionaryValues();

			// Only the first getDictionaryCount values of each row are written, so every row must
			// hold at least that many. For example, two headers and values [A,B] give "A¬B".
			for (int i = 0; i < this.getDictionaryCount(); i++) {
				if (i != 0) {
					concatDictValues.append("¬");
				}
				concatDictValues.append(dictValues.get(i));
			}
			xmlRow.setAttribute("dictionary_value", concatDictValues.toString());
		}
		return result;
	}

	@Override
	public void importXml(XmlNode xmlImport) throws DfException {
		// Copies the settings from XML attributes, then replaces the labels, headers and rows.
		// Existing rows whose dictionary values match an XML row are updated in place; the rest
		// are destroyed at the end.
		this.setObjectName(xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME));
		this.setTitle(xmlImport.getStringAttribute(DfDocbaseConstants.TITLE));
		this.setLocked(xmlImport.getBooleanAttribute("lock_config", false));

		String strParentsConfig = xmlImport.getStringAttribute("parents_config");
		if (StringUtil.isNullOrEmpty(strParentsConfig)) {
			strParentsConfig = null;
		}
		List<String> parentsConfig = StringUtil.split(strParentsConfig, "¬");
		this.setParentsConfig(parentsConfig);

		String applications = xmlImport.getStringAttribute("application_names");
		List<String> applicationList = StringUtil.split(applications, "¬");
		this.setApplicationNames(applicationList);
		this.setConditionGroupName(xmlImport.getStringAttribute("condition_group_name"));

		boolean atLeastOneModeIsChecked = false;
		boolean isForImport = xmlImport.getBooleanAttribute("is_for_import", false);
		this.setIsForCreation(xmlImport.getBooleanAttribute("is_for_creation", false));
		atLeastOneModeIsChecked = xmlImport.getBooleanAttribute("is_for_creation", false);
		this.setIsForImport(isForImport);
		atLeastOneModeIsChecked = atLeastOneModeIsChecked || isForImport; // For the case is_for_import is
																			// true and is_for_creation is
																			// false
		this.setForLinkedDocument(xmlImport.getBooleanAttribute("for_linked_document", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked
				|| xmlImport.getBooleanAttribute("for_linked_document", false);
		this.setForPasteSingle(xmlImport.getBooleanAttribute("for_paste_single", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked || xmlImport.getBooleanAttribute("for_paste_single", false);
		this.setForPasteMulti(xmlImport.getBooleanAttribute("for_paste_multi", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked || xmlImport.getBooleanAttribute("for_paste_multi", false);

		this.setIsForImportMobile(xmlImport.getBooleanAttribute("is_for_import_mobile", false));

		String configProperties = xmlImport.getStringAttribute("config_properties");
		List<String> configPropertiesList = StringUtil.split(configProperties, "¬");
		this.setConfigProperties(configPropertiesList);

		this.setSkipEditContent(xmlImport.getBooleanAttribute("skip_edit_content", false));
		this.setInheritanceHidden(xmlImport.getBooleanAttribute("inheritance_hidden", false));
		this.setInheritanceProperties(xmlImport.getBooleanAttribute("inheritance_properties", false));
		this.setInheritanceContent(xmlImport.getBooleanAttribute("inheritance_content", false));
		this.setInheritanceVd(xmlImport.getBooleanAttribute("inheritance_vd", false));
		this.setBlockInheritanceModification(xmlImport.getBooleanAttribute("block_inheritance_mod", false));

		// Labels are imported only for the locales listed in the repository's dd_locales. A label
		// attribute for any other locale is ignored.
		IDfTypedObject docbaseConfig = this.getSession().getDocbaseConfig();
		int iCount = docbaseConfig.getValueCount("dd_locales");
		List<String> aLocale = new ArrayList<String>();
		List<String> aLabels = new ArrayList<String>();
		for (int i = 0; i < iCount; i++) {
			String locale = docbaseConfig.getRepeatingString("dd_locales", i);
			aLocale.add(locale);
			aLabels.add(xmlImport.getStringAttribute("label_" + locale));
		}
		this.setLabelValues(aLocale, aLabels);

		String parentId = this.getString(DfDocbaseConstants.R_OBJECT_ID);

		// The header count from the XML decides how many cells each row keeps and how many values
		// form the lookup key of each existing row.
		int dictionaryNamesLength = xmlImport.getChildNodesByName("header").size();

		// Reset everything when no value exists yet, otherwise only the dictionaries
		Map<String, String> valueConfigs = getCreateConfigValue(parentId, dictionaryNamesLength);
		if (valueConfigs.keySet().size() == 0) {
			this.reset();
		} else {
			// When rows already exist, only the headers are cleared, so the existing rows keep
			// their ids. The header nodes below then add the headers again.
			resetDictionary();
		}

		List<String> newValueConfigs = new ArrayList<String>();
		// Child nodes are handled in document order. Any child not named header is treated as a
		// value row.
		for (int i = 0; i < xmlImport.getChildNodeCount(); i++) {
			XmlNode xmlChild = xmlImport.getChildNode(i);
			if (xmlChild.getName().equals("header")) {
				this.addDictionary(xmlChild.getStringAttribute("dictionary_name"),
						xmlChild.getStringAttribute("attr_name"));
			} else {
				List<String> cellValues = StringUtil.split(xmlChild.getStringAttribute("dictionary_value"), "¬");
				List<String> valueList = new ArrayList<String>();
				int nbCells = cellValues.size();
				// Pads or trims each row to the header count. For example, three headers with
				// dictionary_value "A¬B" give [A,B,""], and cells past the third header are
				// dropped.
				for (int j = 0; j < dictionaryNamesLength; j++) {
					if (j < nbCells) {
						valueList.add(cellValues.get(j));
					} else {
						valueList.add("");
					}
				}

				String typeName = xmlChild.getStringAttribute("type_name");
				String o2Config = xmlChild.getStringAttribute("o2_config", "");
				String propertyConfig = xmlChild.getStringAttribute("property_config");
				String startVersion = xmlChild.getStringAttribute("start_version");
				String attrInherit = xmlChild.getStringAttribute("attr_inheritance");
				String lifeCycle = xmlChild.getStringAttribute("lifecycle");
				String defaultValue = xmlChild.getStringAttribute("default_value");
				String workflow = xmlChild.getStringAttribute("workflow");
				boolean blockInheritanceModification = xmlChild.getBooleanAttribute("block_inheritance_mod", false);

				// The key is built the same way as in getCreateConfigValue, with values joined by
				// "|"; for example, [A,B,""] gives "A|B|". Keys are compared without regard to
				// case, and an empty result means no existing row matched.
				String dictionaryValue = valueList.stream().map(Object::toString).collect(Collectors.joining("|"));
				String createConfigValueId = valueConfigs.entrySet().stream()
						.filter(p -> p.getKey().equalsIgnoreCase(dictionaryValue)).map(map -> map.getValue())
						.collect(Collectors.joining());

				// Ids of matched rows are recorded so the cleanup below keeps them.
				if (!createConfigValueId.trim().isEmpty()) {
					newValueConfigs.add(createConfigValueId);
				}

				try {

					this.addValues(typeName, o2Config, propertyConfig, startVersion, attrInherit, lifeCycle,
							defaultValue, workflow, blockInheritanceModification, valueList,
							createConfigValueId.trim().isEmpty() ? "newRecord" : createConfigValueId);
				}
				catch (IllegalArgumentException e) {
					StringBuffer errorBuffer = new StringBuffer();
					errorBuffer.append("\n");
					errorBuffer.append("Error importing Creation Matrix '");
					errorBuffer.append(this.getObjectName());
					errorBuffer.append("' : ");
					errorBuffer.append(e.getMessage());
					errorBuffer.append(" is not a valid parameter.");
					Map<String, Object> attributes = new HashMap<>();
					attributes.put("error", errorBuffer.toString());
					throw new D2ImportXmlException(this.getSession(), attributes);
				}

			}
		}

		// Rows that existed before the import but matched no XML row are destroyed. This runs only
		// after every row has been added, so an error part-way through leaves those old rows in
		// place.
		List<String> deletetionList = valueConfigs.values().stream().filter(s -> !newValueConfigs.contains(s))
				.collect(Collectors.toList());
		for (String deletionId : deletetionList) {
			removeChild(deletionId);
		}

	}

	@Override
	public final List<String> getApplicationNames() throws DfException {
		List<String> result = new ArrayList<String>();
		if (this.hasAttr("application_names")) {
			int count = this.getValueCount("application_names");
			for (int i = 0; i < count; i++) {
				result.add(this.getRepeatingString("application_names", i));
			}
		}
		return result;
	}

	// Reads the repeating column from the current query row, so the query must select
	// application_names, as findValidConfigNamesFromServer does.
	public static final List<String> getApplicationNames(IDfCollection col) throws DfException {
		List<String> result = new ArrayList<String>();

		int count = col.getValueCount("application_names");
		for (int i = 0; i < count; i++) {
			result.add(col.getRepeatingString("application_names", i));
		}

		return result;
	}

	@Override
	public final void setApplicationNames(List<String> applicationNames) throws DfException {
		if (this.hasAttr("application_names")) {
			this.removeAll("application_names");
			for (int i = 0; i < applicationNames.size(); i++) {
				this.appendString("application_names", applicationNames.get(i));
			}
		}
	}

	@Override
	public final XmlNode getXmlApplicationNames() throws DfException {
		// Wraps each application name in an XmlOption child, keeping the stored order.
		XmlNode xmlApplication = new XmlNodeImpl("application_names");
		List<String> applis = this.getApplicationNames();
		for (int i = 0; i < applis.size(); i++) {
			XmlOption xmlOption = new XmlOption(applis.get(i));
			xmlApplication.appendXmlNode(xmlOption);
		}
		return xmlApplication;
	}

	public static List<String> getCreateValueConfigDependencies(IDfSession session, String attrName,
			String valueObjectName, boolean isRepeatingAttrName) throws DfException {
		// For a repeating attribute the name is prefixed with "any ", the DQL form for testing any
		// value of a repeating attribute.
		if (isRepeatingAttrName) {
			return getCreateValueConfigDependencies(session, "any " + attrName, valueObjectName);
		}
		return getCreateValueConfigDependencies(session, attrName, valueObjectName);
	}

	public static List<String> getCreateValueConfigDependencies(IDfSession session, String attrName,
			String valueObjectName, String dicoName, boolean isRepeatingAttrName) throws DfException {
		if (isRepeatingAttrName) {
			return getCreateValueConfigDependencies(session, "any " + attrName, valueObjectName, dicoName);
		}
		return getCreateValueConfigDependencies(session, attrName, valueObjectName, dicoName);
	}

	public static List<String> getCreateValueConfigDependencies(IDfSession session, String attrName,
			String valueObjectName) throws DfException {
		List<String> result = new ArrayList<String>();
		// Returns an empty list when the value-row type is not installed. A config is listed once
		// for each matching row, so a name can repeat. Each row's parent_id is loaded, and only
		// parents that are create configs are kept.
		if (DfTypeUtil.isInstalled(session, "d2_create_value_config")) {
			D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
			String dql = dqlManager.getCreateValueConfigByAttrName(attrName, valueObjectName);
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.READ_QUERY);
				while (col.next()) {
					IDfId parentId = col.getId(DfDocbaseConstants.PARENT_ID);
					IDfPersistentObject perObject = session.getObject(parentId);
					if (perObject instanceof ID2CreateConfig) {
						ID2CreateConfig createConfig = (ID2CreateConfig) perObject;
						String objectName = createConfig.getObjectName();
						result.add(objectName);
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		}
		return result;
	}

	public static List<String> getCreateValueConfigDependencies(IDfSession session, String attrName,
			String valueObjectName, String dicoName) throws DfException {
		List<String> result = new ArrayList<String>();
		if (DfTypeUtil.isInstalled(session, "d2_create_value_config")) {
			D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
			String dql = "";
			// An empty or null dictionary name runs the same query as the three-argument overload;
			// otherwise the query is narrowed to that dictionary.
			if (dicoName == null || dicoName.length() == 0) {
				dql = dqlManager.getCreateValueConfigByAttrName(attrName, valueObjectName);
			} else {
				dql = dqlManager.getCreateValueConfigByAttrNameAndDico(attrName, valueObjectName, dicoName);
			}
			LOG.info("Check dependencies by dql : {}", dql);
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.READ_QUERY);
				while (col.next()) {
					IDfId parentId = col.getId(DfDocbaseConstants.PARENT_ID);
					IDfPersistentObject perObject = session.getObject(parentId);
					if (perObject instanceof ID2CreateConfig) {
						ID2CreateConfig createConfig = (ID2CreateConfig) perObject;
						String objectName = createConfig.getObjectName();
						result.add(objectName);
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		}
		return result;
	}

	public static List<String> getCreateConfigDependencies(IDfSession session, String attrName, String valueObjectName)
			throws DfException {
		List<String> result = new ArrayList<String>();
		// Matches on the configs themselves rather than on their value rows, and returns
		// object_name straight from the query without loading objects.
		if (DfTypeUtil.isInstalled(session, "d2_create_config")) {
			D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
			String dql = dqlManager.getCreateConfigByAttrName(attrName, valueObjectName);
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.READ_QUERY);
				while (col.next()) {
					String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
					result.add(objectName);
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		}
		return result;
	}

	@Override
	public boolean isSkipEditContent() throws DfException {
		return this.hasAttr("skip_edit_content") ? this.getBoolean("skip_edit_content") : false;
	}

	@Override
	public void setSkipEditContent(boolean state) throws DfException {
		if (this.hasAttr("skip_edit_content")) {
			this.setBoolean("skip_edit_content", state);
		}
	}

	@Override
	public boolean isInheritanceHidden() throws DfException {
		return this.hasAttr("inheritance_hidden") ? this.getBoolean("inheritance_hidden") : false;
	}

	@Override
	public void setInheritanceHidden(boolean state) throws DfException {
		if (this.hasAttr("inheritance_hidden")) {
			this.setBoolean("inheritance_hidden", state);
		}
	}

	@Override
	public boolean isInheritanceProperties() throws DfException {
		return this.hasAttr("inheritance_properties") ? this.getBoolean("inheritance_properties") : false;
	}

	@Override
	public void setInheritanceProperties(boolean state) throws DfException {
		if (this.hasAttr("inheritance_properties")) {
			this.setBoolean("inheritance_properties", state);
		}
	}

	@Override
	public boolean isInheritanceContent() throws DfException {
		return this.hasAttr("inheritance_content") ? this.getBoolean("inheritance_content") : false;
	}

	@Override
	public void setInheritanceContent(boolean state) throws DfException {
		if (this.hasAttr("inheritance_content")) {
			this.setBoolean("inheritance_content", state);
		}
	}

	@Override
	public boolean isInheritanceVd() throws DfException {
		return this.hasAttr("inheritance_vd") ? this.getBoolean("inheritance_vd") : false;
	}

	@Override
	public void setInheritanceVd(boolean state) throws DfException {
		if (this.hasAttr("inheritance_vd")) {
			this.setBoolean("inheritance_vd", state);
		}
	}

	@Override
	public boolean isBlockInheritanceModification() throws DfException {
		return this.hasAttr("block_inheritance_mod") ? this.getBoolean("block_inheritance_mod") : false;
	}

	@Override
	public void setBlockInheritanceModification(boolean state) throws DfException {
		if (this.hasAttr("block_inheritance_mod")) {
			this.setBoolean("block_inheritance_mod", state);
		}
	}

	public static IDfSysObject importNewDocument(IDfSession session, ID2CreateConfig createConfig, List params,
			Map attributes, Map propertiesXmlValues, File file, String formatName, boolean isNamingCreateEnable,
			boolean isUniquenessCheckEnable) throws DfException {
		// Starts a transaction only when none is active. It commits when a document comes back,
		// and aborts when the result is null or a DfException is thrown. The create methods commit
		// and restart transactions themselves, so these final checks often find no transaction
		// active.
		IDfSessionManager sessionManager = session.getSessionManager();
		try {
			if (sessionManager != null && !sessionManager.isTransactionActive()) {
				// Begin transaction
				sessionManager.beginTransaction();
			}

			IDfSysObject result = null;
			if (createConfig != null) {
				result = D2CreateConfig.createNewDocumentWithCreateConfig(session, createConfig, params, attributes,
						propertiesXmlValues, file, formatName, isNamingCreateEnable, isUniquenessCheckEnable);
			} else {
				result = D2CreateConfig.createNewDocument(session, attributes, propertiesXmlValues, file, formatName,
						isNamingCreateEnable, isUniquenessCheckEnable);
			}

			if (result != null) {
				if (sessionManager != null && sessionManager.isTransactionActive()) {
					// Commit work
					sessionManager.commitTransaction();
				}
			} else {
				if (sessionManager != null && sessionManager.isTransactionActive()) {
					// Abort transaction
					sessionManager.abortTransaction();
				}
			}
			return result;
		} catch (DfException e) {
			if (sessionManager != null && sessionManager.isTransactionActive()) {
				// Abort transaction
				sessionManager.abortTransaction();
			}
			throw e;
		}
	}

	private static IDfSysObject createNewDocumentWithCreateConfig(IDfSession session, ID2CreateConfig createConfig,
			List params, Map attributes, Map propertiesXmlValues, File file, String formatName,
			boolean isNamingCreateEnable, boolean isUniquenessCheckEnable) throws DfException {

		// Each failure here is reported as a D2ImportXmlException whose attribute map carries the
		// message under "error".
		if (createConfig == null) {
			Map attr = new HashMap<>();
			attr.put("error", "Create Matrix Configuration not found");
			throw new D2ImportXmlException(session, attr);
		}

		// params must hold exactly one value per header. Each value is copied into attributes
		// under that header's attr_name when the name is not empty. For example, headers
		// (doc_type, "") with params [Invoice, EU] put doc_type=Invoice, and EU is used only to
		// choose the row.
		if (params == null || params.size() != createConfig.getDictionaryCount()) {
			Map attr = new HashMap<>();
			attr.put("error", "List of parameters is wrong, Create Matrix Configuration needs "
					+ createConfig.getDictionaryCount() + " arguments");
			throw new D2ImportXmlException(session, attr);
		}

		if (attributes == null) {
			// A caller-supplied map is changed in place. Only a null map is replaced by a new one.
			attributes = new HashMap();
		}

		for (int i = 0; i < params.size(); i++) {
			if (createConfig.getAttrName(i) != null && createConfig.getAttrName(i).length() > 0) {
				attributes.put(createConfig.getAttrName(i), params.get(i));
			}
		}
		ID2CreateValueConfig createConfigValue = createConfig.getCreateValueConfig(params);
		if (createConfigValue == null) {
			Map attr = new HashMap<>();
			attr.put("error", "No Create Matrix Configuration Value matchs the parameter lists");
			throw new D2ImportXmlException(session, attr);
		}

		// Any active transaction is committed before the new object is created, and a fresh one is
		// started only afterwards, so newObject runs outside a transaction.
		IDfSessionManager sessionManager = session.getSessionManager();
		if (sessionManager != null && sessionManager.isTransactionActive()) {
			sessionManager.commitTransaction();
		}

		IDfSysObject sysObject = (IDfSysObject) session.newObject(createConfigValue.getD2TypeName());

		if (sessionManager != null && !sessionManager.isTransactionActive()) {
			sessionManager.beginTransaction();
		}

		String versionLabels = createConfigValue.getStartVersion();
		if (!StringUtil.isNullOrEmpty(versionLabels)) {

			// start_version is split on commas, and each label is marked. For example,
			// "1.0,CURRENT" marks "1.0" and "CURRENT".
			List<String> listVersionLabels = StringUtil.split(versionLabels, ",");
			int versionLabelsSize = listVersionLabels.size();
			for (int i = 0; i < versionLabelsSize; i++) {
				String versionLabel = listVersionLabels.get(i);
				sysObject.mark(versionLabel);
			}
		}

		// Must save to lock the object
		sysObject.saveLock();

		IDfType type = sysObject.getType();

		// Set default values
		String defaultValueConfigName = createConfigValue.getDefaultValue();
		// Defaults apply only to attributes the new type defines. They are written into attributes
		// after the header values, so a default overwrites a header value stored under the same
		// attribute name.
		if (defaultValueConfigName != null && defaultValueConfigName.length() != 0) {
			ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig.getInstanceByName(session,
					defaultValueConfigName);
			Map values = defaultValueConfig.getDefaultValues();
			Iterator iterator = values.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry e = (Map.Entry) iterator.next();
				String attrName = (String) e.getKey();
				String attrValue = (String) e.getValue();
				if (type.findTypeAttrIndex(attrName) != -1) {
					String tmpValue;
					List tmpValues = D2DefaultValueConfig.evalDefaultValue(session, null, type, attrName, attrValue);
					if (tmpValues != null) {
						// Repeating attributes that are not time-typed keep the whole evaluated
						// list. Every other case, including repeating time attributes, keeps only
						// the first value, and time values are parsed with the session locale and
						// time zone.
						if (DfTypeUtil.isTypeAttrRepeating(type, attrName)
								&& type.getTypeAttrDataType(attrName) != IDfType.DF_TIME) {
							attributes.put(attrName, tmpValues);
						} else {
							if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME) {
								tmpValue = (String) tmpValues.get(0);
								tmpValues.set(0, DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
										DfSessionUtil.getTimeZoneId(session)));
							}
							attributes.put(attrName, tmpValues.get(0));
						}
					}
				}
			}
		}

		sysObject = D2CreateConfig.commonCreateNewDocument(session, attributes, propertiesXmlValues, file, formatName,
				sysObject, type, isUniquenessCheckEnable);
		if (sysObject == null) {
			return null;
		}

		// Before setting start state, validate the document
		if (D2OptionsCache.getCachedValues(session).isDfcValidator()) {
			// validateAll runs only when the DFC-validator option is on. A failure throws
			// DfException, which makes importNewDocument abort the transaction.
			IDfValidator validator = sysObject.getValidator();
			validator.validateAll(null, true);
		}

		// Must save to lock the object
		sysObject.saveLock();

		// Apply naming config
		D2NamingConfig.apply(null, sysObject, isNamingCreateEnable);

		// Must save to lock the object
		sysObject.saveLock();

		// Set the start State of Lifecycle.
		String lifecycle = createConfigValue.getLifecycle();
		// The lifecycle name is first looked up as a repository policy. If found, any open
		// transaction is committed before the policy is attached. Otherwise the name is treated as
		// a lifecycle config, and its start state is written into its state attribute.
		if (lifecycle != null && lifecycle.length() != 0) {
			IDfSysObject policy = DfPolicyEx.getInstanceByName(session, lifecycle);
			if (policy != null) {

				if (sessionManager != null && sessionManager.isTransactionActive()) {
					sessionManager.commitTransaction();
				}

				// Using input Lifecycle configuration
				sysObject.attachPolicy(policy.getObjectId(), null, null);
			} else {
				ID2LifecycleConfig d2Lifecycle = D2LifecycleConfig.getInstanceByName(session, lifecycle);
				if (d2Lifecycle.getStartStateName() != null) {
					sysObject.setString(d2Lifecycle.getStateAttribute(), d2Lifecycle.getStartStateName());
					sysObject.saveLock();
				}
			}
		}

		// Commits the work done since the last restart, so importNewDocument usually finds no
		// transaction left to commit.
		if (sessionManager != null && sessionManager.isTransactionActive()) {
			sessionManager.commitTransaction();
		}

		return sysObject;
	}

	@Override
	public ID2CreateValueConfig getCreateValueConfig(List params) throws DfException {
		// Returns the first row, in getValues order, whose dictionary values equal params one by
		// one. A row holding fewer values than params is compared only on the values it has. For
		// example, params [A,B] against rows [[A,C],[A,B]] returns the second row. Returns null
		// when no row matches.
		ArrayList<ID2CreateValueConfig> lValues = new ArrayList<>(this.getValues());

		for (int i = 0; i < lValues.size(); i++) {
			boolean bValid = true;
			ID2CreateValueConfig createConfigValue = lValues.get(i);
			String sChoiceValue = null;
			String sParam = null;
			for (int j = 0; j < params.size() && bValid; j++) {
				List<String> dicoValues = createConfigValue.getDictionaryValues();
				if (dicoValues.size() <= j) {
					break;
				} else {
					sChoiceValue = dicoValues.get(j);
					sParam = (String) params.get(j);
				}
				// The identity test lets null match null; otherwise String.equals compares the
				// text case-sensitively.
				bValid = sParam == sChoiceValue || (sParam != null && sParam.equals(sChoiceValue));
			}
			if (bValid) {
				return createConfigValue;
			}
		}
		return null;
	}

	private static IDfSysObject commonCreateNewDocument(IDfSession session, Map attributes, Map propertiesXmlValues,
			File file, String formatName, IDfSysObject sysObject, IDfType type, boolean isUniquenessCheckEnable)
			throws DfException {

		// Entries from propertiesXmlValues are evaluated and written into attributes, overwriting
		// header and default values of the same name. A value is split on "¬" into several values.
		if (propertiesXmlValues != null) {
			Iterator iterator = propertiesXmlValues.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry e = (Map.Entry) iterator.next();
				String attrName = (String) e.getKey();
				String attrValue = (String) e.getValue();
				if (type.findTypeAttrIndex(attrName) != -1)
				{
					String tmpValue;
					List tmpValues = D2DefaultValueConfig.evalDefaultValue(session, null, type, attrName, attrValue,
							"¬");
					if (tmpValues != null) {
						if (DfTypeUtil.isTypeAttrRepeating(type, attrName)) {

							if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME) {
								for (int i = 0; i < tmpValues.size(); i++) {
									tmpValue = (String) tmpValues.get(i);
									// An optional "<attr>.format" entry gives a date pattern for
									// that attribute; without a valid one, the session locale and
									// time zone are used. That helper entry is itself skipped by
									// the loop, because the type has no attribute of that name.
									String formatValue = (String) propertiesXmlValues
											.get(attrName + "." + "format");
									if (formatValue != null && DfUtilEx.isValidDateFormat(formatValue)) {
										tmpValues.set(i, new DfTime(tmpValue, formatValue));
									} else {
										tmpValues.set(i, DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
												DfSessionUtil.getTimeZoneId(session)));
									}
								}
							}
							attributes.put(attrName, tmpValues);
						} else {
							if (type.getTypeAttrDataType(attrName) == IDfType.DF_TIME) {
								tmpValue = (String) tmpValues.get(0);
								String formatValue = (String) propertiesXmlValues
										.get(attrName + "." + "format");
								if (formatValue != null && DfUtilEx.isValidDateFormat(formatValue)) {
									tmpValues.set(0, new DfTime(tmpValue, formatValue));
								} else {
									tmpValues.set(0, DfUtilEx.getDfTime(tmpValue, DfSessionUtil.getLocale(session),
											DfSessionUtil.getTimeZoneId(session)));
								}
							}
							attributes.put(attrName, tmpValues.get(0));
						}
					}
				}
			}
		}
		// Validate file and format
		String contentType = null;
		// The content type is taken from a_content_type in attributes; failing that, formatName
		// must name a known format. A file with neither is rejected. Without a file, no content is
		// set.
		if (file != null) {
			contentType = (String) attributes.get("a_content_type");
		}
		if (contentType == null) {
			if (file != null) {
				// Check the format name
				IDfFormat format = null;
				if (formatName != null) {
					format = session.getFormat(formatName);
				}
				if (format == null) {
					Map attr = new HashMap<>();
					attr.put("error", "Document content type or format is undetermined");
					throw new D2ImportXmlException(session, attr);
				}

				contentType = formatName;
			}
		}

		if (contentType != null && file != null) {
			sysObject.setContentType(contentType);
			sysObject.setFile(file.toString());
		}

		// The keys are copied to a list first, so the map is not iterated directly while values
		// are applied.
		List listAttrName = new ArrayList<>(attributes.keySet());

		for (int i = 0; i < listAttrName.size(); i++) {
			String attrName = (String) listAttrName.get(i);
			if (sysObject.hasAttr(attrName)) {
				// On an immutable object, only attributes whose type description sets
				// ignore_immutable are written; all others are skipped.
				if (sysObject.isImmutable()) {
					IDfTypedObject attrDesc = session.getTypeDescription(sysObject.getTypeName(), attrName, null, null);
					if (!attrDesc.getBoolean("ignore_immutable")) {
						continue;
					}
				}

				// Attributes starting with r_ or i_ are never set directly. Only r_frozen_flag and
				// r_immutable_flag have an effect, through freeze and unfreeze.
				if (!attrName.startsWith("r_") && !attrName.startsWith("i_")) {
					if (DfTypeUtil.isAttrRepeating(sysObject, attrName)) {
						// A repeating attribute is cleared and then refilled. The value may be a
						// List, a String split on "¬" (for example "a¬b" gives two values), or a
						// single IDfTime. A value of any other kind leaves the attribute empty.
						sysObject.removeAll(attrName);
						Object values = attributes.get(attrName);
						List listValues = new ArrayList<>();

						if (values instanceof List) {
							listValues = (List) values;
						} else if (values instanceof String) {
							listValues = StringUtil.split((String) values, "¬");
						} else if (values instanceof IDfTime) {
							listValues.add(values);
						}

						int listValuesSize = listValues.size();

						int dataType = sysObject.getAttrDataType(attrName);

						for (int v = 0; v < listValuesSize; v++) {
							Object value = listValues.get(v);
							// Booleans accept a Boolean or a String, where Boolean.valueOf treats
							// any text except "true" (in any case) as false. Times accept a
							// String, parsed with the session locale and time zone, or an IDfTime.
							// Other types take only Strings, wrapped in DfValue, and skip any
							// other value.
							switch (dataType) {
							case IDfType.DF_BOOLEAN:
								if (value instanceof Boolean) {
									sysObject.appendBoolean(attrName, (Boolean) value);
								} else if (value instanceof String) {
									sysObject.appendBoolean(attrName, Boolean.valueOf((String) value));
								}
								break;
							case IDfType.DF_TIME:
								if (value instanceof String) {
									sysObject.appendTime(attrName, DfUtilEx.getDfTime((String) value,
											DfSessionUtil.getLocale(session), DfSessionUtil.getTimeZoneId(session)));
								} else if (value instanceof IDfTime) {
									sysObject.appendTime(attrName, (IDfTime) value);
								}
								break;
							default:
								if (value instanceof String) {
									IDfValue dfvalue = new DfValue((String) value);
									sysObject.appendValue(attrName, dfvalue);
								}
							}
						}
					} else {
						Object value = attributes.get(attrName);
						// Skip the attribute owner name when it is with the same
						// value
						if (attrName.equals("owner_name")) {
							String strValue = (String) value;
							if (strValue.length() != 0 && !sysObject.getOwnerName().equals(strValue)) {
								sysObject.setOwnerName(strValue);
							}
						} else {
							switch (sysObject.getAttrDataType(attrName)) {
							case IDfType.DF_BOOLEAN:
								if (value instanceof Boolean) {
									sysObject.setBoolean(attrName, (Boolean) value);
								} else if (value instanceof String) {
									sysObject.setBoolean(attrName, Boolean.valueOf((String) value));
								}
								break;
							case IDfType.DF_TIME:
								if (value instanceof String) {
									sysObject.setTime(attrName, DfUtilEx.getDfTime((String) value,
											DfSessionUtil.getLocale(session), DfSessionUtil.getTimeZoneId(session)));
								} else if (value instanceof IDfTime) {
									sysObject.setTime(attrName, (IDfTime) value);
								}
								break;
							default:
								if (value instanceof String) {
									IDfValue dfvalue = new DfValue((String) value);
									sysObject.setValue(attrName, dfvalue);
								}
							}
						}
					}
				} else {
					Object value = attributes.get(attrName);
					// Freezes or unfreezes only when the requested state differs from the current
					// one. A value that is neither Boolean nor String counts as false.
					if (attrName.equals("r_frozen_flag")) {
						// If the object attribute is set to true freeze the
						// object
						boolean state = false;
						if (value instanceof Boolean) {
							state = ((Boolean) value).booleanValue();
						} else if (value instanceof String) {
							state = Boolean.valueOf((String) value);
						}

						if (state == true && !sysObject.isFrozen()) {
							sysObject.freeze(false);
						} else if (state == false && sysObject.isFrozen()) {
							sysObject.unfreeze(false);
						}
					} else if (attrName.equals("r_immutable_flag")) {
						// If the object attribute is set to true freeze the
						// object
						boolean state = false;
						if (value instanceof Boolean) {
							state = ((Boolean) value).booleanValue();
						} else if (value instanceof String) {
							state = Boolean.valueOf((String) value);
						}

						// The immutable flag is handled with the same freeze and unfreeze calls,
						// but the check uses isImmutable.
						if (state == true && !sysObject.isImmutable()) {
							sysObject.freeze(false);
						} else if (state == false && sysObject.isImmutable()) {
							sysObject.unfreeze(false);
						}
					}
				}
			}
		}

		// Uniqueness configuration
		if (isUniquenessCheckEnable) {
			// The uniqueness check is optional. The audit step that follows always runs, with
			// event "d2_import".
			D2UniquenessConfig.apply(sysObject);
		}

		// Audit Create configuration
		D2AuditConfig.apply(sysObject, "d2_import", null, null, null, null, null);

		return sysObject;
	}

	private static IDfSysObject createNewDocument(IDfSession session, Map attributes, Map propertiesXmlValues,
			File file, String formatName, boolean create, boolean isUniquenessCheckEnable) throws DfException {
		// A null return here makes importNewDocument abort its transaction. The same happens below
		// when propertiesXmlValues has no r_object_type.
		if (propertiesXmlValues == null) {
			return null;
		}

		if (attributes == null) {
			attributes = new HashMap<>();
		}

		IDfSessionManager sessionManager = session.getSessionManager();
		if (sessionManager != null && sessionManager.isTransactionActive()) {
			sessionManager.commitTransaction();
		}

		// Get the object type
		String typeName = (String) propertiesXmlValues.get(DfDocbaseConstants.R_OBJECT_TYPE);
		if (typeName == null) {
			return null;
		}

		IDfSysObject sysObject = (IDfSysObject) session.newObject(typeName);

		if (sessionManager != null && !sessionManager.isTransactionActive()) {
			sessionManager.beginTransaction();
		}

		String versionLabels = (String) propertiesXmlValues.get(DfDocbaseConstants.R_VERSION_LABEL);
		if (!StringUtil.isNullOrEmpty(versionLabels)) {
			// Unlike the matrix path, which splits start_version on commas, version labels here
			// are split on "¬".
			List<String> listVersionLabels = StringUtil.split(versionLabels, "¬");
			for (int i = 0; i < listVersionLabels.size(); i++) {
				String versionLabel = listVersionLabels.get(i);
				sysObject.mark(versionLabel);
			}
		}
		// Must save to lock the object
		sysObject.saveLock();

		IDfType type = sysObject.getType();

		sysObject = D2CreateConfig.commonCreateNewDocument(session, attributes, propertiesXmlValues, file, formatName,
				sysObject, type, isUniquenessCheckEnable);

		if (sysObject == null) {
			return null;
		}

		// Before setting start state, validate the document
		if (D2OptionsCache.getCachedValues(session).isDfcValidator()) {
			IDfValidator validator = sysObject.getValidator();
			validator.validateAll(null, true);
		}

		// Must save to lock the object
		sysObject.saveLock();

		// Apply naming config
		D2NamingConfig.apply(null, sysObject, create);

		// Must save to lock the object
		sysObject.saveLock();

		// Set status if exists in xml configuration
		String status = (String) propertiesXmlValues.get("a_status");
		// The status is applied last, after naming, and saved with its own saveLock.
		if (status != null) {
			sysObject.setStatus(status);
			sysObject.saveLock();
		}

		if (sessionManager != null && sessionManager.isTransactionActive()) {
			sessionManager.commitTransaction();
		}

		return sysObject;
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	@Override
	public final List<String> getConfigProperties() throws DfException {
		// Returns an empty list when the type lacks config_properties.
		List<String> result = new ArrayList<String>();
		if (this.hasAttr("config_properties")) {
			int count = this.getValueCount("config_properties");
			for (int i = 0; i < count; i++) {
				result.add(this.getRepeatingString("config_properties", i));
			}
		}
		return result;
	}

	@Override
	public final void setConfigProperties(List<String> configProperties) throws DfException {
		// Replaces the listed properties. Nothing changes when the type lacks the attribute.
		if (this.hasAttr("config_properties")) {
			this.removeAll("config_properties");
			for (int i = 0; i < configProperties.size(); i++) {
				this.appendString("config_properties", configProperties.get(i));
			}
		}
	}

	public void setLocked(boolean locked) throws DfException {
		// lock_config is guarded like the other flags: it reads false and cannot be written when
		// the type lacks it.
		if (this.hasAttr("lock_config")) {
			this.setBoolean("lock_config", locked);
		}
	}

	public boolean isLocked() throws DfException {
		return this.hasAttr("lock_config") ? this.getBoolean("lock_config") : false;
	}

	@Override
	public List<String> getParentsConfig() throws DfException {
		List<String> result = new ArrayList<String>();
		if (this.hasAttr("parents_config")) {
			int count = this.getValueCount("parents_config");
			for (int i = 0; i < count; i++) {
				result.add(this.getRepeatingString("parents_config", i));
			}
		}
		return result;
	}

	// Replaces all stored values with the list's values.
	@Override
	public void setParentsConfig(List<String> parents) throws DfException {
		if (this.hasAttr("parents_config")) {
			this.removeAll("parents_config");
		}
		// parents must not be null. Values are written by index from 0, so the list order becomes
		// the stored order.
		for (int i = 0; i < parents.size(); i++) {
			this.setRepeatingString("parents_config", i, parents.get(i));
		}
	}

	@Override
	public String getParentConfig() throws DfException {
		// Returns the last stored entry, or "" when there is none. For example, [A,B] gives "B".
		if (this.hasAttr("parents_config")) {
			int count = this.getValueCount("parents_config");
			if (count > 0) {
				return this.getRepeatingString("parents_config", count - 1);
			}
		}
		return "";
	}

	@Override
	public void addParent(String parentName) throws DfException {
		if (this.hasAttr("parents_config")) {
			// Writes at index getValueCount, which appends after the existing entries.
			this.setRepeatingString("parents_config", this.getValueCount("parents_config"), parentName);
		}
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		// Object properties
		this.setObjectName(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME));
		this.setTitle(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.TITLE));
		this.setLocked(xmlImport.getFirstValueForXmlImportBoolean("lock_config", false));
		String strParentsConfig = xmlImport.getFirstValueForXmlImport("parents_config");
		if (StringUtil.isNullOrEmpty(strParentsConfig)) {
			strParentsConfig = null;
		}
		List<String> parentsConfig = StringUtil.split(strParentsConfig, "¬");
		this.setParentsConfig(parentsConfig);
		String applications = xmlImport.getFirstValueForXmlImport("application_names");
		List<String> applicationList = StringUtil.split(applications, "¬");
		this.setApplicationNames(applicationList);
		this.setConditionGroupName(xmlImport.getFirstValueForXmlImport("condition_group_name"));

		// Creation and import modes
		boolean atLeastOneModeIsChecked = false;
		boolean isForImport = xmlImport.getFirstValueForXmlImportBoolean("is_for_import", false);
		this.setIsForCreation(xmlImport.getFirstValueForXmlImportBoolean("is_for_creation", false));
		atLeastOneModeIsChecked = xmlImport.getFirstValueForXmlImportBoolean("is_for_creation", false);
		this.setIsForImport(isForImport);
		// For the case is_for_import is true and is_for_creation is false
		atLeastOneModeIsChecked = atLeastOneModeIsChecked || isForImport;
		this.setForLinkedDocument(xmlImport.getFirstValueForXmlImportBoolean("for_linked_document", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked
				|| xmlImport.getFirstValueForXmlImportBoolean("for_linked_document", false);
		this.setForPasteSingle(xmlImport.getFirstValueForXmlImportBoolean("for_paste_single", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked
				|| xmlImport.getFirstValueForXmlImportBoolean("for_paste_single", false);
		this.setForPasteMulti(xmlImport.getFirstValueForXmlImportBoolean("for_paste_multi", false));
		atLeastOneModeIsChecked = atLeastOneModeIsChecked
				|| xmlImport.getFirstValueForXmlImportBoolean("for_paste_multi", false);
		this.setIsForImportMobile(xmlImport.getFirstValueForXmlImportBoolean("is_for_import_mobile", false));

		// Config properties
		String configProperties = xmlImport.getFirstValueForXmlImport("config_properties");
		List<String> configPropertiesList = StringUtil.split(configProperties, "¬");
		this.setConfigProperties(configPropertiesList);

		// Other properties
		this.setSkipEditContent(xmlImport.getFirstValueForXmlImportBoolean("skip_edit_content", false));
		this.setInheritanceHidden(xmlImport.getFirstValueForXmlImportBoolean("inheritance_hidden", false));
		this.setInheritanceProperties(xmlImport.getFirstValueForXmlImportBoolean("inheritance_properties", false));
		this.setInheritanceContent(xmlImport.getFirstValueForXmlImportBoolean("inheritance_content", false));
		this.setInheritanceVd(xmlImport.getFirstValueForXmlImportBoolean("inheritance_vd", false));
		this.setBlockInheritanceModification(xmlImport.getFirstValueForXmlImportBoolean("block_inheritance_mod", false));

		// Label values
		IDfTypedObject docbaseConfig = this.getSession().getDocbaseConfig();
		docbaseConfig.getValueCount("dd_locales");
		List<String> aLocale = new ArrayList<String>();
		List<String> aLabels = new ArrayList<String>();
		// Unlike importXml, locales come from the XML, not from dd_locales. Locale and value child
		// nodes are paired by position.
		List<XmlNode> localesArray = xmlImport.getChildXmlNodesByAttributeDescent("attribute", "name",
				"label_locale");
		List<XmlNode> valuesArray = xmlImport.getChildXmlNodesByAttributeDescent("attribute", "name",
				"label_value");
		if (localesArray.size() > 0 && valuesArray.size() > 0) {
			XmlNode locales = localesArray.get(0);
			XmlNode values = valuesArray.get(0);
			
			for (int i = 0; i < locales.getChildNodeCount(); i++) {
				XmlNode locale = locales.getChildNode(i);
				String localeName = locale.getStringAttribute("value");
				String localeValue = "";
				// A locale with no value at the same position gets "". For example, three locales
				// and two values give the third locale an empty label.
				if (values.getChildNodeCount() > i) {
					XmlNode value = values.getChildNode(i);
					localeValue = value.getStringAttribute("value");
				}
				aLocale.add(localeName);
				aLabels.add(localeValue);
			}
		}
		this.setLabelValues(aLocale, aLabels);

		XmlNode contentNode = xmlImport.getFirstXmlNode("content");
		List<String> newValueConfigs = new ArrayList<String>();
		// Without a content node, the existing headers and rows are left untouched. Only when it
		// is present are rows matched, added and cleaned up as in importXml.
		if (contentNode != null && contentNode.hasChildNodes()) {
			XmlNode createConfigContent = contentNode.getChildNode(0);
			int dictionaryNamesLength = createConfigContent.getChildNodesByName("header").size();

			String parentId = this.getString(DfDocbaseConstants.R_OBJECT_ID);
			Map<String, String> valueConfigs = getCreateConfigValue(parentId, dictionaryNamesLength);
			if (valueConfigs.keySet().size() == 0) {
				this.reset();
			} else {
				resetDictionary();
			}

			for (int i = 0; i < createConfigContent.getChildNodeCount(); i++) {
				XmlNode xmlChild = createConfigContent.getChildNode(i);
				if (xmlChild.getName().equals("header")) {
					this.addDictionary(xmlChild.getStringAttribute("dictionary_name"),
							xmlChild.getStringAttribute("attr_name"));
				} else {
					List<String> cellValues = StringUtil.split(xmlChild.getStringAttribute("dictionary_value"), "¬");
					List<String> valueList = new ArrayList<String>();
					int nbCells = cellValues.size();
					for (int j = 0; j < dictionaryNamesLength; j++) {
						if (j < nbCells) {
							valueList.add(cellValues.get(j));
						} else {
							valueList.add("");
						}
					}

					String typeName = xmlChild.getStringAttribute("type_name");
					String o2Config = xmlChild.getStringAttribute("o2_config", "");
					String propertyConfig = xmlChild.getStringAttribute("property_config");
					String startVersion = xmlChild.getStringAttribute("start_version");
					String attrInherit = xmlChild.getStringAttribute("attr_inheritance");
					String lifeCycle = xmlChild.getStringAttribute("lifecycle");
					String defaultValue = xmlChild.getStringAttribute("default_value");
					String workflow = xmlChild.getStringAttribute("workflow");
					boolean blockInheritanceModification = xmlChild.getBooleanAttribute("block_inheritance_mod",
							false);

					String dictionaryValue = valueList.stream().map(Object::toString)
							.collect(Collectors.joining("|"));
					String createConfigValueId = valueConfigs.entrySet().stream()
							.filter(p -> p.getKey().equalsIgnoreCase(dictionaryValue)).map(Map.Entry::getValue)
							.collect(Collectors.joining());
					if (!createConfigValueId.trim().isEmpty()) {
						newValueConfigs.add(createConfigValueId);
					}
					try {
						this.addValues(typeName, o2Config, propertyConfig, startVersion, attrInherit, lifeCycle,
								defaultValue, workflow, blockInheritanceModification, valueList,
								createConfigValueId.trim().isEmpty() ? "newRecord" : createConfigValueId);
					} catch (IllegalArgumentException e) {
						StringBuffer errorBuffer = new StringBuffer();
						errorBuffer.append("\n");
						errorBuffer.append("Error importing Creation Matrix '");
						errorBuffer.append(this.getObjectName());
						errorBuffer.append("' : ");
						errorBuffer.append(e.getMessage());
						errorBuffer.append(" is not a valid parameter.");
						Map<String, Object> attributes = new HashMap<>();
						attributes.put("error", errorBuffer.toString());
						throw new D2ImportXmlException(this.getSession(), attributes);

					}

				}
			}

			List<String> deletetionList = valueConfigs.values().stream().filter(s -> !newValueConfigs.contains(s))
					.collect(Collectors.toList());
			for (String deletionId : deletetionList) {
				removeChild(deletionId);
			}
		}
	}

	// Each result row loads its config by object_name. The flags from the row and the row's id are
	// copied onto that loaded object in memory only; nothing here saves it.
	public static Set<ID2CreateConfig> getAllValuesFromServer(IDfSession session) throws DfException {
		Set<ID2CreateConfig> result = new HashSet<ID2CreateConfig>();
		String dql = new StringBuilder("select p.r_object_id as parent_id, p.object_name as object_name, ")
				.append(" p.is_for_creation as is_for_creation, p.is_for_import as is_for_import , ")
				.append(
						" p.for_linked_document as for_linked_document, p.for_paste_single as for_paste_single ")
				.append("  from d2_create_config p ").append("  enable(row_based)").toString();
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.READ_QUERY);
			List<String> listValues = null;
			String curId = null;
			IDfId profileId = null;
			String objectName = null;
			boolean forCreate = false;
			boolean forImport = false;
			boolean forLinked = false;
			boolean forSingle = false;
			while (col.next()) {
				String curProfileId = col.getString("parent_id");
				objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
				forCreate = col.getBoolean("is_for_creation");
				forImport = col.getBoolean("is_for_import");
				forLinked = col.getBoolean("for_linked_document");
				forSingle = col.getBoolean("for_paste_single");
				if (profileId == null || !profileId.equals(curProfileId)) {
					ID2CreateConfig createConfig = D2CreateConfig.getInstanceByName(session, objectName);
					createConfig.setObjectRefId(curProfileId);
					createConfig.setIsForCreation(forCreate);
					createConfig.setIsForImport(forImport);
					createConfig.setForLinkedDocument(forLinked);
					createConfig.setForPasteSingle(forSingle);
					result.add(createConfig);
				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		LOG.debug("returning result size=" + result.size());
		return result;
	}

	@Override
	public void setValues(Set<ID2CreateValueConfig> values) throws DfException {
	}

	@Override
	public boolean validateChange(String newArtifactsHeader) throws DfException {
		// Builds the stored header signature in the form "dictionary¬attr", with headers joined by
		// "¦", and compares it without regard to case. For example, headers (Country, country) and
		// (Type, "") give "Country¬country¦Type¬". With no headers the signature is "".
		int count = this.getDictionaryCount();
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < count; idx++) {
			if (idx == 0) {
				sb.append(this.getDictionaryName(idx)).append("¬").append(this.getAttrName(idx));
			} else {
				sb.append("¦").append(this.getDictionaryName(idx)).append("¬").append(this.getAttrName(idx));
			}
		}
		return newArtifactsHeader.equalsIgnoreCase(sb.toString());
	}

	@Override
	public void removeChild(String objectId) throws DfException {

		// Destroys the row with this id and its orphan relations, then drops its shared cache
		// entry. The in-memory row copy in m_cacheValues is left as it is.
		IDfPersistentObject row = this.getSession().getObject(new DfId(objectId));
		row.destroy();
		DfObjectUtil.destroyOrphanRelations(row);
		D2CreateConfigCache.resetCreateValueConfig(this.getSession(), new DfId(objectId));
	}

	// Maps each existing row linked by D2_CREATE to its id. The key joins the row's first
	// dictionarySize values with "|"; for example, values [A,B] with size 2 give "A|B". When two
	// rows share a key, the row read later overwrites the earlier one.
	private Map<String, String> getCreateConfigValue(String parentId, int dictionarySize) throws DfException {
		Map<String, String> result = new HashMap<>();
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		// parentId is placed directly into the DQL text. For an unsaved config no relation
		// matches, so the map is empty and the import methods take the reset path.
		String dql = new StringBuilder("select o.r_object_id as r_object_id from d2_create_value_config o, dm_relation r ")
				.append("where r.parent_id = '").append(parentId).append("' and r.child_id = o.r_object_id ")
				.append("and r.relation_name = 'D2_CREATE'").toString();
		try {
			query.setDQL(dql);
			col = query.execute(this.getSession(), IDfQuery.READ_QUERY);
			while (col.next()) {
				IDfId valueId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				IDfPersistentObject value = this.getSession().getObject(valueId);
				List<String> listDictionaryValues = new ArrayList<>();
				for (int idx = 0; idx < dictionarySize; idx++) {
					listDictionaryValues.add(value.getRepeatingString("dictionary_value", idx));
				}
				result.put(String.join("|", listDictionaryValues), valueId.getId());
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	@Override
	public D2CreateConfigValidate getClone() throws DfException {
		// Copies the headers into two parallel lists and snapshots every setting into a
		// D2CreateConfigValidate. The value rows are read straight from the server, not from the
		// cache.
		int ctDictionary = this.getDictionaryCount();
		List<String> dictionaryNames = new ArrayList<>();
		List<String> attributeNames = new ArrayList<>();
		for (int idx = 0; idx < ctDictionary; idx++) {
			dictionaryNames.add(this.getDictionaryName(idx));
			attributeNames.add(this.getAttrName(idx));
		}
		D2CreateConfigValidate copy = new D2CreateConfigValidate(this.getObjectName(), this.getTitle(),
				this.isForCreation(), this.isForImport(), this.isForImportMobile(), this.isForLinkedDocument(),
				this.isForPasteSingle(), this.isForPasteMulti(), this.isSkipEditContent(), this.isInheritanceContent(),
				this.isInheritanceProperties(), this.isInheritanceHidden(), this.isInheritanceVd(),
				this.isBlockInheritanceModification(), this.getConfigProperties(), this.getApplicationNames(),
				this.getConditionGroupName(), this.getLabelValues(), this.getValues(false), dictionaryNames, attributeNames, 0);
		return copy;
	}

}
