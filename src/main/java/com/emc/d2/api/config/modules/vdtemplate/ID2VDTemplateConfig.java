package com.emc.d2.api.config.modules.vdtemplate;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * The Interface ID2VDTemplateConfig provides an access to the object type d2_vdtemplate_config of DA.
 */
public interface ID2VDTemplateConfig extends ID2ModuleConfig {

	/** The Constant D2_VDTEMPLATE_CONFIG. */
	static final String D2_VDTEMPLATE_CONFIG = "d2_vdtemplate_config";

	/** The Constant TEMPLATE_QUERY. */
	static final String TEMPLATE_QUERY = "template_query";

	/** The Constant IS_ASYNCRHONOUS. */
	static final String IS_ASYNCRHONOUS = "is_asynchronous";

	/** The Constant COMPONENT_CREATE_MODE. */
	static final String COMPONENT_CREATE_MODE = "component_create_mode";

	/** The Constant COMPONENT_QUALIFICATION. */
	static final String COMPONENT_QUALIFICATION = "component_qualification";

	/** The Constant COMPONENT_TYPE. */
	static final String COMPONENT_TYPE = "component_type";

	/** The Constant COMPONENT_INHERIT_CONTENT. */
	static final String COMPONENT_INHERIT_CONTENT = "component_inherit_content";

	/** The Constant COMPONENT_INHERITANCE. */
	static final String COMPONENT_INHERITANCE = "component_inheritance";

	/** The Constant COMPONENT_DEFAULT_VALUES. */
	static final String COMPONENT_DEFAULT_VALUES = "component_default_values";

	/** The Constant COMPONENT_ROOT_INHERITANCE. */
	static final String COMPONENT_ROOT_INHERITANCE = "component_root_inheritance";

	/** The Constant COMPONENT_VERSION_LABEL. */
	static final String COMPONENT_VERSION_LABEL = "component_version_label";

	/** The Constant COMPONENT_DEFAULT_LIFECYCLE. */
	static final String COMPONENT_DEFAULT_LIFECYCLE = "component_default_lifecycle";

	/** The Constant COMPONENT_BINDING_RULLE. */
	static final String COMPONENT_BINDING_RULLE = "component_binding_rule";

	/** The Constant MODE_COPY. */
	static final String MODE_COPY = "copy";

	/** The Constant MODE_LINK. */
	static final String MODE_LINK = "link";

	/** The Constant MODE_EXCLUDE. */
	static final String MODE_EXCLUDE = "exclude";

	/** The Constant _WAIT_VDTEMPLATE_. */
	public static final String _WAIT_VDTEMPLATE_ = "_WAIT_VDTEMPLATE_";
	
	/** The Constant LABEL_LOCALE. */
	public static final String LABEL_LOCALE = "label_locale";

	/** The Constant LABEL_VALUE. */
	public static final String LABEL_VALUE = "label_value";

