package com.emc.d2.api.config;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.bundles.DfTypeBundle;
import com.emc.common.dctm.bundles.IDfBundle;
import com.emc.common.dctm.contents.D2FileCleaningTracker;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.logs.PdfReport;
import com.emc.common.dctm.utils.DfExceptionUtil;
import com.emc.common.dctm.utils.DfObjectUtilCore;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.crypto.Checksum;
import com.emc.common.java.utils.ClassUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.common.java.utils.ZipUtil;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlDocumentImpl;
import com.emc.common.java.xml.XmlNode;
import com.emc.common.java.xml.XmlNodeImpl;
import com.emc.common.java.xml.XmlUtil;
import com.emc.d2.api.D2ApiVersion;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.config.create.ID2CreateConfig;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetBean;
import com.emc.d2.api.config.documentset.D2DocumentSetBeanList;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.mail.D2MailConfig;
import com.emc.d2.api.config.mail.ID2MailConfig;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;
import com.emc.d2.api.config.modules.extendedcreate.ID2ExtendedCreateConfig;
import com.emc.d2.api.config.modules.menus.D2CommonMenusConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenuConfig;
import com.emc.d2.api.config.modules.menus.client.D2MenusConfig;
import com.emc.d2.api.config.modules.menus.client.ID2MenusConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenuConfig;
import com.emc.d2.api.config.modules.menus.portal.D2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.portal.ID2PortalMenusConfig;
import com.emc.d2.api.config.modules.menus.unity.IU4MenusConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenuConfig;
import com.emc.d2.api.config.modules.menus.unity.U4MenusConfig;
import com.emc.d2.api.config.modules.template.D2TemplateConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarConfig;
import com.emc.d2.api.config.modules.toolbars.D2ToolbarsConfig;
import com.emc.d2.api.config.modules.toolbars.ID2ToolbarsConfig;
import com.emc.d2.api.config.modules.treeview.D2TreeViewConfig;
import com.emc.d2.api.config.modules.treeview.D2TreeViewItemConfig;
import com.emc.d2.api.config.modules.treeview.ID2TreeViewConfig;
import com.emc.d2.api.config.preset.ID2PresetConfig;
import com.emc.d2.api.config.search.D2QueryConfig;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.exceptions.D2DependenciesException;
import com.emc.d2.api.exceptions.D2ImportConfigException;
import com.emc.d2.api.exceptions.D2ImportXmlException;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.methods.D2UpdateChildACLMethod;
import com.emc.d2.api.recentlyused.D2RecentlyUsedProfile;
import com.emc.d2.api.recentlyused.ID2ConfigValidate;
import com.emc.d2.api.recentlyused.ID2ProfileClone;
import com.lowagie.text.DocumentException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Export, import and reset of the D2 configuration.
 */
public final class D2Config implements ID2Config {
	/**
	 * Instances keep per-run state, such as created ids, MD5s, exported keys and the report title
	 * flag, and nothing here clears it. Use a fresh instance for each export
	 * or import.
	 */
	private static final Logger LOG = C6Logger.getAPILogger(D2Config.class.getName());
	/**
	 * Name of the repeating attribute used to filter by application. Types that lack it are
	 * exported unfiltered.
	 */
	public final String PARAM_APPLICATION_NAMES = "application_names";
	/** Old D2 Config XML file name. */
	public static final String OLD_XML_FILE_NAME = "D2-Config.xml";
	/** New D2 Config XML file name. */
	public static final String NEW_XML_FILE_NAME = "D2.xml";
	/** Custom config flag. */
	public static final String CUSTOM_CONFIG = "custom_config";
	/** Formated filename flag. */
	public static final String FORMATED_FILENAME = "formated_filename";

	/** Import in progress. */
	private static Set<String> s_importInProgress = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Folder prefixes of DocApp entries in the zip; importDocApp accepts both.
	 */
	public static final String DOCAPP = "docapp";
	public static final String _DOCAPPS_ = "_docapps_";
	/**
	 * Pseudo type in the export list. exportDocumentSetSwitch handles it, and import maps it back
	 * to the d2_documentset_switch type.
	 */
	public static final String _D2_DOCUMENTSET_SWITCH_ = "_d2_documentset_switch_";
	/**
	 * Line in ExportConfig.properties that is replaced by the export types of every plugin.
	 */
	public static final String _PLUGINS_ = "_plugins_";
	/**
	 * Separator used inside zip entry names and in ExportConfig.properties lines, whatever the
	 * host file system, e.g. "d2_menus_config\default\Open.xml". Readers normalize entry names
	 * with ZipUtil before matching.
	 */
	private static final String PATH_SEPARATOR = "\\";

	/** List of excluded attributes. */
	private static Set<String> s_excludedAttributes = new HashSet<String>();
	static {
		// These attributes are left out of exports of sysobjects. Old-format import skips them for
		// sysobjects, and XML config import skips them for every object, so the target's values
		// stay in place. New-format import leaves them alone only because the export never writes
		// them.
		s_excludedAttributes.add("owner_name");
		s_excludedAttributes.add("owner_permit");
		s_excludedAttributes.add("group_name");
		s_excludedAttributes.add("group_permit");
		s_excludedAttributes.add("world_permit");
		s_excludedAttributes.add("a_storage_type");
		s_excludedAttributes.add("acl_domain");
		s_excludedAttributes.add("acl_name");
		s_excludedAttributes.add("a_application_type");
		s_excludedAttributes.add("a_is_hidden");
		s_excludedAttributes.add("a_retention_date");
		s_excludedAttributes.add("a_archive");
		s_excludedAttributes.add("a_compound_architecture");
		s_excludedAttributes.add("a_link_resolved");
		s_excludedAttributes.add("a_full_text");
		s_excludedAttributes.add("a_special_app");
		s_excludedAttributes.add("a_category");
		s_excludedAttributes.add("a_is_template");
		s_excludedAttributes.add("a_controlling_app");
		s_excludedAttributes.add("a_is_signed");
		s_excludedAttributes.add("a_last_review_date");
		s_excludedAttributes.add("a_effective_date");
		s_excludedAttributes.add("a_effective_label");
		s_excludedAttributes.add("a_effective_flag");
		s_excludedAttributes.add("a_expiration_date");
		s_excludedAttributes.add("a_publish_formats");
		s_excludedAttributes.add("a_extended_properties");
		s_excludedAttributes.add("resolution_label");
	}

	/** Set containing the list of ObjectIds created while importing. */
	private final Set<IDfId> m_setCreatedObjectId = new HashSet<IDfId>();
	/** DocApps found in the zip, mapped to their presence in the repository. */
	private final Map<String, Boolean> m_mapDocApp = new HashMap<String, Boolean>();
	/** Current DfSession. */
	private final IDfSession m_session;
	/** Check parent config flag. */
	private boolean m_checkParentsConfig;
	/** Map containing the old and the new MD5s of all configurations. */
	private Map<D2ConfigMD5Key, D2ConfigMD5Value> m_allConfigsMd5 = new TreeMap<D2ConfigMD5Key, D2ConfigMD5Value>();
	/** List of exported configurations. */
	private List<String> m_allExportedConfigs = new ArrayList<String>();
	/** List of type names to export. */
	private List<String> m_exportTypeNames = new ArrayList<String>();
	/** Error title created into the report. */
	private boolean m_errorTitleCreated = false;
	/** Admin session. */
	private IDfSession adminSession;
	
	/**
	 * Constructor.
	 * 
	 * @param session
	 *            The current DfSession.
	 */
	public D2Config(final IDfSession session) {
		// m_checkParentsConfig starts false, so MD5 tracking stays off until
		// setCheckParentsConfig(true).
		m_session = session;
	}

	/**
	 * Getter to the DfSession.
	 * 
	 * @return DfSession.
	 */
	public IDfSession getSession() {
		return m_session;
	}

	/**
	 * Setter on the m_checkParentsConfig flag.
	 * 
	 * @param flag
	 *            The new value of the flag.
	 */
	public void setCheckParentsConfig(boolean flag) {
		// When true, importObject records MD5s before and after overwriting, and importNewZip
		// returns the outcome of createParentsConfigReport.
		m_checkParentsConfig = flag;
	}
	
	/**
	 * Create and keep the admin session.
	 * @throws DfException
	 */
	private void createAndSetAdminSession() throws DfException {
		// Created the first time a recently used profile needs invalidating, then kept until
		// importZip releases it at its end.
		adminSession = D2Session.getAdminSession(getSession(), false);
		LOG.debug("Created adminsession " + adminSession);
	}

