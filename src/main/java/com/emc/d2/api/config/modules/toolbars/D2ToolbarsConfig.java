package com.emc.d2.api.config.modules.toolbars;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;

/**
 * Module config whose toolbars are the d2_toolbar_config objects with parent_name equal to this
 * object's name.
 */
public final class D2ToolbarsConfig extends D2ModuleConfig implements ID2ToolbarsConfig {

	private static final Logger LOG = C6Logger.getAPILogger(D2ToolbarsConfig.class.getName());

	/**
	 * Gets an instance of the class by name
	 * 
	 * @param session
	 * @param objectName
	 * @return an instance of the class by name
	 * @exception C6ObjectNotFoundByNameException
	 * @exception DfException
	 */
	public static ID2ToolbarsConfig getInstanceByName(IDfSession session, String objectName) throws C6ObjectNotFoundByNameException, DfException{
		return (ID2ToolbarsConfig)DfSessionUtil.getObjectByName(session, ID2ToolbarsConfig.D2_TOOLBARS_CONFIG, objectName);
	}

	/**
	 * Creates a new object
	 * 
	 * @param session
	 * @param objectName
	 * @return a new object
	 * @exception DfException
	 */
	public static ID2ToolbarsConfig newObject(IDfSession session, String objectName) throws DfException{
		return (ID2ToolbarsConfig)D2ModuleConfig.newObject(session, ID2ToolbarsConfig.D2_TOOLBARS_CONFIG, objectName);
	}
	
	/**
	 * Find a valid config name.
	 * 
	 * @param session
	 * @param perObject
	 * @return a valid config name
	 * @throws DfException
	 */
	public static String findValidConfigName(IDfSession session, IDfPersistentObject perObject) throws DfException {
		return findValidConfigName(session, perObject, ID2ToolbarsConfig.D2_TOOLBARS_CONFIG, null, null);
	}

	/**
	 * Destroy all toolbar associated with this module config then the module config
	 */
	@Override
	public void destroy() throws DfException {
		// Children are deleted first, while this object's name, which reset matches on, is still
		// available.
		reset();
		super.destroy();
	}

