/*
 * Imports a D2 configuration from an XML document into a repository session. Each configtype node
 * names a repository type, and each of its child nodes becomes one config object: created when
 * none exists, or loaded and refilled when overwrite is set. The public entry marks the import as
 * in progress and can tag document set elements with an insert position. When a selection map is
 * given it first narrows the tree to the selected elements, then imports the types in a fixed
 * order before recomputing ACLs and clearing caches. Per-element failures are written to the PDF
 * report and raise the shared errorReported flag instead of stopping the run.
 */
package com.emc.d2.api.config;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.create.ID2CreateConfig;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.extendedcreate.ID2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.menus.D2CommonMenusConfig;
import com.emc.d2.api.config.modules.template.D2TemplateConfig;
import com.emc.d2.api.config.preset.ID2PresetConfig;
import com.emc.d2.api.config.taxonomy.D2TaxonomyCache;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2UpdateChildACLMethod;
import com.emc.d2.api.recentlyused.D2RecentlyUsedProfile;
import com.emc.d2.api.recentlyused.ID2ConfigValidate;
import com.emc.d2.api.recentlyused.ID2ProfileClone;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to import XML Configuration.
 */
public class ImportXmlConfig {

	private final Logger LOG = LoggerFactory.getLogger(ImportXmlConfig.class
			.getName());
	/**
	 * Maps a type name to the names of the existing objects that were replaced during the last
	 * import, in the order they were overwritten. It is rebuilt at the start of each
	 * importXmlConfiguration call, so it is null until the first call.
	 */
	private LinkedHashMap<String, LinkedList<String>> overwrittenElements;
	/**
	 * Static, so it is shared by all instances; cleared by each importXmlConfiguration call and set
	 * to true by any element failure.
	 */
	public static boolean errorReported = false;
	/**
	 * Types kept as one object per repository. importXmlConfigElement finds their object by using
	 * the type name alone as a qualification, not by object_name.
	 */
	public static final ArrayList<String> singleEntryModules = new ArrayList<String>(
			Arrays.asList("d2_bin_options", "p2_options", "x3_options"));

	/**
	 * Method to import the given XML configuration.
	 * 
	 * @param xmlConfig
	 * @param session
	 * @param insertDocumentSetBefore
	 * @param importMap
	 * @param overwrite
	 * @param includeSwitches
	 * @param report
	 * @return Error Flag
	 * @throws IOException
	 * @throws MissingResourceException
	 * @throws DfException
	 * @throws DocumentException
	 */
	public boolean importXmlConfiguration(XmlDocument xmlConfig,
			IDfSession session, String insertDocumentSetBefore,
			Map<String, Set<String>> importMap, boolean overwrite,
			boolean includeSwitches, PdfReport report) throws IOException,
			MissingResourceException, DfException, DocumentException {

		// The flag is set before any work and reset in the finally block, so it is cleared even
		// when the import throws.
		D2Config.setImportInProgress(session, true);
		try {
		// A fresh map on each call means getOverwrittenElements reports only this run.
		overwrittenElements = new LinkedHashMap<String, LinkedList<String>>();
		errorReported = false;

		XmlNode xmlRoot = xmlConfig.getRootXmlNode();

		// A null, empty or whitespace-only value leaves document set elements untouched. Otherwise
		// every child of the first node whose value attribute is d2_documentset gets this value as
		// its insert_before attribute before any import starts.
		if (insertDocumentSetBefore != null
				&& !insertDocumentSetBefore.trim().isEmpty()) {
			XmlNode documentSet = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_documentset");

			if (documentSet != null)
			for (XmlNode docSet : documentSet.getChildNodes()) {
				docSet.setAttribute("insert_before", insertDocumentSetBefore);
			}
		}

		// An empty selection map imports every type in the document; otherwise only the listed
		// type and element pairs are kept.
		if (importMap.isEmpty()) {
			importFullXmlConfig(xmlRoot, session, overwrite, includeSwitches,
					report);
		} else {
			importCustomXmlConfig(xmlRoot, session, importMap, overwrite,
					includeSwitches, report);
		}

		} finally {
		D2Config.setImportInProgress(session, false);
		// The caches are refreshed or cleared after the in-progress flag drops, so later reads of
		// options, taxonomy and dictionary see the imported objects. This runs even when the
		// import fails.
		D2OptionsCache.refreshCache();
		// Clear caches
		D2TaxonomyCache.deleteCache(null, null);
		D2DictionaryCache.deleteCache(null, null);
		}

		// True if any element failed during this call; exceptions that escape before the finally
		// block propagate instead of being reported here.
		return errorReported;
	}

