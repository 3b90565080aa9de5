package com.emc.d2.api.config.create;

import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Create configuration object of type d2_create_config. Every member except resetCache declares
 * DfException.
 */
public interface ID2CreateConfig extends ID2StandardMethods
{
    public static final String D2_CREATE_CONFIG = "d2_create_config";

    public static final String CREATE_RELATION = "D2_CREATE";

    public static final String IS_FOR_CREATION = "is_for_creation";

    public static final String IS_FOR_IMPORT = "is_for_import";
    
    public static final String FOR_LINKED_DOCUMENT = "for_linked_document";
    
    public static final String FOR_PASTE_SINGLE = "for_paste_single";
    
    public static final String FOR_PASTE_MULTI = "for_paste_multi";
    
    public static final String IS_FOR_IMPORT_MOBILE = "is_for_import_mobile";

    public static final String LABEL_VALUE = "label_value";

    public static final String LABEL_LOCALE = "label_locale";

    public static final String CONDITION_GROUP_NAME = "condition_group_name";

    public static final String DICTIONARY_NAME = "dictionary_name";

    public static final String ATTR_NAME = "attr_name";
    
    public static final String SKIP_EDIT_CONTENT = "skip_edit_content";

    public static final String INHERITANCE_HIDDEN = "inheritance_hidden";

    public static final String INHERITANCE_PROPERTIES = "inheritance_properties";

    public static final String INHERITANCE_CONTENT = "inheritance_content";

    public static final String INHERITANCE_VD = "inheritance_vd";
    
    /**
     * Same string as ID2CreateValueConfig.BLOCK_INHERITANCE_MODIFICAITON, so both types use one
     * attribute name for this flag.
     */
    public static final String BLOCK_INHERITANCE_MODIFICAITON = "block_inheritance_mod";

    public static final String CONFIG_PROPERTIES = "config_properties";

    public static final String HEADER = "header";

    public static final String ROW = "row";

    public static final String APPLICATION_NAMES = "application_names";
    
    /**
     * Mode strings. When one is passed as sMode to D2CreateConfigCache.getValidConfigNames, each
     * mode gets its own cache entry per user.
     */
    public static final String CREATE_MODE = "create";

    public static final String IMPORT_MODE = "import";
    
    public static final String CREATE_IMPORT_MODE = "createImport";

    public static final String EDIT_MODE = "edit";

    public static final String PASTE_SINGLE_MODE = "pasteSingle";

    public static final String PASTE_MULTI_MODE = "pasteMulti";
    
    /**
     * Declared without modifiers, but interface fields are implicitly public static final, so this
     * is a constant like the others.
     */
    public String VALUES_PARENT_ID = "parent_id";

	public static final String FOLDER_MODE = "importFolder";

    public static final String DELIMITER ="\u00ac";

    public String getObjectName() throws DfException;

    public void setObjectName(String name) throws DfException;

    public String getTitle() throws DfException;

    public void setTitle(String title) throws DfException;

    public boolean isForCreation() throws DfException;

    public void setIsForCreation(final boolean isForCreation) throws DfException;

    public boolean isForImport() throws DfException;

    public void setIsForImport(final boolean isForImport) throws DfException;

    public boolean isForLinkedDocument() throws DfException;
    
    public void setForLinkedDocument(final boolean forLinkedDocument) throws DfException;

    public boolean isForPasteSingle() throws DfException;
    
    public void setForPasteSingle(final boolean forPasteSingle) throws DfException;

    public boolean isForPasteMulti() throws DfException;
    
    public void setForPasteMulti(final boolean forPasteMulti) throws DfException;

    public boolean isForImportMobile() throws DfException;
    
    public void setIsForImportMobile(final boolean isForImportMobile) throws DfException;
    
    /**
     * Returns the condition group name.
     * 
     * @return - condition group name
     * @throws DfException
     */
    public String getConditionGroupName() throws DfException;
    
    /**
     * Sets the condition group name
     * 
     * @param conditionGroupName
     * @throws DfException
     */
    public void setConditionGroupName(final String conditionGroupName) throws DfException;

    /**
     * @param locale
     * @return
     */
    public String getLabelValue(Locale locale) throws DfException;

    /**
     * @return
     */
    public Map<String, String> getLabelValues() throws DfException;

    /**
     * Set the all labels with value for each locale
     * 
     * @param labels
     * @param locales
     * @throws DfException
     */
    public void setLabelValues(final List labels, final List locales) throws DfException;

    public String getObjectRefId() throws DfException;

    public void setObjectRefId(String objectId) throws DfException;

    /**
     * Cleanup server side the object. MUST be called explicitely.
     */
    public void destroy() throws DfException;

    public void reset() throws DfException;

    @Override
    public void save() throws DfException;
    
    /**
	 * add Dictionary to the d2_create object
	 * 
	 * @param dictionaryName
	 * @param attrName
	 * @throws DfException
	 */
    public void addDictionary(final String dictionaryName, final String attrName) throws DfException;
    
