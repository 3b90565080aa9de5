package com.emc.d2.api.config.modules.vdtemplate;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.client.IDfVirtualDocumentNode;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfUtil;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.methods.D2AsyncOperation;
import com.emc.common.dctm.objects.DfPolicyEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.defaultvalue.D2DefaultValueConfig;
import com.emc.d2.api.config.defaultvalue.ID2DefaultValueConfig;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.config.modules.inheritance.D2InheritanceConfig;
import com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleConfig;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleReturn;
import com.emc.d2.api.config.relation.D2RelationConfig;
import com.emc.d2.api.config.relation.ID2RelationConfig;
import com.emc.d2.api.methods.D2CoreMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2VDTemplateMethod;
import com.emc.d2.api.utils.D2VDUtil;
import com.emc.d2fs.dctm.api.services.lifecycle.D2LifecycleUnauthorizedOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implementation for a d2_vdtemplate_config dm_sysobject
 */
public class D2VDTemplateConfig extends D2ModuleConfig implements ID2VDTemplateConfig
{
	private static final Logger LOG = C6Logger.getAPILogger(D2VDTemplateConfig.class
			.getName());

	/**
	 * Async operation objects keyed by id, filled by the synchronous apply paths and read by the
	 * recursive apply.
	 */
	private Map<DfId, IDfPersistentObject> asyncObjectMap = new HashMap<DfId, IDfPersistentObject>();

