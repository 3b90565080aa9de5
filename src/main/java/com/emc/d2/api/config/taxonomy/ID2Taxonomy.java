package com.emc.d2.api.config.taxonomy;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.ExtendedCheckErrorHandler;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2DataExport;
import com.emc.d2.api.config.ID2StandardMethods;
import com.emc.d2.api.config.dictionary.ID2DictionaryInfoValue;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Contract for a taxonomy configuration: a named object with levels and paths, import from Excel,
 * XML or CSV files, and export through ID2DataExport. Nearly every method can throw DfException
 * from the repository layer.
 */
public interface ID2Taxonomy extends ID2StandardMethods, ID2DataExport
{
  /** Type of the object */
  public static final String D2_TAXONOMY = "d2_taxonomy";

  /** Relation name */
  public static final String TAXONOMY_RELATION = "D2_TAXONOMY";

  /** XML tags */
  public static final String XML_NODE_LEVEL = "level";
  /**
   * Element name of every tree entry built by D2TaxonomyXmlParser.getXmlTreeNodeValues. The tree
   * is searched and extended by this name together with the value attribute.
   */
  public static final String XML_NODE = "node";
  public static final String XML_DEFAULT_PATH = "default";
  /**
   * D2TaxonomyXmlParser matches level and path children by exact, case-sensitive equality with
   * these names. Renaming a constant changes which XML elements are read.
   */
  public static final String XML_NODE_PATH = "path";
  public static final String XML_ATTR_POSITION = "position";
  public static final String XML_ATTR_NAME = "name";
  /**
   * On a path element this holds the whole slash-separated path. On a tree node it holds a single
   * segment.
   */
  public static final String XML_ATTR_VALUE = "value";
  public static final String XML_ATTR_ISDEFAULT = "isDefault";
  public static final String XML_ATTR_TITLE = "title";
  /**
   * Read from the root element by D2TaxonomyXmlParser. When absent the name becomes "".
   */
  public static final String XML_ATTR_OBJECT_NAME = "object_name";

  /** Attributes */
  public static final String LEVELS = "levels";
  /**
   * security_group, application_names and is_versioned are also read as root attribute names by
   * D2TaxonomyXmlParser. They must stay aligned with the XML that is imported.
   */
  public static final String SECURITY_GROUP = "security_group";
  public static final String RELATION_ID = "relation_id";
  public static final String VERSION = "version";
  /**
   * These version markers are ints, unlike the surrounding String constants.
   */
  public static final int OLD_VERSION = 0;
  public static final int NEW_VERSION = 2;
  /**
   * The parser returns this attribute as one comma-separated string, while getApplicationNames on
   * this interface returns a List.
   */
  public static final String APPLICATION_NAMES = "application_names";
  public static final String IS_VERSIONED = "is_versioned";
  public static final String DTD_PATH = "/System/D2/Taxonomy";

  /**
   *
   * @return session
   * @throws DfException
   */
  public IDfSession getSession() throws DfException;

  /**
   * Save method
   * @throws DfException
   */
  @Override
  public void save() throws DfException;
  /**
   *
   * @throws DfException
   */
  public void reset() throws DfException;

  /**
   *
   * @throws DfException
   */
  public void destroy() throws DfException;

  /**
   *
   * @return object name
   * @throws DfException
   */
  public String getObjectName() throws DfException;

  /**
   *
   * @param name
   * @throws DfException
   */
  public void setObjectName(String name) throws DfException;
  /**
   *
   * @return title
   * @throws DfException
   */
  public String getTitle() throws DfException;
  /**
   *
   * @param title
   * @throws DfException
   */
  public void setTitle(String title) throws DfException;
  /**
   *
   * @return level count
   * @throws DfException
   */
  public int getLevelCount() throws DfException;
  /**
   *
   * @param position
   * @return level name
   * @throws DfException
   */
  public String getLevelName(int position) throws DfException;