	@Override
	public void reset() throws DfException {
		StringBuffer dql = new StringBuffer(128);
		// A single DQL delete removes every child toolbar by parent name; renaming this config
		// without updating the children would leave them out of reset.
		dql.append("delete ").append(ID2ToolbarConfig.D2_TOOLBAR_CONFIG).append(" objects where ");
		dql.append(ID2ToolbarConfig.PARENT_NAME).append(" = '").append(StringUtil.escapeQuote(getObjectName())).append("'");
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(getSession(), IDfQuery.DF_EXEC_QUERY);
			// Reads the result row; the collection is closed in finally even when the query fails.
			col.next();
		}
		finally{
			if(col != null){
				col.close();
			}
		}
	}

	/**
	 * Existing toolbar config objects without a parent name are assigned the
	 * 'default' parent_name property. If any were found, or in import mode, the
	 * 'default' toolbars config is created and checked in the d2_toolbars_config switch.
	 */
	public static void initDefault(IDfSession session, boolean importMode) throws DfException {
		// d2_toolbars_config type is installed
		if(DfTypeUtil.isInstalled(session, D2_TOOLBARS_CONFIG)){
			// no d2_toolbars_config object exists yet
			if(session.getIdByQualification(D2_TOOLBARS_CONFIG).isNull()){
				// setToolbarConfigToDefault is evaluated first, so toolbars with an empty parent
				// are reassigned even in import mode.
				if( setToolbarConfigToDefault(session) || importMode){
					//  d2_toolbars_config
					ID2ToolbarsConfig defaultToolbars = newObject(session, ID2ToolbarsConfig.DEFAULT_TOOLBARS);
					defaultToolbars.save();
					//  d2_toolbars_config switch
					ID2DocumentSetSwitch  documentSetSwitch =  D2DocumentSetSwitch.getInstanceByName(session, D2_TOOLBARS_CONFIG, true);
					documentSetSwitch.check(null, ID2ToolbarsConfig.DEFAULT_TOOLBARS);
					documentSetSwitch.save();
				}
			}
		}
	}
	
	/**
	 * Same as {@link #initDefault(IDfSession, boolean)} outside of import mode.
	 */
	public static void initDefault(IDfSession session) throws DfException {
		initDefault(session, false);		
	}

	private static boolean setToolbarConfigToDefault(IDfSession session)
			throws DfException {
		boolean result = false;
		// In DQL, "is nullstring" matches an empty parent_name.
		String dql = "select r_object_id from d2_toolbar_config where parent_name is nullstring";
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql);
			col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
			// Each toolbar found is reassigned and saved one at a time; the result is true if at
			// least one was found.
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				ID2ToolbarConfig toolbarConfig = (ID2ToolbarConfig)session.getObject(objectId);
				toolbarConfig.setParentName(ID2ToolbarsConfig.DEFAULT_TOOLBARS);
				toolbarConfig.save();
				result = true;
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	@Override
	public void save() throws DfException {
		// Links the new object under the toolbars config folder before the base save.
		linkIfNew(D2_TOOLBARS_CONFIG);
		super.save();
	}

	@Override
	public void importXmlConfig(XmlNode xmlImport) throws DfException {
		// Only the first content element and its first child are read, and that child's children
		// are the toolbar entries.
		List<XmlNode> contentNode = xmlImport.getChildNodesByName("content");
		if(contentNode.size() > 0){
			XmlNode content = contentNode.get(0);
			List<XmlNode> xmlNode = content.getChildNodes();
			if(xmlNode.size() > 0){
				List<XmlNode> toolbars = xmlNode.get(0).getChildNodes();
				for (XmlNode toolbarConfig : toolbars) {
					// Read the attributes
					XmlNode parentNameNode = toolbarConfig.getFirstXmlNode(ID2ToolbarConfig.PARENT_NAME);
					String parentName = parentNameNode.getStringAttribute("value");
					// An empty parent_name maps to "default", the same rule initDefault applies.
					if(parentName.length() == 0){
						parentName = ID2ToolbarsConfig.DEFAULT_TOOLBARS;
					}
					XmlNode objectNameNode = toolbarConfig.getFirstXmlNode("object_name");
					String objectName = objectNameNode.getStringAttribute("value");
					// Remove the delta node and put it back as xml_content after
					XmlNode delta = toolbarConfig.getFirstXmlNode("delta");
					xmlImport.removeXmlNode(delta);
					// Create as needed the toolbar
					ID2ToolbarConfig toolbar = null;
					// An existing toolbar with the same name and parent is updated; otherwise a
					// new one is created.
					try {
						toolbar = D2ToolbarConfig.getInstanceByName(getSession(), objectName, parentName);
					} catch (C6ObjectNotFoundByNameException e) {
						toolbar = D2ToolbarConfig.newObject(getSession(), objectName, parentName);
					}
					toolbar.importXml(toolbarConfig);
					// The declared encoding matches the UTF-8 bytes written below.
					String contentStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + delta.toString();
					byte[] bytes = contentStr.getBytes(Charset.forName("UTF-8"));
					// Write the delta as toolbar xml_content
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
						baos.write(bytes);
						baos.flush();
						IDfSysObject sysObj = (IDfSysObject)toolbar;
						sysObj.setContentType("xml");
						sysObj.setContent(baos);
						sysObj.save();
						baos.close();
					} catch (Exception e) {
						LOG.error(e.getMessage());
						if (e instanceof DfException) {
							throw (DfException)e;
						}
						throw new DfException(e.getMessage());
					}
					toolbar.save();
				}
			}
		}
		// The base import runs after all toolbars have been processed.
		super.importXmlConfig(xmlImport);
	}
}