	/**
	 * This method returns all the children of a VD with current version part of
	 * the VD.
	 *
	 * @param vdnode Virtual Document Node which Children we want to load.
	 * @return All children of a Virtual Document Part.
	 * @throws DfException
	 */
	public static List<IDfSysObject> getVDChildren(IDfSysObject vdnode) throws DfException {

		List<IDfSysObject> result = new ArrayList<IDfSysObject>();

		IDfSession session = vdnode.getSession();

		// A DQL "in document" query also returns the VD node itself, which is filtered out below.
		// Only components carrying the CURRENT label are returned.
		String dql = "select  r_object_id from dm_sysobject(all) in document id('"
						+ vdnode.getObjectId() + "') with any r_version_label = 'CURRENT'";

		IDfQuery query = new DfQuery();

		IDfCollection col = null;

		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (col.next()) {
				IDfSysObject sysObject = (IDfSysObject) session.getObject(col
						.getId(DfDocbaseConstants.R_OBJECT_ID));
				if (!sysObject.getObjectId().equals(vdnode.getObjectId())) {
					result.add((IDfSysObject) session.getObject(col
							.getId(DfDocbaseConstants.R_OBJECT_ID)));
				}
			}
		}
		finally {
			// The collection is closed even when the loop throws.
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * This method returns all valid instances for a given object.
	 *
	 * @param persistentObject
	 *            Object to search instances.
	 * @return Instances for a give object.
	 * @throws DfException
	 */
	public static List<ID2VDTemplateConfig> getInstancesForObject(
		IDfPersistentObject persistentObject) throws DfException {

		List<ID2VDTemplateConfig> result = new ArrayList<ID2VDTemplateConfig>();

		List<String> listNames = findAllValidConfigNames(persistentObject,
			"d2_vdtemplate_config");

		// Names that yield no config are skipped.
		for (int i = 0; i < listNames.size(); i++) {
			ID2VDTemplateConfig config = D2VDTemplateConfig.getInstanceByName(
				persistentObject.getSession(), listNames.get(i));
			if (config != null) {
				result.add(config);
			}
		}

		return result;
	}

	/**
	 * Load an instance of ID2VDTemplateConfig from its name.
	 *
	 * @param session
	 *            Session to get object from.
	 * @param objectName
	 *            Name of object to load.
	 * @return dm_sysobject on type d2_vdtemplate_config.
	 * @throws DfException
	 */
	public static ID2VDTemplateConfig getInstanceByName(IDfSession session,
		String objectName) throws DfException,
		C6ObjectNotFoundByNameException {
		return (ID2VDTemplateConfig) DfSessionUtil.getObjectByName(session,
			"d2_vdtemplate_config", objectName);
	}

	/**
	 * Used to create a new object on type d2_vdtemplate_config.
	 *
	 * @param session
	 *            Session to get object from.
	 * @param objectName
	 *            Name of object to create.
	 * @return dm_sysobject on type d2_vdtemplate_config.
	 */
	public static ID2VDTemplateConfig newObject(IDfSession session,
		String objectName) throws DfException {
		return (ID2VDTemplateConfig) D2ModuleConfig.newObject(session,
			"d2_vdtemplate_config", objectName);
	}

	/**
	 * This method returns all available rules in a template
	 *
	 * @return Number of rules linked to this template.
	 * @throws DfException
	 */
	@Override
    public int getCountComponentRules() throws DfException {
		return getValueCount("component_create_mode");
	}

	/**
	 * This method returns the label of the object in the given locale.
	 *
	 * @param labelLocale
	 *            Locale to use for the label.
	 * @return Returns the label of the object in the given locale.
	 * @throws DfException
	 */
	@Override
    public String getLabelValue(String labelLocale) throws DfException {

		String result = null;

		// label_locale and label_value are parallel. The first matching locale wins, and the
		// result is null when none matches.
		int iCount = getValueCount("label_locale");

		for (int i = 0; i < iCount; i++) {
			String locale = getRepeatingString("label_locale", i);
			if (locale.equals(labelLocale)) {
				result = getRepeatingString("label_value", i);
				break;
			}
		}

		return result;
	}

	/** Definition of all attributes in a rule line */
	public static final List<String> LIST_COMPONENT_RULE_ATTR = new ArrayList<String>();
	static {
		// Each rule is one index across all of these parallel repeating attributes. Rows are
		// added, removed and truncated across the whole list together, and the rule count comes
		// from component_create_mode alone, so all of them must stay the same length.
		LIST_COMPONENT_RULE_ATTR.add("component_create_mode");
		LIST_COMPONENT_RULE_ATTR.add("component_qualification");
		LIST_COMPONENT_RULE_ATTR.add("component_type");
		LIST_COMPONENT_RULE_ATTR.add("component_inherit_content");
		LIST_COMPONENT_RULE_ATTR.add("component_inheritance");
		LIST_COMPONENT_RULE_ATTR.add("component_root_inheritance");
		LIST_COMPONENT_RULE_ATTR.add("component_version_label");
		LIST_COMPONENT_RULE_ATTR.add("component_default_lifecycle");
		LIST_COMPONENT_RULE_ATTR.add("component_binding_rule");
		LIST_COMPONENT_RULE_ATTR.add("component_default_values");
	}

	/**
	 * This method adds a new line in the rule list and retruns the position of
	 * the new line.
	 *
	 * @return Position of the new line in the rule list.
	 * @throws DfException
	 */
	public int addComponentRule() throws DfException {

		for (int i = 0; i < LIST_COMPONENT_RULE_ATTR.size(); i++) {
			String sAttr = LIST_COMPONENT_RULE_ATTR.get(i);
			String sDefaultValue = "";
			// Boolean attributes get "false" so the appended value parses.
			if (getAttrDataType(sAttr) == IDfType.DF_BOOLEAN) {
				sDefaultValue = "false";
			}
			appendString(sAttr, sDefaultValue);
		}

		// The new row is the last one. For example, with 3 rules before the call it returns 3.
		return getCountComponentRules() - 1;
	}

	/**
	 * This method removes the specified rule from the rule list.
	 *
	 * @param index
	 *            Position of the rule to remove.
	 * @throws DfException
	 */
	public void removeComponentRule(int index) throws DfException {

		int iMax = getCountComponentRules();

		// An out-of-range index is ignored without error.
		if ((index >= iMax) || (index < 0)) {
			return;
		}

		for (int i = 0; i < LIST_COMPONENT_RULE_ATTR.size(); i++) {
			String sAttr = LIST_COMPONENT_RULE_ATTR.get(i);
			// Removing an index shifts later rows up in every attribute equally, so rule indexes
			// after it drop by one.
			remove(sAttr, index);
		}

	}

	/**
	 * This method removes all rules from this configuration.
	 *
	 * @throws DfException
	 */
	@Override
    public void removeAllComponentRules() throws DfException {
		for (int i = 0; i < LIST_COMPONENT_RULE_ATTR.size(); i++) {
			String sAttr = LIST_COMPONENT_RULE_ATTR.get(i);
			truncate(sAttr, 0);
		}
	}

	/**
	 * This method sets a value for the specified rule and the specified
	 * property.
	 *
	 * @param index
	 *            Position of the rule.
	 * @param propertyName
	 *            Name of the attribute to update.
	 * @param sValue
	 *            Value of the attribute to update
	 * @throws DfException
	 */
	@Override
    public void setComponentRuleProperty(int index, String propertyName,
		String sValue) throws DfException {

		int iMax = getCountComponentRules();

		// An index at or past the count appends a new row and writes there instead. For example,
		// index 10 with 2 rules writes row 2.
		if (index >= iMax) {
			index = addComponentRule();
		}
		if (getAttrDataType(propertyName) == IDfType.DF_BOOLEAN) {
			setRepeatingBoolean(propertyName, index, DfUtil
				.toBoolean(sValue));
		}
		else {
			setRepeatingString(propertyName, index, sValue);
		}
	}

	/**
	 * This method returns specified attribute for the given rule. Boolean value
	 * are returned translated as a string with "true" or "false".
	 *
	 * @param index
	 *            Position of the rule.
	 * @param propertyName
	 *            Name of the attribute to retreive.
	 * @return Value of the specified attribute to the specified rule.
	 * @throws DfException
	 */
	@Override
    public String getComponentRuleProperty(int index, String propertyName)
		throws DfException {

		int iMax = getCountComponentRules();

		// Past the end this returns null rather than throwing. The boolean variant below returns
		// false.
		if (index >= iMax) {
			return null;
		}

		if (getAttrDataType(propertyName) == IDfType.DF_BOOLEAN) {
			return Boolean.toString(getRepeatingBoolean(propertyName, index));
		}
		else {
			return getRepeatingString(propertyName, index);
		}

	}

	/**
	 * Get a boolean property value
	 */
	public boolean getComponentRulePropertyBoolean(int index, String propertyName)
			throws DfException {

		int iMax = getCountComponentRules();

		if (index >= iMax) {
			return false;
		}

		return getRepeatingBoolean(propertyName, index);
	}

	/**
	 * Return the binding expression for the specified component rule.
	 */
	@Override
    public String getComponentBindingRule(int index) throws DfException {
		return getComponentRuleProperty(index, "component_binding_rule");
	}

	/**
	 * Return the create mode: COPY / LINK / EXCLUDE for the specified component
	 * rule.
	 */
	@Override
    public String getComponentCreateMode(int index) throws DfException {
		return getComponentRuleProperty(index, "component_create_mode");
	}

	/**
	 * Return the inherit contents property for the specified component rule.
	 */
	@Override
    public boolean getComponentInheritContent(int index) throws DfException {
		return getComponentRulePropertyBoolean(index, "component_inherit_content");
	}

	/**
	 * Return the name of the d2_inheritance_config for the specified component
	 * rule.
	 */
	@Override
    public String getComponentInheritance(int index) throws DfException {
		return getComponentRuleProperty(index, "component_inheritance");
	}

	/**
	 * Return the default value configuration name for the specified component rule.
	 */
	@Override
    public String getComponentDefaultValues(int index) throws DfException {
		return getComponentRuleProperty(index, "component_default_values");
	}

	/**
	 * Return the DQL Qualification used to evaluate if the rule is applied to
	 * an object for the specified component rule.
	 */
	@Override
    public String getComponentQualification(int index) throws DfException {
		return getComponentRuleProperty(index, "component_qualification");
	}

	/**
	 * Return the name of the d2_inheritance_config used to create the relation
	 * between the new copy and the root of the document
	 */
	@Override
    public String getComponentRootInheritance(int index) throws DfException {

		return getComponentRuleProperty(index, "component_root_inheritance");

	}

	/**
	 * Returns the name of the lifecycle to apply to objects copied using this rule
	 */
	@Override
    public String getComponentDefaultLifecycle(int index) throws DfException {
		return getComponentRuleProperty(index, "component_default_lifecycle");
	}

	/**
	 * Returns the type used to create new objects for the specified component
	 * rule.
	 */
	@Override
    public String getComponentType(int index) throws DfException {
		return getComponentRuleProperty(index, "component_type");
	}

	/**
	 * Returns a comma seperated list of version labels to apply to objects
	 * created using this component rule.
	 */
	@Override
    public String getComponentVersionLabel(int index) throws DfException {
		return getComponentRuleProperty(index, "component_version_label");
	}

	/**
	 * Returns the DQL template query.
	 */
	@Override
    public String getTemplateQuery() throws DfException {
		return getString("template_query");
	}

	/**
	 * Return if the configuration should be executed as a background task
	 */
	@Override
    public boolean isAsynchronous() throws DfException {
		return getBoolean("is_asynchronous");
	}

	/**
	 * Change if the configuration should be executed as a background task
	 */
	@Override
    public void setAsynchronous(boolean isAsynchronous) throws DfException {
		setBoolean("is_asynchronous", isAsynchronous);
	}

	/**
	 * Set the binding expression for the specified component rule.
	 */
	@Override
    public void setComponentBindingRule(int index, String sValue) throws DfException {
		setComponentRuleProperty(index, "component_binding_rule", sValue);
	}

	/**
	 * Set the create mode: COPY / LINK / EXCLUDE for the specified component
	 * rule.
	 */
	@Override
    public void setComponentCreateMode(int index, String sValue) throws DfException {
		setComponentRuleProperty(index, "component_create_mode", sValue);
	}

	/**
	 * Set the inherit contents property for the specified component rule.
	 */
	@Override
    public void setComponentInheritContent(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_inherit_content", sValue);
	}

	/**
	 * Set the name of the d2_inheritance_config for the specified component
	 * rule.
	 */
	@Override
    public void setComponentInheritance(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_inheritance", sValue);
	}

	/**
	 * Set the default value configuration name for the specified component rule.
	 */
	@Override
    public void setComponentDefaultValues(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_default_values", sValue);
	}

	/**
	 * Set the DQL Qualification used to evaluate if the rule is applied to an
	 * object for the specified component rule.
	 */
	@Override
    public void setComponentQualification(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_qualification", sValue);
	}

	/**
	 * Set the name of the d2_inheritance_config used to create the relation
	 * between the new copy and the root of the document
	 */
	@Override
    public void setComponentRootInheritance(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_root_inheritance", sValue);
	}

	/**
	 * Set the name of the lifecycle to apply to objects copied using this rule
	 */
	@Override
    public void setComponentDefaultLifecycle(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_default_lifecycle", sValue);
	}

	/**
	 * Set the type used to create new objects for the specified component rule.
	 */
	@Override
    public void setComponentType(int index, String sValue) throws DfException {
		setComponentRuleProperty(index, "component_type", sValue);
	}

	/**
	 * Set a comma seperated list of version labels to apply to objects created
	 * using this component rule.
	 */
	@Override
    public void setComponentVersionLabel(int index, String sValue)
		throws DfException {
		setComponentRuleProperty(index, "component_version_label", sValue);
	}

	/**
	 * Set the DQL template query.
	 */
	@Override
    public void setTemplateQuery(String templateQuery) throws DfException {
		setString("template_query", templateQuery);
	}

	/**
	 * This method construct a virtual document with as base template the given
	 * virtual document.
	 *
	 * @param sourceRoot
	 *            Root part of the virtual document tree.
	 * @param template
	 *            Template part of the VD.
	 * @param isAsynchronous
	 *            indicate if the method is asynchronous.
	 * @return Objects ID of all created components.
	 * @throws Exception
	 */
	@Override
    public List<IDfId> apply(IDfSysObject sourceRoot, IDfSysObject template,
		boolean isAsynchronous) throws Exception {

		List<IDfId> result = new ArrayList<IDfId>();

		LOG.debug("D2VDTemplateConfig.apply");

		LOG.debug("source :{}[{}]", sourceRoot.getObjectName(),
			sourceRoot.getObjectId());
		LOG.debug("template : {}[{}]", template.getObjectName(), template
			.getObjectId());
		LOG.debug("asychronous :{}",
			Boolean.toString(isAsynchronous));

		// Asynchronous path: the root is checked out if needed and marked "_WAIT_VDTEMPLATE_".
		// saveLock persists the marker while keeping the lock. isUnderConstruction reports this
		// marker until the background method clears it.
		if (isAsynchronous) {
			if (!sourceRoot.isCheckedOut()) {
				sourceRoot.checkout();
			}

			sourceRoot.mark("_WAIT_VDTEMPLATE_");
			sourceRoot.saveLock();

			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("-id", sourceRoot.getObjectId());
			arguments.put(D2VDTemplateMethod.ARG_TEMPLATE_ID, template
				.getObjectId());
			arguments.put(D2VDTemplateMethod.ARG_CONFIG_NAME, this
				.getObjectName());

			// The async operation id is forwarded only when one was given.
			if (this.m_asyncObjectId != null){
				arguments.put(D2VDTemplateMethod.ARG_ASYNC_OBJECT_ID, this.m_asyncObjectId);
			}

			LOG.debug("Call method :{}", D2VDTemplateMethod.class.getName());

			D2Method.startWithCallerInfo(getSession(),
				D2VDTemplateMethod.class, Boolean.TRUE, arguments);
		}
		else {
			LOG.debug("Execute now.");

			if (this.m_asyncObjectId != null){
				// The single-template path records one less than the template's descendant count.
				// The list path below records the summed counts unchanged.
				int count = D2VDUtil.getVDDescendantCount(getSession(), template);
				IDfPersistentObject asyncObject = getSession().getObject(m_asyncObjectId);
				initAsyncObjectStatus(asyncObject, count-1);
				// The map lets the recursive apply find the same async object instance for
				// progress and failure updates.
				asyncObjectMap.put(m_asyncObjectId, asyncObject);
				result = apply(sourceRoot, sourceRoot, template);
				// SUCCESS is written only after the whole tree is built. Any failure rethrows
				// before this line is reached.
				setAsyncObjectStatus(asyncObject, D2AsyncOperation.OPERATION_STATUS.SUCCESS.getStatusValue());
			} else {
				result = apply(sourceRoot, sourceRoot, template);
			}
		}

		// The audit entry is written on both paths, including right after the background method is
		// started. The label is looked up by the session locale's language and may be null.
		D2AuditConfig.apply(sourceRoot, "d2_set_vdtemplate", template
			.getObjectName(), template.getVersionLabel(0), getLabelValue(DfSessionUtil
			.getLocale(getSession()).getLanguage()), null, null);

		return result;
	}

	// Indicate the objectId of the object D2AsyncOperation (This is used when
	// the operation is done asynchronous)
	private DfId m_asyncObjectId;

	@Override
    public void apply(IDfSysObject sourceRoot, IDfSysObject template,
		boolean isAsynchronous, IDfId asyncObjectId) throws Exception {
		// The id stays in the field after this call and applies to later apply calls on this
		// instance too.
		m_asyncObjectId = (DfId) asyncObjectId;
		apply(sourceRoot, template, isAsynchronous);
	}

	/**
	 * This method construct a virtual document with as base template the given
	 * list of template.
	 *
	 * @param sourceRoot
	 *            Root part of the virtual document tree.
	 * @param templateList
	 *            List of template to add.
	 * @param position
	 *            Position after which the components are added.
	 * @param isAsynchronous
	 *            indicate if the method is asynchronous.
	 * @param asyncObjectId
	 *            ID of the asynchronous operation object.
	 * @throws Exception
	 */
	@Override
    public void apply(IDfSysObject sourceRoot, List<IDfSysObject> templateList,
                      int position, boolean isAsynchronous, IDfId asyncObjectId)
		throws Exception {
		m_asyncObjectId = (DfId) asyncObjectId;
		apply(sourceRoot, templateList, position, isAsynchronous);
	}

	@Override
    public List<IDfId> apply(IDfSysObject sourceRoot,
                             List<IDfSysObject> templateList, int position, boolean isAsynchronous)
			throws Exception {

		List<IDfId> result = new ArrayList<IDfId>();

		LOG.debug("D2VDTemplateConfig.apply ListTemplate");

		LOG.debug("source :{}[{}]", sourceRoot.getObjectName(),
				sourceRoot.getObjectId());
		LOG.debug("asychronous :{}", Boolean.toString(isAsynchronous));

		if (isAsynchronous) {
			if (!sourceRoot.isCheckedOut()) {
				sourceRoot.checkout();
			}

			sourceRoot.mark("_WAIT_VDTEMPLATE_");
			sourceRoot.saveLock();

			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("-id", sourceRoot.getObjectId());

			String sTemplateIds = "";

			for (int i = 0; i < templateList.size(); i++) {
				if (sTemplateIds.length() > 0) {
					sTemplateIds += "\u00ac";
				}
				IDfSysObject template = templateList.get(i);
				sTemplateIds = sTemplateIds + template.getObjectId();
			}

			getSession();

			arguments.put(D2VDTemplateMethod.ARG_TEMPLATE_LIST, sTemplateIds);

			arguments.put(D2VDTemplateMethod.ARG_POSITION, new Integer(
					position));

			arguments
					.put(D2VDTemplateMethod.ARG_CONFIG_NAME, this.getObjectName());

			if (this.m_asyncObjectId != null){
				arguments.put(D2VDTemplateMethod.ARG_ASYNC_OBJECT_ID, m_asyncObjectId);
			}

			LOG.debug("Call method :{}", D2VDTemplateMethod.class.getName());

			D2Method.startWithCallerInfo(getSession(),
					D2VDTemplateMethod.class, Boolean.TRUE, arguments);
		} else {
			LOG.debug("Execute now.");

			if (this.m_asyncObjectId != null) {
				int count = 0;

				for (IDfSysObject templateObject : templateList) {
					count += D2VDUtil.getVDDescendantCount(getSession(), templateObject);
				}

				IDfPersistentObject asyncObject = getSession().getObject(m_asyncObjectId);
				// Unlike the single-template path, the summed count is used as is.
				initAsyncObjectStatus(asyncObject, count);
				asyncObjectMap.put(m_asyncObjectId, asyncObject);
				result = apply(sourceRoot, sourceRoot, templateList, position);
				setAsyncObjectStatus(asyncObject, D2AsyncOperation.OPERATION_STATUS.SUCCESS.getStatusValue());

				// Add audit trail
				for (IDfSysObject templateObject : templateList) {
					// Audit entries for added templates are written only on this path. The plain
					// synchronous path writes none.
					D2AuditConfig.apply(sourceRoot, "d2_add_inherited_component", templateObject.getObjectName(),
							getObjectName(), null, null, null);
				}
			} else {
				result = apply(sourceRoot, sourceRoot, templateList, position);
			}
		}

		return result;
	}

	/**
	 * This method construct a virtual document with as base template the given
	 * virtual document.
	 *
	 * @param sourceRoot
	 *            Root part of the virtual document tree.
	 * @param template
	 *            Template part of the VD.
	 * @return Objects ID of all created components.
	 * @throws Exception
	 */
	private List<IDfId> apply(IDfSysObject sourceRoot, IDfSysObject sourceComponent,
		IDfSysObject template) throws Exception {

		// -1 means no insertion point, so children are placed from the start.
		return apply(sourceRoot, sourceComponent, template, -1);
	}

	private List<IDfId> apply(IDfSysObject sourceRoot, IDfSysObject sourceComponent,
			IDfSysObject template, int position) throws Exception {

		List<IDfSysObject> listChildrenTemplate = D2VDTemplateConfig.getVDChildren(template);

		LOG.debug("D2VDTemplateConfig.apply");

		LOG.debug("source root :{}[{}]", sourceRoot.getObjectName(),
			sourceRoot.getObjectId());
		LOG.debug("source component :{}[{}]", sourceComponent.getObjectName(),
				sourceComponent.getObjectId());
		LOG.debug("template :{}[{}]", template.getObjectName(), template
			.getObjectId());
		LOG.debug("Nb children :{}", Integer.toString(listChildrenTemplate
			.size()));

		// Empty template: nothing gets added, but the marker and checkout left by the asynchronous
		// path still have to be cleared. The root is made a VD as if it had been built. All of
		// this happens only when the marker is present; otherwise nothing is touched.
		if (listChildrenTemplate.size() == 0) {
			if (sourceRoot.findString(DfDocbaseConstants.R_VERSION_LABEL,
				"_WAIT_VDTEMPLATE_") != -1) {
				LOG.debug("Un marking  _WAIT_VDTEMPLATE_ for : {}", sourceRoot.getObjectId().getId());
				sourceRoot.unmark("_WAIT_VDTEMPLATE_");
				sourceRoot.saveLock();
				if (sourceRoot.isCheckedOut()) {
					LOG.debug("Cancelling Checkout of : {}", sourceRoot.getObjectId().getId());
					sourceRoot.cancelCheckout();
					sourceRoot.saveLock();
				}
				if (!sourceRoot.isVirtualDocument())
				{
					LOG.debug("making object {} as VD ", sourceRoot.getObjectId().getId());
					D2VDUtil.convertToVD(sourceRoot, true);
				}
                sourceRoot.save();
			}
			LOG.debug("template {} has no children ", template.getObjectId().getId());
			return new ArrayList<IDfId>();
		}

		// The root must be a virtual document before children can be added under any component.
		if (!sourceRoot.getBoolean("r_is_virtual_doc")) {
			LOG.debug("making object {} as VD ", sourceRoot.getObjectId().getId());
			D2VDUtil.convertToVD(sourceRoot, true);
		}

		return apply(sourceRoot, sourceComponent, listChildrenTemplate, position);
	}

	/**
	 * Adds the given template children to the source component, creating
	 * copies or links according to the component rules.
	 *
	 * @param sourceRoot
	 *            Root part of the virtual document tree.
	 * @param sourceComponent
	 *            the source component to apply a copy
	 * @param listChildrenTemplate
	 *            the list to children template to add
	 * @param positionNumber
	 *            position number
	 * @return set of all created object Ids
	 *
	 * @throws Exception
	 */
	private List<IDfId> apply(IDfSysObject sourceRoot, IDfSysObject sourceComponent,
			List<IDfSysObject> listChildrenTemplate, int positionNumber)
			throws Exception {
		List<IDfId> result = new ArrayList<IDfId>();

		List<IDfSysObject> newChildrenCopy = new ArrayList<IDfSysObject>();
		List<IDfSysObject> newChildrenTemplate = new ArrayList<IDfSysObject>();

		// Checkout happens only if the component is not already checked out, for example by the
		// asynchronous caller.
		boolean bCheckedOut = sourceComponent.isCheckedOut();

		if (!bCheckedOut) {
			LOG.debug("Checkout.");

			sourceComponent.checkout();
		}

		LOG.debug("Mark :{}", "_WAIT_VDTEMPLATE_");

		// The asynchronous caller may already have marked the object, so the label is only added
		// when it is absent.
		if (sourceComponent.findString(
						DfDocbaseConstants.R_VERSION_LABEL, "_WAIT_VDTEMPLATE_") == -1) {
			sourceComponent.mark("_WAIT_VDTEMPLATE_");
		}

		sourceComponent.saveLock();

		IDfVirtualDocument vDoc = sourceComponent.asVirtualDocument(
				DfDocbaseConstants.CURRENT, false);
		IDfVirtualDocumentNode vDocRoot = vDoc.getRootNode();

		IDfVirtualDocumentNode lastNodeAdded = null;
		IDfPersistentObject asyncObject = null;

		if (m_asyncObjectId != null) {
			asyncObject = asyncObjectMap.get(this.m_asyncObjectId);
		}

		// With a position, the new nodes go after that existing child. For example, position 2
		// places them after the third child. With -1, lastNodeAdded starts as null, which places
		// the first new node at the start of the child list. Each later node is chained after the
		// previous one, so template order is kept.
		if (positionNumber != -1) {
			lastNodeAdded = vDocRoot.getChild(positionNumber);
		}

		for (int i = 0; i < listChildrenTemplate.size(); i++) {
			try {
				IDfSysObject child = listChildrenTemplate.get(i);

				LOG.debug("Found child : {}[{}]", child.getObjectName(), child
					.getObjectId());

				// The first rule whose qualification matches wins, so rule order matters. With no
				// match (-1) the child is skipped, and the continue also skips updateProgress
				// below, so complete_count is not raised for it.
				int index = getFirstQualifiedComponentRuleIndex(child
					.getObjectId().getId());

				LOG.debug("Found corresponding rule : {}", Integer
					.toString(index));

				if (index < 0) continue;

				// The mode is compared without regard to case. A child under "exclude", or under a
				// mode that matches none of the three, adds no node but still counts toward
				// progress.
				if (getComponentCreateMode(index)
					.equalsIgnoreCase("copy")) {
					LOG.debug("Add by copy.");

					IDfSysObject copy = getComponentCopyWithRule(index,
						sourceRoot, child);

					lastNodeAdded = vDoc
							.addNode(vDocRoot, lastNodeAdded, copy
							.getChronicleId(), null,
							false, false);

					// newChildrenCopy and newChildrenTemplate grow together, so index i in both
					// pairs a copy with the template it came from. The recursion below relies on
					// that pairing.
					newChildrenCopy.add(copy);
					result.add(copy.getObjectId());
					newChildrenTemplate.add(child);
				}
				else if (getComponentCreateMode(index).equalsIgnoreCase(
					"link")) {
					LOG.debug("Add by link.");

					String bindingRule = getComponentBindingRule(index);

					lastNodeAdded = vDoc.addNode(vDocRoot, lastNodeAdded, child
							.getChronicleId(), null, false, false);

					if ((bindingRule != null) && (bindingRule.length() > 0)) {
						LOG.debug("Binding rule : {}", bindingRule);
						lastNodeAdded.setBinding(bindingRule);
					}
				}
				else if (getComponentCreateMode(index).equalsIgnoreCase(
					"exclude")) LOG.debug("Exclude. Not added.");
			} catch (Exception e) {
				// A failure on one child marks the async operation FAILED with that child's id and
				// error, then rethrows. This ends the whole walk, so SUCCESS is never set by the
				// caller.
				LOG.error("ApplyVDTemplate: error on during processing child: " + listChildrenTemplate.get(i).getObjectId() + " ->  " + e.toString() + e.getMessage());

				if (asyncObject != null) {
					if (e instanceof DfException){
						setAsyncOperationFailedStatus(asyncObject, listChildrenTemplate.get(i).getObjectId().toString(),
								((DfException)e).getMessageId());
					} else {
						setAsyncOperationFailedStatus(asyncObject, listChildrenTemplate.get(i).getObjectId().toString(),
								e.toString());
					}
				}

				try {
					if (sourceComponent.findString(
							DfDocbaseConstants.R_VERSION_LABEL, "_WAIT_VDTEMPLATE_") != -1) {
						sourceComponent.unmark("_WAIT_VDTEMPLATE_");
						sourceComponent.saveLock();
					}
					if (!bCheckedOut && sourceComponent.isCheckedOut()) {
						sourceComponent.cancelCheckout();
					}
				} catch (DfException ce) {
					LOG.error("{}", ce);
				}

				throw e;
			}

			if (asyncObject != null) {
				updateProgress(asyncObject);
			}
		}

		LOG.debug("Unmark :{}", "_WAIT_VDTEMPLATE_");

		try {

			sourceComponent.unmark("_WAIT_VDTEMPLATE_");

			// When the component carries "_VD_" or "_NEW_", or is not checked out, saveLock keeps
			// the lock. Otherwise save() writes the changes and releases the checkout.
			boolean keepLock = sourceComponent.findString(
				DfDocbaseConstants.R_VERSION_LABEL, "_VD_") != -1
				|| sourceComponent.findString(
					DfDocbaseConstants.R_VERSION_LABEL, "_NEW_") != -1;

			LOG.debug("Keep lock :{}", Boolean.toString(keepLock));

			if (sourceComponent.isCheckedOut() && !keepLock) sourceComponent.save();
			else {
				sourceComponent.saveLock();
			}

		} catch (Exception e) {
			LOG.error("ApplyVDTemplate: error on source: " + sourceComponent.getObjectId() + " ->  " + e.toString() + e.getMessage());

			if (asyncObject != null) {
				if (e instanceof DfException){
					setAsyncOperationFailedStatus(asyncObject, sourceComponent.getObjectId().toString(), ((DfException)e).getMessageId());
				} else {
					setAsyncOperationFailedStatus(asyncObject, sourceComponent.getObjectId().toString(), e.toString());
				}
			}

			throw e;
		}


		// Recursion runs only for copies, and only after this level has been saved. Each copy then
		// gets its own template's children, depth first. Linked children are not descended into.
		for (int i = 0; i < newChildrenCopy.size(); i++) {
			List<IDfId> next = this.apply(sourceRoot,
				newChildrenCopy.get(i),
				newChildrenTemplate.get(i), -1);
			result.addAll(next);
		}

		return result;
	}


	/**
	 * This method returns a new copy according to all rules for a given object.
	 *
	 * @param index
	 *            Index of the rule used to create the copy.
	 * @param sourceRoot
	 *            root node of the virtual document tree.
	 * @param sourceComponentTemplate
	 *            the template node of the virtual tree.
	 * @return the interface instance of the copy object that is created and
	 *         accorded with the rules set in the component rules.
	 */
	private IDfSysObject getComponentCopyWithRule(int index,
			IDfSysObject sourceRoot, IDfSysObject sourceComponentTemplate)
			throws Exception {

		IDfSession session = getSession();

		LOG.debug("D2VDTemplateConfig.getComponentCopyWithRule");
		LOG.debug("source : {}[{}]", sourceRoot.getObjectName(), sourceRoot
			.getObjectId());
		LOG.debug("template : {}[{}]", sourceComponentTemplate
			.getObjectName(), sourceComponentTemplate.getObjectId());
		LOG.debug("index :{}", Integer.toString(index));

		IDfSysObject result = null;

		// Later puts replace earlier ones for the same attribute. Precedence, lowest to highest:
		// object_name from the template, then the default value config, then component
		// inheritance, then root inheritance, then the lifecycle start state.
		Map<String, Object> defaultValues = new HashMap<String, Object>();

		String typeName = getComponentType(index);
		// An empty rule type falls back to the template's type.
		if ((typeName == null) || (typeName.length() == 0)) {
			typeName = sourceComponentTemplate.getTypeName();
		}

		defaultValues.put("object_name", sourceComponentTemplate.getObjectName());

		String defaultValueConfigName = getComponentDefaultValues(index);

		if ((defaultValueConfigName != null)
				&& (defaultValueConfigName.length() > 0)) {
			try {

				ID2DefaultValueConfig defaultValueConfig = D2DefaultValueConfig
						.getInstanceByName(session, defaultValueConfigName);

				IDfType type = session.getType(typeName);

				Map<String, String> values = defaultValueConfig
						.getDefaultValues();
				Iterator<Map.Entry<String, String>> iterator = values.entrySet()
						.iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, String> e = iterator
							.next();
					String attrName = e.getKey();
					String attrValue = e.getValue();

					// Attributes the target type does not have are ignored.
					if (type.findTypeAttrIndex(attrName) != -1) {
						List<Object> tmpValues = D2DefaultValueConfig
								.evalDefaultValue(session,
										sourceComponentTemplate, type,
										attrName, attrValue);
						if (tmpValues != null) {
							// Repeating non-time attributes keep the whole evaluated list.
							// Single-valued and repeating time attributes keep only the first
							// value.
							if (DfTypeUtil.isTypeAttrRepeating(type, attrName)
									&& (type.getTypeAttrDataType(attrName) != IDfType.DF_TIME)) {
								defaultValues.put(attrName, tmpValues);
							} else {
								defaultValues.put(attrName, tmpValues.get(0));
							}
						}
					}

				}
			} catch (C6ObjectNotFoundByNameException e) {
			}
		}

		String inheritanceConfigName = getComponentInheritance(index);
		boolean isInheritanceComponentProperties = false;

		IDfSysObject inheritedObject = sourceComponentTemplate;

		if ((inheritanceConfigName != null) && (inheritanceConfigName.length() > 0)) {
			try {

				ID2InheritanceConfig inheritanceConfig = D2InheritanceConfig
						.getInstanceByName(session, inheritanceConfigName);

				int count = inheritanceConfig.getInheritAttrCount();
				// The flag is set as soon as the config is found, even if it lists no attributes.
				// That alone is enough to create the component relation below.
				isInheritanceComponentProperties = true;

				for (int i = 0; i < count; i++) {

					String attrName = inheritanceConfig.getInheritAttrName(i);
					if (inheritedObject.hasAttr(attrName)){

						if (DfTypeUtil.isAttrRepeating(inheritedObject, attrName)) {
							int valueCount = inheritedObject.getValueCount(attrName);

							List<String> values = new ArrayList<String>();
							for (int v = 0; v < valueCount; v++) {
								IDfValue value = inheritedObject.getRepeatingValue(attrName, v);
								values.add(value.toString());
							}

							defaultValues.put(attrName, values);

						} else {
							IDfValue value = inheritedObject.getValue(attrName);

							// Null dates are left out so the copy keeps its own empty value
							// instead of receiving the null date's text.
							boolean isNullDate = ((value.getDataType() == IDfType.DF_TIME) && (value.asTime().isNullDate()));
							if (!isNullDate) defaultValues.put(attrName, value.toString());
						}
					}
				}

			} catch (C6ObjectNotFoundByNameException e) {
			}
		}

		inheritanceConfigName = getComponentRootInheritance(index);
		boolean isInheritanceRootProperties = false;

		inheritedObject = sourceRoot;

		if ((inheritanceConfigName != null) && (inheritanceConfigName.length() > 0)) {
			try {

				ID2InheritanceConfig inheritanceConfig = D2InheritanceConfig
						.getInstanceByName(session, inheritanceConfigName);

				int count = inheritanceConfig.getInheritAttrCount();
				isInheritanceRootProperties = true;

				for (int i = 0; i < count; i++) {

					String attrName = inheritanceConfig.getInheritAttrName(i);

					if (inheritedObject.hasAttr(attrName)){

						if (DfTypeUtil.isAttrRepeating(inheritedObject, attrName)) {
							int valueCount = inheritedObject.getValueCount(attrName);

							List<String> values = new ArrayList<String>();
							for (int v = 0; v < valueCount; v++) {
								IDfValue value = inheritedObject.getRepeatingValue(attrName, v);
								values.add(value.toString());
							}

							defaultValues.put(attrName, values);

						} else {
							IDfValue value = inheritedObject.getValue(attrName);

							boolean isNullDate = ((value.getDataType() == IDfType.DF_TIME) && (value.asTime().isNullDate()));
							if (!isNullDate) defaultValues.put(attrName, value.toString());
						}
					}
				}

			} catch (C6ObjectNotFoundByNameException e) {
			}
		}

		String lifecycle = getComponentDefaultLifecycle(index);

		ID2LifecycleConfig d2Lifecycle = null;
		IDfSysObject policy = null;

		// The name is tried first as a dm_policy, which is attached after the save further down.
		// Only if no policy has that name is it read as a D2 lifecycle config, whose start state
		// is written into that lifecycle's state attribute.
		if (lifecycle != null) {

			policy = DfPolicyEx.getInstanceByName(session, lifecycle);

			if (policy == null) {

				try {

					d2Lifecycle = D2LifecycleConfig.getInstanceByName(session, lifecycle);

					if (d2Lifecycle != null) {
						String startState = d2Lifecycle.getStartStateName();

						if ((startState != null) && (startState.length() > 0)) {
							defaultValues.put(d2Lifecycle.getStateAttribute(), startState);
						}
					}
				} catch (C6ObjectNotFoundByNameException e) {
				}
			}
		}

		String versionLabels = getComponentVersionLabel(index);

		boolean inheritContent = getComponentInheritContent(index);

		result = (IDfSysObject) session.newObject(typeName);

		LOG.debug("New object [{}] :{}", typeName, result.getObjectId());

		// Labels are comma-separated. For example, "draft,review" marks two labels.
		if (!com.emc.common.java.utils.StringUtil.isNullOrEmpty(versionLabels)) {
			LOG.debug("Mark version labels :{}", versionLabels);
			List<String> listVersionLabels = com.emc.common.java.utils.StringUtil
					.split(versionLabels, ',');
			int versionLabelsSize = listVersionLabels.size();
			for (int i = 0; i < versionLabelsSize; i++) {
				String versionLabel = listVersionLabels.get(i);
				result.mark(versionLabel);
			}
		}

		if ((inheritContent)
				&& (sourceComponentTemplate.getContentSize() > 0L)) {
			LOG.debug("Inherit content :{}", sourceComponentTemplate
					.getObjectName());
			result.setContentType(sourceComponentTemplate.getContentType());
			result.setFile(sourceComponentTemplate.getFile(null));
		} else {
			LOG.debug("Not inherit content.");
		}

		// The VD flag is copied so the copy can receive children in the recursion.
		if (sourceComponentTemplate.isVirtualDocument()){
			result.setIsVirtualDocument(true);
		}

		result.saveLock();

		Iterator<Map.Entry<String, Object>> iterator = defaultValues.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, Object> e = iterator.next();
			String attrName = e.getKey();
			Object valueObj = e.getValue();

			if (result.hasAttr(attrName)) {
				if (DfTypeUtil.isAttrRepeating(result, attrName)) {

					// Repeating attributes are cleared first, so default values replace whatever
					// the new object already had rather than adding to it.
					result.removeAll(attrName);

					List<String> listValues = new ArrayList<String>();
					// A single string value stored for a repeating attribute is treated as a
					// one-element list.
					if (valueObj instanceof List<?>) {
						listValues = (List<String>) valueObj;
					} else {
						listValues.add((String) valueObj);
					}

					int listValuesSize = listValues.size();
					int dataType = result.getAttrDataType(attrName);
					for (int v = 0; v < listValuesSize; v++) {
						String strValue = listValues.get(v);

						LOG.debug("Default value {} = {}", attrName, strValue);

						switch (dataType) {
							case IDfType.DF_BOOLEAN:
								boolean boolValue = DfUtil.toBoolean(strValue);
								result.appendBoolean(attrName, boolValue);
								break;
							case IDfType.DF_TIME:
								IDfTime time = DfUtilEx.getDfTime(strValue,
										DfSessionUtil.getLocale(session),
										DfSessionUtil.getTimeZoneId(session));
								result.appendTime(attrName, time);
								break;
							default:
								IDfValue value = new DfValue(strValue);
								result.appendValue(attrName, value);
						}
					}
				} else {
					// Time strings are parsed with the session locale and time zone.
					if (valueObj instanceof List<?>) {
						if (((List<?>) valueObj).isEmpty()) continue;
						valueObj = ((List<?>) valueObj).get(0);
					}
					String strValue = (String) valueObj;
					LOG.debug("Default value {} = {}", attrName, strValue);

					// The owner is changed only for a non-empty value that differs from the
					// current owner.
					if (attrName.equals(DfDocbaseConstants.OWNER_NAME)) {
						if ((strValue.length() != 0)
								&& (!result.getOwnerName().equals(strValue)))
							result.setOwnerName(strValue);
					} else {
						switch (result.getAttrDataType(attrName)) {
							case IDfType.DF_BOOLEAN:
								boolean boolValue = DfUtil.toBoolean(strValue);
								result.setBoolean(attrName, boolValue);
								break;
							case IDfType.DF_TIME:
								IDfTime time = DfUtilEx.getDfTime(strValue,
										DfSessionUtil.getLocale(session),
										DfSessionUtil.getTimeZoneId(session));
								result.setTime(attrName, time);
								break;
							default:
								IDfValue value = new DfValue(strValue);
								result.setValue(attrName, value);
						}
					}
				}
			}
		}

