/*
 * Stores and applies an attribute-inheritance configuration: a sorted list of attribute names to
 * copy, a virtual document restriction condition with warnings per language, and a relation
 * inheritance type and name. apply copies each listed attribute from one sysobject to another, and
 * canInheritVdStructure runs the restriction condition as repository queries. The warnings live in
 * two repeating attributes, languages and texts, that are paired by index, so each setter has to
 * keep them aligned. destroy refuses while create or extended create configs still reference this
 * object by name, and save links a new object before the base save.
 */
package com.emc.d2.api.config.modules.inheritance;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.create.D2CreateConfig;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.extendedcreate.D2ExtendedCreateConfig;
import com.emc.d2.api.exceptions.D2DependenciesException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The inheritance config object definition.
 */
public final class D2InheritanceConfig extends D2ModuleConfig implements ID2InheritanceConfig
{
	/**
	 * Gets d2_inheritance_config object instance by its name.
	 *
	 * @param session an active DfSession
	 * @param objectName the d2_inheritance_config object name
	 * @return a ID2InheritanceConfig instance
	 */
	public static ID2InheritanceConfig getInstanceByName(IDfSession session, String objectName) throws DfException, C6ObjectNotFoundByNameException {
		// The cast throws ClassCastException if the object found under this name is not an
		// ID2InheritanceConfig.
		return (ID2InheritanceConfig) DfSessionUtil.getObjectByName(session, D2_INHERITANCE_CONFIG, objectName);
	}

