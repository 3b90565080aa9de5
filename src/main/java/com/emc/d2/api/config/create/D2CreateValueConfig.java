/*
 * Persists and reads one create-value record of the d2_create_value_config repository type, which
 * ties an ordered list of dictionary values to a document type, configs, start version,
 * inheritance, lifecycle, default value and workflow. The static saveObject path either creates a
 * new repository object or loads an existing one by id, then copies every argument onto its
 * attributes through setCreateValueConfig; none of these methods saves. Separately, init fills
 * in-memory fields that the getters, equals, validate and toString read, so attribute writes and
 * these fields are not kept in step by this class.
 */
package com.emc.d2.api.config.create;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArrayUtil;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import java.util.List;

import org.slf4j.Logger;

public class D2CreateValueConfig extends D2SysObject implements ID2CreateValueConfig
{
	private static final Logger LOG = C6Logger.getAPILogger(D2CreateValueConfig.class.getName());
	/**
	 * In-memory values set only by init; getters return these fields, not repository attributes,
	 * so they stay null on an object loaded from the session until init runs.
	 */
	private String m_typeName;
	private String m_o2Config;
	private String m_propertyConfig;
	private String m_startVersion;
	private String m_attrInheritance;
	private String m_lifecycle;
	private String m_defaultValue;
	private String m_workflow;
	private boolean m_blockInheritanceModification;

	private List<String> m_dictionaryValues;
	/**
	 * Reference id written and read only through setObjectRefId and getObjectRefId.
	 */
	private String m_id;
	
	public static ID2CreateValueConfig newObject(final IDfSession session) throws DfException
	{
		ID2CreateValueConfig result = null;
		
		// The new object exists in the session but is not saved yet.
		result = (ID2CreateValueConfig) session.newObject(ID2CreateValueConfig.D2_CREATE_VALUE_CONFIG);
		
		return result;
	}
	
	public static ID2CreateValueConfig saveObject(IDfSession session, String typeName,	String o2Config, String propertyConfig, String startVersion, String attrInheritance, String lifecycle, String defaultValue, String workflow, boolean blockInheritanceModification, List<String> dictionaryValues, String objectId) throws DfException {
		LOG.debug("Object Id - "+objectId);
		// objectId must be non-null; the marker "newRecord", in any letter case, selects creation,
		// and every other value is parsed as the repository id of an existing object.
		if(objectId.equalsIgnoreCase("newRecord")) {
			return newObject(session, typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification, dictionaryValues);
		}else {
			return updateCreateValueConfig(session, typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification, dictionaryValues, objectId);
		}
	}
	
	public static ID2CreateValueConfig newObject(IDfSession session, String typeName, String o2Config, String propertyConfig, String startVersion, String attrInheritance, String lifecycle, String defaultValue, String workflow, boolean blockInheritanceModification, List<String> dictionaryValues) throws DfException {
		ID2CreateValueConfig result = newObject(session);
		return setCreateValueConfig(session, typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification, dictionaryValues, result);
	}
	
	public static ID2CreateValueConfig updateCreateValueConfig(IDfSession session, String typeName,	String o2Config, String propertyConfig, String startVersion, String attrInheritance, String lifecycle, String defaultValue, String workflow, boolean blockInheritanceModification, List<String> dictionaryValues, String objectId) throws DfException{
		// The cast requires the loaded object to be of the create-value type.
		ID2CreateValueConfig result =  (ID2CreateValueConfig) session.getObject(new DfId(objectId));
		return setCreateValueConfig(session, typeName, o2Config, propertyConfig, startVersion, attrInheritance, lifecycle, defaultValue, workflow, blockInheritanceModification, dictionaryValues, result); 
	}
	
	/**
	 * Writes the arguments onto result without saving, so the caller must save to persist them.
	 * o2_config, property_config and the default_value and workflow pair are written only when the
	 * object's type defines those attributes; workflow is written under the default_value check,
	 * not its own.
	 */
	private static ID2CreateValueConfig setCreateValueConfig(IDfSession session, String typeName, String o2Config, String propertyConfig, String startVersion, String attrInheritance, String lifecycle, String defaultValue, String workflow, boolean blockInheritanceModification, List<String> dictionaryValues, ID2CreateValueConfig result) throws DfException {
		result.setString(ID2CreateValueConfig.TYPE_NAME, typeName);
		if(result.hasAttr(ID2CreateValueConfig.O2_CONFIG)){
			result.setString(ID2CreateValueConfig.O2_CONFIG, o2Config);
		}
		if(result.hasAttr(ID2CreateValueConfig.PROPERTY_CONFIG)){
			result.setString(ID2CreateValueConfig.PROPERTY_CONFIG, propertyConfig);
		}
		result.setString(ID2CreateValueConfig.START_VERSION, startVersion);
		result.setString(ID2CreateValueConfig.ATTR_INHERITANCE, attrInheritance);
		result.setString(ID2CreateValueConfig.LIFECYCLE, lifecycle);
		if(result.hasAttr(ID2CreateValueConfig.DEFAULT_VALUE)){
			result.setString(ID2CreateValueConfig.DEFAULT_VALUE, defaultValue);
			result.setString(ID2CreateValueConfig.WORKFLOW, workflow);
		}
		result.setBoolean(ID2CreateValueConfig.BLOCK_INHERITANCE_MODIFICAITON, blockInheritanceModification);
		// dictionaryValues must be non-null even when the dictionary_value attribute is absent,
		// because its size is read first.
		int size = dictionaryValues.size();
		if(result.hasAttr(ID2CreateValueConfig.DICTIONARY_VALUE)) {
			// Clearing before appending replaces rather than merges: stored [A, B] with new [C]
			// ends as [C], and the list order becomes the attribute order.
			result.removeAll(ID2CreateValueConfig.DICTIONARY_VALUE);
			for(int i=0 ; i<size ; i++) {
				String value = dictionaryValues.get(i);
				result.appendString(ID2CreateValueConfig.DICTIONARY_VALUE, value);
			}
		}
		return result;
	}
	@Override
	public void init(String typeName, String o2Config,
			String propertyConfig, String startVersion, String attrInheritance, String lifecycle,
			String defaultValue, String workflow,
			boolean blockInheritanceModification, List<String> dictionaryValues)
	{
		m_typeName = typeName;
		m_o2Config = o2Config;
		m_propertyConfig = propertyConfig;
		m_startVersion = startVersion;
		m_attrInheritance = attrInheritance;
		// The list reference is kept as given, so later changes to the caller's list show through
		// getDictionaryValues, equals and validate.
		m_dictionaryValues = dictionaryValues;
		m_lifecycle = lifecycle;
		m_defaultValue = defaultValue;
		m_workflow = workflow;
		m_blockInheritanceModification = blockInheritanceModification;
	}