		result.saveLock();

		// The relation to the template records what was inherited. For example, with both flags
		// set the description is
		// "inheritance_properties,inheritance_content,inheritance_structure".
		if (inheritContent || isInheritanceComponentProperties) {
			List<String> descriptionList = new ArrayList<String>();

			if (isInheritanceComponentProperties) {
				descriptionList.add("inheritance_properties");
			}

			if (inheritContent) {
				descriptionList.add("inheritance_content");
			}
			descriptionList.add("inheritance_structure");

			String description = ArrayUtil
					.join(descriptionList, ',');

			LOG.debug("Create relation COPY_OF (component -> component) :{}",
					description);

			String inheritRelationName = "D2_COPY_OF";
			String inheritConfigName = getComponentInheritance(index);
			if ((inheritConfigName != null) && (inheritConfigName.length() > 0)) {
				ID2InheritanceConfig inheritanceConfig = null;
				try {
					inheritanceConfig = D2InheritanceConfig.getInstanceByName(session, inheritConfigName);
				} catch (C6ObjectNotFoundByNameException e) {
				}
				if (inheritanceConfig != null) {
					// "None" suppresses the relation. "Other" swaps in the configured relation
					// name and drops the description.
					if (inheritanceConfig.isRelationInheritanceNone()) {
						inheritRelationName = null;
					} else if (inheritanceConfig.isRelationInheritanceOther()) {
						inheritRelationName = inheritanceConfig.getRelationInheritanceName();
						description = null;
					}
				}
			}

			// A relation is created only if a dm_relation_type with that name exists. Quotes in
			// the name are escaped before it goes into the qualification.
			if ((inheritRelationName != null)
					&& (inheritRelationName.length() > 0)
					&& (!session.getIdByQualification("dm_relation_type where relation_name = '" + StringUtil.escapeQuote(inheritRelationName) + "'").isNull())) {
				ID2RelationConfig relationConfig = D2RelationConfig.getInstance(session);

				relationConfig.createRelation(inheritRelationName, result,
						sourceComponentTemplate, description);
			}
		}

