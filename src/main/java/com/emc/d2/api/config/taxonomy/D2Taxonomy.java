/*
 * Models a taxonomy as a persistent repository object whose repeating "levels" attribute names one
 * dictionary per depth. Each stored path is a chain of dm_relation rows named D2_TAXONOMY, and
 * each row links a parent (the taxonomy or a dictionary value) to a child dictionary value. A
 * row's order_no holds its depth and its description holds
 * "taxonomyName.defaultFlag.parentRelationId", which chains it to the relation of its parent node.
 * The inner TaxonomyPath class resolves a slash-separated path against the level dictionaries to
 * find or remove these rows. getValues rebuilds the tree as nested maps, and the import and export
 * methods for XML, CSV and Excel all go through that tree or through addPath and removePath.
 */
package com.emc.d2.api.config.taxonomy;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfAuditTrailEx;
import com.emc.common.dctm.queries.DfQueryToExcel;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.excel.ExcelHelper;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.ExtendedCheckErrorHandler;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlOption;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.D2DictionaryInfoValue;
import com.emc.d2.api.config.dictionary.ID2Dictionary;
import com.emc.d2.api.config.dictionary.ID2DictionaryInfoValue;
import com.emc.d2.api.queries.D2DqlManager;
import com.opencsv.CSVReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Extends the repository sysobject wrapper, so every attribute read or write goes through the
 * inherited getters and setters, and nothing is persisted until save runs.
 */
public final class D2Taxonomy extends D2SysObject implements ID2Taxonomy
{
	private static final Logger LOG = C6Logger.getAPILogger(D2Taxonomy.class.getName());
	/**
	 * When true, addPath and removePath write audit trail entries. importFile, importXml and
	 * importXmlConfig switch it off and never switch it back on for this instance.
	 */
	private boolean m_audit = true;
	/**
	 * Maps a dictionary name to the loaded dictionary. It belongs to this instance and is never
	 * cleared, so a dictionary is loaded at most once per taxonomy object.
	 */
	private final Map m_dictionaryCache = new HashMap();
	/**
	 * Holds the value the security group had when setSecurityGroup last ran. save compares against
	 * it to decide whether the ACL must be rebuilt.
	 */
	private String previousSecurityGroup = null;
	

	/**
	 * Looks the taxonomy up by name and runs migrate before returning it. Loading an old-format
	 * taxonomy can therefore rewrite its relations and save it as a side effect.
	 */
	public static ID2Taxonomy getInstanceByName(IDfSession session, String objectName) throws DfException
	{
		ID2Taxonomy result = (ID2Taxonomy) DfSessionUtil.getObjectByName(session, "d2_taxonomy",
			objectName);
		result.migrate();
		return result;
	}

	/**
	 * Creates an unsaved taxonomy that is marked NEW_VERSION, so migrate will not touch it.
	 */
	public static ID2Taxonomy newObject(IDfSession session, String objectName) throws DfException
	{
		ID2Taxonomy result = (ID2Taxonomy) session.newObject("d2_taxonomy");
		((IDfPersistentObject) result).setString(DfDocbaseConstants.OBJECT_NAME, objectName);
		((IDfPersistentObject) result).setInt("version", NEW_VERSION);
		return result;
	}

	@Override
	public void save() throws DfException {
		// Rejects a second taxonomy with the same name before linking and saving, so object names
		// stay unique for the d2_taxonomy type.
		final IDfSession session = getSession();
		if (isNew() && DfSessionUtil.objectExistByName(session, "d2_taxonomy", getObjectName()))
			throw new C6ObjectNotUniqueException(session, "d2_taxonomy", getObjectName());

		linkIfNew("d2_taxonomy");

		// The ACL is rebuilt when the group is null or differs, ignoring case, from the value
		// recorded before the last setSecurityGroup. Example: the previous group is null and the
		// current group is "G", so equalsIgnoreCase(null) is false and updateACL runs.
		String securityGroup = getSecurityGroup();
		if (securityGroup == null || !securityGroup.equalsIgnoreCase(previousSecurityGroup)) {
			updateACL(session, securityGroup); 
		}
		super.save();

		// The shared cache is refreshed only after the object is persisted and only when no
		// configuration import is running, which keeps bulk imports from rebuilding it on every
		// save.
		if (getObjectName() != null && getObjectName().length() != 0 && !D2Config.isImportInProgress(session))
			D2TaxonomyCache.refreshCache(session, getObjectName());
	}

	@Override
	public void migrate() throws DfException {
		// Only OLD_VERSION taxonomies are migrated. The walk starts at depth 0 with the taxonomy
		// itself as parent and null parent and grandparent ids, then the version is bumped and
		// saved so the walk runs once.
		if (getVersion() == OLD_VERSION) {
			LOG.info("Migrate taxonomy {}", getObjectName());
			migrate(0, DfId.DF_NULLID, DfId.DF_NULLID, getObjectId());
			setVersion(NEW_VERSION);
			save();
		}
	}

