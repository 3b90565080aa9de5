package com.emc.d2.api.config.modules.menus;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2SysObjectConfig;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * An abstract class implementing the ID2CommonMenuConfig interface.
 */
public abstract class D2CommonMenuConfig extends D2SysObjectConfig implements ID2CommonMenuConfig {
  /**
   * @param session Documentum session
   * @param objectType Documentum type of the D2 object
   * @param objectName Name of the D2 object
   * @param parentObjectName Name of the parent object
   * @return the D2 object
   * @exception com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException thrown if the object
   *            doesn't exist
   * @exception com.documentum.fc.common.DfException can be thrown in case of service problem
   */
  protected static ID2CommonMenuConfig getInstanceByName(IDfSession session, String objectType, String objectName,
      String parentObjectName) throws C6ObjectNotFoundByNameException, DfException {
    // The lookup key is object name plus parent name, so the same object name can exist under
    // different parents. Both values are quote-escaped before being put into the DQL
    // qualification.
    StringBuffer qualification = new StringBuffer();
    qualification.append(objectType);
    qualification.append(" where object_name = ");
    qualification.append('\'');
    qualification.append(StringUtil.escapeQuote(objectName));
    qualification.append('\'');
    qualification.append(" and parent_name = ");
    qualification.append('\'');
    qualification.append(StringUtil.escapeQuote(parentObjectName));
    qualification.append('\'');
    IDfId objectId = session.getIdByQualification(qualification.toString());
    // A missing object raises C6ObjectNotFoundByNameException instead of returning null.
    if (objectId.isNull()) throw new C6ObjectNotFoundByNameException(session, objectType, objectName);
    return (ID2CommonMenuConfig) session.getObject(objectId);
  }

  /**
   * @param session Documentum session
   * @param objectType Documentum type of the D2 object
   * @param objectName Name of the D2 object
   * @param parentName Name of the parent object
   * @return new D2 object with the name <code>objectName</code>
   * @exception com.documentum.fc.common.DfException can be thrown in case of service problem
   */
  public static ID2CommonMenuConfig newObject(IDfSession session, String objectType, String objectName, String parentName)
      throws DfException {
    // The new object is not saved here, and the caller must call save().
    ID2CommonMenuConfig result = (ID2CommonMenuConfig)session.newObject(objectType);
    result.setObjectName(objectName);
    result.setParentName(parentName);
    return result;
  }

  /**
   * Saves the object into the Documentum repository and link it into the corresponding Documentum
   * folder.
   * 
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  public void save() throws DfException {
    // The name and parent name pair must be unique among objects of this type. This is checked
    // only for new objects, so renaming a saved object is not checked.
    if (isNew() && !isUnique())
      throw new C6ObjectNotUniqueException(getSession(), getTypeName(), getObjectName());
    // There is one ACL entry per path segment: the first segment gets an empty entry and each
    // deeper one gets d2_acl_public. For example, three segments give
    // "//d2_acl_public/d2_acl_public".
    String defaultAcls = "";
    String defaultPath = this.getDefaultPath();
    List<String> folders = StringUtil.split(defaultPath, '/');
    for (int i = 0; i < folders.size(); i++) {
      defaultAcls += '/';
      if (i != 0) defaultAcls += "d2_acl_public";
    }
    // The object is linked only while it is new. The ACL string must have as many entries as
    // defaultPath has segments.
    if (isNew()) DfObjectUtil.forceLink(this, defaultPath, null, defaultAcls, true);
    super.save();
    // The default ACL is applied after the object is saved.
    D2Config.setDefaultACL(this);
  }

  /**
   * This returns true when no object of this type has the same object_name and parent_name. It is
   * called only while the object is new, so it cannot match itself.
   */
  private boolean isUnique() throws DfException {
    StringBuffer qualification = new StringBuffer();
    qualification.append(getTypeName());
    qualification.append(" where object_name = ");
    qualification.append('\'');
    qualification.append(StringUtil.escapeQuote(getObjectName()));
    qualification.append('\'');
    qualification.append(" and parent_name = ");
    qualification.append('\'');
    qualification.append(StringUtil.escapeQuote(getParentName()));
    qualification.append('\'');
    IDfId objectId = getSession().getIdByQualification(qualification.toString());
    return objectId.isNull();
  }

  /**
   * Returns the content of this config item as an XmlDocument.
   * 
   * @return the content of this config item as an XmlDocument
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  public XmlDocument getXmlContent() throws DfException, IOException, SAXException {
    // Content is read through the shared XML cache, not parsed from the repository on each call.
    return D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
  }

  /**
   * This method sets a new content to this config item using an XmlDocument.
   * 
   * @param xmlContent XmlDocument style containing the new content
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  public void setXmlContent(XmlDocument xmlContent) throws DfException, SAXException {
    // The content type is set to xml before the content is stored. The stream includes the XML
    // declaration.
    setContentType("xml");
    setContent(xmlContent.getOutputStream(true /* withXmlDescription */));
  }

  /**
   * Sets the parent object name an attribute value of this config item.
   * 
   * @param parentObjectName parent object name to set
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   */
  public void setParentName(String parentObjectName) throws DfException {
    setString(PARENT_NAME, parentObjectName);
  }

  /**
   * Returns the parent object name attribute value of this config item.
   * 
   * @return name of the parent object
   * @exception com.documentum.fc.common.DfException can be thrown by the services
   * 
   */
  public String getParentName() throws DfException {
    return getString(PARENT_NAME);
  }

  public List<String> getParentsConfig() throws DfException {
    return null;
  }

}