		if (isInheritanceRootProperties) {
			String description = "inheritance_properties";

			LOG.debug("Create relation COPY_OF (root -> component) :{}",
					description);

			String inheritRelationName = "D2_COPY_OF";
			String inheritConfigName = getComponentRootInheritance(index);
			if ((inheritConfigName != null) && (inheritConfigName.length() > 0)) {
				ID2InheritanceConfig inheritanceConfig = D2InheritanceConfig
						.getInstanceByName(session, inheritConfigName);
				if (inheritanceConfig != null) {
					if (inheritanceConfig.isRelationInheritanceNone()) {
						inheritRelationName = null;
					} else if (inheritanceConfig.isRelationInheritanceOther()) {
						inheritRelationName = inheritanceConfig
								.getRelationInheritanceName();
						description = null;
					}
				}
			}

			if ((inheritRelationName != null)
					&& (inheritRelationName.length() > 0)
					&& (!session
							.getIdByQualification("dm_relation_type where relation_name = '"
									+ StringUtil.escapeQuote(inheritRelationName) + "'")
							.isNull())) {
				ID2RelationConfig relationConfig = D2RelationConfig.getInstance(session);
				relationConfig.createRelation(inheritRelationName, result,
						sourceRoot, description);
			}

		}

		result.saveLock();