    /**
	 * add Properties & values combination of the Dictionary Keys
	 * 
	 * @param typeName
	 * @param o2Config
	 * @param propertyConfig
	 * @param startVersion
	 * @param attrInheritance
	 * @param lifecycle
	 * @param defaultValue
	 * @param workflow
	 * @param blockInheritanceModification
	 * @param dictionaryValues
	 * @param objectID
	 * @throws DfException
	 */
	public void addValues(final String typeName, final String o2Config, final String propertyConfig,
			final String startVersion, final String attrInheritance, final String lifecycle, final String defaultValue, final String workflow, boolean blockInheritanceModification, final List<String> dictionaryValues, final String objectID) throws DfException;
    
	/**
	 * Get the number of dictionaries used in this create config
	 * 
	 * @return
	 * @throws DfException
	 */
	public int getDictionaryCount() throws DfException;
    
	/**
	 * String the dictName at the index value
	 * 
	 * @param index
	 * @return
	 * @throws DfException
	 */
	public String getDictionaryName(final int index) throws DfException;
	
	/**
	 * String the attrName at the index value
	 * @param index
	 * @return
	 * @throws DfException
	 */
	public String getAttrName(final int index) throws DfException;
	
	public Set<ID2CreateValueConfig> getValues(final boolean withParents) throws DfException;

	/**
	 * Return all values for all keys
	 * @return
	 */
	public Set<ID2CreateValueConfig> getValues() throws DfException;
	
	public Map getValuesAsTree() throws DfException;

	public List<String> getApplicationNames() throws DfException;

	public void setApplicationNames(final List<String> applicationNames) throws DfException;

	public XmlNode getXmlApplicationNames() throws DfException;

	public ID2CreateValueConfig getCreateValueConfig(final List keys) throws DfException;

	/**
	 * Skip the default content edit
	 * @return
	 * @throws DfException
	 */
	public boolean isSkipEditContent() throws DfException;
	
	public void setSkipEditContent(final boolean skipEditContent) throws DfException;

	/**
	 * Hide the inheritance fields from the D2C Compare Dialog
	 * 
	 * @return
	 * @throws DfException
	 */
	public boolean isInheritanceHidden() throws DfException;
	
	public void setInheritanceHidden(final boolean inheritanceHidden) throws DfException;

	/**
	 * Hide the inheritance property record from the D2C Compare Dialog and return beans in getCreateValueConfig only for values to be created, not the properties
	 * 
	 * @return
	 * @throws DfException
	 */
	public boolean isInheritanceProperties() throws DfException;

	public void setInheritanceProperties(final boolean inheritanceProperties) throws DfException;

	/**
	 * override the isAutomaticContent option. retrieveParent assume automatic content in case of no parent properties
	 * 
	 * @return
	 * @throws DfException
	 */
	public boolean isInheritanceContent() throws DfException;

	public void setInheritanceContent(final boolean inheritanceContent) throws DfException;

	/**
	 * Hide the inheritance Value Details object record from the D2C Compare Dialog. retrieveParent assume automatic Value Details Object in case of no parent properties
	 * 
	 * @return
	 * @throws DfException
	 */
	public boolean isInheritanceVd() throws DfException;

	public void setInheritanceVd(final boolean inheritanceVd) throws DfException;

	/**
	 * Block inheritance modification from the child
	 * 
	 * @return
	 * @throws DfException
	 */
	public boolean isBlockInheritanceModification() throws DfException;
	
	public void setBlockInheritanceModification(boolean blockInheritanceModification) throws DfException;

	/**
	 * config properties block.
	 * 
	 * @return
	 * @throws DfException
	 */
	public List<String> getConfigProperties() throws DfException;

	public void setConfigProperties(final List<String> configProperties) throws DfException;

	@Override
	public List<String> getParentsConfig() throws DfException;

	public void setParentsConfig(final List<String> parentsConfig) throws DfException;

	/**
	 * 1, Are we multiconfiguration? 2, Return the first config or the already configured one.
	 * 
	 * @return the first configured config name if MultiConfig or empty when there is only 1 config. null when there is already a link to a parentConfig
	 * @throws DfException
	 */
	public String getParentConfig() throws DfException;

	/**
	 * Set the parent name (may not exist) and save.
	 * 
	 * @param parent
	 */
	public void addParent(final String parent) throws DfException;

	public void setValues(final Set<ID2CreateValueConfig> values) throws DfException;

	/**
	 * Implementation of the strategy. See Implementor.
	 * 
	 * 
	 * @param name
	 * @return
	 * @throws DfException
	 */
	public boolean validateChange(String name) throws DfException;

	/**
	 * @param objectId
	 * @throws DfException
	 */
	public void removeChild(final String objectId) throws DfException;

	/**
	 * Remove all dictionary only.
	 */
	public void resetDictionary() throws DfException;
	
	/**
	 * Declares no checked exception, unlike the other members, so it can be called where
	 * DfException cannot be handled.
	 */
	public void resetCache();
    
}
