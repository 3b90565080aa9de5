package com.emc.d2.api.config.modules.toolbars;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.ID2StandardMethods;

import org.xml.sax.SAXException;

/**
 * Toolbar config stored under DEFAULT_PATH and identified by object name plus parent_name.
 */
public interface ID2ToolbarConfig extends ID2StandardMethods {

	/**
	 * Folder that new toolbar configs are linked into; save builds one ACL entry per segment, so
	 * changing the depth changes the ACL list.
	 */
	public static final String DEFAULT_PATH = "/System/D2/Toolbars"; 
	public static final String D2_TOOLBAR_CONFIG = "d2_toolbar_config";
	/**
	 * Holds the owning toolbars config's object name; an empty value is treated as "default"
	 * during init and import.
	 */
	public static final String PARENT_NAME = "parent_name";

	/**
	 * For a new object, this fails with C6ObjectNotUniqueException when the name and parent pair
	 * already exists.
	 */
	@Override
	public void save() throws DfException;

	/**
	 * @param path the relative path of the file
	 * @return the file as a string
	 */
	public String getFile(String path) throws DfException;

	/**
	 * @param objectName
	 */
	public void setObjectName(String objectName) throws DfException;

	/**
	 * @return the objectName
	 */
	public String getObjectName() throws DfException;

	/**
	 * @return the title
	 */
	public String getTitle() throws DfException;

	/**
	 * @param title
	 */
	public void setTitle(String title) throws DfException;

	/**
	 * @throws DfException
	 */
	public void destroy() throws DfException;
	
	/**
	 * @return the XmlDocument
	 * @throws DfException
	 * @throws SAXException
	 */
	public XmlDocument getXmlContent() throws DfException, SAXException;

	/**
	 * @param xmlDocument the XmlDocument to set
	 * @throws DfException
	 * @throws SAXException
	 */
	public void setXmlContent(XmlDocument xmlDocument) throws DfException, SAXException;

	/**
	 * @return the format
	 * @throws DfException
	 */
	public IDfFormat getFormat() throws DfException;

	/**
	 * Sets the Parent object name.
	 * @param parentObjectName the parent object name
	 * @throws DfException
	 */
	public void setParentName(String parentObjectName) throws DfException;

	/**
	 * @return the parent object name
	 * @exception DfException
	 */
	public String getParentName() throws DfException;
}