		if (policy != null) {
			result.attachPolicy(policy.getObjectId(), null, null);
			result.saveLock();
		}

		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("-id", result.getObjectId());
		arguments.put("-create", Boolean.TRUE);

		LOG.debug("Call core method...");
		// The core method runs with Boolean.FALSE and "-create" on the new object, before the
		// lifecycle actions below.
		D2Method.startWithCallerInfo(session, D2CoreMethod.class,
				Boolean.FALSE, arguments);

		if ((d2Lifecycle != null)
				&& (d2Lifecycle.getExecuteActionsOnStart())) {

			try {
				// The object is reloaded because the core method may have changed it. If the
				// current user can no longer see it, the copy is returned and the lifecycle
				// actions are skipped.
				result.fetch(null);
			} catch (DfIdNotFoundException ex) {

				LOG.warn("Due to a autolinking rule, if the current user looses the permission on the object, we ignore the exception and return. " +
						"Rest of the D2VDTemplateConfig->getComponentCopyWithRule() method to apply lifecycles is not executed");
				return result;
			}

			IDfSession sourceComponentTemplateSession = sourceComponentTemplate
					.getSession();

			// Start-state actions run in the template's session, not this config's session.
			ID2LifecycleReturn d2Return = d2Lifecycle.executeActions(
					sourceComponentTemplateSession, result, d2Lifecycle
							.getStartStateName(), "start", null, null);
			try {
				result.fetch(null);
			} catch (DfIdNotFoundException ex) {

				LOG.warn("Due to a autolinking rule, if the current user looses the permission on the object, we ignore the exception and return. " +
						"Rest of the D2VDTemplateConfig->getComponentCopyWithRule() method is not executed");
				return result;
			}

			// A failed lifecycle result is raised only after the object has been reloaded.
			if ((d2Return != null) && (d2Return.isFailed())) {
				throw new D2LifecycleUnauthorizedOperationException(DfSessionUtil
						.getLocale(session), d2Return.getError());
			}
		} else {
			// The object is reloaded so the caller gets the state left by the core method.
			result.fetch(null);
		}

