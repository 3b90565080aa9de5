/*
 * Reads a lifecycle batch configuration stored as XML content and uses it to move sets of
 * repository objects to a lifecycle state. apply finds the document-set switch for the batch
 * config type, runs each document set's DQL qualifications to collect object ids, and calls
 * changeState on the config mapped to that set. changeState reads the operation and target state
 * from the XML. It skips objects with no lifecycle or already in the target state, tests the
 * transition conditions and applies it only when they pass. Every XML getter goes through
 * getXmlContent, which yields null on any failure, so the getters fall back to empty strings or
 * null.
 */
package com.emc.d2.api.config.modules.lifecyclebatch;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleDocConfig;
import com.emc.d2.api.config.modules.lifecycle.D2LifecycleManager;
import com.emc.d2.api.config.modules.lifecycle.ID2LifecycleReturn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class D2LifecycleBatchConfig extends D2ModuleDocConfig implements ID2LifecycleBatchConfig {
	private static final Logger LOG = C6Logger.getAPILogger(D2LifecycleBatchConfig.class
			.getName());

	/**
	 * Looks up an existing config object of type d2_lifecycle_batch_config by name; the cast
	 * assumes the found object implements this interface.
	 */
	public static ID2LifecycleBatchConfig getInstanceByName(IDfSession session,
			String objectName) throws DfException {
		return ((ID2LifecycleBatchConfig) DfSessionUtil.getObjectByName(session,
				"d2_lifecycle_batch_config", objectName));
	}

	/**
	 * Creates a new config object of the batch config type through the parent class factory and
	 * casts it to this interface.
	 */
	public static ID2LifecycleBatchConfig newObject(IDfSession session,
			String objectName) throws DfException {
		return ((ID2LifecycleBatchConfig) D2ModuleDocConfig.newObject(session,
				"d2_lifecycle_batch_config", objectName));
	}

	@Override
	public String getDefaultPath() throws DfException {
		return ("/System/D2/Lifecycles/Batchs");
	}

	/**
	 * Returns null when no config name matches the object; otherwise it loads that config in the
	 * object's own session.
	 */
	public static ID2LifecycleBatchConfig findValidConfig(IDfSysObject sysObject)
			throws DfException {
		ID2LifecycleBatchConfig result = null;

		String configName = findValidConfigName(sysObject,
				"d2_lifecycle_batch_config");
		if (configName != null) {
			result = getInstanceByName(sysObject.getSession(), configName);
		}
		return result;
	}

	/**
	 * Runs every configured batch once; when no switch exists for this type, it only logs the
	 * start and end lines.
	 */
	public static void apply(IDfSession session) throws DfException {
		ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(session,
				"d2_lifecycle_batch_config", false);
		LOG.info("=== Running lifecycle batch ...");
		if (documentSetSwitch != null) {
			int count = documentSetSwitch.getDocumentSetCount();
			for (int i = 0; i < count; i++) {
				// The document set name is also the key used below to find which batch config
				// applies to this set.
				String documentSetName = documentSetSwitch.getPathDocumentSetNames(i);
				ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(session,
						documentSetName);

				String lifecycleBatchConfigName = documentSetSwitch.getConfigName(documentSetName);
				LOG.info("Lifecycle batch config name :{}", lifecycleBatchConfigName);
				ID2LifecycleBatchConfig lifecycleBatchConfig = getInstanceByName(session,
						lifecycleBatchConfigName);
				// Each qualification is queried separately; for example the qualification
				// "dm_document where a_status = 'x'" becomes "select r_object_id from dm_document
				// where a_status = 'x'".
				for (int d = 0; d < documentSet.getDqlCount(); d++) {
					StringBuffer dql = new StringBuffer();
					dql.append("select r_object_id from ");
					dql.append(documentSet.getDqlQualification(d));
					IDfQuery query = new DfQuery();
					IDfCollection col = null;
					// Ids are gathered first, and the collection is closed in the finally block
					// before changeState touches any object in the same session.
					List<IDfId> listIDs = new ArrayList<IDfId>();
					try {
						query.setDQL(dql.toString());
						col = query.execute(session, IDfQuery.DF_EXEC_QUERY);
						while (col.next()) {
							listIDs.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
						}

					} finally {
						if (col != null) {
							col.close();
						}
					}

					// An object matched by several qualifications is passed here once per match; a
					// repeat returns early when an earlier call already reached the target state.
					for (IDfId objectId : listIDs) {
						lifecycleBatchConfig.changeState(objectId);
					}

				}

			}
		}

		LOG.info("=== Lifecycle batch done.");
	}

	/**
	 * Changes one object's state using the operation and target state from the XML. Condition and
	 * apply failures are only logged, not thrown, so the batch carries on with the next object.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void changeState(IDfId objectId) throws DfException {
		String targetState = getTargetState();
		String operation = getOperation();

		IDfSysObject sysObject = (IDfSysObject) getSession().getObject(objectId);
		LOG.info("Change state (op:{} state:{}) :{}", operation, targetState,
				sysObject.getObjectName());
		D2LifecycleManager manager = new D2LifecycleManager(sysObject);
		// An object with no attached lifecycle has nothing to change.
		if ((manager == null) || (manager.getLifecycleCount() == 0)) {
			return;
		}

		if (manager.isCurrentState(sysObject, targetState)) {
			return;
		}

		// Null when the XML has no list-attributes node; it is passed to applyByMethod as is.
		Map mapSetAttr = getAttributes();

		// A null test result means neither branch runs and nothing is applied or logged.
		ID2LifecycleReturn testChangeReturn = manager.testChangeStateConditions(sysObject,
				operation, targetState, null, false);
		if (testChangeReturn != null) {
			if (testChangeReturn.isSuccess()) {
				ID2LifecycleReturn d2Return = manager.applyByMethod(sysObject, targetState,
						operation, "", mapSetAttr);
				if ((d2Return != null) && (d2Return.isFailed())) {
					LOG.info("Change state failed :{}", d2Return.getError());
				}
			} else {
				LOG.info("Change State Conditons failed :{}", testChangeReturn.getError());
			}
		}

	}

	/**
	 * Prepends a utf-8 XML declaration, so callers pass the body without one; a parse failure
	 * throws SAXException before any content is stored.
	 */
	@Override
	public void setXmlContent(String xmlContent) throws DfException, SAXException {
		XmlDocument xmlDocument = XmlUtil.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ xmlContent);
		setContentType("xml");
		setContent(xmlDocument.getOutputStream(true));
	}

	/**
	 * Reads through the shared D2 XML cache for this object; any exception is logged and turns
	 * into a null result.
	 */
	@Override
	public XmlNode getXmlContent() throws DfException {
		XmlNode result = null;
		try {
			XmlDocument xmlDocument = D2CommonBofServicesUtil.getD2CacheManager().getXmlCache()
					.getXmlDocument(this);
			if (xmlDocument != null) {
				result = xmlDocument.getRootXmlNode();
			}
		} catch (Exception e) {
			LOG.error("{}", e);
		}
		return result;
	}

	/**
	 * Null when there is no content or no child with that name; only the first match is used.
	 */
	private XmlNode getFirstContentNode(String name) throws DfException {
		XmlNode content = getXmlContent();
		return (content != null) ? content.getFirstXmlNode(name) : null;
	}

	/**
	 * Empty string when the lifecycle node or its value is missing.
	 */
	@Override
	public String getLifecycle() throws DfException {
		String result = "";
		XmlNode xmlObject = getFirstContentNode("lifecycle");
		if (xmlObject != null) {
			String sVal = xmlObject.getValue();
			if (sVal != null) {
				result = sVal;
			}
		}
		return result;
	}

	/**
	 * Empty string when the operation node or its value is missing; changeState then passes that
	 * empty operation on.
	 */
	@Override
	public String getOperation() throws DfException {
		String result = "";
		XmlNode xmlObject = getFirstContentNode("operation");
		if (xmlObject != null) {
			String sVal = xmlObject.getValue();
			if (sVal != null) {
				result = sVal;
			}
		}
		return result;
	}

	/**
	 * Empty string when the targetstate node or its value is missing.
	 */
	@Override
	public String getTargetState() throws DfException {
		String result = "";
		XmlNode xmlObject = getFirstContentNode("targetstate");
		if (xmlObject != null) {
			String sVal = xmlObject.getValue();
			if (sVal != null) {
				result = sVal;
			}
		}
		return result;
	}

	/**
	 * Maps each child's name attribute to its value attribute; for example <attr name="a_status"
	 * value="done"/> gives a_status to done. A missing value becomes "", a child without a name is
	 * skipped, and a later duplicate name overwrites an earlier one. Returns null when the node or
	 * its child list is absent, and an empty map when the child list is empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getAttributes() throws DfException {
		XmlNode xmlObjects = getFirstContentNode("list-attributes");
		if (xmlObjects == null) {
			return null;
		}
		Map result = new HashMap();
		List listChildNodes = xmlObjects.getChildNodes();
		if (listChildNodes == null) {
			return null;
		}

		for (int i = 0; i < listChildNodes.size(); ++i) {
			XmlNode xmlObject = (XmlNode) listChildNodes.get(i);
			if (xmlObject != null) {
				String name = xmlObject.getStringAttribute("name");
				String value = xmlObject.getStringAttribute("value");
				if (value == null)
					value = "";

				if (name != null) {
					result.put(name, value);
				}
			}
		}

		return result;
	}
}