	/**
	 * Get the XmlNode of the light export.
	 * 
	 * @param applicationName
	 *            Application name filter.
	 * @param showEmpty
	 *            Show elements with an empty application name.
	 * @return XmlNode of the light export.
	 * @throws DfException
	 *             DfException raised on DFC error.
	 * @throws IOException
	 *             IOException
	 */
	public XmlNode getLightXmlExport(final String applicationName, final boolean showEmpty,final boolean legacyFlag) throws DfException, IOException {
		// Lists the names of the objects a full export would write, one node per object and
		// without content. The legacy and application filters match those of the zip export.
		XmlNode result = new XmlNodeImpl();
		List<String> typeNames = getExportTypeNames();
		for (String typeName : typeNames) {
			// An entry such as "d2_menus_config\d2_menu_config" splits into parent and child
			// types. The legacy filter removes any part whose trimmed, lower-cased text is a
			// legacy module name.
			List<String> typeList = StringUtil.split(typeName, PATH_SEPARATOR);
			if (!legacyFlag) {
				typeList.removeIf(l -> D2ModuleConfig.getLegacyModules().contains(l.toLowerCase().trim()));
			}
			// Only the first type of each entry is listed
			Iterator<String> iterator = typeList.iterator();
			if (iterator.hasNext()) {
				String moduleType = iterator.next();
				if (moduleType.equalsIgnoreCase(_DOCAPPS_)){
					result.appendXmlNode(D2DocAppUtil.getLightXmlExport(getSession()));
				} else if (moduleType.equalsIgnoreCase(_D2_DOCUMENTSET_SWITCH_)) {
					// Document set switches are not part of the light export
				} else {
	
					// Entries may carry a predicate. For "d2_x where a_status = 1" the type is
					// "d2_x", the second word is dropped and the predicate is "a_status = 1". With
					// a single word after the type, indexOf gives -1 and that whole word becomes
					// the predicate.
					int spacePos = moduleType.indexOf(' ');
					String predicat = null;
					if (spacePos != -1) {
						String where = moduleType.substring(spacePos + 1);
						moduleType = moduleType.substring(0, spacePos);
	
						spacePos = where.indexOf(' ');
						predicat = where.substring(spacePos + 1);
					}
	
					if (DfTypeUtil.isInstalled(getSession(), moduleType)) {
						LOG.info("Export type : {}", moduleType);
	
						StringBuffer where = new StringBuffer();
						IDfType dmType = getSession().getType(moduleType);
						// The application filter keeps objects that name the application in
						// application_names. With showEmpty it also keeps objects whose
						// application_names holds no non-empty value. The parentheses keep the OR
						// apart from a predicate appended with AND.
						if (!StringUtil.isNullOrEmpty(applicationName) && dmType.findTypeAttrIndex(PARAM_APPLICATION_NAMES) != -1) {
							where.append(" where (any ");
							where.append(PARAM_APPLICATION_NAMES);
							where.append(" = '");
							where.append(StringUtil.escapeQuote(applicationName));
							where.append('\'');
							if (showEmpty) {
								where.append(" or r_object_id not in (select r_object_id from ");
								where.append(moduleType);
								where.append(" where any ").append(PARAM_APPLICATION_NAMES).append(" is not nullstring and any ").append(PARAM_APPLICATION_NAMES)
										.append(" is not null)");
							}
							where.append(')');
	
							if (!StringUtil.isNullOrEmpty(predicat)) {
								where.append(" and ");
								where.append(predicat);
							}
						} else if (!StringUtil.isNullOrEmpty(predicat)) {
							where.append(" where ");
							where.append(predicat);
						}
						IDfQuery query = new DfQuery();
						IDfCollection col = null;
						try {
							StringBuffer dql = new StringBuffer();
							dql.append("select r_object_id");
							// UPPER(object_name) is column 2, so "order by 2" sorts by name
							// regardless of case. Types without object_name are read unsorted.
							if (dmType.findTypeAttrIndex(DfDocbaseConstants.OBJECT_NAME) != -1) {
								dql.append(", UPPER(").append(DfDocbaseConstants.OBJECT_NAME).append(')');
								dql.append(", ").append(DfDocbaseConstants.OBJECT_NAME);
							}
							dql.append(" from ").append(moduleType).append(where);
							if (dmType.findTypeAttrIndex(DfDocbaseConstants.OBJECT_NAME) != -1) {
								dql.append(" order by 2");
							}
							query.setDQL(dql.toString());
							col = query.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
							while (col.next()) {
								// Types without object_name are listed with an empty name.
								String objectName = col.hasAttr(DfDocbaseConstants.OBJECT_NAME) ? col.getString(DfDocbaseConstants.OBJECT_NAME) : "";
								XmlNode xmlLight = new XmlNodeImpl(dmType.getName());
								xmlLight.setAttribute(DfDocbaseConstants.OBJECT_NAME, objectName);
								// Document sets also list their parents by name. A set that cannot
								// be found by name throws, which ends the listing of this type
								// through the catch below.
								if (dmType.getName().equals("d2_documentset")) {
									ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName(getSession(), objectName);
									List<String> parents = documentSet.getParentNames();
									XmlNode xmlParentsNode = xmlLight.appendChildNode("parents");
									for (String name : parents) {
										XmlNode xmlParent = xmlParentsNode.appendChildNode("parent");
										xmlParent.setAttribute("name", name);
									}
								}
								result.appendXmlNode(xmlLight);
							}
						} catch (Exception e) {
							// A failing type is logged and skipped, so the remaining types are
							// still listed.
							LOG.error("Can't instanciate the type {} / {}. The object will not be exported.", moduleType, e.getMessage());
						} finally {
							if (col != null) {
								col.close();
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Export objects of a given type into a zip.
	 * 
	 * @param out
	 *            ArchiveOutputStream of the zip.
	 * @param moduleTypes
	 *            Type to export.
	 * @param exportMap
	 *            Map of type/objectNames to export (null = all).
	 * @param applicationName
	 *            Application name filter.
	 * @param addEmpty
	 *            Add elements with an empty application name.
	 * @param docAppList
	 *            List of DocApp to export.
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 * @throws IOException
	 *             I/O error while reading the template.
	 */
	private void exportObjects(final ArchiveOutputStream out, final String moduleTypes, final Map<String, Set<String>> exportMap, final String applicationName, final boolean addEmpty, final List<String> docAppList,
			final boolean legacyFlag) throws DfException, IOException {
		// Writes every matching object of the entry's first type, then the children of container
		// types. Objects already written under the same export key are skipped, so a type reached
		// through several entries is written once.
		String parentType = null;
		List<String> typeList = StringUtil.split(moduleTypes, PATH_SEPARATOR);
		// Only the first part of a "parent\child" entry is queried here. The child type is reached
		// through the related-module lookup below.
		String moduleType = typeList.get(0);
		
		//Deprecated Modules
		if (!checkDeprecation(legacyFlag, moduleType)) {
			return;
		}
		
		if (moduleType.equalsIgnoreCase(_DOCAPPS_)){
			try {
				// DocApp export needs DDS.jar. Without it, a warning is logged and the rest of the
				// export continues.
				D2DocAppUtil.addDocAppsInZip(getSession(), out, docAppList);
			} catch (NoClassDefFoundError nce) {
				//Docapp Library Expected DDS.jar
				LOG.warn("Docapp Export feature is disabled, Documentum library '{}' is nowhere to be found into the current ClassPath" , "DDS.jar");
			}
		} else if (moduleType.equalsIgnoreCase(_D2_DOCUMENTSET_SWITCH_)) {
			exportDocumentSetSwitch(out, exportMap, applicationName);
		} else {

			int spacePos = moduleType.indexOf(' ');
			String predicat = null;
			if (spacePos != -1) {
				String where = moduleType.substring(spacePos + 1);
				moduleType = moduleType.substring(0, spacePos);

				spacePos = where.indexOf(' ');
				predicat = where.substring(spacePos + 1);
			}

			if (DfTypeUtil.isInstalled(getSession(), moduleType)) {
				// A null exportMap exports everything. Otherwise the type must be a key. Objects
				// of types without object_name pass once the type is a key, since there is no name
				// to compare.
				if (exportMap == null || exportMap.containsKey(moduleType)) {
					LOG.info("Export type : {}", moduleType);

					IDfType dmType = getSession().getType(moduleType);

					StringBuffer where = new StringBuffer();
					if (!StringUtil.isNullOrEmpty(applicationName) && dmType.findTypeAttrIndex(PARAM_APPLICATION_NAMES) != -1) {
						where.append(" where (any ");
						where.append(PARAM_APPLICATION_NAMES);
						where.append(" = '");
						where.append(StringUtil.escapeQuote(applicationName));
						where.append('\'');
						if (addEmpty) {
							where.append(" or r_object_id not in (select r_object_id from ");
							where.append(moduleType);
							where.append(" where any ").append(PARAM_APPLICATION_NAMES).append(" is not nullstring and any ").append(PARAM_APPLICATION_NAMES).append(" is not null)");
						}
						where.append(')');

						if (!StringUtil.isNullOrEmpty(predicat)) {
							where.append(" and ");
							where.append(predicat);
						}
					} else if (!StringUtil.isNullOrEmpty(predicat)) {
						where.append(" where ");
						where.append(predicat);
					}
					IDfQuery query = new DfQuery();
					IDfCollection col = null;
					try {
						StringBuffer dql = new StringBuffer();
						dql.append("select r_object_id");
						if (dmType.findTypeAttrIndex(DfDocbaseConstants.OBJECT_NAME) != -1) {
							dql.append(", UPPER(").append(DfDocbaseConstants.OBJECT_NAME).append(')');
							dql.append(", ").append(DfDocbaseConstants.OBJECT_NAME);
						}
						dql.append(" from ").append(moduleType).append(where);
						if (dmType.findTypeAttrIndex(DfDocbaseConstants.OBJECT_NAME) != -1) {
							dql.append(" order by 2");
						}
						query.setDQL(dql.toString());
						col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
						while (col.next()) {
							IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
							// Falls back to the type name, so unnamed singleton configs still get
							// a key.
							String objectName = col.hasAttr(DfDocbaseConstants.OBJECT_NAME) ? col.getString(DfDocbaseConstants.OBJECT_NAME) : moduleType;
							if (exportMap == null || (exportMap.containsKey(moduleType) && (!col.hasAttr(DfDocbaseConstants.OBJECT_NAME) || exportMap.get(moduleType).contains(objectName)))) {
								ID2StandardMethods moduleObject = (ID2StandardMethods) getSession().getObject(objectId);
								// The key is "parent.type.name" or "type.name"; see
								// getExportConfigKey.
								String exportKey = getExportConfigKey(moduleObject);
								if (m_allExportedConfigs.contains(exportKey)) {
									continue;
								}
								exportObject(moduleObject, out, parentType);
								m_allExportedConfigs.add(exportKey);

								// Export the children / related modules
								List<ID2StandardMethods> relatedModules = new ArrayList<ID2StandardMethods>();
								// Container types export their entries too. These are the child
								// objects whose parent_name equals this container's name, written
								// under "<container type>\<container name>\" so the import finds
								// them as sub entries. The suffix test also matches any type whose
								// name ends with these names.
								if (moduleType.endsWith("d2_menus_config")) {
									relatedModules = this.getModulesByQualificationForParentObjectRelation("d2_menu_config", moduleType, "parent_name", objectName, applicationName,
											addEmpty, true, null);
								} else if (moduleType.endsWith("d2_portalmenus_config")) {
									relatedModules = this.getModulesByQualificationForParentObjectRelation("d2_portalmenu_config", moduleType, "parent_name", objectName, applicationName,
											addEmpty, true, null);
								} else if (moduleType.endsWith("d2_toolbars_config")) {
									relatedModules = this.getModulesByQualificationForParentObjectRelation("d2_toolbar_config", moduleType, "parent_name", objectName, applicationName,
											addEmpty, true, null);
								} else if (moduleType.endsWith("d2_treeview_config")) {
									relatedModules = this.getModulesByQualificationForParentObjectRelation("d2_treeview_item_config", moduleType, "parent_name", objectName,
											applicationName, addEmpty, true, null);
								} else if (moduleType.endsWith("u4_menus_config")) {
									relatedModules = this.getModulesByQualificationForParentObjectRelation("u4_menu_config", moduleType, "parent_name", objectName, applicationName,
											addEmpty, true, null);
								}

								for (ID2StandardMethods relateModuleObject : relatedModules) {
									String exportRelateKey = getExportConfigKey(relateModuleObject);
									// A child that fails is logged and skipped on its own. It is
									// marked as exported only once written.
									if (relateModuleObject != null && !m_allExportedConfigs.contains(exportRelateKey)) {
										try {
											LOG.info("Export related module : {}", exportRelateKey);
											exportObject(relateModuleObject, out, moduleType);
											m_allExportedConfigs.add(exportRelateKey);
										} catch (Exception e) {
											LOG.error("Can't instanciate the related modules  {}. The object will not be exported.", exportRelateKey);
										}
									}
								}

							}
						}
					} catch (Exception e) {
						LOG.error("Can't instanciate the type {}. The object will not be exported.", moduleType);
					} finally {
						if (col != null) {
							col.close();
						}
					}
				}
			}
			parentType = moduleType;
		}
	} // End Export
	
	/**
	 * Get used to ckeck if an object has already been exported.
	 * 
	 * @param moduleObject
	 *            The object to export.
	 * @return The export key of the export.
	 * @throws DfException
	 *             DfException raised on DFC error.
	 */
	public String getExportConfigKey(ID2StandardMethods moduleObject) throws DfException {
		// A menu entry "Open" under "default" gives "default.d2_menu_config.Open". An object of
		// type d2_options without object_name gives "d2_options.d2_options". An empty parent_name
		// still yields the three-part form with a leading dot.
		IDfPersistentObject persistentObject = (IDfPersistentObject) moduleObject;
		String moduleType = persistentObject.getType().getName();
		String objectName = persistentObject.hasAttr(DfDocbaseConstants.OBJECT_NAME) ? persistentObject.getString(DfDocbaseConstants.OBJECT_NAME) : moduleType;
		String parentName = persistentObject.hasAttr("parent_name") ? persistentObject.getString("parent_name") : null;
		if (parentName != null) {
			return parentName + '.' + moduleType + '.' + objectName;
		} else {
			return moduleType + '.' + objectName;
		}
	}

	/**
	 * Get the ids of the related modules from a parent by his name.
	 * 
	 * @param moduleType
	 *            Type to export.
	 * @param parentModuleType
	 *            Parent type to export.
	 * @param parentNameAttribut
	 *            Name of the parent attribute in the module type.
	 * @param parentName
	 *            Parent name.
	 * @param applicationName
	 *            Application name to export.
	 * @param addEmpty
	 *            Add elements with an empty application name.
	 * @param orderByObjectName
	 *            Order the result by object name.
	 * @param moduleName
	 *            The name of the related module to get.
	 * @return List<IDfId> List of the ids of the related modules.
	 * @throws DfException
	 *             DfException raised on DFC error.
	 * @throws IOException
	 *             IOException
	 */
	public List<IDfId> getModulesIdsByQualificationForParentObjectRelation(final String moduleType, final String parentModuleType, final String parentNameAttribut, final String parentName, final String applicationName,
			final boolean addEmpty, final boolean orderByObjectName, final String moduleName) throws DfException, IOException {
		// Two modes. With parentName it returns the children of that one parent. Without it, it
		// returns the children of every parent object, optionally filtered by application as in
		// the export. moduleName, when given, narrows the result to one entry. Query errors are
		// logged and give an empty or partial list rather than an exception.
		List<IDfId> result = new ArrayList<IDfId>();
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			StringBuffer dql = new StringBuffer();
			if (parentName != null && parentName.length() > 0) {
				dql.append("select r_object_id, object_name, r_object_type, ").append(parentNameAttribut);
				dql.append(" from ").append(moduleType);
				dql.append(" where ");
				dql.append(parentNameAttribut).append("='" + StringUtil.escapeQuote(parentName) + "'");
				if (moduleName != null && moduleName.length() > 0) {
					dql.append(" and object_name='" + StringUtil.escapeQuote(moduleName) + "'");
				}
			} else {
				dql.append("select r_object_id, object_name, r_object_type, ").append(parentNameAttribut);
				dql.append(" from ").append(moduleType);
				dql.append(" where ");
				if (moduleName != null && moduleName.length() > 0) {
					dql.append("object_name='" + StringUtil.escapeQuote(moduleName) + "' and ");
				}
				dql.append(parentNameAttribut);
				// Example without parentName: "select ... from d2_menu_config where parent_name in
				// (select object_name from d2_menus_config where any application_names = 'App' or
				// r_object_id not in (...)) order by object_name".
				dql.append(" in (select object_name from ").append(parentModuleType);
				if (applicationName != null && applicationName.length() != 0) {
					dql.append(" where any application_names = '");
					dql.append(StringUtil.escapeQuote(applicationName));
					dql.append('\'');
					if (addEmpty) {
						dql.append(" or r_object_id not in (select r_object_id from ");
						dql.append(parentModuleType);
						dql.append(" where any application_names is not nullstring");
						dql.append(" and any application_names is not null)");
					}
				}
				dql.append(')');
			}

			if (orderByObjectName) {
				dql.append(" order by object_name");
			}

			query.setDQL(dql.toString());
			col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
			IDfId moduleId = null;
			while (col.next()) {
				moduleId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				result.add(moduleId);
			}
		} catch (DfException de) {
			LOG.warn("Cannot get related modules :{}", de.getMessage());
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Get related modules from a parent by his name.
	 * 
	 * @param moduleType
	 *            Type to export.
	 * @param parentModuleType
	 *            Parent type to export.
	 * @param parentNameAttribut
	 *            Name of the parent attribute in the module type.
	 * @param parentName
	 *            Parent name.
	 * @param applicationName
	 *            Application name to export.
	 * @param addEmpty
	 *            Add elements with an empty application name.
	 * @param orderByObjectName
	 *            Order the result by object name.
	 * @param moduleName
	 *            The name of the related module to get.
	 * @return List<ID2StandardMethods> List of the related modules.
	 * @throws DfException
	 *             DfException raised on DFC error.
	 * @throws IOException
	 *             IOException
	 */
	public List<ID2StandardMethods> getModulesByQualificationForParentObjectRelation(final String moduleType, final String parentModuleType, final String parentNameAttribut, final String parentName,
			final String applicationName, final boolean addEmpty, final boolean orderByObjectName, final String moduleName) throws DfException, IOException {
		// An object that fails to load ends the loop, and the objects already loaded are still
		// returned.
		List<ID2StandardMethods> result = new ArrayList<ID2StandardMethods>();
		List<IDfId> listIds = getModulesIdsByQualificationForParentObjectRelation(moduleType, parentModuleType, parentNameAttribut, parentName, applicationName, addEmpty, orderByObjectName, moduleName);
		try {
			for (IDfId moduleId : listIds) {
				result.add((ID2StandardMethods) getSession().getObject(moduleId));
			}
		} catch (DfException de) {
			LOG.warn("Cannot get related modules :{}", de.getMessage());
		}
		return result;
	}

	/**
	 * Export a single object into a zip.
	 * 
	 * @param moduleObject
	 *            objects to export.
	 * @param out
	 *            ArchiveOutputStream of the zip.
	 * @param parentType
	 *            Parent type
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 * @throws IOException
	 *             I/O error while reading the template.
	 */
	private static void exportObject(final ID2StandardMethods moduleObject, final ArchiveOutputStream out, final String parentType) throws DfException, IOException {
		// Writes "<type>\<name>.xml" for a top-level object, or
		// "<parentType>\<parent_name>\<name>.xml" for a child. Any content goes under a "contents"
		// folder at the same level. Names pass through getCompatibleFilenameForWindows.
		// importObject and importNewZip rebuild the same paths, so both sides must change
		// together.
		IDfPersistentObject persistentObject = (IDfPersistentObject) moduleObject;
		String moduleType = persistentObject.getType().getName();
		// An empty or missing object_name falls back to the type name, for both the XML and the
		// content file names.
		String objectName = persistentObject.hasAttr(DfDocbaseConstants.OBJECT_NAME) && persistentObject.getString(DfDocbaseConstants.OBJECT_NAME) != null
				&& !persistentObject.getString(DfDocbaseConstants.OBJECT_NAME).isEmpty() ? persistentObject.getString(DfDocbaseConstants.OBJECT_NAME) : moduleType;
		String parentName = persistentObject.hasAttr("parent_name") ? persistentObject.getString("parent_name") : null;

		XmlNode xmlExport = moduleObject.getXmlExport();
		// Objects with no XML export are skipped entirely, content included.
		if (xmlExport == null) {
			return;
		}
		XmlDocument xmlDocument = new XmlDocumentImpl(xmlExport);
		String name;
		if (StringUtil.isNullOrEmpty(parentName)) {
			name = moduleType + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, "xml");
		} else {
			name = parentType + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(parentName) + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, "xml");
		}
		out.putArchiveEntry(new ZipArchiveEntry(name));
		InputStream byteArrayInputStream = null;
		try {
			byteArrayInputStream = xmlDocument.getInputStream();
			IOUtils.copy(byteArrayInputStream, out);
		} finally {
			byteArrayInputStream.close();
		}
		out.closeArchiveEntry();

		if (moduleObject instanceof IDfSysObject) {
			IDfSysObject sysObject = (IDfSysObject) moduleObject;
			// Only objects with content get a content entry, whose extension is the DOS extension
			// of the object's format.
			if (sysObject.getContentSize() != 0) {
				String contentName;
				if (StringUtil.isNullOrEmpty(parentName)) {
					contentName = new StringBuilder().append(moduleType).append(PATH_SEPARATOR).append("contents").append(PATH_SEPARATOR)
							.append(DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, sysObject.getFormat().getDOSExtension())).toString();
				} else {
					contentName = new StringBuilder().append(parentType).append(PATH_SEPARATOR).append(DfObjectUtilCore.getCompatibleFilenameForWindows(parentName)).append(PATH_SEPARATOR)
							.append("contents").append(PATH_SEPARATOR).append(DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, sysObject.getFormat().getDOSExtension())).toString();
				}

				out.putArchiveEntry(new ZipArchiveEntry(contentName));
				InputStream inputStream = null;
				// getFile(null) copies the content to a local file. The finally block deletes it
				// whatever happens.
				File contentFile = new File(sysObject.getFile(null));
				try {
					// XML content is written again with its attributes sorted, so the exported
					// file does not depend on the attribute order stored in the repository.
					if (sysObject.getContentType().equals("xml")) {
						try {
							XmlDocument xmlContentDocument = XmlUtil.loadFromFile(contentFile);
							xmlContentDocument.getRootXmlNode().sortAllAttributes(new D2ConfigAttributeComparator());
							inputStream = xmlContentDocument.getInputStream();
						} catch (SAXException e) {
							LOG.error("{}", e);
							inputStream = new BufferedInputStream(new FileInputStream(contentFile));
						}
					} else {
						inputStream = new BufferedInputStream(new FileInputStream(contentFile));
					}
					IOUtils.copy(inputStream, out);
					out.closeArchiveEntry();
				} finally {
					if (inputStream != null) {
						IOUtils.closeQuietly(inputStream);
					}
					FileUtils.deleteQuietly(contentFile);
				}
			}
		}
	}

	/**
	 * Format of MD5 digest : <XmlD2ConfigMD5>-<ContentD2ConfigMD5>.
	 * 
	 * @param persistentObject
	 *            Object to get MD5 digest from.
	 * @param contentFile
	 *            content file to use instead of the object content, could be null.
	 * @return The MD5 digest, empty if the object has no XML export.
	 * @throws DfException
	 *             DfException raised on Dfc error.
	 * @throws IOException
	 *             I/O error while reading the template.
	 */
	public static String getMD5(IDfPersistentObject persistentObject, File contentFile) throws DfException, IOException {
		// The result reads "<md5 of XML>-<md5 of content>", or just the XML MD5 when there is no
		// content. Comparing the before and after values tells whether an import changed a config.
		StringBuffer result = new StringBuffer(64);
		XmlNode xmlExport = getStandardXmlExport(persistentObject);
		if (xmlExport == null) {
			return "";
		}
		// order_no is left out for document sets, so moving a set in the ordering alone does not
		// count as a change.
		if (persistentObject instanceof ID2DocumentSet && xmlExport.getFirstXmlNode("order_no") != null) {
			xmlExport.removeXmlNode(xmlExport.getFirstXmlNode("order_no"));
		}
		InputStream inputStream = null;
		File tmpContentFile = null;
		try {
			result.append(Checksum.getMD5(xmlExport.toString()));
			if (persistentObject instanceof IDfSysObject) {
				IDfSysObject sysObject = (IDfSysObject) persistentObject;
				if (sysObject.getContentSize() != 0) {
					String fileName;
					// After an import, contentFile is the file just uploaded, which avoids
					// fetching the content back. Before an import, the repository content is
					// copied to a local file.
					if (contentFile == null) {
						fileName = sysObject.getFile(null);
						tmpContentFile = new File(fileName);
					} else {
						fileName = contentFile.toString();
					}
					result.append('-');
					inputStream = new BufferedInputStream(new FileInputStream(fileName));
					result.append(Checksum.getMD5(inputStream));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			LOG.error("{}", e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			FileUtils.deleteQuietly(tmpContentFile);
		}
		return result.toString();
	}

	/**
	 * Get the XML text of an object using the XML format used for exports.
	 * 
	 * @param persistentObject
	 *            Object to export.
	 * @return XML text of the object.
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 */
	public static XmlNode getStandardXmlExport(final IDfPersistentObject persistentObject) throws DfException {
		// Example output: <d2_x new_format="true"><object_name
		// value="A"/><application_names><repeating value="App"/></application_names></d2_x>. r_
		// and i_ attributes are never written, and excluded attributes are dropped only for
		// sysobjects. new_format marks this layout for importStandardXml.
		IDfType type = persistentObject.getType();
		XmlNode result = new XmlNodeImpl(type.getName());
		result.setAttribute("new_format", true);
		for (int i = 0; i < type.getTypeAttrCount(); i++) {
			IDfAttr attr = type.getTypeAttr(i);
			String attrName = attr.getName();
			if (!(persistentObject instanceof IDfSysObject && s_excludedAttributes.contains(attrName)) && !attrName.startsWith("i_") && !attrName.startsWith("r_")) {
				XmlNode xmlNode = result.appendChildNode(attrName);
				if (attr.isRepeating()) {
					for (int r = 0; r < persistentObject.getValueCount(attrName); r++) {
						String value = persistentObject.getRepeatingValue(attrName, r).toString();
						XmlNode xmlRepeating = xmlNode.appendChildNode("repeating");
						xmlRepeating.setAttribute("value", value);
					}
				} else {
					String value = persistentObject.getValue(attrName).toString();
					xmlNode.setAttribute("value", value);
				}
			}
		}
		return result;
	}

	/**
	 * Remove all repating attributes. (applicationNames, etc);
	 * 
	 * @param persistentObject
	 *            Object to remove all repeatings.
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 */
	public static void removeAllRepeatings(final IDfPersistentObject persistentObject) throws DfException {
		// Clears every repeating attribute except r_, i_ and a_ ones.
		for (int i = 0; i < persistentObject.getAttrCount(); i++) {
			IDfAttr attr = persistentObject.getAttr(i);
			String attrName = attr.getName();
			if (attr.isRepeating() && !attrName.startsWith("r_") && !attrName.startsWith("i_") && !attrName.startsWith("a_")) {
				persistentObject.removeAll(attrName);
			}
		}
	}

	/**
	 * Import the XML of an object with the new syntax of exports / imports.
	 * 
	 * @param persistentObject
	 *            Object to import.
	 * @param xmlImport
	 *            XML to import.
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 */
	public static void importStandardXml(final IDfPersistentObject persistentObject, final XmlNode xmlImport) throws DfException {
		// New format: one child node per attribute. Attributes absent from the XML keep their
		// current value, and a repeating one that is present is replaced as a whole. Attributes
		// the object lacks are ignored.
		if (isNewXmlFormat(xmlImport)) {
			for (XmlNode xmlNode : xmlImport.getChildNodes()) {
				String attrName = xmlNode.getName();
				if (persistentObject.hasAttr(attrName)) {
					if (DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
						persistentObject.removeAll(attrName);
						for (XmlNode xmlRepeat : xmlNode.getChildNodes()) {
							String repeatValue = xmlRepeat.getStringAttribute("value");
							IDfValue value = new DfValue(repeatValue);
							persistentObject.appendValue(attrName, value);
						}
					} else {
						String strValue = xmlNode.getStringAttribute("value");
						IDfValue value = new DfValue(strValue);
						persistentObject.setValue(attrName, value);
					}
				}
			}
		} else {
			removeAllRepeatings(persistentObject);
			for (Iterator<?> iterator = xmlImport.getAttributes().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry e = (Map.Entry) iterator.next();
				String attrName = (String) e.getKey();
				String strValue = e.getValue().toString();
				if (!(persistentObject instanceof IDfSysObject && s_excludedAttributes.contains(attrName)) && persistentObject.hasAttr(attrName)) {
					if (DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
						List<String> repeatValues = StringUtil.split(strValue, "\u00ac");
						persistentObject.removeAll(attrName);
						for (String repeatValue : repeatValues) {
							IDfValue value = new DfValue(repeatValue);
							persistentObject.appendValue(attrName, value);
						}
					} else {
						IDfValue value = new DfValue(strValue);
						persistentObject.setValue(attrName, value);
					}
				}
			}
		}
	}

	/**
	 * Get the implementation of all plugins.
	 * 
	 * @return List<IPluginConfig> List of plugins.
	 */
	public List<IPluginConfig> getListPlugins() {
		// Each key of the D2Plugin bundle names a plugin: key "Foo" loads
		// com.emc.foo.api.config.FooConfig. Plugins without that class are skipped silently, and a
		// missing bundle gives an empty list.
		List<IPluginConfig> result = new ArrayList<IPluginConfig>();
		try {
			MultiResourceBundle bundle = MultiResourceBundle.getBundle("D2Plugin");
			Enumeration<?> enumeration = bundle.keys();
			while (enumeration.hasMoreElements()) {
				String element = (String) enumeration.nextElement();
				String className = "com.emc." + element.toLowerCase() + ".api.config." + element + "Config";
				try {
					ClassLoader classLoader = getClass().getClassLoader();
					Class<?> pluginClass = classLoader.loadClass(className);
					IPluginConfig pluginConfig = (IPluginConfig) pluginClass.newInstance();
					result.add(pluginConfig);
				} catch (ClassNotFoundException e) {
					// plugin without config class
				} catch (InstantiationException e) {
					LOG.error("{}", e);
				} catch (IllegalAccessException e) {
					LOG.error("{}", e);
				}
			}
		} catch (MissingResourceException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Matches either half of a "parent\child" entry, so a type already exported as a child is not
	 * added again on its own. An entry with a predicate matches only its whole text: "d2_x where a
	 * = 1" does not match "d2_x".
	 */
	private boolean typeExist(final List<String> typelist, final String typeName) {
		boolean result = false;
		for (String tmpTypeName : typelist) {
			int pos = tmpTypeName.indexOf("\\");
			if (pos != -1) {
				String tmpTypeName1 = tmpTypeName.substring(0, pos);
				String tmpTypeName2 = tmpTypeName.substring(pos + 1);
				if (tmpTypeName1.equals(typeName) || tmpTypeName2.equals(typeName)) {
					result = true;
					break;
				}
			} else {
				if (tmpTypeName.equals(typeName)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get the list of the Type names to export.
	 * 
	 * @return List<String> List of Type names to export.
	 * @throws DfException
	 *             Error while getting the Types.
	 * @throws IOException
	 *             I/O error while reading the template.
	 */
	public List<String> getExportTypeNames() throws DfException, IOException {
		// Returns a copy of the cached list, so callers such as getZipExport may filter it without
		// changing the cache. The list is built once per instance. A missing or empty
		// ExportConfig.properties leaves the cache empty, so it is read again on the next call.
		List<String> result = new ArrayList<String>();
		if (m_exportTypeNames != null && m_exportTypeNames.size() > 0) {
			result.addAll(m_exportTypeNames);
			return result;
		}

		List<String> lines = new ArrayList<String>();

		// ExportConfig.properties sits next to this class on the class path. It holds one entry
		// per non-blank line, read in order, and that order is also the export order and the
		// import order.
		InputStream inputStream = getClass().getClassLoader().getResourceAsStream(ClassUtil.getPackageName(getClass()).replace('.', '/') + "/ExportConfig.properties");
		BufferedReader reader = null;
		try {
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.length() != 0) {
						lines.add(line);
					}
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		for (String typeName : lines) {
			// Line forms: "*super" adds the direct subtypes of super, "_plugins_" adds the plugin
			// types, and other lines are added as written. The first occurrence of a type wins.
			if (typeName.startsWith("*")) {
				List<String> subTypeNames = getSubTypes(typeName.substring(1));
				for (String subTypeName : subTypeNames) {
					if (!typeExist(result, subTypeName)) {
						result.add(subTypeName);
					}
				}
			} else if (typeName.equalsIgnoreCase(_PLUGINS_)) {
				List<IPluginConfig> plugins = getListPlugins();
				for (IPluginConfig pluginConfig : plugins) {
					List<String> pluginTypeNames = pluginConfig.getExportTypeNames();
					for (String pluginTypeName : pluginTypeNames) {
						if (pluginTypeName.startsWith("*")) {
							List<String> subTypeNames = getSubTypes(pluginTypeName.substring(1));
							for (String subTypeName : subTypeNames) {
								if (!typeExist(result, subTypeName)) {
									result.add(subTypeName);
								}
							}
						} else {
							if (!typeExist(result, pluginTypeName)) {
								result.add(pluginTypeName);
							}
						}
					}
				}
			} else if (typeName.startsWith("_")) {
				if (!typeExist(result, typeName)) {
					result.add(typeName);
				}
			} else {
				if (!typeExist(result, typeName)) {
					result.add(typeName);
				}
			}
		}
		m_exportTypeNames.addAll(result);
		return result;
	}

	/**
	 * Get the subtypes of a given type.
	 * 
	 * @param typeName
	 *            Type
	 * @return List<String> List of sub types.
	 * @throws DfException
	 *             Error while getting the Types.
	 */
	private List<String> getSubTypes(final String typeName) throws DfException {
		// Only direct subtypes (super_name) are listed, sorted by name. "*d2_x exclude d2_a, d2_b"
		// drops the named subtypes. Any other text after the type keeps its leading space and is
		// appended to each subtype, so " where a = 1" gives "d2_y where a = 1".
		List<String> result = new ArrayList<String>();
		String tmpTypeName = typeName;
		String predicat = "";
		Set<String> excludeTypes = new HashSet<String>();
		int pos = typeName.indexOf(' ');
		if (pos != -1) {
			predicat = typeName.substring(pos);
			tmpTypeName = typeName.substring(0, pos);
		}
		if (predicat.trim().startsWith("exclude ")) {
			String strExcludes = predicat.trim().substring("exclude ".length());
			List<String> list = StringUtil.split(strExcludes, ',');
			for (String element : list) {
				excludeTypes.add(element.trim());
			}
			predicat = "";
		}
		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			StringBuffer dql = new StringBuffer(100);
			dql.append("select name from dm_type where super_name = '");
			dql.append(tmpTypeName);
			dql.append("' order by 1");
			query.setDQL(dql.toString());
			col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
			String subTypeName;
			while (col.next()) {
				subTypeName = col.getString("name");
				if (!excludeTypes.contains(subTypeName)) {
					result.add(subTypeName + predicat);
				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Export all D2 types into a zip file.
	 * 
	 * @param exportMap
	 *            Map of Document Types, Document ids to export, Cod names to export (null = all).
	 * @param applicationName
	 *            application_names filter.
	 * @param addEmpty
	 *            Add objects with an empty application name.
	 * @param docAppList
	 *            List of DocApp to export.
	 * @return File that will contain the Zip.
	 * @throws DfException
	 *             Error while getting the Types.
	 * @throws IOException
	 *             I/O error while reading the template.
	 * @throws ArchiveException
	 *             Exception while create the Zip.
	 */
	public File getZipExport(final Map<String, Set<String>> exportMap, final String applicationName, final boolean addEmpty, final List<String> docAppList,final boolean legacyFlag) throws DfException, IOException, ArchiveException {

		// The caller owns the returned temporary file. D2.xml is written first, so an import meets
		// it before any object entry and learns the type order from export_sequence.
		File result = FileUtil.createTempFile("zip");
		StopWatch stopWatch = new StopWatch(true);
		LOG.debug("Start export config");
		ArchiveOutputStream out = null;
		try {
			OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(result));
			out = new ArchiveStreamFactory().createArchiveOutputStream("zip", fileOutputStream);

			// Create the new format xml of the export, with all elements
			XmlDocument xmlD2 = new XmlDocumentImpl();
			D2ApiVersion version = new D2ApiVersion();
			XmlNode xmlRoot = new XmlNodeImpl(version.getProductName());
			xmlRoot.appendChildNode("project.version", version.getVersion());
			xmlRoot.appendChildNode("build", version.getBuildNumber());
			// custom_config is true for a selective export, where exportMap is not null.
			xmlRoot.appendChildNode(CUSTOM_CONFIG, exportMap != null);
			xmlRoot.appendChildNode("application", applicationName);
			xmlD2.setRootXmlNode(xmlRoot);

			XmlNode xmlOrder = xmlRoot.appendChildNode("export_sequence");
			List<String> typeNames = getExportTypeNames();
			if (!legacyFlag) {
				typeNames.removeIf(ctype -> D2ModuleConfig.getLegacyModules().contains(ctype.toLowerCase().trim()));
			}
			// Builds export_sequence. "d2_menus_config\d2_menu_config" becomes
			// <d2_menus_config><d2_menu_config/></d2_menus_config>, and predicates are dropped.
			// importNewZip imports top-level types in this order and treats the first child as the
			// sub type.
			for (String typeName : typeNames) {
				int spacePos = typeName.indexOf(' ');
				if (spacePos != -1) {
					typeName = typeName.substring(0, spacePos);
				}
				int slashPos = typeName.indexOf(PATH_SEPARATOR);
				if (slashPos == -1) {
					// Deprecated modules
					if (checkDeprecation(legacyFlag, typeName)) {
						xmlOrder.appendChildNode(typeName);
					}
				} else {
					// Deprecated modules
					if (checkDeprecation(legacyFlag, typeName.substring(0, slashPos))) {
						XmlNode xmlType = xmlOrder.appendChildNode(typeName.substring(0, slashPos));
						xmlType.appendChildNode(typeName.substring(slashPos + 1));
					}
				}
			}
			out.putArchiveEntry(new ZipArchiveEntry(NEW_XML_FILE_NAME));
			InputStream xmlD2Stream = xmlD2.getInputStream();
			try {
				IOUtils.copy(xmlD2Stream, out);
			} finally {
				IOUtils.closeQuietly(xmlD2Stream);
			}
			out.closeArchiveEntry();

			// Objects follow in the same order as export_sequence.
			for (String typeName : typeNames) {
				exportObjects(out, typeName, exportMap, applicationName, addEmpty, docAppList,legacyFlag);
			}
		} finally {
			// Closing the archive stream also finishes the zip and closes the file stream. A
			// failure here is logged, not thrown.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("{}", e);
				}
			}
		}
		LOG.debug("End export config file ({}) : {}", FileUtils.byteCountToDisplaySize(result.length()), stopWatch);
		return result;
	}

	/**
	 * Method that returns the default export d2 configuration zip filename.
	 * @param applicationName The application name applied to the export
	 * @throws DfException Raise an exception when an error occurs.
	 */
	public String getD2ConfigExportFilename(String applicationName, String fileName) throws DfException {

		// Gives "<repository> - <application> - <yyyy-MM-dd> - <fileName>". The application part
		// and its separator are left out when applicationName is empty.
		Date date = new Date();
		StringBuffer zipName = new StringBuffer();

		zipName.append(getSession().getDocbaseName());

		if (!StringUtil.isNullOrEmpty(applicationName)) {
			zipName.append(" - ");
			zipName.append(applicationName);
		}
		zipName.append(" - ");
		zipName.append(new SimpleDateFormat("yyyy-MM-dd").format(date));
		zipName.append(" - ");
		zipName.append(fileName);
		
		return zipName.toString();
	}

	/**
	 * Import of a zip. Support the default import and the selective import from the administration.
	 * 
	 * @param zipFile
	 *            Zip file.
	 * @param reset
	 *            Import in reset mode.
	 * @param importMap
	 *            Selective import of configuration.
	 * @param docAppNameList
	 *            List of DocApp to import.
	 * @param overwriteElement
	 *            Overwrite Flag (only for selective Import)
	 * @param insertDocumentSetBefore
	 *            Insert Configuration Documentsets before the named Documentset
	 * @throws Exception
	 *             Generic Exception
	 * @return Echec report.
	 */
	public PdfReport importZip(final File zipFile, final boolean reset, final Map<String, Set<String>> importMap, final List<String> docAppNameList, final boolean overwriteElement,
			final boolean includeSwitches, final String insertDocumentSetBefore, final boolean legacyFlag) throws Exception {

		// Order matters. The import flag is raised first. ACL config exports are captured before
		// the reset, so later changes are measured against the state before the whole operation.
		// DocApps install before any config object. Then the first D2-Config.xml or D2.xml entry
		// picks the format, and the format importer re-opens the zip to read the other entries. A
		// zip with neither file imports only DocApps.
		PdfReport report = new PdfReport();

		// The flag is kept per repository name and shared by all instances. The finally block
		// below clears it.
		setImportInProgress(getSession(), true);

		Map<String, String> oldConfigKeys;
		boolean errorReported;
		ArchiveInputStream in;
		boolean started = false;
		try {
			oldConfigKeys = getAclConfigKeys();

			// Reset config
			if (reset) {
				StopWatch stopWatch = new StopWatch(true);
				resetConfig(report);
				LOG.info("Reset config lasted : {}", stopWatch);
			}

			// DocApp analysis
			errorReported = importDocApp(zipFile, docAppNameList, reset, overwriteElement, report);

			in = ZipUtil.getInputStream(zipFile);
			started = true;
		} finally {
			if (!started) {
				setImportInProgress(getSession(), false);
			}
		}
		try {
			for (ZipArchiveEntry entry = (ZipArchiveEntry) in.getNextEntry(); entry != null; entry = (ZipArchiveEntry) in.getNextEntry()) {
				String entryName = entry.getName();
				if (entryName.equalsIgnoreCase(OLD_XML_FILE_NAME)) {
					// The format importers open the zip themselves, so this stream is closed first
					// and the break ends the scan.
					IOUtils.closeQuietly(in);
					LOG.debug("Old config type");
					boolean tmpErrorReported = importOldZip(zipFile, reset, importMap, overwriteElement, includeSwitches, insertDocumentSetBefore, report);
					updateAndRefreshCaches(oldConfigKeys);
					if (tmpErrorReported) {
						errorReported = true;
					}
					break;
				} else if (entryName.equalsIgnoreCase(D2Config.NEW_XML_FILE_NAME)) {
					// D2.xml
					XmlNode xmlNewConfig = ZipUtil.getXmlDocument(in).getRootXmlNode();
					// D2.xml was parsed from the current entry just above, before the stream is
					// closed.
					XmlNode xmlExportSequence = xmlNewConfig.getFirstXmlNode("export_sequence");
					IOUtils.closeQuietly(in);
					LOG.debug("New config type");
					boolean tmpErrorReported = importNewZip(zipFile, xmlExportSequence, reset, importMap, overwriteElement, includeSwitches, insertDocumentSetBefore, report,legacyFlag);
					updateAndRefreshCaches(oldConfigKeys);
					if (tmpErrorReported) {
						errorReported = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			LOG.error("{}", e);
			errorReported = true;
			writeErrorInReport(report, DfExceptionUtil.getMessage(e));
		} finally {
			IOUtils.closeQuietly(in);
			setImportInProgress(getSession(), false);
			if (adminSession != null) {
				adminSession.getSessionManager().release(adminSession);
				adminSession = null;
			}
		}
		report.close();
		// A report without errors is discarded, and callers receive null.
		if (!errorReported) {
			report = null;
		}
		return report;
	}
	
	/**
	 * Analyse the content of the zip file to find all documentsets available and create an ordered array of the them.
	 * @param zipFile
	 * @return An array of the documentsets names ordered with parents before
	 * @throws Exception
	 */
	private List<String> getOrderedDocumentSetNames(File zipFile, PdfReport report) throws Exception {
		// Reads every d2_documentset entry and arranges the sets as a tree by parent names and
		// order_no, then flattens it so each parent precedes its children. Entries that cannot be
		// read, or whose order_no is not a number, are left out without notice.
		List<String> result = new ArrayList<String>();

		D2DocumentSetBeanList beanList = new D2DocumentSetBeanList();
		ArchiveInputStream zip = ZipUtil.getInputStream(zipFile);
		for (ZipArchiveEntry entry = (ZipArchiveEntry) zip.getNextEntry(); entry != null; entry = (ZipArchiveEntry) zip.getNextEntry()) {
			String tmpEntryName = ZipUtil.getNormalizedEntryName(entry.getName());
			try {
				if (tmpEntryName.startsWith("d2_documentset" + PATH_SEPARATOR) && tmpEntryName.endsWith(".xml")) {
					XmlNode xmlImport = ZipUtil.getXmlDocument(zip).getRootXmlNode();
					String documentSetName = getStringValue(xmlImport, DfDocbaseConstants.OBJECT_NAME);
					int orderNo = Integer.parseInt(getStringValue(xmlImport, "order_no"));
					List<String> parentNames = getRepeatingStringValue(xmlImport, "parent_names");
					List<String> parentOrderNo = getRepeatingStringValue(xmlImport, "parent_order_no");
					D2DocumentSetBean bean = new D2DocumentSetBean(documentSetName);
					bean.setOrderNo(orderNo);
					bean.setParents(parentNames, parentOrderNo);
					// A set whose parent has not been read yet goes to the root for now. The pass
					// below attaches it to its parent once all entries are known.
					if (parentNames.size() == 0) {
						beanList.add(orderNo, bean);
					} else {
						for (String name : parentNames) {
							D2DocumentSetBean parentBean = beanList.search(name);
							if (parentBean != null) {
								parentBean.addChild(orderNo, bean);
							} else {
								beanList.add(orderNo, bean);
							}
						}
					}
				}
			} catch (Exception e) {
				// unable to read information
			}
		}
		IOUtils.closeQuietly(zip);
		// Remove documentsets which have an unknown parent (not in the import file or not in the docbase)
		for (Iterator<D2DocumentSetBean> iterator = beanList.iterator(); iterator.hasNext();) {
			// Sets with parents leave the root list. They are attached under each parent found in
			// the zip. A set with a parent only in the repository stays at the root. A set whose
			// parents are found nowhere is dropped with a warning in the report.
			D2DocumentSetBean bean = iterator.next();
			if (bean.hasParents()) { // If the current bean has parents
				boolean remove = true;
				for (String name : bean.getParentNames()) {
					D2DocumentSetBean parentBean = beanList.search(name);
					if (parentBean != null) { // If we've found the D2DocumentSetBean of a parent, we just add the current bean as a child
						parentBean.addChild(bean.getOrderNo(), bean);
					} else { // if the bean has been not found
						try {
							D2DocumentSet.getInstanceByName(getSession(), name); // we try to see if the parent exists
							remove = false;
						} catch (C6ObjectNotFoundByNameException e) {
							String message = getBundle().getString("contextParentErrorMessage");
							Map<String, Object> attributes = new HashMap<String, Object>();
							attributes.put("context_name", bean.getName());
							attributes.put("parent_context_name", name);
							message = D2DollarReplace.getString(message, attributes);
							writeWarningInReport(report, message);
						}
					}
				}
				if (remove) {
					beanList.remove(bean);
				}
			}
		}
		// At this time all documentset are defined and on good order inside the list to the root
		linearizeDocumentSetList(beanList, result); // Only a linearization is necessary to create the result

		return result;
	}
	
	private void linearizeDocumentSetList(D2DocumentSetBeanList beanList, List<String> result) {
		// Depth first, parents before children. A set reached under several parents keeps only its
		// first position.
		for (D2DocumentSetBean bean : beanList) {
			if (result.indexOf(bean.getName()) == -1) {
				result.add(bean.getName());
			}
			if (bean.hasChildren()) {
				linearizeDocumentSetList(bean.getChildren(), result);
			}
		}
	}
	
	/**
	 * Import a zip with the new d2 config XML format.
	 * 
	 * @param zipFile
	 *            Zip file.
	 * @param xmlExportSequence
	 *            Export sequence.
	 * @param reset
	 *            Import in reset mode.
	 * @param importMap
	 *            Selective import of configuration.
	 * @param overwriteElement
	 *            Overwrite Flag (only for selective Import)
	 * @param insertDocumentSetBefore
	 *            Insert Configuration Documentsets before the named Documentset
	 * @throws Exception
	 *             Generic Exception
	 * @return Error reported.
	 */
	private boolean importNewZip(final File zipFile, final XmlNode xmlExportSequence, final boolean reset, final Map<String, Set<String>> importMap, final boolean overwriteElement,
			final boolean includeSwitches, final String insertDocumentSetBefore, final PdfReport report,final boolean legacyFlag) throws Exception {

		// Walks export_sequence in order. DocApps were installed earlier and are skipped here.
		// Each type re-reads the zip from the start, because archive streams only read forward.
		boolean errorReported = false;
		for (XmlNode xmlChildSequence : xmlExportSequence.getChildNodes()) {
			String typeName = xmlChildSequence.getName();
			//Deprecated Modules
			if (!legacyFlag && D2ModuleConfig.getLegacyModules().contains(typeName)) {
				// The type is compared exactly as written in D2.xml, without the lower-casing used
				// on export.
				continue;
			}
			String subTypeName = null;
			if (xmlChildSequence.hasChildNodes()) {
				subTypeName = xmlChildSequence.getChildNode(0).getName();
			}
			if (typeName.equalsIgnoreCase(_DOCAPPS_)) {
				continue;
			} else if (typeName.equalsIgnoreCase("d2_documentset")) {
				LOG.debug("Check import for type : {}", typeName);
				List<String> documentSetNames = getOrderedDocumentSetNames(zipFile, report);
				// Warnings about unknown parents also raise the title flag, so they make the
				// import count as reported.
				if (m_errorTitleCreated) {
					errorReported = true;
				}
				for (String documentSetName : documentSetNames) {
					// Each set re-opens the zip, so sets are imported in tree order rather than
					// zip order. The break stops at the set's own entry.
					ArchiveInputStream zip = ZipUtil.getInputStream(zipFile);
					try {
						for (ZipArchiveEntry entry = (ZipArchiveEntry) zip.getNextEntry(); entry != null; entry = (ZipArchiveEntry) zip.getNextEntry()) {
							String tmpEntryName = ZipUtil.getNormalizedEntryName(entry.getName());
							if (tmpEntryName.equalsIgnoreCase("d2_documentset" + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(documentSetName, "xml"))) {
								LOG.debug("Check import for entry : {}", tmpEntryName);
								try {
									XmlNode xmlImport = ZipUtil.getXmlDocument(zip).getRootXmlNode();
									// The insert_before value travels to the document set through
									// its XML.
									if (typeName.equals("d2_documentset") && insertDocumentSetBefore != null) {
										xmlImport.setAttribute("insert_before", insertDocumentSetBefore);
									}
									importObject(zipFile, xmlImport, importMap, overwriteElement, null, null);
								} catch (Exception e) {
									LOG.error("{}", e);
									errorReported = true;
									writeErrorInReport(report, DfExceptionUtil.getMessage(e));
								}
								break;
							}
						}
					} finally {
						IOUtils.closeQuietly(zip);
					}
				}
				continue; // go to next type
			} else if (typeName.equalsIgnoreCase(_D2_DOCUMENTSET_SWITCH_)) {
				// Export writes switches under the real type name, so the pseudo type is mapped
				// back before entries are matched.
				typeName = "d2_documentset_switch";
			}

			if (!DfTypeUtil.isInstalled(getSession(), typeName)) {
				continue;
			}

			LOG.debug("Check import for type : {}", typeName);
			ArchiveInputStream zip = ZipUtil.getInputStream(zipFile);
			try {
			for (ZipArchiveEntry entry = (ZipArchiveEntry) zip.getNextEntry(); entry != null; entry = (ZipArchiveEntry) zip.getNextEntry()) {
				String tmpEntryName = ZipUtil.getNormalizedEntryName(entry.getName());
				List<String> path = StringUtil.split(tmpEntryName, PATH_SEPARATOR);
				// Entry names split on the backslash. A top-level object such as
				// "d2_menus_config\default.xml" has two parts. A child such as
				// "d2_menus_config\default\Open.xml" has three parts, and only the sub-entry pass
				// below imports it.
				boolean isSubPath = path.size() == 3;
				if (tmpEntryName.startsWith(typeName + PATH_SEPARATOR) && tmpEntryName.indexOf(PATH_SEPARATOR + "contents" + PATH_SEPARATOR) == -1 && tmpEntryName.endsWith(".xml") && !isSubPath) {
					LOG.debug("Check import for entry : {}", tmpEntryName);
					if (typeName.equals("d2_documentset_switch")) {
						try {
							XmlNode xmlChild = ZipUtil.getXmlDocument(zip).getRootXmlNode();
							String objectName = xmlChild.getStringAttributeTrim(DfDocbaseConstants.OBJECT_NAME);
							// A full import replaces the switch. A selective import merges into it
							// only with includeSwitches. The switch is saved in every case.
							ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(getSession(), objectName, true);
							if (importMap == null) {
								documentSetSwitch.importXml(xmlChild);
							} else if (includeSwitches) {
								documentSetSwitch.importSelectiveXml(xmlChild, importMap);
							}
							documentSetSwitch.save();
						} catch (Exception e) {
							LOG.error("{}", e);
							errorReported = true;
							writeErrorInReport(report, DfExceptionUtil.getMessage(e));
						}
					} else {
						try {
							XmlNode xmlChild = ZipUtil.getXmlDocument(zip).getRootXmlNode();
							importObject(zipFile, xmlChild, importMap, overwriteElement, null, null);
							String objectName = null;
							XmlNode xmlObjectName = xmlChild.getFirstXmlNode("object_name");
							if (xmlObjectName != null) {
								objectName = xmlObjectName.getStringAttribute("value");
							}
							// When overwriting selectively, a portal or u4 menu container's
							// entries are reset. This happens after the container itself is
							// imported and before its entries are read from the sub folder.
							if (overwriteElement && (typeName.equals("d2_portalmenus_config") || typeName.equals("u4_menus_config"))) {
								String childTypeName = "d2_portalmenu_config";
								if (typeName.equals("u4_menus_config")) {
									childTypeName = "u4_menu_config";
								}
								if (importMap != null && isElementImported(importMap, xmlChild.getName(), objectName, null, null)) {
									// RESET the portal menu config before importing content
									LOG.debug("RESET Menu config for " + objectName);
									D2CommonMenusConfig.reset(getSession(), childTypeName, objectName);
								} else {
									LOG.debug("Do not RESET menu config for " + objectName + " importMap is : " + importMap);
								}
							}
							// Sub entries live under "<type>\<compatible object name>\", the same
							// path exportObject writes for children.
							if (subTypeName != null) {
								// import sub items
								String subName = typeName + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(objectName) + PATH_SEPARATOR;
								LOG.debug("Import sub entry : {} - {}", subTypeName, subName);
								ArchiveInputStream subZip = ZipUtil.getInputStream(zipFile);
								ZipArchiveEntry subEntry = (ZipArchiveEntry) subZip.getNextEntry();
								try {
									while (subEntry != null) {
										String tmpSubEntryName = ZipUtil.getNormalizedEntryName(subEntry.getName());
										if (tmpSubEntryName.startsWith(subName) && tmpSubEntryName.indexOf(PATH_SEPARATOR + "contents" + PATH_SEPARATOR) == -1 && tmpSubEntryName.endsWith(".xml")) {
											XmlNode xmlSubChild = ZipUtil.getXmlDocument(subZip).getRootXmlNode();
											// Children pass the container's name and type, so
											// isElementImported decides by the container's
											// selection.
											importObject(zipFile, xmlSubChild, importMap, overwriteElement, objectName, typeName);
										}
										subEntry = (ZipArchiveEntry) subZip.getNextEntry();
									} // end while in sub entry
								} finally {
									IOUtils.closeQuietly(subZip);
								}
							} // end if sub entry
						} catch (Exception e) {
							LOG.error("{}", e);
							errorReported = true;
							writeErrorInReport(report, DfExceptionUtil.getMessage(e));
						}
					}
				}
			}
			} finally {
				IOUtils.closeQuietly(zip);
			}
		}
		if (m_checkParentsConfig) {
			// When parent checking is on, the method returns whether the parent config report got
			// entries, in place of the error flag gathered above.
			errorReported = createParentsConfigReport(report);
		}
		return errorReported;
	}

	/**
	 * Get the default report bundle.
	 * 
	 * @return MultiResourceBundle.
	 * @throws DfException
	 *             DfException raised on DFC error.
	 */
	private MultiResourceBundle getBundle() throws DfException {
		// Report messages follow the session locale.
		String baseName = ClassUtil.getClassName();
		Locale locale = DfSessionUtil.getLocale(getSession());
		return MultiResourceBundle.getBundle(baseName, locale);
	}

	/**
	 * Import all docapps in zip file if user chooses to overwrite existing docapps this import will force the installation of these docapps.
	 * 
	 * @param zipFile
	 *            Zip file.
	 * @param docAppNameList
	 *            List of DocApp to import.
	 * @param reset
	 *            Import in reset mode.
	 * @param overwriteElement
	 *            Overwrite Flag (only for selective Import)
	 * @param report
	 *            the PDF report in case of install DocApp errors.
	 * @return true if install of DocApp Fails.
	 * @throws ArchiveException
	 * @throws IOException
	 * @throws DfException
	 */
	private boolean importDocApp(final File zipFile, final List<String> docAppNameList, final boolean reset, final boolean overwriteElement, final PdfReport report) throws IOException, DfException,
			ArchiveException {

		// First pass: extracts the files of the requested DocApps into "<temp>\<DocApp name>".
		// Each DocApp is then installed if reset, overwrite or its absence from the repository
		// calls for it, and its extracted files are removed. docAppNameList must not be null when
		// the zip has DocApp entries.
		boolean errorReported = false;
		// DocApp analysis
		ArchiveInputStream in = ZipUtil.getInputStream(zipFile);
		List<String> docAppList = new ArrayList<String>();

		try {
			LOG.info("First Pass: Analyzing configuration Zip for Docapp Installation");

			for (ZipArchiveEntry entry = (ZipArchiveEntry) in.getNextEntry(); entry != null; entry = (ZipArchiveEntry) in.getNextEntry()) {

				// For example, "_docapps_\MyApp\MyApp.zip" gives type "_docapps_", DocApp "MyApp"
				// and file "MyApp.zip". The extension is cut off before splitting and put back
				// afterwards.
				String fileName = ZipUtil.getNormalizedEntryName(entry.getName());
				if (fileName.startsWith(DOCAPP + PATH_SEPARATOR) || fileName.startsWith(_DOCAPPS_ + PATH_SEPARATOR)) {
					int pointPos = fileName.lastIndexOf('.');
					String extension = null;
					if (pointPos != -1) {
						extension = fileName.substring(pointPos, fileName.length());
						fileName = fileName.substring(0, pointPos);
					}
					int slashPos = fileName.indexOf(PATH_SEPARATOR);
					String typeName = fileName.substring(0, slashPos);
					fileName = fileName.substring(slashPos + 1);
					String docAppName = "";
					if (fileName.indexOf(PATH_SEPARATOR) > 0 && StringUtil.split(fileName, PATH_SEPARATOR).size() >= 2) {
						List<String> fileNameArray = StringUtil.split(fileName, PATH_SEPARATOR);
						docAppName = fileNameArray.get(0);
						fileName = fileNameArray.get(1);
					}
					if (extension != null) {
						fileName = fileName + extension;
					}

					// if a file we want to analyze is found
					if ((typeName.equals(DOCAPP) || typeName.equals(_DOCAPPS_)) && docAppNameList.contains(docAppName)) {
						File docAppFolder = new File(FileUtil.getTempPath(), docAppName);
						File docAppFile = new File(docAppFolder, fileName);
						// Entries whose DocApp or file name would resolve outside the temporary
						// folder, for instance through "..", are skipped.
						if (!isInsideFolder(new File(FileUtil.getTempPath(), "."), docAppFolder) || !isInsideFolder(docAppFolder, docAppFile)) {
							LOG.warn("Skipping zip entry {} located outside of the extraction folder", entry.getName());
							continue;
						}
						// files we want to analyze are located in a temp folder
						if (!docAppList.contains(docAppFolder.getPath())) {
							// A folder is wiped only the first time its DocApp is seen in this
							// run. This removes files left from an earlier run while keeping the
							// ones just extracted.
							try {
								docAppList.add(docAppFolder.getPath());
								// Records whether the DocApp already exists. Without DDS.jar
								// nothing is recorded, so only reset or overwrite would install
								// it.
								m_mapDocApp.put(docAppName, D2DocAppUtil.isDocAppAlreadyPresent(getSession(), docAppName));
								LOG.info("First Pass: Docapp {} found", docAppName);
							} catch (NoClassDefFoundError nce) {
								// Docapp Library Expected DDS.jar
								LOG.warn("Docapp Import feature is disabled, Documentum library '{}' is nowhere to be found into the current ClassPath" , "DDS.jar");
							}
							// we clean the temp folder to fill it up again only if it already exists
							if (docAppFolder.exists()) {
								File[] files = docAppFolder.listFiles();
								for (int i = 0; i < files.length; i++) {
									files[i].delete();
								}
								docAppFolder.delete();
							}
						}
						if (!docAppFolder.exists()) {
							docAppFolder.mkdir();
						}
						LOG.debug("Extracting file {} for Docapp {}", fileName, docAppName);
						D2FileCleaningTracker.add(docAppFile);
						OutputStream out = new BufferedOutputStream(new FileOutputStream(docAppFile));
						try {
							IOUtils.copy(in, out);
						} finally {
							out.close();
						}
					}
				}
			}

		} finally {
			in.close();
		}

		// list of docApp to import has been defined, now we analyze it and install docapp if necessary
		if (!docAppList.isEmpty()) {
			LOG.info("First Pass: Installing {} DocApp(s)", Integer.toString(docAppList.size()));

			for (String appFolderName : docAppList) {
				String docAppName = new File(appFolderName).getName();
				boolean installRequired = false;

				// install on reset, on overwrite, or when the docapp is not yet in the repository
				if (reset || (overwriteElement) || (m_mapDocApp.containsKey(docAppName) && m_mapDocApp.get(docAppName) != true)) {
					installRequired = true;
					try {
						errorReported = D2DocAppUtil.installDocApp(getSession(), docAppName, appFolderName, report) || errorReported;
					} catch (NoClassDefFoundError nce) {
						// Docapp Library Expected DDS.jar
						LOG.warn("Docapp Import feature is disabled, Documentum library '{}' is nowhere to be found into the current ClassPath" , "DDS.jar");
						errorReported = true;
						writeErrorInReport(report, getBundle().getString("docappMissingLibraryMessage"));
					}
				}
				if (!installRequired) {
					LOG.info("DocApp {} will not be installed because of overwrite option unchecked or DocApp not set up for install", docAppName);
				}

				// once we have installed docapps we clean the temp folder
				File docAppFolder = new File(appFolderName);
				if (docAppFolder.exists()) {
					LOG.info("Clean DocApp {} extracted folder and files", docAppName);
					File[] files = docAppFolder.listFiles();
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
					docAppFolder.delete();
				}
			}
		} else {
			LOG.info("First Pass: No DocApp Installation");
		}
		return errorReported;
	}

	/**
	 * Tests if a file is located inside a given folder.
	 * 
	 * @param folder
	 *            The folder.
	 * @param file
	 *            The file to test.
	 * @return true if the file is located inside the folder.
	 * @throws IOException
	 *             I/O error while resolving the paths.
	 */
	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		// Canonical paths resolve ".." and links before comparing. The added separator stops a
		// sibling such as "/tmp/app2" from counting as inside "/tmp/app".
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Reset all different types.
	 * 
	 * @param report
	 *            The PDF report.
	 * @throws DfException
	 *             Any DFC exceptions.
	 */
	public void resetConfig(final PdfReport report) throws DfException {
		// Deletes all objects of the D2 configuration types, then plugin configs, the Default
		// preferences, public saved searches and old saved searches. The session cache is dropped
		// last. Types in the "not name in" clause, such as d2_keystore, are kept.
		LOG.info("***************** Start of configuration reset");
		IDfQuery queryName = new DfQuery();
		IDfQuery queryDelete = new DfQuery();
		IDfCollection colName = null;
		IDfCollection colDelete = null;
		try {
			// In LIKE, '_' matches any single character. Escaping it limits the match to names
			// starting with the literal "d2_".
			String returnNames = "select name as object_name from dm_type where (name like 'd2\\_%' escape '\\' or name = 'c2_options' or name = 'd2_options' or name = 'd2_attribute_mapping_config' or name = 'd2c_preferences') and not name in ('d2_keystore','d2_archive_config','d2_link','d2_link_checkout','d2_schema_configuration') order by 1";
			queryName.setDQL(returnNames);
			colName = queryName.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);

			while (colName.next()) {
				String typeName = colName.getString(DfDocbaseConstants.OBJECT_NAME);

				@SuppressWarnings("unchecked")
				List<String> superTypes = DfTypeUtil.getListSuperType(getSession(), typeName);
				// Subtypes of dm_sysobject get "(all)" so every version is deleted, not only the
				// current ones.
				String all = superTypes.contains(DfDocbaseConstants.DM_SYSOBJECT) ? "(all)" : "";

				String deleteObject = "delete " + typeName + all + " objects";
				queryDelete.setDQL(deleteObject);

				// Three attempts per type: a plain delete, a delete with an explicit where clause,
				// and finally one delete per object id.
				try {
					colDelete = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
				} catch (Exception e) {
					// Retry with a "where r_object_id in" clause
					deleteObject += " where r_object_id in (select r_object_id from " + typeName + ")";
					queryDelete.setDQL(deleteObject);

					try {
						colDelete = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
					} catch (Exception ex) { // If we still fail, we get all object ids and delete them one by one
						IDfQuery queryIds = new DfQuery();
						String returnIds = "select r_object_id from " + typeName;
						queryIds.setDQL(returnIds);
						IDfCollection ids = queryIds.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);

						try {
						while (ids.next()) {
							String objectId = ids.getString(DfDocbaseConstants.R_OBJECT_ID);
							deleteObject = "delete " + typeName + " object where r_object_id = '" + objectId + "'";
							queryDelete.setDQL(deleteObject);
							System.out.println(deleteObject);
							IDfCollection del = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
							del.next();
							del.close();
						}
						} finally {
							ids.close();
						}
					}
				}
				LOG.info("{} objects have been deleted.", typeName);

				// Finally close the query result
				if (colDelete != null) {
					colDelete.next();
					colDelete.close();
					colDelete = null;
				}
			}

			// Reset all plugin config modules
			for (IPluginConfig pluginConfig : getListPlugins()) {
				pluginConfig.resetPluginConfig(getSession(), report);
			}

			// delete the Default d2c preferences
			String deletePreferences = "delete d2c_preferences objects where object_name = '" + StringUtil.escapeQuote("Default") + "'";
			queryDelete.setDQL(deletePreferences);
			colDelete = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
			colDelete.next();
			colDelete.close();

			// reset public saved search
			if (DfTypeUtil.isInstalled(getSession(), "d2c_query")) {
				String deleteQueries = "delete d2c_query objects where (folder('/Resources/D2/Public searches', descend))";
				queryDelete.setDQL(deleteQueries);
				colDelete = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
				colDelete.next();
				colDelete.close();
			}

			// Reset old saved search
			IDfId publicSearchesId = null;
			if (DfTypeUtil.isInstalled(getSession(), "d2c_query_category") && DfTypeUtil.isInstalled(getSession(), "d2_query_config")) {
				publicSearchesId = D2QueryConfig.getRootFolderId(getSession(), null, "node_saved_public_searches");
			}
			if (publicSearchesId != null && !publicSearchesId.isNull()) {
				StringBuffer dql = new StringBuffer(128);
				dql.append("select r_object_id, r_creation_date from ");
				dql.append("dm_sysobject");
				dql.append(" where (folder(id('");
				dql.append(publicSearchesId);
				// Objects are processed newest first. An object already gone when its turn comes
				// is skipped.
				dql.append("'), descend)) order by r_creation_date desc, r_object_id desc");
				try {
					queryDelete.setDQL(dql.toString());
					colDelete = queryDelete.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
					while (colDelete.next()) {
						try {
							IDfPersistentObject persistentObject = getSession().getObject(colDelete.getId(DfDocbaseConstants.R_OBJECT_ID));
							persistentObject.destroy();
						} catch (DfIdNotFoundException e) {
							// ignore
						}
					}
				} finally {
					if (colDelete != null) {
						colDelete.close();
					}
				}
			}

			DfSessionUtil.removeCache();
		} finally {
			try {
				if (colName != null) {
					colName.close();
				}
			} catch (DfException e) {
				LOG.error("{}", e);
			}
		}
	}

	/**
	 * Export the documentset switch.
	 * 
	 * @param out
	 *            ArchiveOutputStream of the zip.
	 * @param exportMap
	 *            Map of type/objectNames to export (null = all).
	 * @param applicationName
	 *            Application name filter.
	 * @throws DfException
	 *             DfException raised on Dfc Error.
	 * @throws IOException
	 *             I/O error.
	 */
	private void exportDocumentSetSwitch(final ArchiveOutputStream out, final Map<String, Set<String>> exportMap, final String applicationName) throws DfException, IOException {

		// Each switch's object_name is the name of a type. Switches for types not installed are
		// skipped, and exportMap keys are compared with that type name.
		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		if (DfTypeUtil.isInstalled(getSession(), "d2_documentset_switch")) {
			// With an application filter, the switch export is narrowed to modules and document
			// sets of that application. Module keys take the form "<module_type>_<object_name>".
			// Switches left with no child nodes are not written.
			if (!StringUtil.isNullOrEmpty(applicationName)) {
				Set<String> modulesSet = new HashSet<String>();
				Set<String> documentsSet = new HashSet<String>();
				// List modules
				try {
					StringBuffer moduleQuery = new StringBuffer();
					moduleQuery.append("select r_object_id, ").append("module_type").append(", object_name from d2_module_config");
					if (!StringUtil.isNullOrEmpty(applicationName)) {
						moduleQuery.append(" where any ").append(PARAM_APPLICATION_NAMES).append(" = '");
						moduleQuery.append(StringUtil.escapeQuote(applicationName));
						moduleQuery.append('\'');
					}
					moduleQuery.append(" UNION select r_object_id, r_object_type as ").append("module_type").append(", object_name from d2_moduledoc_config");
					if (!StringUtil.isNullOrEmpty(applicationName)) {
						moduleQuery.append(" where any ").append(PARAM_APPLICATION_NAMES).append(" = '");
						moduleQuery.append(StringUtil.escapeQuote(applicationName));
						moduleQuery.append('\'');
					}
					query.setDQL(moduleQuery.toString());
					col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
					while (col.next()) {
						String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
						String moduleType = col.getString("module_type");
						if (exportMap == null || (exportMap.containsKey(moduleType) && exportMap.get(moduleType).contains(objectName))) {
							modulesSet.add(moduleType + '_' + objectName);
						}
					}
				} finally {
					if (col != null) {
						col.close();
					}
				}

				// List documentsets
				try {
					StringBuffer docSetQuery = new StringBuffer();
					docSetQuery.append("select object_name from d2_documentset");
					if (!StringUtil.isNullOrEmpty(applicationName)) {
						docSetQuery.append(" where any ").append(PARAM_APPLICATION_NAMES).append(" = '");
						docSetQuery.append(StringUtil.escapeQuote(applicationName));
						docSetQuery.append('\'');
					}
					query.setDQL(docSetQuery.toString());
					col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
					while (col.next()) {
						String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
						if (exportMap == null || (exportMap.containsKey("d2_documentset") && exportMap.get("d2_documentset").contains(objectName))) {
							documentsSet.add(objectName);
						}
					}
				} finally {
					if (col != null) {
						col.close();
					}
				}

				try {
					String dql = "select r_object_id, object_name from d2_documentset_switch order by object_name";
					query.setDQL(dql);
					col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
					while (col.next()) {
						IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
						String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
						if (DfTypeUtil.isInstalled(getSession(), objectName)) {
							if (exportMap == null || exportMap.containsKey(objectName)) {
								ID2DocumentSetSwitch moduleObject = (ID2DocumentSetSwitch) getSession().getObject(objectId);
								XmlNode xmlRoot = moduleObject.getXmlExport(modulesSet, documentsSet);
								if (xmlRoot.getChildNodeCount() != 0) {
									XmlDocument xmlDocument = new XmlDocumentImpl(xmlRoot);
									String name = "d2_documentset_switch" + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, "xml");
									out.putArchiveEntry(new ZipArchiveEntry(name));
									InputStream inputStream = xmlDocument.getInputStream();
									try {
										IOUtils.copy(inputStream, out);
									} finally {
										inputStream.close();
									}
									out.closeArchiveEntry();
								}
							}
						} else {
							LOG.debug("{} object type is not installed, it will not be exported", objectName);
						}
					}
				} finally {
					if (col != null) {
						col.close();
					}
				}
			} else {
				try {
					String dql = "select r_object_id, object_name from d2_documentset_switch order by object_name";
					query.setDQL(dql);
					col = query.execute(getSession(), DfQuery.DF_READ_QUERY);
					while (col.next()) {
						IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
						String objectName = col.getString(DfDocbaseConstants.OBJECT_NAME);
						if (DfTypeUtil.isInstalled(getSession(), objectName)) {
							if (exportMap == null || exportMap.containsKey(objectName)) {
								ID2DocumentSetSwitch moduleObject = (ID2DocumentSetSwitch) getSession().getObject(objectId);
								XmlDocument xmlDocument = new XmlDocumentImpl(moduleObject.getXmlExport());
								String name = "d2_documentset_switch" + PATH_SEPARATOR + DfObjectUtilCore.getCompatibleFilenameForWindows(objectName, "xml");
								out.putArchiveEntry(new ZipArchiveEntry(name));
								InputStream xmlDocInputStream = xmlDocument.getInputStream();
								try {
									IOUtils.copy(xmlDocInputStream, out);
								} finally {
									xmlDocInputStream.close();
								}
								out.closeArchiveEntry();
							}
						} else {
							LOG.debug("{} object type is not installed, it will not be exported", objectName);
						}
					}
				} finally {
					if (col != null) {
						col.close();
					}
				}
			}
		}
	}

	/**
	 * Check if a given object should be imported.
	 * 
	 * @param importMap
	 *            Import map of objects.
	 * @param objectType
	 *            Type of the object to check.
	 * @param objectName
	 *            Name of the object to check.
	 * @return true if the element is imported.
	 */
	public static boolean isElementImported(final Map<String, Set<String>> importMap, final String objectType, final String objectName) {
		return isElementImported(importMap, objectType, objectName, null, null);
	}

	/**
	 * Check if a given object should be imported.
	 * 
	 * @param importMap
	 *            Import map of objects.
	 * @param objectType
	 *            Type of the object to check.
	 * @param objectName
	 *            Name of the object to check.
	 * @param masterObjectName
	 *            Name of the master object.
	 * @param masterTypeName
	 *            Name of the master type.
	 * @return true if the element is imported.
	 */
	public static boolean isElementImported(final Map<String, Set<String>> importMap, final String objectType, final String objectName, final String masterObjectName, final String masterTypeName) {
		// importMap must not be null. A type key selects the named objects, and children are
		// judged by their container's type and name. d2_mail_config counts as selected as soon as
		// its type is a key.
		if (importMap.containsKey(objectType) || (masterTypeName != null && importMap.containsKey(masterTypeName))) {
			if (objectType.equals("d2_mail_config")) {
				return true;
			}

			String objectNamePath = objectName;
			String objectTypePath = objectType;
			if (masterObjectName != null && masterTypeName != null) {
				objectNamePath = masterObjectName;
				objectTypePath = masterTypeName;
			} else if (objectType.equals(_DOCAPPS_) || objectType.equals(DOCAPP)) {
				// DocApp entries "MyApp\file" are judged by the DocApp name "MyApp".
				int slashPosition = objectName.indexOf(PATH_SEPARATOR);
				if (slashPosition != -1) {
					objectNamePath = objectName.substring(0, slashPosition);
				}
			}

			String decryptedObjectName = getDecryptedFileName(objectNamePath);
			Set<String> setNames = importMap.get(objectTypePath);

			// A null name passes when the set has at most one entry. Otherwise the name must match
			// as written or after hex decoding, so "416263" in the zip matches "Abc" in the map.
			return ((objectNamePath == null && (setNames.isEmpty() || setNames.size() == 1)) || setNames.contains(objectNamePath) ? true : setNames.contains(decryptedObjectName));
		} else {
			return false;
		}
	}

	/**
	 * Generic error writer.
	 * 
	 * @param report
	 *            The current report.
	 * @param message
	 *            The message to write.
	 * @throws MissingResourceException
	 *             Message not present in bundle.
	 * @throws DfException
	 *             Dfc Errors.
	 */
	private void writeErrorInReport(final PdfReport report, final String message) throws MissingResourceException, DfException {
		// The error title is written once per instance. The same flag also tells callers that
		// something was reported.
		LOG.error("{}", message);
		if (!m_errorTitleCreated) {
			report.logTitle(getBundle().getString("errorTitle"));
			m_errorTitleCreated = true;
		}
		report.logError(message);
	}

	/**
	 * Generic warning writer.
	 * 
	 * @param report
	 *            The current report.
	 * @param message
	 *            The message to write.
	 * @throws MissingResourceException
	 *             Message not present in bundle.
	 * @throws DfException
	 *             Dfc Errors.
	 */
	private void writeWarningInReport(final PdfReport report, final String message) throws MissingResourceException, DfException {
		// Warnings share the error title and its flag.
		LOG.warn("{}", message);
		if (!m_errorTitleCreated) {
			report.logTitle(getBundle().getString("errorTitle"));
			m_errorTitleCreated = true;
		}
		report.logWarning(message);
	}

	/**
	 * Set the default ACL of the d2 config.
	 * 
	 * @param sysObject
	 *            The object to change ACL.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	public static void setDefaultACL(final IDfSysObject sysObject) throws DfException {
		// The ACL changes only when its domain or name differs. A superuser or the owner saves
		// directly. Anyone else goes through an admin session, after which the caller's object is
		// fetched again so it sees the new ACL. saveLock keeps any checkout lock.
		IDfSession session = sysObject.getSession();
		D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(session);
		IDfACL acl = d2OptionsHelper.getConfigSecurityACL(session, false);
		// Creating the options on first use re-ACLs the stored configs, this one included
		sysObject.fetch(null);
		// Set acl only if it's necessary
		if (!sysObject.getACLDomain().equals(acl.getDomain()) || !sysObject.getACLName().equals(acl.getObjectName())) {
			if (session.getUser(null).isSuperUser() || session.getLoginUserName().equals(sysObject.getOwnerName())) {
				sysObject.setACLDomain(acl.getDomain());
				sysObject.setACLName(acl.getObjectName());
				sysObject.saveLock();
			} else {
				IDfSession adminSession = D2Session.getAdminSession(session, false);
				try {
					IDfSysObject adminSysObject = (IDfSysObject) adminSession.getObject(sysObject.getObjectId());
					adminSysObject.setACLDomain(acl.getDomain());
					adminSysObject.setACLName(acl.getObjectName());
					adminSysObject.saveLock();
					sysObject.fetch(null);
				} finally {
					// The admin session is released whatever the outcome.
					IDfSessionManager adminSessionManager = adminSession.getSessionManager();
					adminSessionManager.release(adminSession);
				}
			}
		}
	}

	/**
	 * Set the public ACL of the d2 config.
	 * 
	 * @param sysObject
	 *            The object to change ACL.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	public static void setPublicACL(final IDfSysObject sysObject) throws DfException {
		// Follows the same rules as setDefaultACL, using the d2_acl_public ACL.
		IDfSession session = sysObject.getSession();
		IDfACL acl = DfSessionUtil.getACL(session, "d2_acl_public");
		// Set acl only if it's necessary
		if (!sysObject.getACLDomain().equals(acl.getDomain()) || !sysObject.getACLName().equals(acl.getObjectName())) {
			if (session.getUser(null).isSuperUser() || session.getLoginUserName().equals(sysObject.getOwnerName())) {
				sysObject.setACLDomain(acl.getDomain());
				sysObject.setACLName(acl.getObjectName());
				sysObject.saveLock();
			} else {
				IDfSession adminSession = D2Session.getAdminSession(session, false);
				try {
					IDfSysObject adminSysObject = (IDfSysObject) adminSession.getObject(sysObject.getObjectId());
					adminSysObject.setACLDomain(acl.getDomain());
					adminSysObject.setACLName(acl.getObjectName());
					adminSysObject.saveLock();
					sysObject.fetch(null);
				} finally {
					IDfSessionManager adminSessionManager = adminSession.getSessionManager();
					adminSessionManager.release(adminSession);
				}
			}
		}
	}

	/**
	 * Get the XML export of every ACL config.
	 * 
	 * @return Map of the ACL config names to their XML export.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	private Map<String, String> getAclConfigKeys() throws DfException {
		// Maps each ACL config name to its full XML export, used as a fingerprint. Two snapshots
		// that differ for a name mean the import changed that config. The map is empty when
		// d2_acl_config is not installed.
		Map<String, String> result = new HashMap<String, String>();
		String dql = "select r_object_id, i_vstamp, object_name from " + "d2_acl_config";
		if (DfTypeUtil.isInstalled(getSession(), "d2_acl_config")) {
			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql);
				col = query.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
				while (col.next()) {
					IDfId objectId = col.getId(DfDocbaseConstants.R_OBJECT_ID);
					ID2AclConfig aclConfig = (ID2AclConfig) getSession().getObject(objectId);
					String name = col.getString(DfDocbaseConstants.OBJECT_NAME);
					String key = aclConfig.getXmlExport().toString();
					result.put(name, key);
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Call the D2UpdateChildACLMethod for the ACL configs modified by the import.
	 * 
	 * @param oldConfigKeys
	 *            XML exports of the ACL configs before the import.
	 * @throws DfException
	 *             Generic Dfc error.
	 */
	private void callUpdateChildACLMethod(Map<String, String> oldConfigKeys) throws DfException{
		List<String> validConfigNames = new ArrayList<String>();
		Map<String, String> newConfigKeys = getAclConfigKeys();
		// Only configs present both before and after the import are compared. Configs the import
		// created or deleted are not passed to the method.
		for (Iterator<?> iterator = newConfigKeys.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry e = (Map.Entry) iterator.next();
			String configName = (String) e.getKey();
			if (oldConfigKeys.containsKey(configName)){
				String newKey = (String) e.getValue();
				String oldKey = oldConfigKeys.get(configName);
				if (!newKey.equals(oldKey)) {
					validConfigNames.add(configName);
				}
			}
		}
		if (validConfigNames.size() > 0) {
			StringBuffer bufferConfigNames = new StringBuffer();
			for (String configName : validConfigNames) {
				if (bufferConfigNames.length() != 0) {
					bufferConfigNames.append('\u00ac');
				}
				bufferConfigNames.append(configName);
				// Names are joined with '¬' and sent in batches once the text passes 1000
				// characters. The name that crosses the limit stays in its batch, so a batch can
				// exceed 1000: 990 characters plus the separator and a 30-character name gives
				// 1021.
				if (bufferConfigNames.length() > 1000) {
					LOG.debug("call D2UpdateChildACLMethod for [{}]", bufferConfigNames);
					D2AclConfig.callUpdateChildACLMethod(getSession(), bufferConfigNames.toString());
					bufferConfigNames.setLength(0);
				}
			}
			if (bufferConfigNames.length() > 0){
				LOG.debug("call D2UpdateChildACLMethod for [{}]", bufferConfigNames);
				D2AclConfig.callUpdateChildACLMethod(getSession(), bufferConfigNames.toString());
			}
		}
	}

	/**
	 * Setter on the importInProgress flag.
	 * 
	 * @param importInProgress
	 *            The new value.
	 * @param session
	 *            Current DfSesion.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	public static void setImportInProgress(final IDfSession session, final boolean importInProgress) throws DfException {
		// Keyed by repository name in one static set, so an import running in any instance is seen
		// by all instances for that repository.
		String key = session.getDocbaseName();
		if (importInProgress) {
			s_importInProgress.add(key);
		} else {
			s_importInProgress.remove(key);
		}
	}

	/**
	 * Getter on ImportInProgress.
	 * 
	 * @param session
	 *            Current D2Session.
	 * @return Import status.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	public static boolean isImportInProgress(final IDfSession session) throws DfException {
		String key = session.getDocbaseName();
		return s_importInProgress.contains(key);
	}
	
	private boolean importOldZip(final File zipFile, final boolean reset, final Map<String, Set<String>> importMap, final boolean overwriteElement, final boolean includeSwitches, final String insertDocumentSetBefore, final PdfReport report) throws Exception {
		boolean errorReported = false;
		// Second pass for the old format. D2-Config.xml carries the objects and their attributes.
		// The other entries carry content for objects named by their path.
		boolean isFileNameEncrypted = false; // attribute from config xml
		// second pass: import the D2 configuration of the old format
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry = in.getNextEntry();

			LOG.info("Second Pass: Analyzing configuration Zip for D2 Configuration");

			while (entry != null) {
				// Entry names are re-encoded through the platform default charset and then read as
				// ISO-8859-1, so the resulting name depends on that default.
				byte[] arrByte = entry.getName().getBytes("UTF-8");
				String fileNameUTF = new String(arrByte, "UTF-8");
				String fileNameUTF8 = new String(fileNameUTF.getBytes(), "UTF-8");
				String fileName = new String(fileNameUTF8.getBytes(), "ISO-8859-1");
				fileName = ZipUtil.getNormalizedEntryName(fileName);

				// config
				if (fileName.equalsIgnoreCase(OLD_XML_FILE_NAME)) {
					LOG.info("Second Pass: D2 element installation {}", OLD_XML_FILE_NAME);
					File xmlFile = null;
					OutputStream out = null;
					try {
						xmlFile = FileUtil.createTempFile("xml");
						try {
							out = new BufferedOutputStream(new FileOutputStream(xmlFile));
							IOUtils.copy(in, out);
						} finally {
							if (out != null) {
								out.close();
							}
						}
						XmlNode xmlConfig = XmlUtil.loadFromFile(xmlFile).getRootXmlNode();
						// formated_filename tells whether names in entry paths are hex-encoded. It
						// applies only to entries read after D2-Config.xml in the zip.
						isFileNameEncrypted = xmlConfig.getBooleanAttribute(FORMATED_FILENAME, false);
						errorReported = importOldXml(xmlConfig, reset, importMap, overwriteElement, includeSwitches, insertDocumentSetBefore, report);
					} finally {
						FileUtil.deleteQuietly(xmlFile);
					}
				} else if (fileName.startsWith("d2_mail_config") && (importMap == null || isElementImported(importMap, "d2_mail_config", null))) {
					// mail configuration
					LOG.info("Second Pass: {}", fileName);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						if (DfTypeUtil.isInstalled(getSession(), "d2_mail_config")) {
							ID2MailConfig mailConfig = D2MailConfig.getInstance(getSession());
							// Content is replaced on a full import, with overwrite, or when this
							// import created the object.
							if (overwriteElement || m_setCreatedObjectId.contains(((IDfSysObject) mailConfig).getObjectId()) || importMap == null) {
								IOUtils.copy(in, out);
								((IDfSysObject) mailConfig).setContentType("xml");
								((IDfSysObject) mailConfig).setContent(out);
								mailConfig.save();
							}
						} else {
							errorReported = true;
							String message = getBundle().getString("typeNotInstalledMessage");
							message = D2DollarReplace.getString(message, "d2_mail_config");
							writeErrorInReport(report, message);
						}
					} finally {
						out.close();
					}
				} else {
					// For example, "d2_menus_config\default\Open.xml" gives type "d2_menus_config"
					// and name "default\Open". Menu-like types then split that into parent
					// "default" and entry "Open".
					int pointPos = fileName.lastIndexOf('.');
					if (pointPos != -1) {
						fileName = fileName.substring(0, pointPos);
					}
					int slashPos = fileName.indexOf(PATH_SEPARATOR);
					String typeName = fileName.substring(0, slashPos);
					fileName = fileName.substring(slashPos + 1);

					if (DfTypeUtil.isInstalled(getSession(), typeName) && (importMap == null || isElementImported(importMap, typeName, fileName))) {
						LOG.info("Second Pass: Extracting Content import of {} ({}).", fileName, typeName);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						try {
							IDfSysObject sysObject = null;
							if (fileName.equals("d2_mail_config")) {
								sysObject = (IDfSysObject) D2MailConfig.getInstance(getSession());
							} else {
								if (typeName.equals("d2_menus_config") || typeName.equals("d2_portalmenus_config") || typeName.equals("d2_toolbars_config")
										|| typeName.equals("d2_treeview_config") || typeName.equals("u4_menus_config")) {
									// Entries without a parent folder go under the "default"
									// container for menus and toolbars. Missing entries are
									// created and recorded as created, so their content is written
									// even without overwrite.
									String parentName = "";
									// get the parent name and object name if necessary
									if (fileName.indexOf(PATH_SEPARATOR) > 0 && StringUtil.split(fileName, PATH_SEPARATOR).size() >= 2) {
										List<String> fileNameArray = StringUtil.split(fileName, PATH_SEPARATOR);
										parentName = fileNameArray.get(0);
										if (isFileNameEncrypted) {
											parentName = getDecryptedFileName(parentName);
										}
										fileName = fileNameArray.get(1);
									}
									if (typeName.equals("d2_treeview_config")) {
										try {
											sysObject = (IDfSysObject) D2TreeViewItemConfig.getInstanceByName(getSession(), fileName, parentName);
										} catch (C6ObjectNotFoundByNameException e) {
											sysObject = (IDfSysObject) D2TreeViewItemConfig.newObject(getSession(), fileName, parentName);
											m_setCreatedObjectId.add(sysObject.getObjectId());
										}
									} else if (typeName.equals("d2_menus_config")) {
										if (parentName.length() == 0) {
											parentName = "default";
										}
										try {
											sysObject = (IDfSysObject) D2MenuConfig.getInstanceByName(getSession(), fileName, parentName);
										} catch (C6ObjectNotFoundByNameException e) {
											sysObject = (IDfSysObject) D2MenuConfig.newObject(getSession(), fileName, parentName);
											m_setCreatedObjectId.add(sysObject.getObjectId());
										}
									} else if (typeName.equals("d2_portalmenus_config")) {
										if (parentName.length() == 0) {
											parentName = "default";
										}
										try {
											sysObject = (IDfSysObject) D2PortalMenuConfig.getInstanceByName(getSession(), fileName, parentName);
										} catch (C6ObjectNotFoundByNameException e) {
											sysObject = (IDfSysObject) D2PortalMenuConfig.newObject(getSession(), fileName, parentName);
											m_setCreatedObjectId.add(sysObject.getObjectId());
										}
									} else if (typeName.equals("u4_menus_config")) {
										if (parentName.length() == 0) {
											parentName = "default";
										}
										try {
											sysObject = (IDfSysObject) U4MenuConfig.getInstanceByName(getSession(), fileName, parentName);
										} catch (C6ObjectNotFoundByNameException e) {
											sysObject = (IDfSysObject) U4MenuConfig.newObject(getSession(), fileName, parentName);
											m_setCreatedObjectId.add(sysObject.getObjectId());
										}
									} else {
										if (parentName.length() == 0) {
											parentName = "default";
										}
										try {
											sysObject = (IDfSysObject) D2ToolbarConfig.getInstanceByName(getSession(), fileName, parentName);
										} catch (C6ObjectNotFoundByNameException e) {
											sysObject = (IDfSysObject) D2ToolbarConfig.newObject(getSession(), fileName, parentName);
											m_setCreatedObjectId.add(sysObject.getObjectId());
										}
									}
								} else if (!typeName.equals("d2_menu_config") && !typeName.equals("u4_menu_config") && !typeName.equals("d2_toolbar_config")) {
									if (isFileNameEncrypted) {
										fileName = getDecryptedFileName(fileName);
									}
									sysObject = (IDfSysObject) DfSessionUtil.getObjectByName(getSession(), typeName, fileName);
								} else if (typeName.equals("d2_menu_config")) {
									// Entries stored directly under an entry type are attached to
									// the "default" container, which initDefault ensures exists.
									D2MenusConfig.initDefault(getSession(), true);
									sysObject = (IDfSysObject) D2MenuConfig.getInstanceByName(getSession(), fileName, "default");
								} else if (typeName.equals("u4_menu_config")) {
									U4MenusConfig.initDefault(getSession(), true);
									sysObject = (IDfSysObject) U4MenuConfig.getInstanceByName(getSession(), fileName, "default");
								} else {
									D2ToolbarsConfig.initDefault(getSession(), true);
									sysObject = (IDfSysObject) D2ToolbarConfig.getInstanceByName(getSession(), fileName, "default");
								}
							}
							if (overwriteElement || m_setCreatedObjectId.contains(sysObject.getObjectId()) || importMap == null) {
								IOUtils.copy(in, out);
								// The content type is set to xml only when the object has none, so
								// an existing format is kept.
								if (sysObject.getContentType().length() == 0) {
									sysObject.setContentType("xml");
								}
								LOG.info("Second Pass: Saving Content import of {} ({}).", fileName, typeName);
								sysObject.setContent(out);
								sysObject.save();
							}
						} catch (C6ObjectNotFoundByNameException e) {
							errorReported = true;
							if (isFileNameEncrypted) {
								fileName = getDecryptedFileName(fileName);
							}
							String message = getBundle().getString("contentTypeNotInstalledMessage");
							Map<String, Object> attributes = new HashMap<String, Object>();
							attributes.put("file_name", fileName);
							attributes.put(DfDocbaseConstants.R_OBJECT_TYPE, typeName);
							message = D2DollarReplace.getString(message, attributes);
							writeErrorInReport(report, message);
						} finally {
							out.close();
						}
					}
				}
				entry = in.getNextEntry();
			}
		} catch (ZipException ze) {
			LOG.error("{}", ze);
		} finally {
			in.close();
		}
		return errorReported;
	}
	
	/**
	 * Runs after either format. Child ACLs are updated only if D2UpdateChildACLMethod exists. Then
	 * the dictionary cache, template ACLs and options cache are refreshed.
	 */
	private void updateAndRefreshCaches(Map<String, String> oldConfigKeys) throws DfException {
		LOG.info("***************** End of configuration import *****************");
		if (D2Method.exist(getSession(), D2UpdateChildACLMethod.class)) {
			callUpdateChildACLMethod(oldConfigKeys);
		}
		// reset dictionary cache
		D2DictionaryCache.deleteCache(null, null);
		D2TemplateConfig.updateAllAcls(getSession());
		D2OptionsCache.refreshCache();
	}

	/**
	 * Import the old d2 config Xml.
	 * 
	 * @param xmlConfig
	 *            XML containing the config.
	 * @param reset
	 *            Import in reset mode.
	 * @param importMap
	 *            Selective import of configuration.
	 * @param overwriteElement
	 *            Overwrite Flag (only for selective Import)
	 * @param includeSwitches
	 *            Import the documentset switches in selective import.
	 * @param insertDocumentSetBefore
	 *            Insert Configuration Documentsets before the named Documentset
	 * @param report
	 *            The PDF report.
	 * @throws SAXException
	 *             Generic xml error.
	 * @throws IOException
	 *             I/O error while reading the template.
	 * @throws DfException
	 * @return Error reported.
	 */
	public boolean importOldXml(final XmlNode xmlConfig, final boolean reset, final Map<String, Set<String>> importMap, final boolean overwriteElement, final boolean includeSwitches, final String insertDocumentSetBefore, final PdfReport report) throws IOException, SAXException, DfException {
		// With overwrite on a selective import, each selected menus, portal menus, u4 menus,
		// toolbars and tree view container is reset before import, and names not found are
		// ignored. importMap must not be null in that case.
		boolean errorReported = false;
		String dmOldType = null;
		StopWatch stopWatch = new StopWatch(true);
		int nbChilds = xmlConfig.getChildNodeCount();
		XmlNode xmlChild;
		String dmType;
		ID2StandardMethods module = null;
		
		if (overwriteElement && !reset) {
			if (importMap.containsKey("d2_menus_config")) {
				Iterator<String> iterator = importMap.get("d2_menus_config").iterator();
				while (iterator.hasNext()) {
					String menusName = iterator.next();
					try {
						ID2MenusConfig menus = D2MenusConfig.getInstanceByName(getSession(), menusName);
						menus.reset();
					} catch (C6ObjectNotFoundByNameException e) {
					
					}
				}
			}
			if (importMap.containsKey("d2_portalmenus_config")) {
				Iterator<String> iterator = importMap.get("d2_portalmenus_config").iterator();
				while (iterator.hasNext()) {
					String menusName = iterator.next();
					try {
						ID2PortalMenusConfig menus = D2PortalMenusConfig.getInstanceByName(getSession(), menusName);
						menus.reset();
					} catch (C6ObjectNotFoundByNameException e) {
					
					}
				}
			}
			if (importMap.containsKey("u4_menus_config")) {
				Iterator<String> iterator = importMap.get("u4_menus_config").iterator();
				while (iterator.hasNext()) {
					String menusName = iterator.next();
					try {
						IU4MenusConfig menus = U4MenusConfig.getInstanceByName(getSession(), menusName);
						menus.reset();
					} catch (C6ObjectNotFoundByNameException e) {
					
					}
				}
			}
			if (importMap.containsKey("d2_toolbars_config")) {
				Iterator<String> iterator = importMap.get("d2_toolbars_config").iterator();
				while (iterator.hasNext()) {
					String toolsName = iterator.next();
					try {
						ID2ToolbarsConfig tools = D2ToolbarsConfig.getInstanceByName(getSession(), toolsName);
						tools.reset();
					} catch (C6ObjectNotFoundByNameException e) {
					
					}
				}
			}
			if (importMap.containsKey("d2_treeview_config")) {
				Iterator<String> iterator = importMap.get("d2_treeview_config").iterator();
				while (iterator.hasNext()) {
					String toolsName = iterator.next();
					try {
						ID2TreeViewConfig treeViewConfig = D2TreeViewConfig.getInstanceByName(getSession(), toolsName);
						treeViewConfig.reset();
					} catch (C6ObjectNotFoundByNameException e) {
					
					}
				}
			}

		}
		

		stopWatch = new StopWatch(true);
		for (int i = 0; i < nbChilds; i++) {
			xmlChild = xmlConfig.getChildNode(i);
			dmType = xmlChild.getName();
			if (dmType.equals("docapp")) {
				continue;
			}
			try {
				// Logs how long the previous type took whenever the element type changes. This
				// assumes elements of one type are consecutive.
				if (!dmType.equals(dmOldType) && dmOldType != null && (importMap == null || importMap.containsKey(dmOldType))) {
					LOG.info("Import of {} objects lasted {}", dmOldType, stopWatch);
					stopWatch = new StopWatch(true);
					if (importMap == null || importMap.containsKey(dmType)) {
						LOG.info("Importing {} objects", dmType);
					}
				}
				dmOldType = dmType;
				if (dmType.equals("d2_documentset_switch")) {
					ID2DocumentSetSwitch documentSetSwitch = D2DocumentSetSwitch.getInstanceByName(getSession(), xmlChild.getStringAttributeTrim(DfDocbaseConstants.OBJECT_NAME), true);
					try {
						if (importMap == null) {
							documentSetSwitch.importXml(xmlChild);
						} else if (includeSwitches) {
							documentSetSwitch.importSelectiveXml(xmlChild, importMap);
						}
						documentSetSwitch.save();
					} catch (D2ImportXmlException e) {
						errorReported = true;
						writeErrorInReport(report, DfExceptionUtil.getMessage(e));
					}
				} else if (dmType.equals("d2_portalmenu_config") || dmType.equals("u4_menu_config")) {
					// Portal and Unity menu entries are not imported from the old format
					continue;
				} else if (DfTypeUtil.isInstalled(getSession(), dmType)) {
					IDfPersistentObject persistentObject = null;
					// Selective import changes an existing object only with overwrite and creates
					// a missing one. Unselected elements are left alone. An empty name is looked
					// up as null.
					if (importMap != null) {
						String objectName = xmlChild.getStringAttribute(DfDocbaseConstants.OBJECT_NAME);
						if (isElementImported(importMap, dmType, objectName)) {
							if (objectName != null && objectName.length() == 0) {
								objectName = null;
							}
							IDfId objectId = DfSessionUtil.getObjectIdByName(getSession(), dmType, objectName);
							if (!objectId.isNull()) {
								if (overwriteElement) {
									persistentObject = getSession().getObject(objectId);
								}
							} else {
								persistentObject = getSession().newObject(dmType);
								m_setCreatedObjectId.add(persistentObject.getObjectId());
							}
						}
					} else {
						// Full import creates a new object for every element except d2_options,
						// which is a single instance. Standard modules are saved once before
						// importXml.
						if (dmType.equals("d2_options")) {
							persistentObject = (IDfPersistentObject) D2Options.getInstance(getSession());
						} else {
							persistentObject = getSession().newObject(dmType);
						}
						if (persistentObject instanceof ID2StandardMethods) {
							persistentObject.save();
						}
					}
					if (persistentObject != null && persistentObject instanceof ID2StandardMethods) {
						module = (ID2StandardMethods) persistentObject;
						try {
							if (module instanceof ID2DocumentSet && insertDocumentSetBefore != null) {
								xmlChild.setAttribute("insert_before", insertDocumentSetBefore);
							}
							module.importXml(xmlChild);
							module.save();
						} catch (D2ImportXmlException e) {
							errorReported = true;
							writeErrorInReport(report, DfExceptionUtil.getMessage(e));
						} catch (D2DependenciesException e) {
							errorReported = true;
							writeErrorInReport(report, DfExceptionUtil.getMessage(e));
						}
					}
				} else if (importMap == null || importMap.containsKey(dmType)) {
					errorReported = true;
					String message = getBundle().getString("typeNotInstalledMessage");
					message = D2DollarReplace.getString(message, dmType);
					writeErrorInReport(report, message);
				}
			} catch (DfException e) {
				// Any DFC error aborts the rest of the import with a D2ImportConfigException
				// carrying the name, type and message.
				LOG.error("{}", e);
				Map<String, Object> attributes = new HashMap<String, Object>();
				attributes.put(DfDocbaseConstants.OBJECT_NAME, xmlChild.getStringAttribute(DfDocbaseConstants.OBJECT_NAME));
				attributes.put(DfDocbaseConstants.R_OBJECT_TYPE, dmType);
				// Have to replace '[DM_' by <br/>[DM_
				attributes.put("error", e.getLocalizedMessage().replaceAll("\\[DM_", "<br/>[DM_"));
				throw new D2ImportConfigException(getSession(), attributes);
			}
		}
		return errorReported;
	}

	/**
	 * Get the decrypted flename (UTF-8).
	 * 
	 * @param fileName
	 *            File name to decrypt.
	 * @return Decrypted filename.
	 */
	private static String getDecryptedFileName(final String fileName) {
		// Names are hex of their UTF-8 bytes, so "416263" gives "Abc". Text that is not valid hex,
		// such as an odd length or other characters, is returned unchanged. A plain name made only
		// of an even number of hex digits is decoded as well.
		if (fileName == null) {
			return null;
		}
		String decryptedFileName = null;
		try {
			decryptedFileName = new String(Hex.decodeHex(fileName.toCharArray()), "UTF-8");
		} catch (DecoderException e) {
			// Not decrypted
			decryptedFileName = fileName;
		} catch (UnsupportedEncodingException e) {
			LOG.error("Cannot decrypt fileName : {}. UnsupportedEncodingException.", fileName);
		}
		return decryptedFileName;
	}

	/**
	 * Tests if the XML is the export is in the new format.
	 * 
	 * @param xmlImport
	 *            XML to test.
	 * @return true if the XML is the new format.
	 */
	public static boolean isNewXmlFormat(final XmlNode xmlImport) {
		return xmlImport.getBooleanAttribute("new_format", false);
	}

	/**
	 * Get a string attribute from the import format.
	 * 
	 * @param xmlImport
	 *            XMLNode of the import.
	 * @param attrName
	 *            Attribute name to get the value from.
	 * @return String that representing the attribute.
	 */
	public static String getStringValue(final XmlNode xmlImport, final String attrName) {
		// A missing node gives an empty string.
		String result = "";
		XmlNode xmlNode = xmlImport.getFirstXmlNode(attrName);
		if (xmlNode != null) {
			result = xmlNode.getStringAttribute("value");
		}
		return result;
	}

	/**
	 * Get a String trimed attribute from the import format.
	 * 
	 * @param xmlImport
	 *            XMLNode of the import.
	 * @param attrName
	 *            Attribute name to get the value from.
	 * @return String that representing the attribute.
	 */
	public static String getStringValueTrim(final XmlNode xmlImport, final String attrName) {
		String result = "";
		XmlNode xmlNode = xmlImport.getFirstXmlNode(attrName);
		if (xmlNode != null) {
			result = xmlNode.getStringAttributeTrim("value");
		}
		return result;
	}

	/**
	 * Get a repeating string attribute from the import format.
	 * 
	 * @param xmlImport
	 *            XMLNode of the import.
	 * @param attrName
	 *            Attribute name to get the value from.
	 * @return List<String> that representing the attribute.
	 */
	public static List<String> getRepeatingStringValue(final XmlNode xmlImport, final String attrName) {
		// A missing node gives an empty list.
		List<String> result = new ArrayList<String>();
		XmlNode xmlNode = xmlImport.getFirstXmlNode(attrName);
		if (xmlNode != null) {
			for (XmlNode xmlChild : xmlNode.getChildNodes()) {
				String value = xmlChild.getStringAttribute("value");
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Get a repeating String trimed attribute from the import format.
	 * 
	 * @param xmlImport
	 *            XMLNode of the import.
	 * @param attrName
	 *            Attribute name to get the value from.
	 * @return List<String> that representing the attribute.
	 */
	public static List<String> getRepeatingStringValueTrim(final XmlNode xmlImport, final String attrName) {
		List<String> result = new ArrayList<String>();
		XmlNode xmlNode = xmlImport.getFirstXmlNode(attrName);
		if (xmlNode != null) {
			for (XmlNode xmlChild : xmlNode.getChildNodes()) {
				String value = xmlChild.getStringAttributeTrim("value");
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Import a sysobject in DfSession.
	 * 
	 * @param zipFile
	 *            File of the zip containing the XML and content.
	 * @param xmlImport
	 *            XML node.
	 * @param importMap
	 *            Map of objects to import or null if no import map to use.
	 * @param overwriteElement
	 *            Overwrite flag use by selective import.
	 * @param masterObjectName
	 *            Master object name, could be null.
	 * @param masterTypeName
	 *            Master object type name, could be null.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 * @throws ArchiveException
	 * @throws IOException
	 */
	private void importObject(final File zipFile, final XmlNode xmlImport, final Map<String, Set<String>> importMap, final boolean overwriteElement, final String masterObjectName, final String masterTypeName)
			throws DfException, ArchiveException, IOException {

		// Selective import, with a non-null importMap, touches only selected elements. It changes
		// an existing object only with overwrite and creates a missing one. Full import reuses an
		// object with the same name, or creates one.
		D2ConfigMD5Value configMd5 = null;
		String objectName = null;
		if (isNewXmlFormat(xmlImport)) {
			XmlNode xmlObjectName = xmlImport.getFirstXmlNode("object_name");
			if (xmlObjectName != null) {
				objectName = xmlObjectName.getStringAttribute("value");
			}
		} else {
			objectName = xmlImport.getStringAttribute(DfDocbaseConstants.OBJECT_NAME, null);
		}
		String typeName = xmlImport.getName();
		IDfSysObject persistentObject = null;
		ID2ConfigValidate newConfig = null;
		ID2ConfigValidate oldConfig = null;

		D2RecentlyUsedProfile recentlyusedProfile = new D2RecentlyUsedProfile();

		if (importMap != null) {
			if (isElementImported(importMap, typeName, objectName, masterObjectName, masterTypeName)) {
				IDfId objectId = DfId.DF_NULLID;
				List<IDfId> relatedModulesId = new ArrayList<IDfId>();
				// Children are found by container name and entry name, and the first match is
				// used.
				if (masterTypeName != null) {
					if (masterTypeName.endsWith("d2_menus_config")) {
						relatedModulesId = this.getModulesIdsByQualificationForParentObjectRelation("d2_menu_config", typeName, "parent_name", masterObjectName, null, false, true, objectName);
					} else if (masterTypeName.endsWith("d2_portalmenus_config")) {
						relatedModulesId = this.getModulesIdsByQualificationForParentObjectRelation("d2_portalmenu_config", "d2_portalmenus_config",
								"parent_name", masterObjectName, null, false, true, objectName);
					} else if (masterTypeName.endsWith("d2_toolbars_config")) {
						relatedModulesId = this.getModulesIdsByQualificationForParentObjectRelation("d2_toolbar_config", "d2_toolbars_config",
								"parent_name", masterObjectName, null, false, true, objectName);
					} else if (masterTypeName.endsWith("d2_treeview_config")) {
						relatedModulesId = this.getModulesIdsByQualificationForParentObjectRelation("d2_treeview_item_config", "d2_treeview_config",
								"parent_name", masterObjectName, null, false, true, objectName);
					} else if (masterTypeName.endsWith("u4_menus_config")) {
						relatedModulesId = this.getModulesIdsByQualificationForParentObjectRelation("u4_menu_config", "u4_menus_config", "parent_name",
								masterObjectName, null, false, true, objectName);
					}
					if (relatedModulesId != null && relatedModulesId.size() > 0) {
						objectId = relatedModulesId.get(0);
					}
				} else {
					// Single-entry modules are looked up by type alone, whatever their name.
					if (ImportXmlConfig.singleEntryModules.contains(typeName)) {
						objectId = getSession().getIdByQualification(typeName);
					} else {
						objectId = DfSessionUtil.getObjectIdByName(getSession(), typeName, objectName);
					}
				}
				if (!objectId.isNull()) {
					if (overwriteElement) {
						persistentObject = (IDfSysObject) getSession().getObject(objectId);
						// Do MD5 comparison if needed
						if (m_checkParentsConfig) {
							// Top-level configs get their own MD5 entry. A child adds its MD5 to
							// the entry of its container, so a container counts as changed when
							// any of its children did.
							D2ConfigMD5Key key = new D2ConfigMD5Key(typeName, objectName);
							if (masterTypeName != null && masterObjectName != null) {
								key = new D2ConfigMD5Key(masterTypeName, masterObjectName);
								configMd5 = m_allConfigsMd5.get(key);
								if (configMd5 != null) {
									String md5 = D2Config.getMD5(persistentObject, null);
									configMd5.setBeforeMD5(configMd5.getBeforeMD5() + md5);
								}
							} else {
								configMd5 = new D2ConfigMD5Value();
								String md5 = D2Config.getMD5(persistentObject, null);
								configMd5.setBeforeMD5(md5);
							}
							m_allConfigsMd5.put(key, configMd5);
						}
					}
				} else {
					// d2_mail_config is obtained through D2MailConfig.getInstance instead of
					// newObject.
					if (typeName.equals("d2_mail_config")) {
						persistentObject = (IDfSysObject) D2MailConfig.getInstance(getSession());
					} else {
						persistentObject = (IDfSysObject) getSession().newObject(typeName);
					}
				}
			}
		} else {
			// Reuse an existing menu entry only when its parent matches the master object, otherwise create a new one
			IDfId objectId = DfSessionUtil.getObjectIdByName(getSession(), typeName, objectName);
			if (masterObjectName != null) {
				List<IDfId> ids = getModulesIdsByQualificationForParentObjectRelation(typeName, masterTypeName, "parent_name", masterObjectName, null, false, true, objectName);
				objectId = ids.isEmpty() ? DfId.DF_NULLID : ids.get(0);
			}
			if (!objectId.isNull()) {
				persistentObject = (IDfSysObject) getSession().getObject(objectId);
			} else {
				persistentObject = (IDfSysObject) getSession().newObject(typeName);
			}
		}
		if (persistentObject != null && persistentObject instanceof ID2StandardMethods) {
			ID2StandardMethods module = (ID2StandardMethods) persistentObject;
			// A clone of a create, extended create or preset config is taken before import, so it
			// can be compared with the result.
			if (module instanceof ID2CreateConfig || module instanceof ID2ExtendedCreateConfig || module instanceof ID2PresetConfig) {
				oldConfig = ((ID2ProfileClone) module).getClone();
				recentlyusedProfile.setOldConfig(oldConfig);
			}
			module.importXml(xmlImport);
			File contentfile = null;
			if (module instanceof IDfSysObject) {
				IDfSysObject sysObject = (IDfSysObject) module;
				IDfFormat format = sysObject.getFormat();
				if (format != null) {
					String tmpObjectName = sysObject.getObjectName();
					if (StringUtil.isNullOrEmpty(tmpObjectName)) {
						tmpObjectName = typeName;
					}
					String name;
					// The content path mirrors exportObject: "<type>\contents\<name>.<ext>" or
					// "<container type>\<container name>\contents\<name>.<ext>". When getContent
					// returns null, the object's content is left as it is.
					if (masterObjectName == null) {
						name = new StringBuilder().append(typeName).append(PATH_SEPARATOR).append("contents").append(PATH_SEPARATOR)
								.append(DfObjectUtilCore.getCompatibleFilenameForWindows(tmpObjectName, format.getDOSExtension())).toString();
					} else {
						name = new StringBuilder().append(masterTypeName).append(PATH_SEPARATOR).append(DfObjectUtilCore.getCompatibleFilenameForWindows(masterObjectName)).append(PATH_SEPARATOR).append("contents").append(PATH_SEPARATOR)
								.append(DfObjectUtilCore.getCompatibleFilenameForWindows(tmpObjectName, format.getDOSExtension())).toString();
					}
					contentfile = ZipUtil.getContent(zipFile, name);
					if (contentfile != null) {
						LOG.debug("Set content for {} of type {}", tmpObjectName, typeName);
						sysObject.setFile(contentfile.toString());
					}
				} else { // No Format , so should not have a content.
					LOG.debug("No format so it should not have content {} of type {}", sysObject.getObjectName(), typeName);
				}
			}
			module.save();
			// Invalidate the recently used profiles when the profile config changed
			if (module instanceof ID2CreateConfig || module instanceof ID2ExtendedCreateConfig || module instanceof ID2PresetConfig) {
				newConfig = ((ID2ProfileClone) module).getClone();
				recentlyusedProfile.setNewConfig(newConfig);
				// Recently used profiles are invalidated, through the admin session, only when
				// compareToInvalidate returns false.
				if (null != oldConfig && !newConfig.compareToInvalidate(oldConfig)) {
					if (adminSession == null) {
						LOG.debug("adminsession is null. Calling createAdminSession : ");
						createAndSetAdminSession();
					}
					recentlyusedProfile.invalidate(adminSession);
				}
			}
			// The after MD5 is computed from the uploaded file, so it must run before that file is
			// deleted below.
			if (configMd5 != null) {
				if (masterObjectName != null && masterTypeName != null) {
					String md5 = D2Config.getMD5(persistentObject, contentfile);
					configMd5.setAfterMD5(configMd5.getAfterMD5() + md5);

				} else {
					String md5 = D2Config.getMD5(persistentObject, contentfile);
					configMd5.setAfterMD5(md5);
				}
				List<String> parentsConfig = module.getParentsConfig();
				configMd5.setParentsConfig(parentsConfig);
			}
			if (contentfile != null) {
				FileUtils.deleteQuietly(contentfile);
			}
		}
	}

	/**
	 * Create the PDF Report to tell users which parent configurations could have been import.
	 * 
	 * @param report
	 *            The current report to complete with details.
	 * @return true if the report has details (entires).
	 * @throws DfException
	 *             DfException raised on dfc error.
	 * @throws DocumentException
	 *             Document error while creating the PDF.
	 * @throws IOException
	 *             IO error while creating the PDF.
	 */
	private boolean createParentsConfigReport(final PdfReport report) throws DfException, DocumentException, IOException {
		// Collects configs whose MD5 changed and replaces each with its first changed parent
		// listed in parents_config. Only configs that other configs name as parent are reported.
		// Returns true when at least one message was written.
		boolean result = false;
		List<D2ConfigMD5Key> modifiedConfigs = new ArrayList<D2ConfigMD5Key>();
		for (Iterator<?> iterator = m_allConfigsMd5.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry e = (Map.Entry) iterator.next();
			D2ConfigMD5Key key = (D2ConfigMD5Key) e.getKey();
			D2ConfigMD5Value value = (D2ConfigMD5Value) e.getValue();
			if (!value.hasSameMD5() && !modifiedConfigs.contains(key)) {
				LOG.debug("Config {} / {} has been modified.", key.getObjectType(), key.getObjectName());
				modifiedConfigs.add(key);
			}
		}

		// Get ancestors
		List<D2ConfigMD5Key> reportConfigs = new ArrayList<D2ConfigMD5Key>();
		for (D2ConfigMD5Key key : modifiedConfigs) {
			boolean ancestorFound = false;
			D2ConfigMD5Value value = m_allConfigsMd5.get(key);
			for (String parentConfigName : value.getParentsConfig()) {
				D2ConfigMD5Key parentKey = new D2ConfigMD5Key(key.getObjectType(), parentConfigName);
				int pos = modifiedConfigs.indexOf(parentKey);
				if (pos != -1) { // The parent has a different MD5
					LOG.trace("Config {} replaced by ancestor parent config {} into potential report.", key.getObjectName(), parentConfigName);
					if (!reportConfigs.contains(parentKey)) {
						reportConfigs.add(parentKey);
					}
					ancestorFound = true;
					break;
				}
			}
			if (!ancestorFound) {
				reportConfigs.add(key);
				LOG.trace("Config {} added into report.", key.getObjectName());
			}
		}

		boolean titleCreated = false;
		String currentTypeName = "";
		MultiResourceBundle bundle = this.getBundle();
		IDfBundle typeBundle = DfTypeBundle.getBundle(getSession());
		for (D2ConfigMD5Key config : reportConfigs) {
			String message = bundle.getString("checkExtensionMessage");
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("object_name", config.getObjectName());
			List<String> allDescendant = this.getAllDescendantConfigNames(config.getObjectType(), config.getObjectName());
			if (allDescendant == null || allDescendant.size() == 0) {
				// Do nothing
			} else {
				LOG.trace("Config {} / {} added into report.", config.getObjectType(), config.getObjectName());
				attributes.put("children_names", allDescendant);
				message = D2DollarReplace.getString(message, attributes);
				LOG.debug("{}", message);
				if (!titleCreated) {
					report.logTitle(bundle.getString("checkExtensionTitle"));
					titleCreated = true;
				}
				String typeName = config.getObjectType();
				// A subtitle is written each time the type differs from the previous entry.
				if (!currentTypeName.equals(typeName)) {
					currentTypeName = typeName;
					report.logSubTitle(typeBundle.getLabel(typeName, typeName) + " :");
				}
				report.logMessage(message);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Get all descendant configuration names for a given type and config name.
	 * 
	 * @param typeName
	 *            Type name of the configs.
	 * @param objectName
	 *            Config name to get it's descendants.
	 * @return List of descendants config name.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	private List<String> getAllDescendantConfigNames(final String typeName, final String objectName) throws DfException {
		// Returns the configs that name objectName in parents_config, one level deep. The list is
		// empty for types without that attribute and on query errors.
		List<String> result = new ArrayList<String>();
		IDfCollection col = null;
		try {
			IDfQuery query = new DfQuery();
			IDfType type = getSession().getType(typeName);
			if (type == null || type.findTypeAttrIndex("parents_config") == -1) {
				return result;
			}
			StringBuilder dql = new StringBuilder();
			dql.append("select ").append(DfDocbaseConstants.OBJECT_NAME).append(" from ").append(typeName);
			dql.append(" where any ").append("parents_config").append("='").append(StringUtil.escapeQuote(objectName)).append('\'');
			query.setDQL(dql.toString());
			col = query.execute(getSession(), DfQuery.DF_EXECREAD_QUERY);
			while (col.next()) {
				result.add(col.getString(DfDocbaseConstants.OBJECT_NAME));
			}
		} catch (DfException de) {
			LOG.warn("{}", de.getMessage());
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return result;
	}

	/**
	 * Import the attributes of an object from the XML config format.
	 * 
	 * @param persistentObject
	 *            Object to import.
	 * @param xmlImport
	 *            XML node.
	 * @throws DfException
	 *             DfException raised on dfc error.
	 */
	public static void importStandardXmlFromXmlConfig(final IDfPersistentObject persistentObject, final XmlNode xmlImport) throws DfException {
		// Reads <attribute name=".." value=".."/> nodes, with one child node per repeating value,
		// and ignores other nodes. Excluded attributes are skipped here for every object type, not
		// only sysobjects.
		List<XmlNode> attributes = xmlImport.getChildNodes();
		for (XmlNode attribute : attributes) {
			if (attribute.getName().equals("attribute")) {
				String attrName = String.valueOf(attribute.getAttribute("name"));
				if (!s_excludedAttributes.contains(attrName) && persistentObject.hasAttr(attrName)) {
					if (DfTypeUtil.isAttrRepeating(persistentObject, attrName)) {
						persistentObject.removeAll(attrName);
						for (XmlNode repeat : attribute.getChildNodes()) {
							String strValue = String.valueOf(repeat.getAttribute("value"));
							IDfValue value = new DfValue(strValue);
							persistentObject.appendValue(attrName, value);
						}
					} else {
						String strValue = String.valueOf(attribute.getAttribute("value"));
						IDfValue value = new DfValue(strValue);
						persistentObject.setValue(attrName, value);
					}
				}
			}
		}
	}
	
	//Deprecated files
	private boolean checkDeprecation(boolean legacyFlag, String typeName) {
		// True means keep. Without legacyFlag, legacy module names, compared trimmed and
		// lower-cased, are filtered out.
		if (!legacyFlag) {
			return !D2ModuleConfig.getLegacyModules().contains(typeName.toLowerCase().trim());
		}
		return true;
	}
	
}