	/**
	 * Recursive depth-first rewrite of old-format relations. Each child relation gets its depth as
	 * order number and "name.parentRelationId" as description, then the method recurses into each
	 * child with that child's relation as the new parent relation.
	 */
	private void migrate(int level, IDfId parentRelationId, IDfId grandParentId, 
		IDfId parentId)
		throws DfException
	{
		Map result = null;
		int newLevel = level + 1;
		// Below the last level nothing is recursed into, so the map value is null there. Example:
		// with 3 levels, a call at level 2 gives newLevel 3, which is not below 3, so it is the
		// last level.
		boolean isLastLevel = newLevel >= getLevelCount();
		IDfCollection col = null;
		try
		{
			col = getOldChildRelatives(grandParentId, parentId);
			while (col.next())
			{
				if (result == null)
					result = new LinkedHashMap();
				IDfId relationId = col.getId("relation_id");
				IDfId childId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				String name = col.getString(DfDocbaseConstants.OBJECT_NAME);
				boolean isEnabled = col.getBoolean("is_enabled");
				ID2DictionaryInfoValue infoValue = new D2DictionaryInfoValue(
					isEnabled, name);
				// Keeps the relation id and child id pair so the recursion can run after the
				// collection is closed.
				Object value = (isLastLevel) ? null : (new IDfId[] {relationId, childId});
				result.put(infoValue, value);
				IDfRelation relation = (IDfRelation) getSession().getObject(
					relationId);
				relation.setOrderNumber(level);
				relation.setDescription(getObjectName() + '.' + parentRelationId);
				relation.save();
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}
		// The recursion runs after the finally block has closed the collection, so only one query
		// result is open at a time.
		if ((result != null) && (!isLastLevel))
		{
			for (Iterator iterator = result.entrySet().iterator(); iterator
				.hasNext();)
			{
				Map.Entry e = (Map.Entry) iterator.next();
				IDfId[] array = (IDfId[]) e.getValue();
				IDfId relationId = array[0];
				IDfId childId = array[1];
				migrate(newLevel, relationId, parentId, childId);
			}
		}
	}
	
	@Override
	public void reset() throws DfException
	{
		// Deletes every relation of this taxonomy and clears the level list. Neither change is
		// saved here; the caller must call save.
		StopWatch stopWatch = new StopWatch(true);
		removePath(null);
		removeAll("levels");
		LOG.debug("Reset taxonomy : {} - {}", getObjectName(), stopWatch);
	}
	
	@Override
	public void destroy() throws DfException {
		// Drops the cached tree and deletes all relations of this taxonomy before the object
		// itself is destroyed, so no orphaned rows keep the taxonomy name in their description.
		D2TaxonomyCache.deleteCache(getSession(), getObjectName());
		removePath(null);
		super.destroy();
	}
	
	@Override
	public String getObjectName() throws DfException
	{
		return getString(DfDocbaseConstants.OBJECT_NAME);
	}

	@Override
	public void setObjectName(String objectName) throws DfException
	{
		setString(DfDocbaseConstants.OBJECT_NAME, objectName);
	}

	@Override
	public String getTitle() throws DfException
	{
		return getString(DfDocbaseConstants.TITLE);
	}

	@Override
	public void setTitle(String title) throws DfException
	{
		setString(DfDocbaseConstants.TITLE, title);
	}

	public int getVersion() throws DfException
	{
		return getInt("version");
	}
	
	public void setVersion(int version) throws DfException
	{
		setInt("version", version);
	}
	
	@Override
	public int getLevelCount() throws DfException
	{
		// The depth of the taxonomy is the number of values in the repeating "levels" attribute.
		return getValueCount("levels");
	}

	@Override
	public String getLevelName(int pos) throws DfException
	{
		return getRepeatingString("levels", pos);
	}

	/**
	 * Accepts only names of existing dictionaries, otherwise it throws a not-found exception. A
	 * position beyond the end is first padded with empty strings. Example: with 1 level and pos 3,
	 * it appends at indexes 1, 2 and 3, then overwrites index 3 with the name.
	 */
	@Override
	public void setLevel(int pos, String dictionaryName) throws DfException
	{
		if (D2Dictionary.exist(getSession(), dictionaryName))
		{
			int count = getValueCount("levels");
			if (pos >= count)
				for (int i = count; i < pos + 1; i++)
					appendString("levels", "");
			setRepeatingString("levels", pos, dictionaryName);
		}
		else
			throw new C6ObjectNotFoundByNameException(getSession(),
				"d2_dictionary", dictionaryName);
	}

	@Override
	public int findLevel(String dictionaryName) throws DfException
	{
		return findString("levels", dictionaryName);
	}

	/**
	 * Resolves the dictionary for a depth through the per-instance cache. A level name that is
	 * absent from the cache is loaded once by name and kept.
	 */
	public ID2Dictionary getDictionaryAtLevel(int pos) throws DfException
	{
		String dictionaryName = getLevelName(pos);
		ID2Dictionary result;
		if (m_dictionaryCache.containsKey(dictionaryName))
			result = (ID2Dictionary) m_dictionaryCache.get(dictionaryName);
		else
		{
			result = D2Dictionary.getInstanceByName(getSession(), dictionaryName);
			m_dictionaryCache.put(dictionaryName, result);
		}
		return result;
	}

	@Override
	public boolean addPath(String path) throws DfException
	{
		return addPath(path, null);
	}
	
	/**
	 * For "A/B/C" it visits the prefixes "A", "A/B" and "A/B/C" in turn. A missing relation at any
	 * depth is created with that depth as order number, so intermediate nodes are filled in
	 * automatically. Returns true only when at least one relation was created.
	 */
	@Override
	public boolean addPath(String path, List<String> defaultPaths) throws DfException
	{
		boolean modified = false;
		StopWatch stopWatch = new StopWatch(true);
		List<String> listValues = StringUtil.split(path, '/');
		for (int i = 0; i < listValues.size(); i++)
		{
			List<String> subListValues = listValues.subList(0, i + 1);
			TaxonomyPath taxPath = new TaxonomyPath(this, subListValues);
			// With no default list the flag is "", so new relations get "0" and existing relations
			// keep their description untouched. With a list, existing relations have their default
			// flag rewritten.
			String isDefault = (defaultPaths != null) ? checkIfPathIsDefault(subListValues, defaultPaths) : "";
			IDfId relId = taxPath.getRelationId();
			if (relId.isNull()) {
				if (isDefault.isEmpty())
					isDefault = "0";
				// The description links the new relation to the relation of its parent node, and
				// getValues later rebuilds the tree from that last segment. Example:
				// "Geo.0.<parentRelationId>".
				String description = getObjectName() + '.' + isDefault + '.' + taxPath.getParentRelationId().toString();
				// The parent is the taxonomy itself at depth 0 and the previous segment's
				// dictionary value deeper down.
				IDfRelation relation = taxPath.getParentObject().addChildRelative("D2_TAXONOMY", taxPath.getChildId(), null, false, description);
				relation.setEffectiveDate(new DfTime());
				relation.setOrderNumber(i);
				relation.save();
				modified = true;
			}
			else if (!isDefault.isEmpty()){
				String description = getObjectName() + '.' + isDefault + '.' + taxPath.getParentRelationId().toString();
				IDfRelation relation = (IDfRelation) getSession().getObject(relId);
				if (!relation.getDescription().equals(description)) {
					relation.setDescription(description);
					relation.save();
				}
			}
		}
		// The audit entry is written once per call and only if something was actually created;
		// flag-only updates are not audited.
		if (modified && isAudit())
			DfAuditTrailEx.create(this, "d2_taxonomy_add_path", path, null, null, null, null, null);
		LOG.debug("Add path {} - {}", path, stopWatch);
		return modified;
	}
	
	/**
	 * Joins the prefix segments with "/" and returns "1" if that exact string is in the list,
	 * otherwise "0". Example: ["A","B"] against the list ["A/B"] gives "1", and against ["A"]
	 * gives "0".
	 */
	private String checkIfPathIsDefault(List<String> subListValues, List<String> defaultPaths) {
		String isDefault = "0";
		if (defaultPaths != null) {
			StringBuilder currentPath = new StringBuilder();
			for (int n = 0; n < subListValues.size(); n++) {
				if (currentPath.length() > 0)
					currentPath.append("/");
				currentPath.append(subListValues.get(n));
			}
			if (defaultPaths.contains(currentPath.toString()))
				isDefault = "1";
		}
		return isDefault;
	}

	/**
	 * A null path removes the whole tree with a single DQL delete. A real path removes only that
	 * node, its descendants and any ancestors left without children.
	 */
	@Override
	public void removePath(String path) throws DfException
	{
		StopWatch stopWatch = new StopWatch(true);
		if (path == null)
		{
			StringBuffer dql = new StringBuffer(128);
			dql.append("delete ");
			dql.append("dm_relation");
			dql.append(" object where relation_name = '");
			dql.append("D2_TAXONOMY");
			// Every relation of this taxonomy is matched through the "name." prefix of its
			// description.
			dql.append("' and description like '");
			dql.append(StringUtil.escapeQuote(getObjectName()));
			dql.append(".%'");
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try
			{
				query.setDQL(dql.toString());
				col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
				// Fetches the result row of the delete statement before the collection is closed.
				col.next();
			}
			finally
			{
				if (col != null)
					col.close();
			}
			LOG.debug("D2Taxonomy removePath()  - {} and {}", getObjectId().getId(), getObjectName());
			if (isAudit())
				DfAuditTrailEx.create(this, "d2_taxonomy_remove_path", path, null, null, null, null, null);
		}
		else
		{
			// An audit entry is written only when the relation for the path existed and was
			// destroyed.
			TaxonomyPath taxPath = new TaxonomyPath(this, path);
			if (taxPath.destroy() && isAudit())
				DfAuditTrailEx.create(this, "d2_taxonomy_remove_path", path, null, null, null, null, null);
		}
		LOG.debug("removePath {} of {} - {}", new Object[] {path, getObjectName(), stopWatch});
	}

	/**
	 * Resolves one path, given as a list of value names, into the repository ids needed to find or
	 * create its relation: the child value, the parent node, and the relation id of that parent
	 * node.
	 */
	private final class TaxonomyPath
	{
		
		private final D2Taxonomy m_taxonomy;

		private IDfId m_childId;

		/**
		 * This is the relation of the parent node, not a node id. It becomes the last segment of
		 * the child relation's description.
		 */
		private IDfId m_grandParentRelationId;

		private IDfId m_parentId;

		private IDfPersistentObject m_child;

		private IDfPersistentObject m_parent;

		private final List<String> m_listValues;

		private int m_level;

		/**
		 * Splits the path on "/" and resolves it at once, so a value name that is unknown in its
		 * level's dictionary makes construction fail.
		 */
		public TaxonomyPath(D2Taxonomy taxonomy, String path) throws DfException
		{
			m_taxonomy = taxonomy;
			m_listValues = StringUtil.split(path, '/');
			init();
		}

		public TaxonomyPath(D2Taxonomy taxonomy, List<String> listValues) throws DfException
		{
			LOG.debug("-----------------TaxonomyPath constructor--------");
			m_taxonomy = taxonomy;
			m_listValues = listValues;
			LOG.debug("---------m_listValues = " + m_listValues.toString());
			init();
		}

		/**
		 * The depth is the number of segments minus one. An empty list makes the taxonomy both
		 * child and root, with a null parent id. Depth 0 takes the taxonomy as parent. Deeper
		 * paths take the previous segment's value as parent.
		 */
		private void init() throws DfException
		{
			m_level = m_listValues.size() - 1;
			if (m_level >= 0)
			{
				m_child = getDictionaryValue(m_level);
				m_childId = m_child.getObjectId();
			}
			else
			{
				m_child = m_taxonomy;
				m_childId = m_taxonomy.getObjectId();
			}
			if (m_level == 0)
			{
				m_parent = m_taxonomy;
				m_parentId = m_parent.getObjectId();
			}
			else if (m_level > 0)
			{
				m_parent = getDictionaryValue(m_level - 1);
				m_parentId = m_parent.getObjectId();
			}
			else
				m_parentId = DfId.DF_NULLID;
			// Example for "A/B/C" (depth 2): it finds the relation of A under the taxonomy (depth
			// 0, null grandparent), then the relation of B under A (depth 1, chained to A's
			// relation). The result is B's relation, which the relation of C must reference.
			if (m_level <= 0)
				m_grandParentRelationId = DfId.DF_NULLID;
			else
			{
				//Walk down from the first level to find the relation id of the parent node
				IDfId parentId = m_taxonomy.getObjectId();
				IDfId childId = getDictionaryValue(0).getObjectId();
				m_grandParentRelationId = getRelationId(0, DfId.DF_NULLID, parentId, childId);
				for (int i=1; i<m_level; i++) {
					parentId = childId;
					childId = getDictionaryValue(i).getObjectId();
					m_grandParentRelationId = getRelationId(i, m_grandParentRelationId, parentId, childId);
				}
			}
		}

		public IDfId getChildId()
		{
			return m_childId;
		}

		public IDfId getParentId()
		{
			return m_parentId;
		}

		public IDfId getParentRelationId()
		{
			return m_grandParentRelationId;
		}

		public int getLevel()
		{
			return m_level;
		}
		
		/**
		 * Looks up the relation for this exact parent, child and depth. In the description
		 * pattern, "%" stands for the default flag segment, so a null id here means the path is
		 * not stored.
		 */
		public IDfId getRelationId() throws DfException
		{
			D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
			String qualification = dqlManager.getTaxonomyRelation(m_parentId, m_childId, getObjectName() + ".%" + m_grandParentRelationId.toString(), m_level);
			return getSession().getIdByQualification(qualification);
		}

		/**
		 * Same lookup for an arbitrary depth, used while walking down the path during init.
		 */
		private IDfId getRelationId(int level, IDfId grandParentId, IDfId parentId, IDfId childId) throws DfException
		{
			D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
			String qualification = dqlManager.getTaxonomyRelation(parentId, childId, getObjectName() + ".%" + grandParentId.toString(), level);
			LOG.debug("------------getRelationId() qualification= " + qualification);
			return getSession().getIdByQualification(qualification);
		}

		/**
		 * Finds the value named by segment pos in the dictionary assigned to level pos.
		 */
		private IDfPersistentObject getDictionaryValue(int pos) throws DfException
		{
			ID2Dictionary dictionary = getDictionaryAtLevel(pos);
			String valueName = m_listValues.get(pos);
			return (IDfPersistentObject) dictionary.getValueByName(valueName);
		}

		public IDfPersistentObject getParentObject()
		{
			return m_parent;
		}
		
		/**
		 * Drops the last segment. A single-segment path has no parent path, so the result is null.
		 */
		public TaxonomyPath getParentTaxonomyPath() throws DfException
		{
			TaxonomyPath result = null;
			if (m_listValues.size() > 1)
			{
				List<String> newValues = new ArrayList<String>(m_listValues);
				newValues.remove(newValues.size() - 1);
				result = new TaxonomyPath(m_taxonomy, newValues);
			}
			return result;
		}

		/**
		 * True when the stored node has at least one child relation at the next depth. Only the
		 * first row of the collection is checked.
		 */
		public boolean hasChild() throws DfException
		{
			boolean result = false;
			IDfId relationId = getRelationId();
			if (!relationId.isNull())
			{
				IDfCollection col = null;
				try
				{
					col = getChildRelatives(getLevel()+1, relationId, getChildId(), 0);
					if (col.next())
						result = true;
				}
				finally
				{
					if (col != null)
						col.close();
				}
			}
			return result;
		}

		/**
		 * Destroys this node's relation and then every relation below it. It then walks up: a
		 * parent left with no children is destroyed too, so a branch never ends in a childless
		 * intermediate node. Returns false when the path was not stored.
		 */
		public boolean destroy() throws DfException
		{
			boolean result = false;
			IDfId relationId = getRelationId();
			if (!relationId.isNull())
			{
				result = true;
				IDfRelation relation = (IDfRelation) getSession().getObject(relationId);
				relation.destroy();
				removeChildrenValues(getLevel()+1, relationId, getChildId());
				TaxonomyPath parent = getParentTaxonomyPath();
				if (parent != null) {
					if (!parent.hasChild())
						parent.destroy();
				}
			}
			return result;
		}

		@Override
		public String toString()
		{
			return m_listValues.toString();
		}
	}

	/**
	 * Depth-first removal of the subtree under parentId. Relations are destroyed while the
	 * collection is read, and a failure on one is logged without stopping the others. Each child's
	 * relation and id are kept so the recursion can run after the collection closes.
	 */
	protected void removeChildrenValues(int level, IDfId grandParentId, IDfId parentId) throws DfException
	{
		List listChildId = new ArrayList();
		IDfCollection col = null;
		try
		{
			col = getChildRelatives(level, grandParentId, parentId, IDfQuery.DF_EXEC_QUERY);
			while (col.next())
			{
				IDfId relationId = col.getId("relation_id");
				IDfId childId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				try {
					IDfRelation relation = (IDfRelation) getSession().getObject(relationId);
					relation.destroy();
				}
				catch (Exception e) {
					LOG.error(e.getMessage());
				}
				listChildId.add(new IDfId[] {relationId, childId});
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}
		level++;
		// The recursion stops at the last configured level, since no relations exist below it.
		if (level < getLevelCount())
		{
			for (Iterator iterator = listChildId.iterator(); iterator.hasNext();)
			{
				IDfId[] array = (IDfId[]) iterator.next();
				IDfId relationId = array[0];
				IDfId childId = array[1];
				removeChildrenValues(level, relationId, childId);
			}
		}
	}

	/**
	 * Returns the depth-0 children, those hanging directly off the taxonomy. The caller must close
	 * the collection.
	 */
	public IDfCollection getChildRelatives() throws DfException
	{
		return getChildRelatives(0, DfId.DF_NULLID, getObjectId(), IDfQuery.DF_READ_QUERY);
	}
	
	/**
	 * Builds the child query from the parent id, the depth, and a description pattern in which "%"
	 * stands for the default flag before the parent relation id.
	 */
	protected IDfCollection getChildRelatives(int level, IDfId grandParentId, IDfId parentId, int queryMode) throws DfException
	{
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		String dql = dqlManager.getTaxonomyNewChildren(parentId, getObjectName() + ".%" + grandParentId.toString(), level);
		LOG.debug("------------ getChildRelatives dql = " + dql);
		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		return query.execute(getSession(), queryMode);
	}

	/**
	 * Old-format counterpart used only by migrate. No depth is given, because old relations have
	 * none until migrate sets it.
	 */
	protected IDfCollection getOldChildRelatives(IDfId grandParentId, IDfId parentId) throws DfException
	{
		D2DqlManager dqlManager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
		String dql = dqlManager.getTaxonomyOldChildren(parentId, getObjectName() + ".%" + grandParentId.toString());
		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		return query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
	}


	/**
	 * Finds a depth-0 relation whose default flag is "1" and returns its value, marked as default.
	 * Only the first row is used, and null means no first-level default exists.
	 */
	@Override
	public ID2DictionaryInfoValue getFirstLevelDefaultNode() throws DfException
	{
		StringBuffer dql = new StringBuffer(128);
		dql.append("select upper(object_name), object_name, is_enabled from ");
		dql.append("d2_dictionary_value");
		dql.append(" o, ");
		dql.append("dm_relation");
		dql.append(" r where r.child_id = o.r_object_id and r.relation_name = '");
		dql.append("D2_TAXONOMY");
		dql.append("' and r.description like '");
		dql.append(StringUtil.escapeQuote(getObjectName()));
		dql.append(".1.%' and r.order_no='0'");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			if (!col.next())
				return null;
			String name = col.getString(DfDocbaseConstants.OBJECT_NAME);
			boolean isEnabled = col.getBoolean("is_enabled");
			boolean isDefault = true;
			return new D2DictionaryInfoValue(isEnabled, name, isDefault);
		}
		finally
		{
			if (col != null)
				col.close();
		}
	}

	
	/**
	 * Rebuilds the tree as nested LinkedHashMaps keyed by D2DictionaryInfoValue, one leaf map per
	 * node. Ordering by order_no puts every parent before its children, so the parents map
	 * (relation id to child map) is filled before it is needed.
	 */
	@Override
	public Map getValues() throws DfException {
		Map result = new LinkedHashMap();
		Map parents = new HashMap();
		StringBuffer dql = new StringBuffer(128);
		dql.append("select upper(object_name), object_name, r.order_no as level, is_enabled, r.r_object_id as relation_id, r.description as description from ");
		dql.append("d2_dictionary_value");
		dql.append(" o, ");
		dql.append("dm_relation");
		dql.append(" r where r.child_id = o.r_object_id and r.relation_name = '");
		dql.append("D2_TAXONOMY");
		dql.append("' and r.description like '");
		dql.append(StringUtil.escapeQuote(getObjectName()));
		dql.append(".%' order by r.order_no, r.parent_id, o.order_no, 1");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			while (col.next())
			{
				int level = col.getInt("level");
				IDfId relationId = col.getId("relation_id");
				String name = col.getString("object_name");
				boolean isEnabled = col.getBoolean("is_enabled");
				String description = col.getString("description");
				boolean isDefault = false;
				// Only three-part descriptions carry a default flag. Example: "Geo.1.<relationId>"
				// splits into ["Geo","1",…] and is a default, while a two-part old-format
				// description is read as not default.
				String[] descriptionArray = description.split("\\.");
				if (descriptionArray.length == 3) {
					isDefault = descriptionArray[1].equals("1");
				}	
				if (level == 0)
				{
					ID2DictionaryInfoValue infoValue = new D2DictionaryInfoValue(isEnabled, name, isDefault);
					Map values = new LinkedHashMap();
					result.put(infoValue, values);
					parents.put(relationId, values);
				}
				else
				{	//parents_id is the last 16 characters in the description
					// The parent node is found through the relation id stored at the end of the
					// description. Rows whose parent relation was not seen earlier are silently
					// left out of the tree.
					IDfId parentId = new DfId(description.substring(description.length()-16, description.length()));
					Map parent = (Map) parents.get(parentId);
					if (parent != null)
					{
						ID2DictionaryInfoValue infoValue = new D2DictionaryInfoValue(isEnabled, name, isDefault);
						Map values = new LinkedHashMap();
						parent.put(infoValue, values);
						parents.put(relationId, values);
					}
				}
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}
		return result;
	}

	
	/**
	 * Counts every relation of this taxonomy by the "name." prefix of its description. The query
	 * always returns one row, even for an empty taxonomy.
	 */
	@Override
	public int getRelationCount() throws DfException
	{
		int result = 0;
		StringBuffer dql = new StringBuffer(128);
		dql.append("select count(r_object_id) as count_relation from ");
		dql.append("dm_relation");
		dql.append(" where relation_name = '");
		dql.append("D2_TAXONOMY");
		dql.append("' and description like '");
		dql.append(StringUtil.escapeQuote(getObjectName()));
		dql.append(".%'");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
			col.next();
			result = col.getInt("count_relation");
		}
		finally
		{
			if (col != null)
				col.close();
		}
		return result;
	}

	
	@Override
	public void displayValues() throws DfException
	{
		displayValues(getValues(), 0);
	}