	/**
	 * Set the value propName[ruleIndex] = propValue.
	 *
	 * @param ruleIndex rule index
	 * @param propName property name to set
	 * @param propValue property value to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentRuleProperty(int ruleIndex, final String propName, final String propValue) throws DfException;

	
	/**
	 * Removes all rules for templates
	 * 
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void removeAllComponentRules() throws DfException;
	
	/**
	 * Get the value of property propName[ruleIndex].
	 *
	 * @param ruleIndex rule index
	 * @param propName property name
	 * @return the value of property
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentRuleProperty(int ruleIndex, final String propName) throws DfException;

	/**
	 * Get the count of component_binding_rule attr.
	 * 
	 * @return the count of component_binding_rule attr.
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	int getCountComponentRules() throws DfException;

	/**
	 * Get the value for component_binding_rule.
	 *
	 * @param index of component_binding_rule[index]
	 * @return the string value
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentBindingRule(int index) throws DfException;

	/**
	 * Set the value for the component_binding_rule[index].
	 *
	 * @param index the index of component_binding_rule[index]
	 * @param bindingRule the binding rule value to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentBindingRule(int index, String bindingRule) throws DfException;

	/**
	 * Get the value for comp create mode[index].
	 *
	 * @param index the index of comp create mode[index]
	 * @return the value for the comp create mode[index]
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentCreateMode(int index) throws DfException;

	/**
	 * Set the value for comp create mode[index].
	 *
	 * @param index the index of comp create mode[index]
	 * @param createMode the create mode value
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentCreateMode(int index, String createMode) throws DfException;

	/**
	 * Gets the component inheritance.
	 *
	 * @param index the index of the value to get
	 * @return the component inheritance[index]
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentInheritance(int index) throws DfException;

	/**
	 * Set the value for the specified index = inheritance.
	 *
	 * @param index the index of component_inheritance[index]
	 * @param inheritance the inheritance value to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentInheritance(int index, String inheritance) throws DfException;

	/**
	 * Gets the component inherit content.
	 *
	 * @param index the index of the value
	 * @return true if is component inherit content 
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	boolean getComponentInheritContent(int index) throws DfException;

	/**
	 * Set the value for the specified index = inheritContent.
	 *
	 * @param index the index of component_inherit_content[index]
	 * @param inheritContent the inherit content value to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentInheritContent(int index, String inheritContent) throws DfException;

	/**
	 * Gets the component qualification.
	 *
	 * @param index the index of the value
	 * @return the qualification
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentQualification(int index) throws DfException;

	/**
	 * Set the value for the specified index = qualification.
	 *
	 * @param index the index of component_qualification[index]
	 * @param qualification the qualification to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentQualification(int index, String qualification) throws DfException;

	/**
	 * Gets the component root inheritance.
	 *
	 * @param index the index of the value
	 * @return the component root inheritance
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentRootInheritance(int index) throws DfException;

	/**
	 * Set the value for the specified index = rootInheritance.
	 *
	 * @param index the index of component_root_inheritance[index]
	 * @param rootInheritance the root inheritance to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentRootInheritance(int index, String rootInheritance) throws DfException;
	
	/**
	 * Gets the component default lifecycle.
	 *
	 * @param index the index of the value
	 * @return the default lifecycle
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentDefaultLifecycle(int index)	throws DfException;

	/**
	 * Set the value for the specified index = defaultLifecycle.
	 *
	 * @param index the index of component_default_lifecycle[index]
	 * @param defaultLifecycle the default lifecycle to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentDefaultLifecycle(int index, String defaultLifecycle) throws DfException;

	/**
	 * Gets the component type.
	 *
	 * @param index the index of the value
	 * @return the component's type
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentType(int index) throws DfException;

	/**
	 * Set the value for the specified index = type.
	 *
	 * @param index the index of comp type[index]
	 * @param type the component type to set
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentType(int index, String type) throws DfException;

	/**
	 * Gets the component version label.
	 *
	 * @param index the index of the comp version label[index]
	 * @return the component version label
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentVersionLabel(int index) throws DfException;

	/**
	 * Sets the component default values.
	 *
	 * @param index the index of the comp default values[index]
	 * @param defaultValues the default values
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentDefaultValues(int index, String defaultValues) throws DfException;

	/**
	 * Gets the component default values.
	 *
	 * @param index the index of the comp default values[index]
	 * @return the component default values
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getComponentDefaultValues(int index) throws DfException;

	/**
	 * Sets the component version label.
	 *
	 * @param index the index of the comp version label[index]
	 * @param versionLabel the version label
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setComponentVersionLabel(int index, String versionLabel) throws DfException;

	/**
	 * Checks if is asynchronous.
	 *
	 * @return true if is asynchronous
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	boolean isAsynchronous() throws DfException;

	/**
	 * Sets the asynchronous.
	 *
	 * @param isAsynchronous to set as the 'asynchronous' value
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setAsynchronous(boolean isAsynchronous) throws DfException;

	/**
	 * Gets the template query.
	 *
	 * @return the template query
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	String getTemplateQuery() throws DfException;

	/**
	 * Sets the template query.
	 *
	 * @param templateQuery the template query
	 * @throws DfException
	 * <ul>
	 * <li>if an unexpected error happend
	 * </ul>
	 */
	void setTemplateQuery(String templateQuery) throws DfException;

	/**
	 * Apply the specified template object to source cabinet root.
	 * 
	 * @param sourceRoot cabinet root
	 * @param template template object
	 * @param useAsync use asynchronous mode or not
	 * @return process result
	 */
	List<IDfId> apply(IDfSysObject sourceRoot, IDfSysObject template,
            boolean useAsync)
            throws Exception;

	/**
	 * Apply the specified template object to source cabinet root. The asyncObjectId parameter is ignored by
	 * default.
	 * 
	 * @param sourceRoot cabinet root
	 * @param template template object
	 * @param isAsynchronous use asynchronous mode or not
	 * @param asyncObjectId queue object id
	 */
	default void apply(IDfSysObject sourceRoot, IDfSysObject template, boolean isAsynchronous, IDfId asyncObjectId) throws Exception {
		// By default this drops asyncObjectId and discards the id list returned by the
		// three-argument apply. An implementation that needs the queue object id or the result
		// must override this method.
		this.apply(sourceRoot, template, isAsynchronous);
	}
	
    /**
     * Apply the specified template list on source cabinet root at the specified position.
     * 
     * @param sourceRoot root object of the cabinet to import to
     * @param templateList array of template objects
     * @param order position of the templates
     * @param useAsync use asynchronous mode or not
     * @return process result
     */
    List<IDfId> apply(IDfSysObject sourceRoot, List<IDfSysObject> templateList, int order, boolean useAsync) throws Exception;

    /**
     * Apply the specified template list on source cabinet root at the specified position. The asyncObjectId
     * parameter is ignored by default.
     * 
     * @param sourceRoot root object of the cabinet to import to
     * @param templateList array of template objects
     * @param position position of the templates
     * @param isAsynchronous use asynchronous mode or not
     * @param asyncObjectId queue object id
     */
    default void apply(IDfSysObject sourceRoot, List<IDfSysObject> templateList, int position, boolean isAsynchronous, IDfId asyncObjectId) throws Exception {
        // By default this drops asyncObjectId, passes position through as the order argument, and
        // discards the returned id list. Override it where the queue object id matters.
        this.apply(sourceRoot, templateList, position, isAsynchronous);
    }
	
    /**
     * Sets the label values corresponding to label locales
     * 
     * @param labelLocales labels
     * @param labelValues corresponding label values
     * @throws DfException
     */
    void setLabels(List<String> labelLocales, List<String> labelValues) throws DfException;
    
    /**
     * Gets the label value corresponding to the given locale
     * 
     * @param locale
     * @return labelValue
     * @throws DfException
     */
    String getLabelValue(String locale) throws DfException;
}
