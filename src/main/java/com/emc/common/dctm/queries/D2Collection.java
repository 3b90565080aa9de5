/*
 * D2Collection gives one read API over either a single repository object or a modifiable search
 * results set; when an object is held, every getter reads from it, otherwise from the results
 * set's current entry. Callers move the cursor with next() and then read typed values with
 * getValue, getString and the other getters. getLabel builds on those getters to turn raw values
 * into display text, using per-session bundles, an optional value mapping, a date format and a
 * separator for repeating values. Audit configuration and workflow labels are looked up once and
 * kept for later calls.
 */
package com.emc.common.dctm.queries;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.search.IDfModifiableResultsSet;
import com.documentum.fc.client.search.IDfResultEntry;
import com.documentum.fc.client.search.IDfResultsSet;
import com.documentum.fc.client.search.impl.result.DfResultsSet;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.bundles.DfAttributeBundle;
import com.emc.common.dctm.bundles.DfAuditBundle;
import com.emc.common.dctm.bundles.DfFormatBundle;
import com.emc.common.dctm.bundles.DfPolicyBundle;
import com.emc.common.dctm.bundles.DfRelationBundle;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.audit.ID2AuditConfig;
import com.emc.d2.api.config.modules.audit.extended.ID2AuditExtendedLabel;
import com.emc.d2.api.config.modules.workflow.ID2WorkflowConfig;
import com.emc.d2.api.utils.DfcObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class D2Collection implements ID2Collection {
	protected final static Logger LOG = C6Logger.getAPILogger(D2Collection.class.getName());
	public static final String TYPE_ATTRIBUTE_SEPARATOR = ".";
	/**
	 * Shared instance with no session, object or results set: next() returns false and
	 * getValueCount() returns 0, but any accessor that touches the results set directly throws
	 * NullPointerException.
	 */
	public final static ID2Collection EMPTY = new D2Collection();
	/**
	 * Alias table from a requested name to the name a full-text result may carry instead;
	 * getMappingAttrName uses it only when the current entry lacks the requested name.
	 */
	protected static Map<String, String> s_mappingAttrName = new HashMap<String, String>();
	static {
		s_mappingAttrName.put("score", "r_full_score");
		s_mappingAttrName.put("summary", "r_full_summary");
	}
	/**
	 * Null only in the empty instance; every bundle below is resolved from this session once, at
	 * construction.
	 */
	protected final IDfSession m_session;
	protected final IDfBundle m_formatBundle;
	protected final IDfBundle m_typeBundle;
	protected final IDfBundle m_attributeBundle;
	protected final IDfBundle m_policyBundle;
	protected final IDfBundle m_relationBundle;
	protected final IDfBundle m_auditBundle;
	/**
	 * Optional; when null, getLabel returns raw or bundle-derived text with no per-type value
	 * mapping.
	 */
	protected IDfMapping m_mapping;
	protected D2DateFormat m_dateFormat;
	/**
	 * Placed between the values of repeating attributes in getLabel output.
	 */
	protected String m_repeatingSeparator;
	/**
	 * Null when the collection wraps a single object or is empty; when set, it is the cursor that
	 * every result-entry read uses.
	 */
	protected IDfModifiableResultsSet m_resultsSet;
	/**
	 * When non-null, this object takes precedence over the results set in every getter and in
	 * hasAttr.
	 */
	protected IDfPersistentObject m_persistentObject;
	/**
	 * Changes how a score value is scaled in getValue and formatted in getLabel.
	 */
	protected boolean m_scoreReturnedAsPercent = false;
	/**
	 * The flag and the cached value go together, so a failed lookup can be retried on a later
	 * call.
	 */
	private boolean m_auditConfigInit = false;
	private ID2AuditConfig m_auditConfig = null;
	/**
	 * Stays false after a failed query, so the next call rebuilds the map from scratch.
	 */
	private boolean m_workflowConfigLabelsInit = false;
	private Map<String, String> m_workflowConfigLabels = null;

	/**
	 * build an empty D2Collection
	 */
	public D2Collection() {
		m_session = null;
		m_formatBundle = null;
		m_typeBundle = null;
		m_attributeBundle = null;
		m_policyBundle = null;
		m_relationBundle = null;
		m_auditBundle = null;
	}

	/**
	 * Loads each bundle from the session; any DfException from a bundle lookup fails construction.
	 */
	public D2Collection(IDfSession session) throws DfException {
		m_session = session;
		m_formatBundle = DfFormatBundle.getBundle(m_session);
		m_typeBundle = DfTypeBundle.getBundle(m_session);
		m_attributeBundle = DfAttributeBundle.getBundle(m_session);
		m_policyBundle = DfPolicyBundle.getBundle(m_session);
		m_relationBundle = DfRelationBundle.getBundle(m_session);
		m_auditBundle = DfAuditBundle.getBundle(m_session);
	}

	/**
	 * Reads its session from the object, so the object must not be null.
	 */
	public D2Collection(IDfPersistentObject persistentObject, IDfMapping mapping, D2DateFormat dateFormat, String repeatingSeparator)
			throws DfException {
		this(persistentObject.getSession());
		m_persistentObject = persistentObject;
		m_mapping = mapping;
		m_dateFormat = dateFormat;
		m_repeatingSeparator = repeatingSeparator;
	}

	/**
	 * The cast requires a modifiable results set, or it throws ClassCastException. Resetting puts
	 * the cursor before the first entry, so the first next() lands on entry one.
	 */
	public D2Collection(IDfSession session, IDfResultsSet resultsSet, IDfMapping mapping, D2DateFormat dateFormat,
			String repeatingSeparator) throws DfException {
		this(session);
		m_resultsSet = (IDfModifiableResultsSet) resultsSet;
		m_resultsSet.reset();
		m_mapping = mapping;
		m_dateFormat = dateFormat;
		m_repeatingSeparator = repeatingSeparator;
	}

	public void setMapping(IDfMapping mapping) {
		m_mapping = mapping;
	}

	public IDfMapping getMapping() {
		return this.m_mapping;
	}

	public int getValueCount() {
		return this.m_resultsSet == null ? 0 : this.m_resultsSet.size();
	}

	public void setDateFormat(D2DateFormat dateFormat) {
		this.m_dateFormat = dateFormat;
	}

	public D2DateFormat getDateFormat() {
		return m_dateFormat;
	}

	public void setRepeatingSeparator(String repeatingSeparator) {
		this.m_repeatingSeparator = repeatingSeparator;
	}

	public String getRepeatingSeparator() {
		return m_repeatingSeparator;
	}

	public IDfSession getSession() {
		return m_session;
	}

	public IDfBundle getAuditBundle() {
		return m_auditBundle;
	}

	public IDfBundle getAttributeBundle() {
		return m_attributeBundle;
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#next()
	 */
	@Override
	public boolean next() {
		// Safe on the empty instance; getResultEntry and reset are not, because they use the
		// results set without a null check.
		return (this.m_resultsSet == null) ? false : this.m_resultsSet.next();
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#getResultEntry()
	 */
	@Override
	public IDfResultEntry getResultEntry() {
		return this.m_resultsSet.getResult();
	}

	public void reset() {
		this.m_resultsSet.reset();
	}

	/**
	 * For a wrapped object, asks the object; otherwise it resolves the alias and checks whether
	 * the current entry has that attribute index.
	 */
	public boolean hasAttr(String attrName) throws DfException {
		boolean result;
		if (m_persistentObject != null) {
			result = m_persistentObject.hasAttr(attrName);
		} else {
			String tmpAttrName = getMappingAttrName(attrName);
			result = m_resultsSet.getResult().findAttrIndex(tmpAttrName) != -1;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#getValue(java.lang.String)
	 */
	@Override
	public Object getValue(String attrName) throws DfException {
		// Returns a List of IDfValue for a repeating attribute, a single IDfValue otherwise, and
		// null when the attribute is absent.
		Object result = null;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				if (DfTypeUtil.isAttrRepeating(m_persistentObject, attrName)) {
					List<IDfValue> list = new ArrayList<IDfValue>();
					for (int i = 0; i < m_persistentObject.getValueCount(attrName); i++) {
						list.add(m_persistentObject.getRepeatingValue(attrName, i));
					}
					result = list;
				} else {
					result = m_persistentObject.getValue(attrName);
				}
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				if (getResultEntry().isAttrRepeating(tmpAttrName)) {
					List<IDfValue> list = new ArrayList<IDfValue>();
					for (int i = 0; i < getResultEntry().getValueCount(tmpAttrName); i++) {
						list.add(getResultEntry().getRepeatingValue(tmpAttrName, i));
					}
					result = list;
				} else {
					result = getResultEntry().getValue(tmpAttrName);

					// Reached only when the entry has a literal "score" attribute, since otherwise
					// the alias turns it into r_full_score. A raw 0.87 becomes 87.0, and with the
					// percent flag it is divided again by 100, back to 0.87.
					if (tmpAttrName.equals("score")) {
						IDfValue dfValue = (IDfValue) result;
						double percent = dfValue.asDouble() * 100;
						// set score requested in percent
						if (this.isScoreReturnedAsPercent()) {
							percent /= 100;
						}
						result = new DfValue(Double.toString(percent), IDfValue.DF_DOUBLE);
					} else if (tmpAttrName.equals("r_full_score")) {
						IDfValue dfValue = (IDfValue) result;
						double percent = dfValue.asDouble() / 100;
						// set score requested in percent
						if (this.isScoreReturnedAsPercent()) {
							percent /= 100;
						}
						result = new DfValue(Double.toString(percent), IDfValue.DF_DOUBLE);
					}
				}

			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String attrName) throws DfException {
		// Each typed getter returns its type's default (0, false, "", the null ID) when the
		// attribute is absent, rather than throwing.
		int result = 0;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getInt(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				result = getResultEntry().getValue(tmpAttrName).asInteger();
			}
		}
		return result;
	}

	public double getDouble(String attrName) throws DfException {
		double result = 0;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getDouble(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				result = getResultEntry().getValue(tmpAttrName).asDouble();
			}
		}
		return result;
	}

	public long getLong(String attrName) throws DfException {
		long result = 0;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getLong(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				// Read as a double and then cast, so any fraction is truncated toward zero: 12.9
				// becomes 12.
				result = (long) getResultEntry().getValue(tmpAttrName).asDouble();
			}
		}
		return result;
	}

	public boolean getBoolean(String attrName) throws DfException {
		boolean result = false;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getBoolean(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				result = getResultEntry().getValue(tmpAttrName).asBoolean();
			}
		}
		return result;
	}

	public IDfId getId(String attrName) throws DfException {
		IDfId result = DfId.DF_NULLID;
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getId(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				result = getResultEntry().getValue(tmpAttrName).asId();
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#getString(java.lang.String)
	 */
	@Override
	public String getString(String attrName) throws DfException {
		String result = "";
		if (hasAttr(attrName)) {
			if (m_persistentObject != null) {
				result = m_persistentObject.getString(attrName);
			} else {
				String tmpAttrName = getMappingAttrName(attrName);
				result = getResultEntry().getValue(tmpAttrName).asString();
			}
		}
		return result;
	}

	public void setScoreReturnedAsPercent(boolean returnScoreAsPercent) {
		this.m_scoreReturnedAsPercent = returnScoreAsPercent;
	}

	public boolean isScoreReturnedAsPercent() {
		return this.m_scoreReturnedAsPercent;
	}

	/**
	 * The config is resolved from the object of the first successful call and reused for every
	 * later call, whatever ID those calls pass. A DfException is swallowed and leaves the flag
	 * unset, so the result is null and the lookup is retried next time.
	 */
	private ID2AuditConfig getAuditConfig(IDfId objectId) throws DfException {
		if (!m_auditConfigInit) {
			try {
				IDfPersistentObject persistentObject = getSession().getObject(objectId);
				m_auditConfig = D2AuditConfig.findValidConfig(persistentObject);
				m_auditConfigInit = true;
			} catch (DfException e) {
				// Silent catch.
			}
		}
		return m_auditConfig;
	}

	/**
	 * Runs one query over every workflow config, loads each object and maps its object_name to its
	 * session-locale label, falling back to the name when the label is empty. The collection is
	 * closed in finally even if loading an object fails.
	 */
	private Map<String, String> getWorkflowConfigLabels() throws DfException {
		if (!m_workflowConfigLabelsInit) {
			m_workflowConfigLabels = new HashMap<String, String>();
			try {
				StringBuffer dql = new StringBuffer(128);
				dql.append("select r_object_id, object_name from d2_workflow_config order by object_name");
				IDfQuery query = new DfQuery();
				IDfCollection col = null;
				IDfSession session = getSession();
				try {
					query.setDQL(dql.toString());
					col = query.execute(session, IDfQuery.DF_READ_QUERY);
					while (col.next()) {
						String objectName = col.getString("object_name");
						IDfId objectId = col.getId("r_object_id");
						ID2WorkflowConfig workflowConfig = (ID2WorkflowConfig) session.getObject(objectId);
						String workflowLabel = workflowConfig.getLabel(DfSessionUtil.getLocale(session));
						if (workflowLabel == null || workflowLabel.length() == 0) {
							workflowLabel = objectName;
						}
						m_workflowConfigLabels.put(objectName, workflowLabel);
					}
				} finally {
					if (col != null) {
						col.close();
					}
				}
				// Set only after the whole query succeeds; on a DfException the returned map may
				// hold only part of the entries.
				m_workflowConfigLabelsInit = true;
			} catch (DfException e) {
				// Silent catch.
			}
		}
		return m_workflowConfigLabels;
	}

	/*
	 * (non-Javadoc)
	 * @see com.emc.common.dctm.queries.ID2Collection#getLabel(java.lang.String)
	 */
	@Override
	public String getLabel(String attrName) throws DfException {
		// The value is read first using the full name as passed, then each special attribute gets
		// its own rendering branch. Any other value goes through the generic list, date, boolean
		// or mapping formatting at the end.
		String result = null;
		String attributeTypeName = null;
		Object value = getValue(attrName);
		// A type-qualified name such as "dm_document.r_object_type" is split at the first dot, so
		// the branches below see "r_object_type".
		if (attrName.contains(DfDocbaseConstants.R_OBJECT_TYPE)) {
			int posOfDot = attrName.indexOf(TYPE_ATTRIBUTE_SEPARATOR);
			if (posOfDot != -1) {
				attributeTypeName = attrName.substring(0, posOfDot);
				attrName = attrName.substring(posOfDot + 1);
			}
		}
		if (value == null) {
			result = "";
		} else if (attrName.equals("score")) {
			// Display score as %
			double percent = ((IDfValue) value).asDouble();
			if (this.isScoreReturnedAsPercent()) {
				result = String.valueOf(percent);
			} else {
				double tmp = Math.round((percent * 5) / 10);
				result = String.valueOf(tmp / 10);
			}
		} else if (attrName.equals("r_current_state")) {
			// State labels come from the policy bundle, keyed by the object's policy ID and the
			// state value.
			result = m_policyBundle.getLabel(getString("r_policy_id"), getString("r_current_state"), null);
		} else if (attrName.equals("r_resume_state")) {
			result = m_policyBundle.getLabel(getString("r_policy_id"), getString("r_resume_state"), null);
		} else if (attrName.equals("event_name")) {
			// The audit event name is resolved through a chain: a plug-in label class, the keys
			// for empty string_N slots, the plain or extended key, and finally the raw event name.
			String eventName = getString("event_name");
			// Extended audit trail.
			ID2AuditConfig auditConfig = getAuditConfig(getId("audited_obj_id"));
			// A missing audit config means non-extended display, so the key is the bare event
			// name.
			boolean extended = (auditConfig != null) ? auditConfig.isExtendedDisplay() : false;
			String key = (extended) ? eventName + ".extended" : eventName;
			if (extended) {
				// Extended.
				String baseName = StringUtil.getJavaName(eventName) + "AuditExtendedLabel";
				// The first class found whose name is derived from the event name and which
				// implements the extended-label interface is created by reflection and given this
				// collection. Any failure is logged and the bundle fallbacks are used.
				Set<String> classNames = ClassUtil.searchClassesByNameAndInterface(baseName, ID2AuditExtendedLabel.class);
				if (classNames.size() != 0) {
					String className = classNames.iterator().next();
					try {
						ID2AuditExtendedLabel auditExtended = (ID2AuditExtendedLabel) Class.forName(className).newInstance();
						auditExtended.setEventName(eventName);
						auditExtended.setCollection(this);
						auditExtended.setAuditConfig(auditConfig);
						result = auditExtended.getLabel();
					} catch (Exception e) {
						LOG.error("{}", e);
					}
				}
				if (result == null) {
					// Each empty string_N slot looks up a more specific key, passing the result so
					// far. string_1 is checked last, so its key takes priority when string_1 is
					// empty and a label exists for it.
					if (StringUtil.isNullOrEmpty(getString("string_5"))) {
						result = m_auditBundle.getLabel(key + ".nostring5", result);
					}
					if (StringUtil.isNullOrEmpty(getString("string_4"))) {
						result = m_auditBundle.getLabel(key + ".nostring4", result);
					}
					if (StringUtil.isNullOrEmpty(getString("string_3"))) {
						result = m_auditBundle.getLabel(key + ".nostring3", result);
					}
					if (StringUtil.isNullOrEmpty(getString("string_2"))) {
						result = m_auditBundle.getLabel(key + ".nostring2", result);
					}
					if (StringUtil.isNullOrEmpty(getString("string_1"))) {
						result = m_auditBundle.getLabel(key + ".nostring1", result);
					}
				}
			}
			if (result == null) {
				result = m_auditBundle.getLabel(key, null);
			}
			// Extended mode tries the bare event key in the bundle before using the raw name;
			// non-extended mode uses the raw name at once.
			if (result == null) {
				if (extended) {
					result = m_auditBundle.getLabel(eventName, eventName);
				} else {
					result = eventName;
				}
			}
			if (extended) {
				// Extended.
				StringBuffer strings = new StringBuffer();
				// Substitutes $value(string_1) to $value(string_5) and builds a quoted list of the
				// non-empty values. With string_1="a" and string_3="b", $value(strings) becomes
				// "a", "b" with quotes.
				for (int i = 1; i <= 5; i++) {
					Object oValue = getValue("string_" + i);
					String str = (oValue != null) ? oValue.toString() : "";
					result = StringUtil.replaceAll(result, "$value(string_" + i + ")", str);
					if (str != null && str.length() != 0) {
						if (strings.length() != 0) {
							strings.append(", ");
						}
						strings.append("\"");
						strings.append(str);
						strings.append("\"");
					}
				}
				result = StringUtil.replaceAll(result, "$value(strings)", strings.toString());
				Object oValue = getValue("event_source");
				result = StringUtil.replaceAll(result, "$value(event_source)", (oValue != null) ? oValue.toString() : "");
			}
		} else if (attrName.equals(DfDocbaseConstants.A_CONTENT_TYPE)) {
			// The mapping is tried first; when it returns null or the unchanged value, the format
			// bundle gives the label, falling back to the raw content type.
			String contentType = getString(DfDocbaseConstants.A_CONTENT_TYPE);
			String currentObjectType = getString(DfDocbaseConstants.R_OBJECT_TYPE);
			if (m_mapping != null) {
				result = m_mapping.getMappingValue(m_session, currentObjectType, attrName, contentType);
			}
			// No mapping found.
			if (result == null || result.equals(contentType)) {
				result = m_formatBundle.getLabel(contentType, contentType);
			}
		} else if (attrName.equals(DfDocbaseConstants.R_OBJECT_TYPE)) {
			String currentObjectType = getString(DfDocbaseConstants.R_OBJECT_TYPE);
			if (m_mapping != null) {
				result = m_mapping.getMappingValue(m_session, currentObjectType, attrName, currentObjectType);
			}
			// No mapping found.
			if (result == null || result.equals(currentObjectType)) {
				result = m_typeBundle.getLabel(currentObjectType, currentObjectType);
			}
		} else if (attrName.endsWith("content_size")) {
			IDfId objectId = getId(DfDocbaseConstants.R_OBJECT_ID);
			int typePart = objectId.getTypePart();
			// No size for cabinets (12) and folders (11).
			if (typePart == 12 || typePart == 11) {
				result = "";
			} else {
				result = FileUtils.byteCountToDisplaySize(getLong(attrName));
			}
		} else if (attrName.equals(DfDocbaseConstants.RELATION_NAME)) {
			// is_relation_parent is a virtual attribute.
			if (hasAttr("is_relation_parent")) {
				String relationName = getString(DfDocbaseConstants.RELATION_NAME);
				if (getBoolean("is_relation_parent")) {
					result = m_relationBundle.getLabel(relationName, "parent_child_label", relationName);
				} else {
					result = m_relationBundle.getLabel(relationName, "child_parent_label", relationName);
				}
			} else {
				result = getString(DfDocbaseConstants.RELATION_NAME);
			}
		} else if (attrName.equals(DfDocbaseConstants.R_FOLDER_PATH)) {
			// Secure location.
			if (hasAttr(attrName)) {
				Object tmpValue = getValue(attrName);
				// Each path entry that is an object ID is resolved to a name, an empty name if
				// that fails, then passed through the secure-location helper. The entries are
				// joined with the repeating separator.
				if (tmpValue instanceof List<?>) {
					StringBuilder sb = new StringBuilder();
					List<IDfValue> list = (List<IDfValue>) tmpValue;
					for (int i = 0; i < list.size(); i++) {
						String folderPath = ((List<?>) tmpValue).get(i).toString();
						if (DfUtil.isObjectId(folderPath)) {
							try {
								// folderPath referenced complete object name.
								result = DfObjectUtil.getAllCompleteObjectName(m_session, new DfId(folderPath))[i];
							} catch (DfException e) {
								result = "";
							}
						} else {
							result = folderPath;
						}
						sb.append(DfcObjectUtils.getSecureLocation(m_session, result));
						if (i < list.size() - 1) {
							sb.append(m_repeatingSeparator);
						}
					}
					result = sb.toString();
				} else {
					result = tmpValue.toString();
				}
			} else {
				result = "";
			}
		} else if (attrName.equals(DfDocbaseConstants.R_VERSION_LABEL)) {
			// Same cabinet and folder type check as the content_size branch; those objects show no
			// version label.
			int typePart = getId(DfDocbaseConstants.R_OBJECT_ID).getTypePart();
			if (typePart == 12 || typePart == 11) {
				result = "";
			} else {
				StringBuffer buffer = new StringBuffer();
				List<IDfValue> list = new ArrayList<IDfValue>();
				if (m_persistentObject != null) {
					for (int i = 0; i < m_persistentObject.getValueCount(DfDocbaseConstants.R_VERSION_LABEL); i++) {
						list.add(m_persistentObject.getRepeatingValue(DfDocbaseConstants.R_VERSION_LABEL, i));
					}
				} else {
					if (getResultEntry().isAttrRepeating(DfDocbaseConstants.R_VERSION_LABEL)) {
						for (int i = 0; i < getResultEntry().getValueCount(DfDocbaseConstants.R_VERSION_LABEL); i++) {
							list.add(getResultEntry().getRepeatingValue(DfDocbaseConstants.R_VERSION_LABEL, i));
						}
					} else {
						// A non-repeating version label is appended as is, with no mapping
						// applied.
						buffer.append(this.getResultEntry().getValue(DfDocbaseConstants.R_VERSION_LABEL));
					}
				}
				// Null entries leave an empty slot but keep their separator. Non-empty entries are
				// passed through the mapping when one is set.
				for (int i = 0; i < list.size(); i++) {
					if (i != 0) {
						buffer.append(m_repeatingSeparator);
					}
					Object tmpValue = list.get(i);
					if (tmpValue != null) {
						if (m_mapping != null && tmpValue.toString().length() != 0) {
							String currentObjectType = getString(DfDocbaseConstants.R_OBJECT_TYPE);
							buffer.append(m_mapping.getMappingValue(m_session, currentObjectType, attrName, tmpValue.toString()));
						} else {
							buffer.append(tmpValue);
						}
					}
				}
				result = buffer.toString();
			}
		} else if (attrName.equals("relation_description") && hasAttr(DfDocbaseConstants.RELATION_NAME)
				&& getString(DfDocbaseConstants.RELATION_NAME).equals("D2_COPY_OF")) {
			String relationDescription = getString(attrName);
			StringBuffer buffer = new StringBuffer(128);
			if (relationDescription.length() != 0) {
				List<String> relationDescList = StringUtil.split(relationDescription, ',');
				for (int i = 0; i < relationDescList.size(); i++) {
					if (i != 0) {
						buffer.append(m_repeatingSeparator);
					}
					String relDesc = relationDescList.get(i);
					buffer.append(m_attributeBundle.getLabel(attrName, relDesc, relDesc));
				}
			}
			result = buffer.toString();
		} else if (attrName.equals("workflows") && hasAttr("workflows")) {
			// Only a repeating value is expanded. Each workflow config name is replaced by its
			// cached label, or kept as is when no label is known.
			List workflows = null;
			if (value instanceof List) {
				workflows = (List) value;
			}
			StringBuffer buffer = new StringBuffer(128);
			if (workflows != null && !workflows.isEmpty()) {
				Map<String, String> workflowConfigLabels = getWorkflowConfigLabels();
				for (int i = 0; i < workflows.size(); i++) {
					if (i != 0) {
						buffer.append(m_repeatingSeparator);
					}
					Object tmpValue = workflows.get(i);
					if (tmpValue != null) {
						String workflowConfigName = tmpValue.toString();
						String label = workflowConfigLabels.get(workflowConfigName);
						if (label != null) {
							buffer.append(label);
						} else {
							buffer.append(workflowConfigName);
						}
					}
				}
			}
			result = buffer.toString();
		} else if (value instanceof List) {
			List list = (List) value;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					buffer.append(m_repeatingSeparator);
				}
				Object tmpValue = list.get(i);
				if (tmpValue != null) {
					if (tmpValue instanceof Date) {
						Date date = (Date) tmpValue;
						buffer.append(m_dateFormat.format(date));
					} else if (tmpValue instanceof IDfValue && ((IDfValue) tmpValue).getDataType() == IDfValue.DF_TIME) {
						IDfTime date = ((IDfValue) tmpValue).asTime();
						if (!date.isNullDate()) {
							buffer.append(m_dateFormat.format(date.getDate()));
						}
					} else {
						if (tmpValue instanceof IDfValue && ((IDfValue) tmpValue).getDataType() == IDfValue.DF_BOOLEAN) {
							tmpValue = Boolean.toString(((IDfValue) tmpValue).asBoolean());
						}
						if (m_mapping != null && tmpValue.toString().length() != 0) {
							String currentObjectType = getString(DfDocbaseConstants.R_OBJECT_TYPE);
							buffer.append(m_mapping.getMappingValue(m_session, currentObjectType, attrName, tmpValue.toString()));
						} else {
							buffer.append(tmpValue);
						}
					}
				}
			}
			result = buffer.toString();
		} else if (value instanceof Date) {
			Date date = (Date) value;
			result = m_dateFormat.format(date);
		} else if (value instanceof IDfValue && ((IDfValue) value).getDataType() == IDfValue.DF_TIME) {
			IDfTime date = ((IDfValue) value).asTime();
			if (!date.isNullDate()) {
				result = m_dateFormat.format(date.getDate());
			} else {
				result = "";
			}
		} else {
			// Booleans are turned into "true" or "false" first, so the mapping sees the same text
			// for both storage forms.
			if (value instanceof IDfValue && ((IDfValue) value).getDataType() == IDfValue.DF_BOOLEAN) {
				value = Boolean.toString(((IDfValue) value).asBoolean());
			}
			result = value.toString();
			if (m_mapping != null && result.length() != 0) {
				String currentObjectType = getString(DfDocbaseConstants.R_OBJECT_TYPE);
				result = m_mapping.getMappingValue(m_session, currentObjectType, attrName, result);
			}
		}
		return result;
	}

	/**
	 * Drains the other collection from its current cursor position without resetting it, and
	 * appends each entry to this results set.
	 */
	public void addAll(ID2Collection d2Col) throws DfException {
		while (d2Col.next()) {
			this.add(d2Col.getResultEntry());
		}
	}

	/**
	 * Requires a results set; on an object-backed or empty collection this throws
	 * NullPointerException.
	 */
	public void add(IDfResultEntry resultEntry) {
		this.m_resultsSet.add(resultEntry);
	}

	public void sort(String attrName, boolean ascend) throws DfException {
		// Replaces the results set with the sorted one, ordered for the session's locale; the cast
		// requires the sort to return a DfResultsSet.
		this.m_resultsSet = (DfResultsSet) m_resultsSet.sort(attrName, ascend, DfSessionUtil.getLocale(this.m_session).toString());
	}

	/**
	 * Return the real attribute name from provided name.
	 * 
	 * @param attrName
	 *            : The alias name.
	 * @return String
	 */
	private String getMappingAttrName(String attrName) {
		// Requires a current result entry. "score" becomes "r_full_score" only when the entry has
		// no literal "score" attribute, and names not in the table are returned unchanged.
		String result = attrName;
		if (s_mappingAttrName.containsKey(attrName) && m_resultsSet.getResult().findAttrIndex(attrName) == -1) {
			result = s_mappingAttrName.get(attrName);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Delegates to the results set, so it throws NullPointerException for object-backed or
		// empty collections.
		return m_resultsSet.toString();
	}
}