	/**
	 * Builds a filtered tree through which the chosen elements go down the same full import path.
	 * For each selected type, a new configtype node with the same value attribute receives the
	 * first element whose elementid equals type + "/" + element; for example, type d2_options with
	 * element X matches elementid d2_options/X. Types missing from the document are skipped, and
	 * selected names with no match are dropped without a report entry.
	 */
	private void importCustomXmlConfig(XmlNode xmlRoot, IDfSession session,
			Map<String, Set<String>> importMap, boolean overwrite,
			boolean includeSwitches, PdfReport report) {

		// Build a new root holding only the selected elements of each config
		// type
		XmlNode newRoot = new XmlNodeImpl("root");

		for (String type : importMap.keySet()) {

			List<XmlNode> configTypes = xmlRoot
					.getChildXmlNodesByAttributeDescent("configtype", "value",
							type);

			// Only the first matching configtype node is searched. A node left without children is
			// later skipped by importXmlConfigType because it has no child nodes.
			if (configTypes.size() > 0) {
				XmlNode rootConfigType = new XmlNodeImpl("configtype");
				rootConfigType.setAttribute("value", type);
				newRoot.appendXmlNode(rootConfigType);

				XmlNode configType = configTypes.get(0);
				for (String element : importMap.get(type)) {
					List<XmlNode> configElements = configType
							.getAllXmlNodesByAttributeDescent("elementid", type
									+ "/" + element);
					if (configElements.size() > 0) {
						XmlNode configElement = configElements.get(0);
						rootConfigType.appendXmlNode(configElement);
					}
				}
			}
		}

		importFullXmlConfig(newRoot, session, overwrite, includeSwitches,
				report);
	}

	/**
	 * Imports in a fixed order: options, attribute mapping, c2 options, dictionary, taxonomy,
	 * register table and property config first, then every other configtype, and last create
	 * config, document sets and, when includeSwitches is true, document set switches. ACL config
	 * exports are snapshotted before and compared after, so changes can be pushed to child ACLs.
	 */
	private void importFullXmlConfig(XmlNode xmlRoot, IDfSession session,
			boolean overwrite, boolean includeSwitches, PdfReport report) {

		try {

			// The snapshot is taken before any object changes, so callUpdateChildACLMethod can
			// tell which ACL configs this import altered.
			Map<String, String> oldConfigKeys = getAclConfigKeys(session);

			XmlNode dictionary = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_dictionary");
			XmlNode taxonomy = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_taxonomy");
			XmlNode regTable = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_register_config");
			XmlNode createConfig = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_create_config");
			XmlNode d2Contexts = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_documentset");
			XmlNode docSetSwitchConfig = xmlRoot.getFirstXmlNodeByAttribute(
					"value", "d2_documentset_switch");
			XmlNode d2Options = xmlRoot.getFirstXmlNodeByAttribute("value",
					"d2_options");
			XmlNode d2AttrMapConfig = xmlRoot.getFirstXmlNodeByAttribute(
					"value", "d2_attribute_mapping_config");
			XmlNode c2Options = xmlRoot.getFirstXmlNodeByAttribute("value",
					"c2_options");
			XmlNode propertyConfig = xmlRoot.getFirstXmlNodeByAttribute(
					"value", "d2_property_config");

			// Detaching the nodes that have a fixed place in the order keeps the generic descent
			// below from importing them a second time. A type absent from the document stays null
			// here, and importXmlConfigType skips a null node.
			xmlRoot.removeXmlNode(dictionary);
			xmlRoot.removeXmlNode(taxonomy);
			xmlRoot.removeXmlNode(regTable);
			xmlRoot.removeXmlNode(createConfig);
			xmlRoot.removeXmlNode(d2Contexts);
			xmlRoot.removeXmlNode(docSetSwitchConfig);
			xmlRoot.removeXmlNode(d2Options);
			xmlRoot.removeXmlNode(d2AttrMapConfig);
			xmlRoot.removeXmlNode(c2Options);
			xmlRoot.removeXmlNode(propertyConfig);

			importXmlConfigType(d2Options, session, overwrite, report);
			importXmlConfigType(d2AttrMapConfig, session, overwrite, report);
			importXmlConfigType(c2Options, session, overwrite, report);
			importXmlConfigType(dictionary, session, overwrite, report);
			importXmlConfigType(taxonomy, session, overwrite, report);
			importXmlConfigType(regTable, session, overwrite, report);
			importXmlConfigType(propertyConfig, session, overwrite, report);

			/*
			 * Every configtype node is a node of the root node. We have already
			 * deleted the nodes that are already treated by the previous
			 * importXmlConfigType methods so getAllXmlNodesByNameDescent does
			 * not return any of the nodes we have already seen.
			 */
			List<XmlNode> configTypes = xmlRoot
					.getAllXmlNodesByNameDescent("configtype");
			for (XmlNode configType : configTypes) {
				importXmlConfigType(configType, session, overwrite, report);
			}

			importXmlConfigType(createConfig, session, overwrite, report);
			importXmlConfigType(d2Contexts, session, overwrite, report);
			// Without includeSwitches, the switch elements stay detached and are never imported.
			if (includeSwitches)
				importXmlConfigType(docSetSwitchConfig, session, overwrite,
						report);

			updateACLs(session, oldConfigKeys);
		} catch (DfException e) {
			// Repository errors reaching this point, for example from the ACL snapshot or the ACL
			// update, end the remaining run after raising the error flag. Most element failures
			// are caught per element further down.
			LOG.error("importFullXmlConfig -- " + e.getMessage());
			errorReported = true;
		}
	}

