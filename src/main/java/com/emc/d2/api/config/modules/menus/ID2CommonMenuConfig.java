package com.emc.d2.api.config.modules.menus;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.ID2StandardMethods;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Interface declaring additional methods for item configuration. These additional methods can be
 * used to access and modify value of attributes specific to all item configuration objects.
 */
public interface ID2CommonMenuConfig extends ID2StandardMethods {
  // Object types
  /** class variable */
  String SEPARATOR = "separator";
  /** class variable */
  String MENUITEM = "menuitem";

  // Attributes
  /** class variable */
  String OPERATION_APPEND = "append";
  /** class variable */
  String OPERATION_REMOVE = "remove";
  /** class variable */
  String OPERATION_MODIFY = "modify";
  /** class variable */
  String OPERATION_INSERT_BEFORE = "insert_before";

  /**
   * Saves the object into the Documentum repository and links it into the corresponding Documentum
   * folder.
   *
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void save() throws DfException;

  /**
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  String getFile(String dir) throws DfException;

  /**
   * Sets the object name of this config item.
   *
   * @param objectName object name to set
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void setObjectName(String objectName) throws DfException;

  /**
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  String getObjectName() throws DfException;

  /**
   * Returns the title of this config item.
   *
   * @return the title of this config item
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  String getTitle() throws DfException;

  /**
   * Sets a new title to this config item.
   *
   * @param title the new title
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void setTitle(String title) throws DfException;

  /**
   * Remove this object from repository. This may delete children objects too.
   *
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void destroy() throws DfException;

  /**
   * Returns the content of this config item as an XmlDocument.
   *
   * @return the content of this config item as an XmlDocument
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  XmlDocument getXmlContent() throws DfException, IOException, SAXException;

  /**
   * Sets a new content to this config item using an XmlDocument.
   *
   * @param xmlContent XmlDocument style containing the new content
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void setXmlContent(XmlDocument xmlContent) throws DfException, SAXException;

  /**
   * Returns the format attribute value of this config item.
   *
   * @return the format attribute value of this config item
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  IDfFormat getFormat() throws DfException;

  /**
   * Sets the parent attribute value of this config item.
   *
   * @param parentObjectName parent object name to set
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  void setParentName(String parentObjectName) throws DfException;

  /** class variable. */
  String PARENT_NAME = "parent_name";

  /**
   * Returns the parent object name attribute value of this config item.
   *
   * @return name of the parent object
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  String getParentName() throws DfException;

  /**
   * @return Type name of the parent object (ex. d2p_structure)
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  String getParentTypeName() throws DfException;

  /**
   * Returns the default path used by the D2 framework to store and get configuration items from the
   * Documentum repository. This path depends on the type name of the configuration item and on its
   * corresponding parent objects. This path is composed of:<BR>
   * STANDARD_FOLDER + D2 object type and D2 parent object type + name of parent type name
   *
   * @return default Documentum path
   */
  String getDefaultPath();

}