	public static void displayValues(Map map)
	{
		displayValues(map, 0);
	}

	/**
	 * Prints the tree to standard output, one tab per depth, parents before their children.
	 */
	private static void displayValues(Map map, int indent)
	{
		if (map != null)
		{
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry e = (Map.Entry) iterator.next();
				ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) e.getKey();
				Map childMap = (Map) e.getValue();
				for (int i = 0; i < indent; i++)
					System.out.print("\t");
				System.out.println(infoValue.toString());
				displayValues(childMap, indent + 1);
			}

		}
	}

	
	/**
	 * Collects only full paths to leaves. An empty tree gives an empty list.
	 */
	@Override
	public List<String> getAllPaths() throws DfException
	{
		List<String> result = getAllPaths(getValues(), null);
		if (result == null)
			result = new ArrayList<>();
		return result;
	}
	
	
	@Override
	public TaxonomyPathAndDefaults getAllPathsWithDefaults() throws DfException
	{
		return getAllPathsWithDefaults(getValues(), null);
	}


	/**
	 * Returns null only for a null map; otherwise it returns the paths of the combined result.
	 */
	private List<String> getAllPaths(Map map, String startPath)
	{
		TaxonomyPathAndDefaults result = getAllPathsWithDefaults(map, startPath);
		if (result == null)
			return null;

		return result.getPaths();
	}

	private TaxonomyPathAndDefaults getAllPathsWithDefaults(Map map, String startPath)
	{
		TaxonomyPathAndDefaults result = null;
		List<String> resultDefaults = new ArrayList<String>();
		
		List<String> resultPaths = preparePaths(map, startPath, resultDefaults);
		
		result = new TaxonomyPathAndDefaults(resultPaths, resultDefaults);
		
		return result;
	}

	/**
	 * A path is emitted only for a node whose child map is null or empty, while every node flagged
	 * default is recorded at any depth. Example: {A:{B:{},C:{}}} with A default gives the paths
	 * ["A/B","A/C"] and the defaults ["A"].
	 */
	private List<String> preparePaths(Map map, String startPath,
			List<String> resultDefaults) {
		List<String> resultPaths = null;
		if (map != null)
		{
			resultPaths = new ArrayList();
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry e = (Map.Entry) iterator.next();
				ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) e.getKey();
				Map childMap = (Map) e.getValue();
				String newStartPath = (startPath == null) ? infoValue.getName() : startPath + '/' + infoValue.getName();
				if (infoValue.isDefault())
					resultDefaults.add(newStartPath);
				if ((childMap == null) || (childMap.size() == 0))
					resultPaths.add(newStartPath);
				else
				{
					List<String> childPaths = preparePaths(childMap, newStartPath, resultDefaults);
					if (childPaths != null)
						resultPaths.addAll(childPaths);
				}
			}
		}
		return resultPaths;
	}

	
	@Override
	public XmlNode getXmlValues() throws DfException
	{
		return getXmlValues(getValues());
	}
	/**
	 * Turns each map level into "node" elements that carry value and isDefault, nesting children
	 * inside. An empty map gives null, so leaf nodes get no empty child element.
	 */
	private XmlNode getXmlValues(Map map)
	{
		XmlNode result = null;
		if ((map != null) && (map.size() != 0))
		{
			result = new XmlNodeImpl();
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry e = (Map.Entry) iterator.next();
				ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) e.getKey();
				Map mapChilds = (Map) e.getValue();
				XmlNode node = result.appendChildNode("node");
				node.setAttribute("value", infoValue.getName());
				node.setAttribute("isDefault", String.valueOf(infoValue.isDefault()));
				XmlNode xmlChilds = getXmlValues(mapChilds);
				if (xmlChilds != null)
					node.appendXmlNode(xmlChilds);
			}
		}
		return result;
	}

	
	/**
	 * Builds a flat matrix: root attributes name each level's dictionary and its manual_order
	 * flag, and each leaf path becomes one "e" element with v0…vn attributes. The tree comes from
	 * D2TaxonomyCache, not from a fresh query.
	 */
	@Override
	public XmlNode getXmlMatrixValues() throws DfException
	{
		XmlNode result = new XmlNodeImpl("xml");
		result.setAttribute("xml_taxo_name", getObjectName());
		int levelCount = getLevelCount();
		result.setAttribute("level_count", levelCount);
		if (levelCount != 0)
		{
			StringBuffer dql = new StringBuffer();
			dql.append("select object_name, manual_order from ");
			dql.append("d2_dictionary");
			dql.append(" where object_name in (");
			for (int i = 0; i < levelCount; i++)
			{
				String dictionaryName = getLevelName(i);
				if (i != 0)
					dql.append(", '");
				else
					dql.append('\'');
				dql.append(StringUtil.escapeQuote(dictionaryName));
				dql.append('\'');
			}
			dql.append(')');
			Map manualOrder = new HashMap();
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try
			{
				query.setDQL(dql.toString());
				col = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
				while (col.next())
					manualOrder.put(col.getString(DfDocbaseConstants.OBJECT_NAME), new Boolean(col.getBoolean("manual_order")));
			}
			finally
			{
				if (col != null)
					col.close();
			}
			for (int i = 0; i < levelCount; i++)
			{
				String dictionaryName = getLevelName(i);
				result.setAttribute("xml_taxo_level"+i, dictionaryName);
				result.setAttribute("manual_sort"+i, manualOrder.get(dictionaryName));
			}
			XmlNode xmlData = result.appendChildNode("data");
			XmlNode xmlDefaults = result.appendChildNode("defaults");
			Map values = D2TaxonomyCache.getCacheValues(this);
			if (values != null)
			{
				for (Iterator iterator = values.entrySet().iterator(); iterator
					.hasNext();)
				{
					Map.Entry e = (Map.Entry) iterator.next();
					ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) e
						.getKey();
					Map mapChilds = (Map) e.getValue();
					XmlNode xmlEntry = new XmlNodeImpl("e");
					xmlEntry.setAttribute("v0", infoValue.getName());
					// "d" records the depth of the first disabled node in the path. A disabled
					// root gets 0.
					if (!infoValue.isEnabled()) {
						xmlEntry.setAttribute("d", 0);
					}
					// Each node flagged default, including intermediate nodes, also adds its
					// partial path entry to the defaults element.
					if (infoValue.isDefault())
						xmlDefaults.appendXmlNode(xmlEntry);
					setXmlChilds(xmlData, xmlDefaults, xmlEntry, 1, mapChilds);
				}
			}
		}
		return result;
	}

	/**
	 * Each child works on a clone of the parent's entry, so sibling branches do not share
	 * attributes. An entry with no children is a complete path and goes into the data element.
	 */
	private void setXmlChilds(XmlNode xmlData, XmlNode xmlDefaults, XmlNode xmlEntry, int index, Map map)
	{
		if ((map != null) && (map.size() != 0))
		{
			// Evaluated once from the incoming entry, so only the shallowest disabled depth is
			// kept. Example: A/B/C with B disabled gives v0=A v1=B d=1 v2=C, even if C is also
			// disabled.
			boolean isDeprecated = (xmlEntry.getAttribute("d") != null);
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry e = (Map.Entry) iterator.next();
				ID2DictionaryInfoValue infoValue = (ID2DictionaryInfoValue) e.getKey();
				Map mapChilds = (Map) e.getValue();
				XmlNode tmpXmlEntry = xmlEntry.getClone();
				tmpXmlEntry.setAttribute("v"+index, infoValue.getName());
				if (!isDeprecated && !(infoValue.isEnabled())) {
					tmpXmlEntry.setAttribute("d", index);
				}
				if (infoValue.isDefault())
					xmlDefaults.appendXmlNode(tmpXmlEntry);
				setXmlChilds(xmlData, xmlDefaults, tmpXmlEntry, index+1, mapChilds);
			}
		}
		else
			xmlData.appendXmlNode(xmlEntry);
	}


	@Override
	public String getSecurityGroup() throws DfException
	{
		return getString("security_group");
	}
	
	
	/**
	 * Records the old value before overwriting it so the next save can tell whether the ACL needs
	 * rebuilding. Calling it twice before saving keeps only the value set by the first call as the
	 * baseline.
	 */
	@Override
	public void setSecurityGroup(String securityGroup) throws DfException
	{
		previousSecurityGroup = getSecurityGroup();
		setString("security_group", securityGroup);
	}

	
	@Override
	public XmlNode getXmlExport() throws DfException
	{
		XmlNode result = new XmlNodeImpl("d2_taxonomy");
		result.setAttribute(DfDocbaseConstants.OBJECT_NAME, getObjectName());
		result.setAttribute("is_versioned", isVersioned());
		result.setAttribute(DfDocbaseConstants.TITLE, getTitle());
		result.setAttribute("lock_config", isLocked());
		List<String> parentsConfig = getParentsConfig();
		String strParentsConfig = ArrayUtil.join(parentsConfig, "\u00ac");
		result.setAttribute("parents_config", strParentsConfig);
		List<String> applicationList = getApplicationNames();
		String applications = ArrayUtil.join(applicationList, "\u00ac");
		result.setAttribute("application_names", applications);
		result.setAttribute("security_group", getSecurityGroup());
		int count = getLevelCount();
		for (int i = 0; i < count; i++)
		{
			XmlNode level = result.appendChildNode("level");
			level.setAttribute("position", i);
			level.setAttribute("name", getLevelName(i));
		}

		TaxonomyPathAndDefaults pathsWithDefaults = getAllPathsWithDefaults();
		List<String> paths = pathsWithDefaults.getPaths();
		List<String> defaults = pathsWithDefaults.getDefaultpaths();
		for (int i = 0; i < paths.size(); i++)
		{
			XmlNode path = result.appendChildNode("path");
			path.setAttribute("value", paths.get(i));
		}
		for (int i = 0; i < defaults.size(); i++)
		{
			XmlNode path = result.appendChildNode("default");
			path.setAttribute("value", defaults.get(i));
		}
		return result;
	}

	
	@Override
	public void importExcel(File excelFile) throws DfException, IOException,
		SAXException, ParserConfigurationException, ParseException {
		// The format is forced so that the file is read as Excel whatever its extension.
		importFile(excelFile, ' ', false, "xls");
	}

	@Override
	public void importCsv(File csvFile, char separatorChar) throws DfException, IOException, SAXException,
		ParserConfigurationException, ParseException{
		importFile(csvFile, separatorChar, false, "csv");
	}

	@Override
	public void importXml(File xmlFile, boolean validateDTD) throws DfException,
																	IOException,
																	SAXException,
																	ParserConfigurationException,
																	ParseException
	{
		importFile(xmlFile, ' ', validateDTD, "xml");
	}


	/**
	 * Passes no format, so the file extension alone selects the reader, and unknown extensions
	 * fall back to Excel.
	 */
	@Override
	public void importFile(File importFile, char separatorChar, boolean checkDTD) throws DfException, IOException, SAXException, ParserConfigurationException,
		ParseException
	{
		importFile(importFile, separatorChar, checkDTD, null);
	}
	
	/**
	 * Reads the file into a matrix whose row 0 holds the level dictionary names and whose other
	 * rows hold paths, plus a list of default paths. If the levels match the current ones, only
	 * the differences are applied; otherwise the taxonomy is rebuilt. Audit stays off afterwards.
	 */
	private void importFile(File importFile, char separatorChar, boolean checkDTD, String format) throws DfException, IOException, SAXException, ParserConfigurationException,
	ParseException
	{
		List<String> defValues = new ArrayList<String>();
		String sErrors = "";
	
		setAudit(false);
		String[][] newValues;
		// The extension test comes first, so a name ending in "xml" is parsed as XML whatever
		// format is passed.
		if (importFile.toString().toLowerCase().endsWith("xml") || (format != null && "xml".equals(format))) {
			XmlDocument xmlDocument = XmlUtil.loadFromFile(importFile);
			boolean importOk = true;
			if (checkDTD){
				// load file then check with d2_taxonomy.dtd
				try {
					ExtendedCheckErrorHandler checkHandler = validate(xmlDocument);
					importOk = checkHandler.isValid();
					LOG.debug("DTD Validation : {}", importOk);
					if (!importOk) {
						LOG.error("DTD Validation failed", checkHandler.getException());
						throw new SAXException("DTD Validation failed: "
							+ checkHandler.getException().getMessage(),
							checkHandler.getException());
					}
					if (checkHandler.getWarning() != null)
						LOG.warn("Warning errors while parsing",
							checkHandler.getWarning());
				} catch (FileNotFoundException nfe) {
					LOG.warn("DTD Validation skipped, no dtd file in docbase");
					importOk = true;
				}
			}
			// importXmlData takes the level elements out of the loaded document and appends the
			// default paths to defValues.
			newValues = importXmlData(xmlDocument.getRootXmlNode(), defValues);
		}
		else if (importFile.toString().toLowerCase().endsWith("csv") || (format != null && "csv".equals(format))) {
			Reader reader = FileUtil.getReaderForCSV(importFile);
			try {
				CSVReader csvParser = new CSVReader(reader, separatorChar);
				List<String[]> listVals = csvParser.readAll();
				// A blank line ends the paths; the rows after it are the default paths, the
				// layout exportCsv writes.
				int blankRow = listVals.size();
				for (int i = 1; i < listVals.size(); i++) {
					String[] row = listVals.get(i);
					if (row.length == 1 && (row[0] == null || row[0].isEmpty())) {
						blankRow = i;
						break;
					}
				}
				// Each row after the blank one becomes one default path made of its non-empty
				// cells joined with "/". Blank rows give an empty string and are skipped. Without
				// a blank row, blankRow equals the row count and no defaults are read.
				for (String[] row : listVals.subList(blankRow, listVals.size())) {
					String defPath = Arrays.stream(row).filter(v -> v != null && !v.isEmpty()).collect(Collectors.joining("/"));
					if (!defPath.isEmpty())
						defValues.add(defPath);
				}
				listVals = listVals.subList(0, blankRow);
				newValues = new String[listVals.size()][];
				listVals.toArray(newValues);
			} finally {
				reader.close();
			}
		}
		else if (importFile.toString().toLowerCase().endsWith("xls") || (format != null && "xls".equals(format))) {
			// Sheet 0 holds the paths and sheet 1 the default paths, the layout exportExcel
			// writes.
			newValues = readExcelDataFromSheet(importFile, 0, true);
			defValues = readTaxonomyExcelDefaultData(importFile);
		}
		else {
			newValues = readExcelDataFromSheet(importFile, 0, true);
			defValues = readTaxonomyExcelDefaultData(importFile);
		}

		// The header row sets the column count. A file with no rows fails here.
		int colCount = newValues[0].length;
		int rowCount = newValues.length;
		List<String> oldDictionaries = new ArrayList<String>();
		for (int i = 0; i < getLevelCount(); i++){
			String levelName = getLevelName(i);
			oldDictionaries.add(levelName);
		}
		List<String> newDictionaries = new ArrayList<String>();
		for (int r = 0; r < colCount; r++) {
			String levelName = newValues[0][r];
			newDictionaries.add(levelName);
		}

		//Compare oldDictionaries and newDictionaries
		if (oldDictionaries.equals(newDictionaries)) {

			// List all the old paths from the taxonomy
			List<String> oldPaths = getAllPaths();
			LOG.debug("--------------------- oldPaths = " + oldPaths.toString());

			// Create the list of new paths from the file
			List<String> newPaths = new ArrayList<String>();
			for (int r = 1; r < rowCount; r++) {
				StringBuffer path = new StringBuffer();
				// Empty cells are skipped, so a row with fewer values yields a shorter path.
				// Example: ["A","B",""] gives "A/B".
				for (int c = 0; c < colCount; c++) {
					String value = newValues[r][c];
					if (value == null || value.length() == 0)
						continue;
					if (c != 0)
						path.append('/');
					path.append(value);
				}
				newPaths.add(path.toString());
			}
			LOG.debug("---------------------newPaths = " + newPaths.toString());

			// List all the paths to create because not yet existing
			List<String> createPaths = ArrayUtil.removeAll(newPaths, oldPaths);
			// List all the paths to delete because already existing in db and not in the file
			List<String> deletePaths = ArrayUtil.removeAll(oldPaths, newPaths);

			// Deleting old paths and adding new paths
			for (int i = 0; i < deletePaths.size(); i++) {
				try {
					String path = deletePaths.get(i);
					LOG.debug("--------------------- deletePaths.get(i) = " + path);
					// A stored path is kept if some path to create starts with it, since removing
					// it would delete the prefix the new, deeper path builds on. Example: stored
					// "A/B" and new "A/B/C" means "A/B" is not removed.
					if (!containsSubPath(createPaths, path))
						removePath(path);
				}
				catch (DfException de) {
					// Failures do not stop the import. Messages are collected and thrown together
					// after save.
					if (sErrors.length() > 0)
						sErrors += "\n";
					sErrors += de.getMessage();
				}
			}
			for (int i = 0; i < createPaths.size(); i++) {
				try
				{
					addPath(createPaths.get(i), defValues);
				}
				catch (DfException de) {
					if (sErrors.length() > 0)
						sErrors += "\n";
					sErrors += de.getMessage();
				}
			}

			// Browse existing paths to look for updates
			List<String> updatePaths = ArrayUtil.removeAll(newPaths, createPaths);
			// Paths present both in the file and in the repository only get their default flags
			// rewritten, one prefix at a time, in the same way as addPath.
			for (int i = 0; i < updatePaths.size(); i++) {	
				try
				{
					List<String> listValues = StringUtil.split(updatePaths.get(i), '/');
					for (int j = 0; j < listValues.size(); j++) {
						List<String> subListValues = listValues.subList(0, j + 1);
						TaxonomyPath taxPath = new TaxonomyPath(this, subListValues);
						String isDefault = (defValues != null) ? checkIfPathIsDefault(subListValues, defValues) : "";
						IDfId relId = taxPath.getRelationId();
						// if default check for update
						if (!relId.isNull() && !isDefault.isEmpty()) {
							String description = getObjectName() + '.' + isDefault + '.' + taxPath.getParentRelationId().toString();
							IDfRelation relation = (IDfRelation) getSession().getObject(relId);
							if (!relation.getDescription().equals(description)) {
								relation.setDescription(description);
								relation.save();
							}
						}
					}
				}
				catch (DfException de) {
					if (sErrors.length() > 0)
						sErrors += "\n";
					sErrors += de.getMessage();
				}
			}
			// Levels and relations are saved before any collected error is thrown, so whatever
			// succeeded is kept.
			save();
			if (sErrors.length() > 0)
				throw new DfException(sErrors);

		} else {
			importResetFile(newValues, defValues);
		}
	}
	
	
	/**
	 * Reads only the path matrix from a CSV file, or from Excel for any other extension. Default
	 * rows are ignored and the taxonomy is rebuilt with no defaults.
	 */
	public void importResetFile(File importFile, char separatorChar) throws DfException, IOException
	{
		String[][] newValues;
		if (importFile.toString().toLowerCase().endsWith(".csv"))
		{
			Reader reader = FileUtil.getReaderForCSV(importFile);
			try {
				CSVReader csvParser = new CSVReader(reader, separatorChar);
				List<String[]> listVals = csvParser.readAll();
				// A blank line ends the paths; the default paths exportCsv writes after it are
				// not imported.
				for (int i = 1; i < listVals.size(); i++) {
					String[] row = listVals.get(i);
					if (row.length == 1 && (row[0] == null || row[0].isEmpty())) {
						listVals = listVals.subList(0, i);
						break;
					}
				}
				newValues = new String[listVals.size()][];
				listVals.toArray(newValues);
			} finally {
				reader.close();
			}
		}
		else
		{
			newValues = DfQueryToExcel.readExcelFile(importFile);
		}
		importResetFile(newValues, new ArrayList());
	}

	/**
	 * Full rebuild: it resets relations and levels, sets each header cell as the level at its
	 * column, then adds each row as a path. setLevel is outside the try, so an unknown dictionary
	 * aborts the whole import, while path failures are collected.
	 */
	public void importResetFile(String[][] newValues, List<String> defValues) throws DfException {
	
		String sErrors = "";
		int colCount = newValues[0].length;
		int rowCount = newValues.length;
		reset();
		for (int r = 0; r < colCount; r++) {
			String levelName = newValues[0][r];
			setLevel(r, levelName);
		}
		for (int i = 1; i < rowCount; i++) {
			StringBuffer path = new StringBuffer();
			for (int j = 0; j < colCount; j++)
			{
				String value = newValues[i][j];
				if (value == null || value.length() == 0)
					continue;
				if (j != 0)
					path.append('/');
				path.append(value);
			}
			try
			{
				addPath(path.toString(), defValues);
			}
			catch (DfException de)
			{
				if (sErrors.length() > 0)
					sErrors += "\n";
				sErrors += de.getMessage();
			}
		}
		save();
		if (sErrors.length() > 0)
			throw new DfException(sErrors);
	}

	/**
	 * A plain string prefix test, so "A/B" also counts as a prefix of "A/BC".
	 */
	private boolean containsSubPath(List paths, String subPath)
	{
		boolean result = false;
		for (int i = 0; i < paths.size(); i++)
		{
			if (paths.get(i).toString().startsWith(subPath))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Writes getXmlExport to a new temporary file and returns it.
	 */
	public File exportXml() throws DfException, IOException
	{
		StopWatch stopWatch = new StopWatch(true);
		File result = FileUtil.createTempFile("xml");
		XmlDocument xmlExport = new XmlDocumentImpl();
		xmlExport.setRootXmlNode(getXmlExport());
		xmlExport.save(result);
		LOG.debug("ExportXml {} - {}", result, stopWatch);
		return result;
	}

	
	/**
	 * Writes two sheets, one for leaf paths (named after the taxonomy) and one named "defaults",
	 * so importFile can read sheet 0 and sheet 1 back.
	 */
	public File exportExcel() throws DfException, IOException
	{
		StopWatch stopWatch = new StopWatch(true);
		Workbook workbook = new HSSFWorkbook();
		TaxonomyPathAndDefaults pathsWithDefaults = getAllPathsWithDefaults();
		populateExcelSheet(workbook, pathsWithDefaults.getPaths(), this.getObjectName());
		populateExcelSheet(workbook, pathsWithDefaults.getDefaultpaths(), "defaults");
		
	    File result = FileUtil.createTempFile("xls");
	    OutputStream out = null;
	    try
		{
	    	out = new BufferedOutputStream(new FileOutputStream(result));
			workbook.write(out);
		}
	    finally
		{
	    	if (out != null)
	    		out.close();
		}
		LOG.debug("exportExcel {} - {}", result, stopWatch);
		return result;
	}

	/**
	 * Row 0 holds the level names in a bold, filled header style and is frozen. Each path then
	 * fills one row, one segment per column. Columns are resized once more after the data so that
	 * values wider than the headers fit.
	 */
	private void populateExcelSheet(Workbook workbook, List<String> pathList, String sheetName)
		throws DfException
	{
		Sheet sheet = workbook.createSheet(DfUtilEx.getExcelSheetName(sheetName));
		CellStyle titleCellStyle = workbook.createCellStyle();
		Font titleFont = workbook.createFont();
		titleFont.setFontHeightInPoints((short) 10);
		titleFont.setBold(true);
		titleCellStyle.setFont(titleFont);
		titleCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		Row row = sheet.createRow(0);
		for (int i = 0; i < getLevelCount(); i++)
		{
			String localeName = getLevelName(i);
			Cell cell = row.createCell(i);
			cell.setCellStyle(titleCellStyle);
			ExcelHelper.setCellValue(cell, localeName);
			sheet.autoSizeColumn(i);
		}
		sheet.createFreezePane(0, 1, 0, 1);
		
	    // Et on rempli notre tableau des données
	    int rowNumber = 1;
	    int colNumber;
	    for (String path : pathList)
	    {
	    	row = sheet.createRow(rowNumber++);
	    	colNumber = 0;
	    	List<String> dicoValuesList = StringUtil.split(path, '/');
	    	for (String dicoValue : dicoValuesList )
		    {
		       Cell cell = row.createCell(colNumber++);
		       ExcelHelper.setCellValue(cell, dicoValue );
		    }
	    }
	    for (int i = 0; i < getLevelCount(); i++)
	    {
	    	sheet.autoSizeColumn(i);
	    }
	}
	
	/**
	 * Writes a header row of level names, the padded leaf paths, two line breaks, then the default
	 * paths. The blank line after the paths is the marker importFile and importResetFile split on.
	 */
	public File exportCsv(char separator) throws DfException, IOException
	{
		StopWatch stopWatch = new StopWatch(true);
		StringBuffer csvContent = new StringBuffer();
		int levelCount = getLevelCount();
		for (int i = 0; i < levelCount; i++)
		{
			csvContent.append(getLevelName(i));
			if (i < levelCount -1)
				csvContent.append(separator);
		}
		csvContent.append("\r\n");
		TaxonomyPathAndDefaults pathsWithDefaults = getAllPathsWithDefaults();
		List<String> pathList = pathsWithDefaults.getPaths();
		List<String> defaults = pathsWithDefaults.getDefaultpaths();
		convertToCSV(separator, csvContent, levelCount, pathList);
		csvContent.append("\r\n");
		csvContent.append("\r\n");
		convertToCSV(separator, csvContent, levelCount, defaults);
		File result = FileUtil.createCSVFile(csvContent);
		LOG.debug("exportCsv {} - {}", result, stopWatch);
		return result;
	}

	/**
	 * Pads every row to levelCount fields. Example: with 3 levels and separator ',', the path "A"
	 * becomes "A,," and "A/B/C" becomes "A,B,C".
	 */
	private void convertToCSV(char separator, StringBuffer csvContent,
			int levelCount, List<String> pathList) {
		for (int i = 0; i < pathList.size(); i++)
		{
			String path = pathList.get(i);
			List dicoValuesList = StringUtil.split(path, '/');
			int dicoValuesCount = dicoValuesList.size();
			for (int j = 0; j < dicoValuesCount; j++)
			{
				csvContent.append((String) dicoValuesList.get(j));
				if (j < dicoValuesCount -1)
					csvContent.append(separator);
			}
			int extraCount = levelCount - dicoValuesCount;
			for (int j = 0; j < extraCount; j++)
				csvContent.append(separator);
			csvContent.append("\r\n");
		}
	}
	
	/**
	 * Saves first so that reset and the relation changes apply to a persisted object. Defaults are
	 * gathered in a first pass, then levels and paths are applied in document order. addPath
	 * resolves segments through the levels set so far, so level elements need to come before path
	 * elements.
	 */
	@Override
	public void importXml(XmlNode xmlImport) throws DfException
	{
		save();
		reset();
		setAudit(false);
		setObjectName(xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME));
		setTitle(xmlImport.getStringAttribute(DfDocbaseConstants.TITLE));
		setLocked(xmlImport.getBooleanAttribute("lock_config", false));
		String strParentsConfig = xmlImport.getStringAttribute("parents_config");
		if (StringUtil.isNullOrEmpty(strParentsConfig))
			strParentsConfig = null;
		List<String> parentsConfig = StringUtil.split(strParentsConfig, "\u00ac");
		setParentsConfig(parentsConfig);
		String applications = xmlImport.getStringAttribute("application_names");
		List<String> applicationList = StringUtil.split(applications, "\u00ac");
		setApplicationNames(applicationList);
		setSecurityGroup(xmlImport.getStringAttribute("security_group"));
		setVersioned(xmlImport.getBooleanAttribute("is_versioned", false));
		setVersion(NEW_VERSION);
		
		List<XmlNode> childs = xmlImport.getChildNodes();
		if (childs != null)
		{
			List<String> defValues = new ArrayList<String>();
			for (int i = 0; i < childs.size(); i++)
			{
				XmlNode xmlChild = childs.get(i);
				if (xmlChild.getName().equals("default"))
				{
					String path = xmlChild.getStringAttribute("value");
					defValues.add(path);
				}
			}
	
			for (int i = 0; i < childs.size(); i++)
			{
				XmlNode xmlChild = childs.get(i);
				if (xmlChild.getName().equals("level"))
				{
					setLevel(new Integer(xmlChild
						.getStringAttribute("position")), xmlChild
						.getStringAttribute("name"));
				}
				else if (xmlChild.getName().equals("path"))
					addPath(xmlChild.getStringAttribute("value"), defValues);
			}
		}
	}

	/**
	 * Converts an exported XML tree into the matrix importFile expects. Level elements are removed
	 * from the passed document and then placed by their position attribute. Path rows are split on
	 * "/" and padded with "", and default values are appended to defValues.
	 */
	public String[][] importXmlData(XmlNode xmlImport, List<String> defValues) throws DfException, ParseException
	{
		List<XmlNode> levelNodes = xmlImport.getChildNodesByName("level");
		int levelCount = levelNodes.size();
	
		//Removing taxonomy levels from xml file
		for (int i = 0; i < levelNodes.size(); i++)
		{
			XmlNode currentNode = levelNodes.get(i);
			xmlImport.removeXmlNode(currentNode);
		}
		List<XmlNode> pathNodes = xmlImport.getChildNodesByName("path");
		int pathCount = pathNodes.size();
		String[][] result = new String[pathCount + 1][];
		result[0] = new String[levelCount];
		int levelIndex = 0;
	
		// Repeatedly looks for the level whose position equals the next index, so positions must
		// run 0, 1, 2… without gaps. Example: positions 0 and 2 throw "Missing level at position
		// 1".
		while (levelNodes.size() != 0)
		{
			boolean foundLevel = false;
			for (int i = 0; i < levelNodes.size(); i++)
			{
				XmlNode currentNode = levelNodes.get(i);
				if (("" + levelIndex).equals(currentNode.getAttribute("position")))
				{
					result[0][levelIndex] = currentNode.getStringAttribute("name", "");
					levelNodes.remove(currentNode);
					levelIndex++;
					foundLevel = true;
					break;
				}
			}
			if (!foundLevel)
				throw new ParseException("Missing level at position " + levelIndex, levelIndex);
		}
		for (int i = 0; i < pathNodes.size(); i++)
		{
			XmlNode currentNode = pathNodes.get(i);
			String tmpValue = currentNode.getStringAttribute("value", "");
			if (tmpValue == null || tmpValue.length() == 0)
				throw new ParseException("empty path value", i + 1);
			String[] tmpArray = tmpValue.split("/");
			result[i + 1] = new String[levelCount];
			for (int j = 0; j < tmpArray.length; j++)
				result[i + 1][j] = tmpArray[j];
			for (int j = 0; j < (levelCount - tmpArray.length); j++)
				result[i + 1][tmpArray.length + j] = "";
		}

		List<XmlNode> defNodes = xmlImport.getChildNodesByName("default");
		int defCount = defNodes.size();
		for (int i = 0; i < defNodes.size(); i++)
		{
			XmlNode currentNode = defNodes.get(i);
			String tmpValue = currentNode.getStringAttribute("value", "");
			if (tmpValue == null || tmpValue.length() == 0)
				throw new ParseException("empty path value", i + 1);
			defValues.add(tmpValue);
		}
		
		return result;
	}

	/**
	 * Returns the names of taxonomies that use the dictionary at any level, in query order. An
	 * empty list means none use it.
	 */
	public static List<String> getUsingDictionary(IDfSession session, String dictionaryName) throws DfException
	{
		List<String> result = new ArrayList<String>();
		StringBuffer dql = new StringBuffer(512);
		dql.append("select object_name from ");
		dql.append("d2_taxonomy");
		dql.append(" where any levels = '");
		dql.append(StringUtil.escapeQuote(dictionaryName));
		dql.append("'");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try
		{
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (col.next())
			{
				String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
				result.add(objectName);
			}
		}
		finally
		{
			if (col != null)
				col.close();
		}
		return result;
	}
	
	@Override
	public final List<String> getApplicationNames() throws DfException
	{
		List<String> result = new ArrayList<String>();
		if (hasAttr("application_names"))
		{
			int count = getValueCount("application_names");
			for (int i = 0; i < count; i++)
				result.add(getRepeatingString("application_names", i));
		}
		return result;
	}

	/**
	 * Has no effect when the type lacks the attribute. Otherwise all stored names are cleared and
	 * replaced with the list in order.
	 */
	@Override
	public final void setApplicationNames(List applicationNames) throws DfException
	{
		if (hasAttr("application_names"))
		{
			removeAll("application_names");
			for (int i = 0; i < applicationNames.size(); i++)
				appendString("application_names", (String) applicationNames.get(i));
		}
	}

	
	@Override
	public final XmlNode getXmlApplicationNames() throws DfException
	{
		XmlNode xmlApplication = new XmlNodeImpl("application_names");
		List<String> applis = getApplicationNames();
		for (int i = 0; i < applis.size(); i++)
		{
			XmlOption xmlOption = new XmlOption(applis.get(i));
			xmlApplication.appendXmlNode(xmlOption);
		}
		return xmlApplication;
	}

	
	@Override
	public boolean isVersioned() throws DfException
	{
		return getBoolean("is_versioned");
	}

	
	@Override
	public void setVersioned(boolean isVersioned) throws DfException
	{
		setBoolean("is_versioned", isVersioned);
	}

	
	/**
	 * Fetches the DTD document from the repository, exports its content to a local file, and
	 * checks the XML against it. A missing DTD raises FileNotFoundException, which importFile
	 * treats as "skip validation".
	 */
	@Override
	public ExtendedCheckErrorHandler validate(XmlDocument xmlDocument) throws DfException, IOException, SAXException,
		ParserConfigurationException, FileNotFoundException
	{
        IDfSysObject fileObjectDTD = (IDfSysObject) getSession().getObjectByQualification("dm_document where (folder('"+StringUtil.escapeQuote("/System/D2/Taxonomy")+"')) and object_name = '"+"d2_taxonomy"+".dtd'");
        if (fileObjectDTD == null)
            throw new FileNotFoundException("DTD file not found");
        File dtdFile = new File(fileObjectDTD.getFile(null));
		ExtendedCheckErrorHandler checkHandler = new ExtendedCheckErrorHandler();
		XmlUtil.check(xmlDocument, "d2_taxonomy", dtdFile, checkHandler);
		return checkHandler;
	}


	@Override
	public boolean isAudit()
	{
		return m_audit;
	}
	
	@Override
	public void setAudit(boolean isAudit)
	{
		m_audit = isAudit;
	}
	
	public void renameTo(String newObjectName) throws DfException {
		// do nothing for the moment
	}

	@Override
	public List<String> getParentsConfig() throws DfException
	{
		List<String> result = new ArrayList<String>();
		if (hasAttr("parents_config"))
		{
			int count = getValueCount("parents_config");
			for (int i = 0; i < count; i++)
				result.add(getRepeatingString("parents_config", i));
		}
		return result;
	}
	/**
	 * Silently ignored when the type has no lock_config attribute.
	 */
	public void setLocked (boolean locked) throws DfException {
		if (hasAttr("lock_config")) {
			setBoolean("lock_config", locked);
		}
	}

	public boolean isLocked () throws DfException {
		return hasAttr("lock_config") ? getBoolean("lock_config"): false;
	}

	@Override
	public void setParentsConfig(List<String> parents) throws DfException
	{
		// Stored values are cleared first, so none beyond the list's size are left in place.
		if (hasAttr("parents_config"))
			removeAll("parents_config");
		for (int i = 0; i < parents.size(); i++)
		{
			setRepeatingString("parents_config", i, parents.get(i));
		}
	}
	/**
	 * Returns the last parents_config value. It returns "" when there is none or when the type has
	 * no lock_config attribute.
	 */
	@Override
	public String getParentConfig () throws DfException {
		if (hasAttr("lock_config")) {
			int count = getValueCount("parents_config");
			if (count > 0)
				return (getRepeatingString("parents_config", count-1));
		}
		return "";
	}
	
	/**
	 * Appends at index count, the next free slot, and only when the attribute exists.
	 */
	@Override
	public void addParent (String parentName)throws DfException
	{
		if (hasAttr("parents_config"))
			setRepeatingString("parents_config", getValueCount("parents_config"), parentName);
	}

	
	/**
	 * Each row of the matrix has as many columns as row 0 has physical cells. A row whose first
	 * cell is missing keeps its slot but stays all null. With includeHeader false, slot 0 is
	 * skipped and left null, so the data still starts at index 1.
	 */
	public String[][] readExcelDataFromSheet(File excelFile, int sheetNo,
		boolean includeHeader) throws IOException {

		String result[][];
		try(FileInputStream fin = new FileInputStream(excelFile);
			POIFSFileSystem poifs = new POIFSFileSystem(fin);
			HSSFWorkbook myWorkBook = new HSSFWorkbook(poifs);){
			
			HSSFSheet mySheet = myWorkBook.getSheetAt(sheetNo);
			result = new String[mySheet.getLastRowNum() + 1][mySheet.getRow(
				0).getPhysicalNumberOfCells()];

			Iterator<Row> rowIter = mySheet.rowIterator();

			int rowNum = 0;
			while (rowIter.hasNext()) {
				HSSFRow myRow = (HSSFRow) rowIter.next();

				if (rowNum == 0 && !includeHeader) {
					rowNum++;
					continue;
				}

				int columnNum = 0;
				if (myRow.getCell(0) == null)
					rowNum++;
				else {
					Iterator<Cell> cellIter = myRow.cellIterator();
					HSSFCell myCell;
					while (cellIter.hasNext()) {
						myCell = (HSSFCell) cellIter.next();
						// Every cell is read as a string, so the sheet is expected to hold text
						// cells only.
						result[rowNum][columnNum++] = myCell
							.getStringCellValue();

					}
					rowNum++;
				}
			}
		}
		return result;
	}
	
	public List<String> readTaxonomyExcelDefaultData(File excelFile)
		throws IOException
	{
		
		// Sheet 1 is read without its header, so row 0 of the matrix holds only nulls.
		String resultArr[][] = readExcelDataFromSheet(excelFile, 1, false);
		List<String> result = Arrays.asList(resultArr).stream()
			.map(n -> Arrays.asList(n).stream().filter(
			value -> value != null).collect(Collectors.joining("/")))
			.collect(Collectors.toList());
		// Each row's non-null cells are joined with "/". The unfilled header row therefore becomes
		// "" and is removed here.
		result.remove(0);
		return result;
	}
	
/**
 * Works like importXml but reads the attributes through getFirstValueForXmlImport and takes the
 * version from the document, using NEW_VERSION when it is empty. Levels, paths and defaults come
 * from the children of the first child of the "content" element, and levels must again come before
 * paths.
 */
@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException
	{
		save();
		reset();
		setAudit(false);
		setObjectName(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.OBJECT_NAME));
		setTitle(xmlImport.getFirstValueForXmlImport(DfDocbaseConstants.TITLE));
		setLocked(xmlImport.getFirstValueForXmlImportBoolean("lock_config", false));
		String strParentsConfig = xmlImport.getFirstValueForXmlImport("parents_config");
		if (StringUtil.isNullOrEmpty(strParentsConfig))
			strParentsConfig = null;
		List<String> parentsConfig = StringUtil.split(strParentsConfig, "\u00ac");
		setParentsConfig(parentsConfig);
		String applications = xmlImport.getFirstValueForXmlImport("application_names");
		List<String> applicationList = StringUtil.split(applications, "\u00ac");
		setApplicationNames(applicationList);
		setSecurityGroup(xmlImport.getFirstValueForXmlImport("security_group"));
		setVersioned(xmlImport.getFirstValueForXmlImportBoolean("is_versioned", false));
		String sVersion = xmlImport.getFirstValueForXmlImport("version");
		int version = (sVersion.equals("")) ? NEW_VERSION : Integer.valueOf(sVersion);
		setVersion(version);
		
		XmlNode content = xmlImport.getFirstXmlNode("content");
		if (content != null && content.getChildNodeCount() > 0)
		{
			List<XmlNode> childs = content.getChildNode(0).getChildNodes();
			LOG.info("Importing children for taxonomy : " + getObjectName() +
				" this may take awhile... turn on DEBUG for more details during this process");
			if (childs != null)
			{
				List<String> defValues = new ArrayList<String>();
				for (int i = 0; i < childs.size(); i++)
				{
					XmlNode xmlChild = childs.get(i);
					if (xmlChild.getName().equals("default"))
					{
						String path = xmlChild.getStringAttribute("value");
						defValues.add(path);
					}
				}
		
				String name;
				String path;
				for (int i = 0; i < childs.size(); i++)
				{
					XmlNode xmlChild = childs.get(i);
					name = xmlChild.getStringAttribute("name");
					LOG.debug("Importing child : " + name);
					if (xmlChild.getName().equals("level")) {
						setLevel(new Integer(xmlChild
							.getStringAttribute("position")), name);
					}
					else if (xmlChild.getName().equals("path"))
					{
						path = xmlChild.getStringAttribute("value");
						addPath(path, defValues);
					}
				}
			}
		}
	}

}