	/**
	 * Uses the node's value attribute as the repository type name for every child element. Nodes
	 * that are null or have no children import nothing.
	 */
	private void importXmlConfigType(XmlNode configType, IDfSession session,
			boolean overwrite, PdfReport report) throws MissingResourceException,
			DfException {

		if (configType != null && configType.hasChildNodes()) {
			String typeName = String.valueOf(configType.getAttribute("value"));
			// Each child node is a configuration element to import
			List<XmlNode> configElements = configType.getChildNodes();

			for (XmlNode configElement : configElements) {
				importXmlConfigElement(configElement, typeName, session,
						overwrite, report);
			}
		}
	}

	/**
	 * Decides for one element whether to create a new object, overwrite an existing one or update
	 * a switch. A lookup failure, such as an unknown type, logs Missing Type and skips only this
	 * element.
	 */
	private void importXmlConfigElement(XmlNode configElement, String typeName,
			IDfSession session, boolean overwrite, PdfReport report)
			throws MissingResourceException, DfException {

		String objectName = configElement.getFirstValueForXmlImport("object_name");

		IDfId objectId = DfId.DF_NULLID;
		try {
			// Single-entry types are found by the type name used as a qualification; all other
			// types are found by the element's object_name.
			if (singleEntryModules.contains(typeName))
				objectId = session.getIdByQualification(typeName);
			else
				objectId = DfSessionUtil
						.getObjectIdByName(session, typeName, objectName);
		} catch (DfException e) {
			LOG.error("importXmlConfigElement 1 -- " + e.getMessage());
			report.logTitle("Missing Type");
			report.logError(e.getMessage());
			errorReported = true;
			return;
		}

		IDfSysObject persistentObject = null;
		try {
			// If the object exists, it is replaced only when overwrite is true. Without overwrite,
			// only document set switches are updated in place and other existing objects are left
			// as they are. If no object exists, a new object of typeName is created and filled.
			if (!objectId.isNull()) {
				// If config type already exists in current DocBase
				if (overwrite) {

					// Get configuration object
					persistentObject = (IDfSysObject) session
							.getObject(objectId);

					// Records the object name as stored before the import changes it.
					if (overwrittenElements.containsKey(typeName)) {
						LinkedList<String> elements = overwrittenElements
								.get(typeName);
						elements.add(persistentObject.getObjectName());
					} else {
						LinkedList<String> elements = new LinkedList<String>();
						elements.add(persistentObject.getObjectName());
						overwrittenElements.put(typeName, elements);
					}

					// For menu container types, the child menu objects (d2_portalmenu_config or
					// u4_menu_config) for this object_name are reset before the new content is
					// applied.
					if (typeName.equals("d2_portalmenus_config")
							|| typeName.equals("u4_menus_config")) {
						String childTypeName = "d2_portalmenu_config";
						if (typeName.equals("u4_menus_config"))
							childTypeName = "u4_menu_config";
						D2CommonMenusConfig.reset(session, childTypeName,
								objectName);
					}

					importObject(persistentObject, configElement, report,
							session);
				} else if (typeName.equalsIgnoreCase("d2_documentset_switch")) {

					persistentObject = (IDfSysObject) session
							.getObject(objectId);
					updateD2DocumentSetSwitch(persistentObject, configElement,
							report);
				}
			} else {
				// Create new configuration
				persistentObject = (IDfSysObject) session.newObject(typeName);
				importObject(persistentObject, configElement, report, session);
			}
		} catch (DfException e) {
			LOG.error("importXmlConfigElement 2 -- " + e.getMessage());
			report.logTitle("Missing Type");
			report.logError(e.getMessage());
			errorReported = true;
		}
	}