	@Override
	public String getD2TypeName()
	{
		return m_typeName;
	}

	@Override
	public String getO2Config()
	{
		return m_o2Config;
	}

	@Override
	public String getPropertyConfig()
	{
		return m_propertyConfig;
	}

	@Override
	public String getStartVersion()
	{
		return m_startVersion;
	}

	@Override
	public String getAttrInheritance()
	{
		return m_attrInheritance;
	}

	@Override
	public String getLifecycle()
	{
		return m_lifecycle;
	}
	
	@Override
	public String getDefaultValue() {
		return m_defaultValue;
	}
	
	@Override
	public String getWorkflow() {
		return m_workflow;
	}
	
	@Override
	public boolean isBlockInheritanceModification() {
		return m_blockInheritanceModification;
	}
	
	@Override
	public List<String> getDictionaryValues()
	{
		return m_dictionaryValues;
	}

	@Override
	public String getFirstValue() {
		// Needs a non-null, non-empty list from init; otherwise this access throws.
		return m_dictionaryValues.get(0);
	}
	
	@Override
	public void setObjectRefId(String objectId)	{
		m_id = objectId;
	}
	
	@Override
	public String getObjectRefId()
	{
		return m_id;
	}

	// Compare all Dictionary Values
	@Override
	public boolean equals(Object object)
	{
		// Compares only dictionary values, in order. An argument that is not a D2CreateValueConfig,
		// or whose list differs in length, is unequal.
		boolean result = true;
		if (this == object)
			return true;
		if (!(object instanceof D2CreateValueConfig))
			return false;

		final D2CreateValueConfig createValue2 = (D2CreateValueConfig) object;
		List<String> dictValues1 = this.getDictionaryValues();
		List<String> dictValues2 = createValue2.getDictionaryValues();
		// Both lists must be non-null, or size throws.
		if (dictValues1.size() != dictValues2.size())
			return false;
		for (int i = 0; i < dictValues1.size(); i++)
		{
			String value1 = dictValues1.get(i);
			String value2 = dictValues2.get(i);
			// Comparison is positional and case-sensitive: [A, B] against [A, b] is unequal here,
			// while D2CreateValueConfigComparator returns 0 for the same pair. A null element in
			// this object's list throws.
			result = value1.equals(value2);
			if (!result) // Early exit on the first different value
				break;
		}

		return result;
	}
	
	@Override
	public void save() throws DfException
	{
		// The type name goes to linkIfNew before super.save, and setDefaultACL runs only after the
		// save returns, so a save that throws leaves the ACL step unreached.
		linkIfNew(ID2CreateValueConfig.D2_CREATE_VALUE_CONFIG);
		super.save();
		D2Config.setDefaultACL(this);
	}

	@Override
	public String toString()
	{
		// Dictionary values are joined with commas; a null list prints as empty text.
		return "D2CreateValueConfig" +
				" - type_name: " + this.m_typeName +
				", o2_config: " + this.m_o2Config +
				", property_config: " + this.m_propertyConfig +
				", start_version: " + this.m_startVersion +
				", attr_inheritance: " + this.m_attrInheritance +
				", lifecycle: " + this.m_lifecycle  +
				", default_value: " + this.m_defaultValue +
				", workflow: " + this.m_workflow +
				", dictionary_values: " + (this.m_dictionaryValues != null ? ArrayUtil.join(m_dictionaryValues, ",") : "");
	}

	@Override
	public boolean validate(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, whereas equals accepts any D2CreateValueConfig subclass
		// through instanceof.
		if (getClass() != obj.getClass())
			return false;
		D2CreateValueConfig other = (D2CreateValueConfig) obj;
		// Uses List.equals, so order and case matter, two null lists count as equal, and a null
		// element does not throw as it does in equals.
		if (m_dictionaryValues == null) {
			if (other.m_dictionaryValues != null)
				return false;
		} else if (!m_dictionaryValues.equals(other.m_dictionaryValues))
			return false;
		return true;
	}
	
}
