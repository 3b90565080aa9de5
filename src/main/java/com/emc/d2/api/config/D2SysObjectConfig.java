/*
 * Provides a base repository configuration object that sends XML export and both import forms
 * through D2Config's standard helpers, passing itself as the object to read or fill.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;

import java.util.List;

/**
 * D2 configuration object.
 */
public class D2SysObjectConfig extends DfSysObject implements ID2SysObjectConfig {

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
	public List<String> getParentsConfig() throws DfException {
		return null;
	}

	/**
	 * Unlike importXml, this uses the helper for the XML configuration format.
	 */
	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		D2Config.importStandardXmlFromXmlConfig(this, xmlImport);		
	}

}
