/*
 * Finds, creates and saves toolbar config repository objects, each identified by its object name
 * together with its parent name. The lookup and the uniqueness check build the same DQL
 * qualification on both attributes, with quotes escaped. A new object is saved only if that name
 * and parent pair is free; it is first linked under the default path, and the default ACL is
 * applied after the save. XML content is read through the shared cache and written back as content
 * of type xml.
 */
package com.emc.d2.api.config.modules.toolbars;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.exceptions.C6ObjectNotUniqueException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2SysObjectConfig;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public final class D2ToolbarConfig extends D2SysObjectConfig implements ID2ToolbarConfig {

	private static final Logger LOG = C6Logger.getAPILogger(D2ToolbarConfig.class.getName());

	/**
	 * Gets the instance by name
	 * @param session
	 * @param objectName
	 * @param parentObjectName
	 * @return the instance by name
	 * @exception C6ObjectNotFoundByNameException
	 * @exception DfException
	 */
	public static ID2ToolbarConfig getInstanceByName(IDfSession session, String objectName, String parentObjectName) throws C6ObjectNotFoundByNameException, DfException{
		StringBuffer sbQualif = new StringBuffer(D2_TOOLBAR_CONFIG);
		sbQualif.append(" where ");
		sbQualif.append(DfDocbaseConstants.OBJECT_NAME);
		sbQualif.append(" = '");
		sbQualif.append(StringUtil.escapeQuote(objectName));
		sbQualif.append("' and ");
		sbQualif.append(PARENT_NAME);
		sbQualif.append(" = '");
		sbQualif.append(StringUtil.escapeQuote(parentObjectName)).append("'");
		// Both name and parent must match, so toolbars with the same name under different parents
		// stay distinct.
		IDfId objectId = session.getIdByQualification(sbQualif.toString());
		// A null id means no match, so the lookup fails with a not-found exception instead of
		// returning null.
		if(objectId.isNull()){
			throw new C6ObjectNotFoundByNameException(session, D2_TOOLBAR_CONFIG, objectName);
		}
		return (ID2ToolbarConfig)session.getObject(objectId);
	}
	
	/**
	 * Creates a new object
	 * 
	 * @param session
	 * @param objectName
	 * @param parentName
	 * @return a new object
	 * @exception DfException
	 */
	public static ID2ToolbarConfig newObject(IDfSession session, String objectName, String parentName) throws DfException{
		ID2ToolbarConfig result = (ID2ToolbarConfig)session.newObject(D2_TOOLBAR_CONFIG);
		result.setObjectName(objectName);
		result.setParentName(parentName);
		return result;
	}

	@Override
	public void save() throws DfException {
		// The uniqueness check runs only for new objects, so saving an existing object again does
		// not clash with its own row.
		if(isNew() && !isUnique()){
			throw new C6ObjectNotUniqueException(getSession(), D2_TOOLBAR_CONFIG, getObjectName());
		}
		// Set/Force the Acl
		String defaultAcls = "";
    	// Builds one '/' per path element from the split, with "d2_acl_public" after each one
    	// except the first, so the first folder is created with no ACL.
    	List folders = StringUtil.split(ID2ToolbarConfig.DEFAULT_PATH, '/');
    	for (int i = 0; i < folders.size(); i++){
    		defaultAcls += '/';
    		if(i != 0){ // no ACL on the first folder of the path
    			defaultAcls += "d2_acl_public";
    		}
    	}
		// Only new objects are linked, so an existing toolbar keeps its current folder.
		if(isNew()){
			DfObjectUtil.forceLink(this, ID2ToolbarConfig.DEFAULT_PATH, null, defaultAcls, true);
		}
		super.save();
		// Runs after the save, so the default ACL is applied to an object that already exists in
		// the repository.
		D2Config.setDefaultACL(this);
	}
	
	/**
	 * Gets if the document is unique
	 * @return true if the document is unique
	 * @exception DfException
	 */
	private boolean isUnique()throws DfException{
		StringBuffer sbQualif = new StringBuffer(D2_TOOLBAR_CONFIG);
		sbQualif.append(" where ");
		sbQualif.append(DfDocbaseConstants.OBJECT_NAME);
		sbQualif.append(" = '");
		sbQualif.append(StringUtil.escapeQuote(getObjectName()));
		sbQualif.append("' and ");
		sbQualif.append(PARENT_NAME);
		sbQualif.append(" = '");
		sbQualif.append(StringUtil.escapeQuote(getParentName()));
		sbQualif.append("'");
		// Returns true when no object has this name and parent.
		IDfId objectId = getSession().getIdByQualification(sbQualif.toString());
		return objectId.isNull();
	}

	@Override
	public XmlDocument getXmlContent() throws DfException, SAXException {
		try {
			return D2CommonBofServicesUtil.getD2CacheManager().getXmlCache().getXmlDocument(this);
		} catch (IOException e) {
			// An IOException is only logged, and the method then returns null.
			LOG.error("{}", e);
		}
		return null;
	}

	@Override
	public void setXmlContent(XmlDocument xmlContent) throws DfException, SAXException {
		// The content type is set before the content, so the stored bytes are typed as xml.
		setContentType("xml");
		setContent(xmlContent.getOutputStream(true));
	}

	@Override
	public void setParentName(String parentObjectName) throws DfException{
		setString(PARENT_NAME, parentObjectName);
	}

	@Override
	public String getParentName() throws DfException {
		return getString(PARENT_NAME);
	}
}