	/**
	 * Creates a new d2_inheritance_config objects in the given <code>session</code>.
	 *
	 * @param session an active DfSession
	 * @param objectName the object names to create
	 * @return a ID2InheritanceConfig instance
	 */
	public static ID2InheritanceConfig newObject(IDfSession session, String objectName) throws DfException {
		return (ID2InheritanceConfig) D2ModuleConfig.newObject(session, D2_INHERITANCE_CONFIG, objectName);
	}
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getInheritAttrCount()
	 */
	public int getInheritAttrCount() throws DfException {
		// apply uses this count as the upper bound for the indexes it passes to
		// getInheritAttrName.
		return this.getValueCount(ATTR_NAME);
	}
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getInheritAttrName(int)
	 */
	public String getInheritAttrName(int pos) throws DfException {
		return this.getRepeatingString(ATTR_NAME,pos);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#setInheritAttrNames(java.util.List)
	 */
	public void setInheritAttrNames(List listAttrNames) throws DfException {
		// Sorts the caller's list in place, so it must be modifiable and hold only Strings; for
		// example ["title", "Author", "subject"] becomes ["Author", "subject", "title"] and is
		// stored in that order.
		Collections.sort(listAttrNames,String.CASE_INSENSITIVE_ORDER);
		// Clearing first makes the call replace the stored names; an empty list leaves no
		// inherited attributes.
		removeAll(ATTR_NAME);
		for(int i=0; i < listAttrNames.size(); i++ ) {
		  String attrName=(String)listAttrNames.get(i);
		  appendString(ATTR_NAME,attrName);
		}
	}	

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getVdRestrictedCondition()
	 */
	public String getVdRestrictedCondition() throws DfException {
		return this.getString(VD_RESTRICTED_CONDITION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#
	 * setRelationInheritanceType(java.lang.String)
	 */
	public void setRelationInheritanceType(String mode) throws DfException {
		// When the object type lacks this attribute the call does nothing, and the getter then
		// returns null.
		if (this.hasAttr(RELATION_INHERIT_TYPE))
			this.setString(RELATION_INHERIT_TYPE, mode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#
	 * getRelationInheritanceType()
	 */
	public String getRelationInheritanceType() throws DfException {
		if (this.hasAttr(RELATION_INHERIT_TYPE))
			return this.getString(RELATION_INHERIT_TYPE);
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#
	 * setRelationInheritanceName(java.lang.String)
	 */
	public void setRelationInheritanceName(String name) throws DfException {
		if (this.hasAttr(RELATION_INHERIT_NAME))
			this.setString(RELATION_INHERIT_NAME, name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#
	 * getRelationInheritanceName()
	 */
	public String getRelationInheritanceName() throws DfException {
		if (this.hasAttr(RELATION_INHERIT_NAME))
			return this.getString(RELATION_INHERIT_NAME);
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#isRelationInheritanceDefault()
	 */
	public boolean isRelationInheritanceDefault() {
		String mode = null;
		try {
			mode = getRelationInheritanceType();
		} catch (DfException e) {
		}

		// Null, empty (RELATION_DEFAULT is "") and any value other than none or other all count as
		// default; for example "xyz" gives true and "Other" gives false because matching ignores
		// case. A DfException leaves mode null, so a read failure also reads as default.
		return ((mode == null) || (mode.length() == 0)
				|| mode.equalsIgnoreCase(RELATION_DEFAULT)
				|| !(mode.equalsIgnoreCase(RELATION_NONE) || mode
						.equalsIgnoreCase(RELATION_OTHER)));
	}

	/* (non-Javadoc) 
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#isRelationInheritanceNone() 
	 */
	public boolean isRelationInheritanceNone() {
		String mode = null;
		try {
			mode = getRelationInheritanceType();
		} catch (DfException e) {
		}

		// Case-insensitive, so "NONE" gives true; null, including after a swallowed DfException,
		// gives false.
		return ((mode != null) && mode.equalsIgnoreCase(RELATION_NONE));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#isRelationInheritanceOther()
	 */
	public boolean isRelationInheritanceOther() {
		String mode = null;
		try {
			mode = getRelationInheritanceType();
		} catch (DfException e) {
		}

		return ((mode != null) && mode.equalsIgnoreCase(RELATION_OTHER));
	}	
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#setVdRestrictedCondition(java.lang.String)
	 */
	public void setVdRestrictedCondition(String condition) throws DfException {
		this.setString(VD_RESTRICTED_CONDITION,condition);
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getVdRestrictedWarning(java.util.Locale)
	 */
	public String getVdRestrictedWarning(Locale locale) throws DfException {
		// Only the language part is used, so Locale.FRANCE and Locale.CANADA_FRENCH both look up
		// "fr"; the index found among the languages selects the warning, and an unknown language
		// gives "".
		String result = "";
		String strLocale = locale.getLanguage();
		int pos = findString(VD_RESTRICTED_WARNING_LOCALE,strLocale);
		if (pos == -1)
			result = "";
		else
			result = this.getRepeatingString(VD_RESTRICTED_WARNING, pos);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#setVdRestrictedWarning(java.util.Locale, java.lang.String)
	 */
	public void setVdRestrictedWarning(Locale locale, String warning) throws DfException {
		String strLocale = locale.getLanguage();
		int pos = findString(VD_RESTRICTED_WARNING_LOCALE,strLocale);
		// A new language is appended to both attributes together, keeping the pair at the same
		// index; a known language only replaces the warning at its index.
		if (pos == -1) {
			appendString(VD_RESTRICTED_WARNING_LOCALE,strLocale);
			appendString(VD_RESTRICTED_WARNING,warning);
		} else
			setRepeatingString(VD_RESTRICTED_WARNING,pos,warning);
	}
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#setVdRestrictedWarning(java.util.List)
	 */
	public void setVdRestrictedWarning(List warnings) throws DfException {
		// Only the warnings are cleared here; the languages are set separately through
		// setVdRestrictedWarningLocale, so both lists need the same order for the pairing to hold.
		removeAll(VD_RESTRICTED_WARNING);
		for (int i=0; i < warnings.size(); i++)
			setRepeatingString(VD_RESTRICTED_WARNING,i,(String)warnings.get(i));
	}	

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getVdRestrictedWarning(int)
	 */
	public String getVdRestrictedWarning(int pos) throws DfException {
		return this.getRepeatingString(VD_RESTRICTED_WARNING,pos);
	}	

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#setVdRestrictedWarningLocale(java.util.List)
	 */
	public void setVdRestrictedWarningLocale(List locales) throws DfException {
		// Like the warning list, entries are written by index after clearing, so position i here
		// pairs with warning i.
		removeAll(VD_RESTRICTED_WARNING_LOCALE);
		for (int i=0; i < locales.size(); i++)
			setRepeatingString(VD_RESTRICTED_WARNING_LOCALE,i,(String)locales.get(i));	
	}
	

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getVdRestrictedWarningLocale(int)
	 */
	public String getVdRestrictedWarningLocale(int pos) throws DfException {
		return this.getRepeatingString(VD_RESTRICTED_WARNING_LOCALE,pos);
	}	
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#getVdRestrictedWarningLocaleCount()
	 */
	public int getVdRestrictedWarningLocaleCount() throws DfException {
		return this.getValueCount(VD_RESTRICTED_WARNING_LOCALE);
	}
	
	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#canInheritVdStructure(com.documentum.fc.client.IDfSysObject)
	 */
	public boolean canInheritVdStructure(IDfSysObject sysObject) throws DfException {
		// An empty condition permits inheritance without running any query.
		boolean result = true;
		String condition = getVdRestrictedCondition();
		if (condition.length() != 0) {
			StringBuffer qualification = new StringBuffer();
			IDfId objectId = sysObject.getObjectId();
			qualification.append("dm_sysobject where r_object_id = '");
			qualification.append(objectId);
			qualification.append("' and ");
			qualification.append(condition);
			// The qualification reads like "dm_sysobject where r_object_id = '<id>' and
			// <condition>"; a null id means the object itself does not match, and only then are
			// its descendants checked, while a matching object yields false at once.
			result = (this.getSession().getIdByQualification(qualification.toString()).isNull());
			if (result) {
				/* count the current virtual document descendants matching the condition */
				StringBuffer dql = new StringBuffer();
				// Selects the CURRENT version of each virtual document descendant, at any depth,
				// that matches the condition.
				dql.append("select r_object_id from dm_sysobject(all) in document id('");
				dql.append(objectId);
				dql.append("') descend with any r_version_label = 'CURRENT' and ");
				dql.append(condition);
				IDfQuery query = new DfQuery();
				IDfCollection col = null;
				try {
					query.setDQL(dql.toString());
					col = query.execute(getSession(),DfQuery.DF_READ_QUERY);
					int countObject=0;
					// Rows are only counted; 0 or 1 matching rows allow inheritance, 2 or more
					// refuse it.
					while(col.next()) { countObject +=1; }
					result = (countObject <= 1);
				} finally {
					// Closing in finally releases the collection even when setDQL, execute or next
					// throws.
					if (col != null) col.close();
				}
			}
		}
		return result;
	}

	/**
	 * Refuses to destroy this config while create configurations still reference it.
	 */
	public void destroy() throws DfException {
		// Each kind of config is checked for references in its attr_inheritance value; the first
		// non-empty list throws, and super.destroy runs only when both lists are empty.
		List<String> result = D2CreateConfig.getCreateValueConfigDependencies(getSession(),"attr_inheritance",getObjectName());
		if (result.size() != 0) throw new D2DependenciesException(getSession(), this.getObjectName(), result, "d2_create_config");
		result = D2ExtendedCreateConfig.getCreateValueConfigDependencies(getSession(),"attr_inheritance",getObjectName());
		if (result.size() != 0) throw new D2DependenciesException(getSession(), getObjectName(), result, "d2_extended_create_config");
		
		super.destroy();
	}

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.inheritance.ID2InheritanceConfig#apply(com.documentum.fc.client.IDfSysObject, com.documentum.fc.client.IDfSysObject)
	 */
	public void apply(final IDfSysObject sysObject, final IDfSysObject inheritedObject)
	    throws DfException {
		// The count is read again on every pass; an attribute missing on either object is skipped
		// without error.
		for (int i = 0; i < getInheritAttrCount(); i++) {
			String attrName = getInheritAttrName(i);
			if (inheritedObject.hasAttr(attrName) && sysObject.hasAttr(attrName)) {
				if (inheritedObject.isAttrRepeating(attrName)) {
					int valueCount = inheritedObject.getValueCount(attrName);
					// The target is cleared and then refilled in source order, so it ends with
					// exactly the source values; an empty source attribute leaves the target
					// empty.
					sysObject.removeAll(attrName);
					for (int v = 0; v < valueCount; v++) {
						IDfValue value = inheritedObject.getRepeatingValue(attrName, v);
						sysObject.appendValue(attrName, value);
					}
				} else {
					IDfValue value = inheritedObject.getValue(attrName);
					// A single-valued time holding the null date is not copied, so the target
					// keeps its current value; every other value, including an empty string,
					// overwrites it.
					boolean isNullDate = (value.getDataType() == IDfValue.DF_TIME)
					    && (value.asTime().isNullDate());
					if (!isNullDate)
					    sysObject.setValue(attrName, value);
				}
			}
		}
	}	

	/* (non-Javadoc)
	 * @see com.emc.d2.api.config.modules.D2ModuleConfig#save()
	 */
	public void save() throws DfException {
		// linkIfNew runs before super.save, so any change it makes to a new object is written by
		// the same save.
		linkIfNew(D2_INHERITANCE_CONFIG);
		super.save();
	}
}