  /**
   *
   * @param position
   * @param value
   * @throws DfException
   */
  public void setLevel(int position, String value) throws DfException;
  /**
   *
   * @param levelName
   * @return
   * @throws DfException
   */
  public int findLevel(String levelName) throws DfException;
  /**
   *
   * @param path
   * @throws DfException
   */
  public boolean addPath(String path) throws DfException;
  
  /**
  *
  * @param path
  * @param defaultNodes
  * @throws DfException
  */
 public boolean addPath(String path, List<String> defaultNodes) throws DfException;
  /**
   *
   * @param path
   * @throws DfException
   */
  public void removePath(String path) throws DfException;
  /**
   *
   * @return isAudit
   */
  public boolean isAudit();
  /**
   *
   * @param isAudit
   */
  public void setAudit(boolean isAudit);
  /**
   *
   * @return
   * @throws DfException
   */
  public Map getValues() throws DfException;
  /**
   *
   * @return relation count
   * @throws DfException
   */
  public int getRelationCount() throws DfException;
  /**
   *
   * @throws DfException
   */
  public void displayValues() throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public XmlNode getXmlValues() throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public XmlNode getXmlMatrixValues() throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public List<String> getAllPaths() throws DfException;
  
  /**
   * Unlike getAllPaths, this returns the paths and the default paths together, as two separate
   * lists in a TaxonomyPathAndDefaults.
   */
  public TaxonomyPathAndDefaults getAllPathsWithDefaults() throws DfException;

  /**
   *
   * @param fileToImport
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   * @throws ParseException
   */
  public void importExcel(File fileToImport) throws DfException, IOException, SAXException, ParserConfigurationException, ParseException;

  /**
   *
   * @param fileToImport
   * @param validateDTD
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   * @throws ParseException
   */
  public void importXml(File fileToImport, boolean validateDTD) throws DfException, IOException, SAXException, ParserConfigurationException, ParseException;

  /**
   *
   * @param fileToImport
   * @param separatorChar
   * @param checkDTD
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   * @throws ParseException
   */
  public void importFile(File fileToImport, char separatorChar, boolean checkDTD) throws DfException, IOException, SAXException, ParserConfigurationException, ParseException;

  /**
   *
   * @param fileToImport
   * @param separatorChar
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   * @throws ParseException
   */
  public void importCsv(File fileToImport, char separatorChar) throws DfException, IOException, SAXException, ParserConfigurationException, ParseException;
  /**
   *
   * @return
   * @throws DfException
   */
  public String getSecurityGroup() throws DfException;
  /**
   *
   * @param securityGroup
   * @throws DfException
   */
  public void setSecurityGroup(String securityGroup) throws DfException;
  /**
   *
   * @throws DfException
   */
  public void migrate() throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public List getApplicationNames() throws DfException;
  /**
   *
   * @param applicationNames
   * @throws DfException
   */
  public void setApplicationNames(List applicationNames) throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public XmlNode getXmlApplicationNames() throws DfException;
  /**
   *
   * @return
   * @throws DfException
   */
  public boolean isVersioned() throws DfException;
  /**
   *
   * @param isVersioned
   * @throws DfException
   */
  public void setVersioned(boolean isVersioned) throws DfException;
  /**
   *
   * @param xml the xml to validate
   * @return errors
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public ExtendedCheckErrorHandler validate(XmlDocument xml) throws DfException, IOException, SAXException, ParserConfigurationException;
  /**
   *
   * @return parents
   * @throws DfException
   */
  @Override
  public List<String> getParentsConfig() throws DfException;
  /**
   *
   * @param listParents list parents to set
   * @throws DfException
   */
  public void setParentsConfig(List<String> listParents) throws DfException;
  /**
   *
   * @return parent
   * @throws DfException
   */
  public String getParentConfig() throws DfException;
  /**
   *
   * @param parentName
   * @throws DfException
   */
  public void addParent(String parentName) throws DfException;

  public ID2DictionaryInfoValue getFirstLevelDefaultNode() throws DfException;
}