	/**
	 * Applies the element to an existing switch object and saves it. Objects that do not implement
	 * ID2DocumentSetSwitch are ignored without an error.
	 */
	private void updateD2DocumentSetSwitch(IDfSysObject persistentObject,
			XmlNode configElement, PdfReport report) {
		if (persistentObject != null
				&& persistentObject instanceof ID2DocumentSetSwitch) {

			ID2DocumentSetSwitch docSetSwitch = (ID2DocumentSetSwitch) persistentObject;
			try {
				LOG.info("Updating Config for " + configElement.getAttribute("key"));
				docSetSwitch.importXmlConfig(configElement);
				docSetSwitch.save();
				

			} catch (DfException e) {
				LOG.error("updateD2DocumentSetSwitch -- " + e.getMessage());
				report.logTitle("Missing Type");
				report.logError(e.getMessage());
				errorReported = true;
			}
		}
	}

	/**
	 * Fills a config object from its element and saves it; objects that do not implement
	 * ID2StandardMethods are skipped. For create, extended-create and preset profiles, a clone is
	 * taken before and after the import. When compareToInvalidate returns false, the recently used
	 * profiles are invalidated through an admin session.
	 */
	private void importObject(IDfSysObject persistentObject,
			XmlNode configElement, PdfReport report, IDfSession session) {
		if (persistentObject != null
				&& persistentObject instanceof ID2StandardMethods) {

			ID2StandardMethods module = (ID2StandardMethods) persistentObject;
			ID2ConfigValidate newConfig = null;
			ID2ConfigValidate oldConfig = null;
			D2RecentlyUsedProfile recentlyusedProfile = new D2RecentlyUsedProfile();

			try {
				LOG.info("Imported Config for " + configElement.getAttribute("elementid"));
				
				if (module instanceof ID2CreateConfig
						|| module instanceof ID2ExtendedCreateConfig
						|| module instanceof ID2PresetConfig) {
					// The clone must be taken before importXmlConfig changes the module, because
					// it is the baseline for the later comparison.
					oldConfig = ((ID2ProfileClone) module).getClone();
					recentlyusedProfile.setOldConfig(oldConfig);
				}

				module.importXmlConfig(configElement);

				if (module instanceof IDfSysObject) {
					IDfSysObject sysObject = (IDfSysObject) module;

					// Only objects that have a content format receive content, and only from the
					// first child node named content.
					if (sysObject.getFormat() != null) {
						// Set XML Content
						List<XmlNode> fileContent = configElement
								.getChildNodesByName("content");

						if (fileContent.size() > 0) {
							XmlNode xmlContentNode = fileContent.get(0);
							boolean isXmlNode = Boolean
									.parseBoolean(String.valueOf(xmlContentNode
											.getAttribute("isxmlcontent")));
							String format = String.valueOf(xmlContentNode.getAttribute("format"));

							LOG.info("Set content for " + sysObject.getObjectName());

							// For inline XML, each child node is serialized, trimmed and appended
							// after a UTF-8 declaration. The result is stored as content page 0 in
							// the node's format attribute.
							if (isXmlNode && xmlContentNode.hasChildNodes()) {
								String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
								for (int i = 0; i < xmlContentNode.getChildNodeCount(); i++) {
									content += xmlContentNode.getChildNode(i)
											.toString().trim();
								}

								byte[] contentBytes = content.getBytes("utf-8");
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								stream.write(contentBytes);
								sysObject.setContentEx(stream, format, 0);
							} else {
								// Content is Base64 encoded, deflated data
								byte[] content = Base64.decode(xmlContentNode
										.getValue());

								// Inflates in 1024-byte chunks until the stream ends. A step that
								// yields zero bytes while the inflater still needs input or a
								// dictionary means the data is truncated: it raises
								// DataFormatException rather than looping forever.
								Inflater inflater = new Inflater();
								inflater.setInput(content);
								ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
										content.length);
								byte[] buffer = new byte[1024];
								while (!inflater.finished()) {
									int count = inflater.inflate(buffer);
									if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
										throw new DataFormatException("Incomplete deflate data");
									outputStream.write(buffer, 0, count);
								}
								inflater.end();
								outputStream.close();

								sysObject.setContentEx(outputStream, format, 0);
							}
						}
					} else
						LOG.debug("No format so it should not have content {}", sysObject.getObjectName());
				}

				// Saved only after the attributes and any content have been set on the object.
				module.save();

				if (module instanceof ID2CreateConfig
						|| module instanceof ID2ExtendedCreateConfig
						|| module instanceof ID2PresetConfig) {
					newConfig = ((ID2ProfileClone) module).getClone();
					recentlyusedProfile.setNewConfig(newConfig);
					// Invalidation needs a baseline clone; with no old clone, nothing is
					// invalidated.
					if (null != oldConfig) {
						if (!newConfig.compareToInvalidate(oldConfig)) {
							// The admin session is released in the finally block even when
							// invalidation throws.
							IDfSession adminSession = D2Session.getAdminSession(session, false);
							try {
								recentlyusedProfile.invalidate(adminSession);
							} finally {
								adminSession.getSessionManager().release(adminSession);
							}
						}
					}
				}

			} catch (DfException e) {
				// Each caught failure is logged to the report and raises errorReported. The import
				// then moves on to the next element.
				LOG.error("importObject - DfException -- " + e.getMessage());
				report.logTitle("Missing Object");
				report.logError(e.getMessage());
				errorReported = true;
			} catch (UnsupportedEncodingException e) {
				LOG.error("importObject - UnsupportedEncodingException -- " + e.getMessage());
				report.logTitle("Import Error");
				report.logError(e.getMessage());
				errorReported = true;
			} catch (IOException e) {
				LOG.error("importObject - IOException -- " + e.getMessage());
				report.logTitle("Import Error");
				report.logError(e.getMessage());
				errorReported = true;
			} catch (DataFormatException e) {
				LOG.error("importObject - DataFormatException -- " + e.getMessage());
				report.logTitle("Import Error");
				report.logError(e.getMessage());
				errorReported = true;
			}
		}
	}

	/**
	 * Update ACLs after the configuration import
	 * 
	 * @param session
	 * @param oldConfigKeys
	 * @throws DfException
	 */
	private void updateACLs(IDfSession session,
			Map<String, String> oldConfigKeys) throws DfException {

		LOG.info("Updating ACLs");
		LOG.info("***************** End of configuration import *****************");

		// Update all ACLs with the new ACL_Config objects
		if (D2Method.exist(session, D2UpdateChildACLMethod.class)) {
			callUpdateChildACLMethod(session, oldConfigKeys);
		}
		D2TemplateConfig.updateAllAcls(session);
	}

	/**
	 * Maps each d2_acl_config object_name to the string form of its XML export, which serves as a
	 * fingerprint of its settings. The map is empty when the type is not installed, and a
	 * duplicate name keeps the last row read.
	 */
	private Map<String, String> getAclConfigKeys(IDfSession session)
			throws DfException {

		Map<String, String> result = new HashMap<String, String>();
		String dql = "select r_object_id, i_vstamp, object_name from d2_acl_config";

		if (DfTypeUtil.isInstalled(session, "d2_acl_config")) {

			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql);
				col = query.execute(session, IDfQuery.DF_EXEC_QUERY);

				while (col.next()) {
					IDfId objectId = col.getId("r_object_id");
					ID2AclConfig aclConfig = (ID2AclConfig) session
							.getObject(objectId);

					String name = col.getString("object_name");
					String key = aclConfig.getXmlExport().toString();

					result.put(name, key);
				}
			} finally {
				// The collection is closed even when loading an ACL config object throws.
				if (col != null)
					col.close();
			}
		}

		return result;
	}

	private void callUpdateChildACLMethod(IDfSession session,
			Map<String, String> oldConfigKeys) throws DfException {

		// Collect the names of existing ACL configs whose export has changed
		List<String> validConfigNames = new ArrayList<String>();

		// Only names present in both snapshots whose export text differs are kept. ACL configs
		// created by this import are absent from the old snapshot and are not passed on.
		Map<String, String> newConfigKeys = getAclConfigKeys(session);

		Iterator<Map.Entry<String, String>> iterator = newConfigKeys
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> e = iterator.next();
			String configName = e.getKey();
			if (oldConfigKeys.containsKey(configName)) {
				String newKey = e.getValue();
				String oldKey = oldConfigKeys.get(configName);
				if (!newKey.equals(oldKey)) {
					validConfigNames.add(configName);
				}
			}
		}

		// Pass the changed config names in batches of about 1000 chars,
		// separated by \u00AC
		if (validConfigNames.size() > 0) {
			StringBuffer bufferConfigNames = null;
			bufferConfigNames = new StringBuffer();
			for (String configName : validConfigNames) {
				if (bufferConfigNames.length() != 0)
					bufferConfigNames.append("\u00AC");

				bufferConfigNames.append(configName);

				// A batch is sent only once it exceeds 1000 characters after appending, so it can
				// overrun by one name. For example, with 990 characters buffered, adding the
				// separator and a 20-character name gives 1011, so the batch is sent and the
				// buffer emptied.
				if (bufferConfigNames.length() > 1000) {

					LOG.debug(
							"call D2UpdateChildACLMethod for [{}]",
							bufferConfigNames);
					D2AclConfig.callUpdateChildACLMethod(session,
							bufferConfigNames.toString());

					bufferConfigNames.setLength(0);
				}
			}
			// Sends the leftover names that never reached the limit.
			if (bufferConfigNames.length() > 0) {

				LOG.debug(
						"call D2UpdateChildACLMethod for [{}]",
						bufferConfigNames);
				D2AclConfig.callUpdateChildACLMethod(session,
						bufferConfigNames.toString());

			}
		}
	}

	/**
	 * Returns null before the first importXmlConfiguration call on this instance.
	 */
	public LinkedHashMap<String, LinkedList<String>> getOverwrittenElements() {
		return overwrittenElements;
	}
	
	/**
	 * Runs the given file through the bundled legacy-tag-filter stylesheet with secure processing
	 * enabled and writes the output to a new temporary xml file, which it returns. Transformation
	 * and I/O errors are only printed. The result is null only when the failure happens before the
	 * temporary file is created.
	 */
	public static File handleLegacyConfig(File config) {
		File result = null;
		InputStream xsltStream = null;
		try {
			URL filterNonXmlContentUrl = XmlConfigMergeGenerator.class
					.getClassLoader().getResource(
							"xsl/legacy/legacy-tag-filter.xsl");
			xsltStream = filterNonXmlContentUrl.openStream();
			Source xslt = new StreamSource(xsltStream);
			// output file
			result = FileUtil
					.createTempFile("xml");

			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,
					true);
			Transformer transformer = factory.newTransformer(xslt);
			Source text = new StreamSource(config);
			transformer.transform(text, new StreamResult(result));

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stylesheet stream is closed whether or not the transform succeeds.
			if (xsltStream != null) {
				try {
					xsltStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
