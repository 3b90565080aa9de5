/*
 * Stores the D2 specifications text in one repository object of type d2_specifications: repeating
 * introduction paragraphs plus two parallel repeating attributes pairing each module name with its
 * description by index. getInstance fetches that object or creates and saves one, the accessors
 * read and edit the repeating values, and the getXmlFor methods render them as XML nodes. Export,
 * import and default ACL handling are delegated to D2Config.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.D2SysObject;

import java.util.List;

public final class D2Specifications extends D2SysObject implements ID2Specifications {
	public static ID2Specifications getInstance(IDfSession session) throws DfException {
		// The qualification is only the type name, so this returns the first object of that type;
		// when none exists a new one is created and saved at once, so callers get a persisted
		// instance.
		ID2Specifications result = (ID2Specifications) session.getObjectByQualification(D2_SPECIFICATIONS);
		if (null == result) {
			result = (ID2Specifications) session.newObject(D2_SPECIFICATIONS);
			result.save();
		}
		return result;
	}

	/**
	 * Number of paragraphs in the introduction.
	 */
	@Override
	public int getIntroductionCount() throws DfException {
		return getValueCount(INTRODUCTION);
	}

	/**
	 * Get a paragraph in the introduction.
	 */
	@Override
	public String getIntroduction(int pos) throws DfException {
		return getRepeatingString(INTRODUCTION, pos);
	}

	/**
	 * Append a paragraph in the introduction.
	 */
	@Override
	public void appendIntroduction(String introduction) throws DfException {
		appendString(INTRODUCTION, introduction);
	}

	/**
	 * Get a module description.
	 */
	@Override
	public String getModuleDescription(String moduleName) throws DfException {
		// findString returns -1 for an unknown module, and then the description is an empty string
		// rather than null.
		int pos = findString(MODULE_NAME, moduleName);
		String result;
		if (pos != -1) {
			result = getRepeatingString(MODULE_DESCRIPTION, pos);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Set a module description.
	 */
	@Override
	public void setModuleDescription(String moduleName, String moduleDescription) throws DfException {
		// An existing name overwrites the description at its index; a new name is appended to both
		// lists together, so with names [a, b], setting c places c and its description at index 2
		// in each list.
		int pos = findString(MODULE_NAME, moduleName);
		if (pos != -1) {
			setRepeatingString(MODULE_DESCRIPTION, pos, moduleDescription);
		} else {
			appendString(MODULE_NAME, moduleName);
			appendString(MODULE_DESCRIPTION, moduleDescription);
		}
	}

	/**
	 * Reset specifications.
	 */
	@Override
	public void reset() throws DfException {
		// Both module lists are cleared together so names and descriptions stay aligned by index.
		removeAll(MODULE_NAME);
		removeAll(MODULE_DESCRIPTION);
		removeAll(INTRODUCTION);
	}

	/**
	 * Get description of a module.
	 */
	@Override
	public XmlNode getXmlForDescription(String moduleTypeName) throws DfException {
		IDfBundle typeBundle = DfTypeBundle.getBundle(getSession());
		// The element text is the stored description, or an empty string for an unknown module;
		// the title attribute comes from the session's type bundle label.
		XmlNode result = new XmlNodeImpl("description-module", getModuleDescription(moduleTypeName));
		result.setAttribute("title", typeBundle.getLabel(moduleTypeName, moduleTypeName));
		return result;
	}

	/**
	 * Get XML for introduction.
	 */
	@Override
	public XmlNode getXmlForIntroduction() throws DfException {
		XmlNode result = new XmlNodeImpl("introduction");
		// Paragraphs are emitted in stored order as "paragraphe" children; with no introduction
		// values the node has no children.
		for (int i = 0; i < getIntroductionCount(); i++) {
			result.appendChildNode("paragraphe", getIntroduction(i));
		}
		return result;
	}

	@Override
	public XmlNode getXmlExport() throws DfException {
		return D2Config.getStandardXmlExport(this);
	}

	@Override
	public void importXml(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXml(this, xmlImport);
	}

	public void renameTo(String newObjectName) throws DfException {
	}

	@Override
	public boolean isLocked() throws DfException {
		// Objects whose type lacks the lock attribute always read as unlocked.
		return hasAttr(ID2PersistentConfig.LOCK_CONFIG) ? getBoolean(ID2PersistentConfig.LOCK_CONFIG) : false;
	}

	@Override
	public void setLocked(boolean lock) throws DfException {
		// Without the lock attribute the call does nothing, so the lock state cannot be set on
		// such objects.
		if (hasAttr(ID2PersistentConfig.LOCK_CONFIG)) {
			setBoolean(ID2PersistentConfig.LOCK_CONFIG, lock);
		}
	}

	@Override
	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	@Override
	public void save() throws DfException {
		// Linking happens before the base save and the default ACL is applied only after it.
		linkIfNew(D2_SPECIFICATIONS);
		super.save();
		D2Config.setDefaultACL(this);
	}
	
	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);
	}
	
	public static final String TITLE = "title";	
}