		return result;
	}

	/**
	 * This method returns the first rule qualify for a DQL.
	 *
	 * @param id
	 *            ID of the object qualified for a rule
	 * @return Index of the rule if qualified for it return -1 if not found.
	 * @throws DfException
	 */
	private int getFirstQualifiedComponentRuleIndex(String id)
		throws DfException {
		for (int i = 0; i < getCountComponentRules(); i++) {
			String dql = getComponentQualification(i);

			// An empty qualification matches every object. A rule without one therefore catches
			// every child that no earlier rule matched, and rules listed after it are never
			// reached.
			if ((dql == null) || (dql.length() == 0)) {
				return i;
			}

			// The object id is spliced in right after the first "where" so the rule's own
			// condition still applies but only to this one object. For example, "dm_document where
			// a_status='x'" becomes "dm_document where r_object_id='<id>' and (a_status='x')". The
			// substring skips "where" plus one more character, which it takes to be the following
			// space. A qualification with no "where" just gets " where r_object_id='<id>'"
			// appended.
			int posWhere = dql.toLowerCase().indexOf("where");
			if (posWhere >= 0) {
				dql = dql.substring(0, posWhere)
					+ "where r_object_id='"
					+ id
					+ "' and ("
					+ dql.substring(posWhere + ("where".length() + 1))
					+ ")";
			}
			else {
				dql = dql + " where r_object_id='" + id + "'";
			}

			try {
				IDfId objectId = getSession()
					.getIdByQualification(dql);
				if (objectId.isNull()) continue;
				return i;
			} catch (DfException de) {
				LOG.error("{}", de);
			}
		}

		return -1;
	}

	/**
	 * Set all labels for the object, the first list contains the languages and
	 * the second list contains the labels.
	 *
	 * @param locales
	 *            List of languages to put labels.
	 * @param labels
	 *            List of labels.
	 * @throws DfException
	 */
	@Override
    public void setLabels(List<String> locales, List<String> labels)
		throws DfException {

		for (int i = 0; i < locales.size(); i++) {
			setRepeatingString("label_locale", i, locales.get(i));
			// Missing labels become empty strings and extra labels are ignored. Entries beyond
			// locales.size() are left as they were.
			String label = i < labels.size() ? labels.get(i) : "";
			setRepeatingString("label_value", i, label);
		}
	}

	/**
	 * "Under construction" means the marker label set while a template is being applied is still
	 * present.
	 */
	public static boolean isUnderConstruction(IDfSysObject sysObject)
		throws DfException {
		return sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL,
			"_WAIT_VDTEMPLATE_") != -1;
	}

	@Override
    public void save() throws DfException {
		// A new config is linked to its folder before the first save.
		linkIfNew("d2_vdtemplate_config");

		super.save();
	}

	/**
	 * total_count sets the expected number of children for progress reporting.
	 */
	private void initAsyncObjectStatus(IDfPersistentObject asyncObject, int totalChildCount) throws Exception{
		asyncObject.setInt("status", D2AsyncOperation.OPERATION_STATUS.RUNNING.getStatusValue());
		asyncObject.setInt("total_count", totalChildCount);
		asyncObject.save();
	}

	private void setAsyncObjectStatus(IDfPersistentObject asyncObject, int status) throws Exception{
		asyncObject.setInt("status", status);
		asyncObject.save();
	}

	private void updateProgress(IDfPersistentObject asyncObject) throws  Exception{
		// The count is read, raised by one and saved for every processed child.
		int currentCount = asyncObject.getInt("complete_count");
		currentCount++;
		asyncObject.setInt("complete_count", currentCount);
		asyncObject.save();
	}

	public static void setAsyncOperationFailedStatus(IDfPersistentObject asyncObject, String errorId, String message) throws Exception{
		asyncObject.setInt("status", D2AsyncOperation.OPERATION_STATUS.FAILED.getStatusValue());
		// Only the first slot of each error attribute is written, so a later failure overwrites an
		// earlier one.
		asyncObject.setRepeatingString("step_error_id", 0, errorId);
		asyncObject.setRepeatingString("step_error_code",0, message);
		asyncObject.save();
	}
}
