package com.emc.d2.api.config;

import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;

import java.util.List;

/**
 * Common operations on a configuration object. importXml only fills values in memory, and save()
 * must follow to store them in the repository. getParentsConfig returns the names of every parent
 * configuration, not only the direct one.
 */
public interface ID2StandardMethods {

	/**
	 * Rename an object.
	 * 
	 * @param title the new object name
	 * @throws DfException
	 */
	public void renameTo(String title) throws DfException;

	/**
	 * Generate the Xml export node regarding the document object representation.<br>
	 * 
	 * @return A {@link XmlNode} for the object
	 * @throws DfException
	 */
	public XmlNode getXmlExport() throws DfException;

	/**
	 * Import an Xml node for the represented object.<br>
	 * Call {@link #save()} to save the object.
	 * 
	 * @param xmlNode the {@link XmlNode} source used to import values
	 * @throws DfException
	 */
	public void importXml(XmlNode xmlNode) throws DfException;

	/**
	 * Import a configuration node of a configuration import.<br>
	 * Call {@link #save()} to save the object.
	 */
	public void importXmlConfig(XmlNode xmlImport) throws DfException;

	/**
	 * This methods must be called when you have done your modifications on the dctm object if you want your changes to be saved in the repository.
	 * 
	 * @throws DfException
	 */
	public void save() throws DfException;

	/**
	 * Return the Dctm object type
	 * 
	 * @throws DfException
	 */
	public IDfType getType() throws DfException;

	/**
	 * Return the list of all parents.
	 * 
	 * @return an {@link List}
	 * @throws DfException
	 */
	public List<String> getParentsConfig() throws DfException;

}
