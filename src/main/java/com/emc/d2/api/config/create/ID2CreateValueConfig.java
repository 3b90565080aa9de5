/*
 * Declares a create-value record: constants name its repository type and attributes, init and the
 * getters carry its values in memory, and save and validate cover persistence and comparison.
 */
package com.emc.d2.api.config.create;

import com.documentum.fc.common.DfException;
import com.emc.common.dctm.objects.IDfPersistentObjectEx;

import java.util.List;

public interface ID2CreateValueConfig extends IDfPersistentObjectEx
{
	/**
	 * Repository type name that the implementation passes to session.newObject and to linkIfNew.
	 */
	public static final String D2_CREATE_VALUE_CONFIG = "d2_create_value_config";
    public static final String PROPERTY_CONFIG = "property_config";
	public static final String O2_CONFIG = "o2_config";
	public static final String TYPE_NAME = "type_name";
	public static final String DICTIONARY_VALUE = "dictionary_value";
	public static final String START_VERSION = "start_version";
	public static final String ATTR_INHERITANCE = "attr_inheritance";
	public static final String LIFECYCLE = "lifecycle";
	public static final String WORKFLOW = "workflow";
	/**
	 * Same attribute name string as the constant of the same name in ID2CreateConfig.
	 */
	public static final String BLOCK_INHERITANCE_MODIFICAITON = "block_inheritance_mod";
	public static final String DEFAULT_VALUE = "default_value";
	public static final String CHILD_ID = "child_id";

	/**
	 * The implementation only stores these arguments in fields and writes no repository attribute.
	 */
	public void init(final String typeName, final String o2Config, final String propertyConfig, 
			final String startVersion, final String attrInheritance, final String lifecycle,
			final String defaultValue, final String workflow, boolean blockInheritanceModification, final List<String> dictionaryValues);
	
	public String getD2TypeName();
	
	public String getO2Config();
	
	public boolean isBlockInheritanceModification() throws DfException;
	
    public String getPropertyConfig();

	public String getStartVersion();

	public String getAttrInheritance();

	public String getLifecycle();

	public String getDefaultValue();
	
	public String getWorkflow();
	
	public List<String> getDictionaryValues();
	
	/**
	 * The implementation reads index 0 of the dictionary values, so the list must be non-empty.
	 */
	public String getFirstValue();

	public String getObjectRefId();
	
	public void setObjectRefId(String objectId);
	
	@Override
	public boolean equals(Object object);

	@Override
	public void save() throws DfException;

	/**
	 * The implementation compares dictionary lists with List.equals and requires an identical
	 * class, unlike equals.
	 */
	public boolean validate(Object obj);
}
