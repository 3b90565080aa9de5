/*
 * Contract for a lifecycle batch configuration: its repository type name, the XML node names read
 * from its content, its default folder, and accessors for operation, target state, lifecycle,
 * attribute map and XML content.
 */
package com.emc.d2.api.config.modules.lifecyclebatch;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.Map;

import org.xml.sax.SAXException;

public interface ID2LifecycleBatchConfig extends ID2ModuleDocConfig {

	static final String D2_LIFECYLE_BATCH_CONFIG = "d2_lifecycle_batch_config";

	static final String XML_ATTR_LIFECYCLE = "lifecycle";
	static final String XML_ATTR_OPERATION = "operation";
	static final String XML_ATTR_TARGET_STATE = "targetstate";
	/**
	 * Each child node of this list carries the attributes named by XML_ATTR_NAME and
	 * XML_ATTR_VALUE.
	 */
	static final String XML_NODE_LIST_ATTRIBUTES = "list-attributes";
	static final String XML_ATTR_NAME = "name";
	static final String XML_ATTR_VALUE = "value";

	static final String DEFAULT_PATH = "/System/D2/Lifecycles/Batchs";

	/**
	 * Applies the configured operation and target state to the object with this id.
	 */
	void changeState(IDfId objectId) throws DfException;

	String getOperation() throws DfException;

	String getTargetState() throws DfException;

	String getLifecycle() throws DfException;

	@SuppressWarnings("rawtypes")
	Map getAttributes() throws DfException;

	void setXmlContent(String xmlContent) throws DfException, SAXException;

	XmlNode getXmlContent() throws DfException, SAXException;
}
