package com.emc.d2.api.config.dictionary;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.ExtendedCheckErrorHandler;
import com.emc.common.java.xml.XmlDocument;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2DataExport;
import com.emc.d2.api.config.ID2StandardMethods;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface ID2Dictionary extends ID2StandardMethods, ID2DataExport {

	// Dictionary constants
	/**
	 * This constant fields refers to the object type name of objects managed by the d2 dictionary
	 */
	public static final String D2_DICTIONARY = "d2_dictionary";

	/**
	 * This constant fields refers to the version of d2 dictionary object.
	 */
	public static final String VERSION = "version";

	/**
	 * The value of this constant field is set to 0.
	 */
	public static final int OLD_VERSION = 0;

	/**
	 * The value of this constant field is set to 2.
	 */
	public static final int NEW_VERSION = 2;

	/**
	 * The value of this constant field is set to name.
	 */
	public static final String TYPE_NAME = "name";

	/**
	 * The value of this constant field is set to value.
	 */
	public static final String TYPE_VALUE = "value";

	/**
	 * The value of this constant field is set to locale.
	 */
	public static final String TYPE_LOCALE = "locale";

	/**
	 * The value of this constant field is set to alias.
	 */
	public static final String TYPE_ALIAS = "alias";

	/**
	 * The value of this constant field is set to _name.
	 */
	public static final String SUFFIX_NAME = "_name";

	/**
	 * The value of this constant field is set to _value.
	 */
	public static final String SUFFIX_VALUE = "_value";

	/**
	 * The value of this constant field is set to locale_name.
	 */
	public static final String LOCALE_NAME = "locale_name";

	/**
	 * The value of this constant field is set to alias_name.
	 */
	public static final String ALIAS_NAME = "alias_name";

	/**
	 * The name used for security_group.
	 */
	public static final String SECURITY_GROUP = "security_group";

	/**
	 * The name used for the search group.
	 */
	public static final String SEARCH_GROUP = "search_group";

	/**
	 * The name used for manual order.
	 */
	public static final String MANUAL_ORDER = "manual_order";

	/**
	 * The value of this constant field is set to auto.
	 */
	public static final String AUTO = "auto";

	/**
	 * The value of this constant field is set to label_value.
	 */
	public static final String LABEL_VALUE = "label_value";

	/**
	 * The value of this constant field is set to label_locale.
	 */
	public static final String LABEL_LOCALE = "label_locale";

	/**
	 * The name used for this object application if it is one or more.
	 */
	public static final String APPLICATION_NAMES = "application_names";

	/**
	 * The value of this constant field is set to is_dql.
	 */
	public static final String IS_DQL = "is_dql";

	/**
	 * The value of this constant field is set to create_view_option.
	 */
	public static final String CREATE_VIEW_OPTION = "create_view_option";

	/**
	 * The value of this constant field is set to is_dql_cache.
	 */
	public static final String IS_DQL_CACHE = "is_dql_cache";

	/**
	 * The value of this constant field is set to dql.
	 */
	public static final String DQL = "dql";

	/**
	 * The value of this constant field is set to is_versioned.
	 */
	public static final String IS_VERSIONED = "is_versioned";

	/**
	 * The value of this constant field is set to is_enabled.
	 */
	public static final String IS_ENABLED = "is_enabled";

	/**
	 * The value of this constant field is set to object_name.
	 */
	public static final String OBJECT_NAME = "object_name";

	/**
	 * The value of this constant field is set to order_no.
	 */
	public static final String ORDER_NO = "order_no";

	/**
	 * Path to DTD.
	 */
	public static final String DTD_PATH = "/System/D2/Dictionary";

	/**
	 * The session behind this dictionary's repository calls. The IDfCollection results from
	 * getCollectionValues and getCollectionValuesEx hold a repository cursor until the caller
	 * closes them.
	 */
	public IDfSession getSession() throws DfException;

	/**
	 * Repository id of the dictionary object. destroy() removes the object this id names, and
	 * after that the id no longer refers to a dictionary.
	 */
	public IDfId getObjectId() throws DfException;

	/**
	 * Return the dictionary name.
	 */
	@Override
	public String getObjectName() throws DfException;

	/**
	 * Return the dictionary title.
	 */
	public String getTitle() throws DfException;

	/**
	 * Set the wished dictionary title without any verification.
	 * 
	 * @param title
	 *            the wished title
	 * @throws DfException
	 */
	public void setTitle(String title) throws DfException;

	/**
	 * Return A boolean whose value is TRUE if the object has the audit property. FALSE if not.
	 */
	public boolean isAudit();

	/**
	 * Set the wished audit value without any verification.
	 * 
	 * @param audit
	 *            the wished audit value
	 */
	public void setAudit(boolean audit);

	/**
	 * Return whether the values are ordered manually.
	 */
	public boolean isManualOrder() throws DfException;

	/**
	 * Set whether the values are ordered manually.
	 */
	public void setManualOrder(boolean manualOrder) throws DfException;

	/**
	 * Saves the object represented by this object to the repository.
	 * 
	 * @throws DfException
	 */
	@Override
	public void save() throws DfException;

	/**
	 * Revert the unsaved dictionary modifications.
	 */
	public void revert() throws DfException;

	/**
	 * Destroy the dictionary object in repository.
	 * 
	 * @throws DfException
	 */
	public void destroy() throws DfException;

	/**
	 * Return the total number of value associated to each locale. Return 0 if the dictionary has not any locale declared.
	 * 
	 * @return an int related to the locale count
	 * @throws DfException
	 */
	public int getLocaleCount() throws DfException;

	/**
	 * Return the value associated to the locale_name.
	 * 
	 * @param index
	 *            the wished index
	 * @return an String reprensenting the locale name
	 * @throws DfException
	 */
	public String getLocaleName(int index) throws DfException;

	/**
	 * Return the index matching specified language.
	 * 
	 * @param localeName
	 *            the wished locale - generally composed through Locale.getDefault().getlanguage()
	 * @return an integer related to the locale index
	 * @throws DfException
	 */
	public int findLocale(String localeName) throws DfException;

	/**
	 * Return the total number of value associated to each alias. Return 0 if the dictionary has not any alias declared.
	 * 
	 * @return an int related to the alias count
	 * @throws DfException
	 */
	public int getAliasCount() throws DfException;

	/**
	 * Return the value associated to the alias_name.
	 * 
	 * @param index
	 *            the wished index
	 * @return an String reprensenting the alias name
	 * @throws DfException
	 */
	public String getAliasName(int index) throws DfException;

	/**
	 * Find if the dictionary contains an attribute Alias.
	 * 
	 * @param aliasName
	 *            the alias to find in the dictionary
	 * 
	 * @return the index of the alias in the dictionary or -1 if no alias is found
	 * @throws DfException
	 */
	public int findAlias(String aliasName) throws DfException;

	/**
	 * Reset the dictionary.
	 */
	public void reset() throws DfException;

	/**
	 * Remove all values from the name and all languages and aliases associated to the name.
	 * 
	 * @param name
	 *            the name of the value
	 * @throws DfException
	 */
	public void removeValue(String name) throws DfException;

	/**
	 * Remove all values from the locale.
	 * 
	 * @param localeName
	 *            the name of the locale
	 * @throws DfException
	 */
	public void removeLocale(String localeName) throws DfException;

	/**
	 * Remove all values from the aliases.
	 * 
	 * @param aliasName
	 *            the name of the alias
	 * @throws DfException
	 */
	public void removeAlias(String aliasName) throws DfException;

	/**
	 * Remove all values from the filter and type. Example: type=alias and filter=tenant removes all alias beginning with tenant_
	 * 
	 * @param type
	 *            the type of the values to remove
	 * @param filter
	 *            the filter to remove
	 * @throws DfException
	 */
	public void removeByType(String type, String filter) throws DfException;

	/**
	 * Return a collection with all values in the dictionary
	 * 
	 * @return an {@link IDfCollection}
	 * 
	 * @throws DfException
	 */
	public IDfCollection getCollectionValues() throws DfException;

	/**
	 * Return a collection with all values in the dictionary. This one is extended and returns every bit of information from the din_values table.
	 * 
	 * @return an {@link IDfCollection}
	 * 
	 * @throws DfException
	 */
	public IDfCollection getCollectionValuesEx() throws DfException;

	/**
	 * Quickly return an {ID2DictionaryValue} with the specified name. It won't create one if it does'nt exist.<br>
	 * To modify / update the values you have to call getValueByName(name) and update values.
	 * 
	 * @param name
	 *            the name for the exchange to find
	 * @return a {@link ID2DictionaryValue} containing values from that name
	 * 
	 * @throws DfException
	 */
	public ID2DictionaryValue getQuickValueByName(String name) throws DfException;

	/**
	 * <p>
	 * Get the values by a specified name.<br>
	 * Returns an {ID2DictionaryValue} representing values for the specified name else it creates a new {ID2DictionaryValue}.
	 * </p>
	 * 
	 * @param name
	 *            the name to find into the dictionary
	 * 
	 * @return an {ID2DictionaryValue} associated to the name
	 * @throws DfException
	 */
	public ID2DictionaryValue getValueByName(String name) throws DfException;

	/**
	 * <p>
	 * Get the values by a specified name.<br> Returns an {ID2DictionaryValue} representing values for the specified name.
	 * </p>
	 * 
	 * @param name
	 *            the name to find into the dictionary
	 * @param create
	 *            select weither if the dictionary value must be created
	 * @return an {ID2DictionaryValue} associated to the name
	 * @throws DfException
	 */
	public ID2DictionaryValue getValueByName(String name, boolean create) throws DfException;

	/**
	 * Return the number of values.
	 * 
	 * @return an int value representing the number of dictionary values
	 * @throws DfException
	 */
	public int getValueCount() throws DfException;

	/**
	 * Create a new value with the specified name.
	 * 
	 * @param name
	 *            the name of the value to find into the dictionary
	 * @return a {ID2DictionaryValue} associated with the name
	 * @throws DfException
	 */
	public ID2DictionaryValue newValue(String name) throws DfException;

	/**
	 * <p>
	 * Returns a list of values according with search mode.
	 * </p>
	 * 
	 * @param type
	 *            a {@link String} representing the type (alias or value or locale)
	 * @param value
	 *            a {@link Object} representing the value to search
	 * 
	 * @return a list of D2DictionaryValues according with search
	 * @throws DfException
	 */
	public D2DictionaryInfoMap getValues(String type, Object value) throws DfException;

	/**
	 * Return the values for a name as a map.
	 * 
	 * @param name
	 *            the name of the dictionary
	 * @return an {Map} containing the dictionary information
	 */
	public Map getMapValues(String name) throws DfException;

	/**
	 * Return a {@link List} of all taxonomies present in the dictionary
	 */
	public List getTaxonomiesNames() throws DfException;

	/**
	 * Import a list of dictionary values from an excel file. This method can only add one dictionary values at once. To import the whole file with more than one taxonomy and/or dictionary, use importFile(File file, char separator, boolean overwrite, boolean validateDTD) method
	 * 
	 * @param file
	 *            the excel file to import
	 * @param ignoreErrors
	 *            if set to true will not disturb if an error occurs in records
	 * @throws IOException
	 */
	public void importExcel(File file, boolean ignoreErrors) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Import a list of dictionary values from a CSV file. This method can only add one dictionary values at once. To import the whole file with more than one taxonomy and/or dictionary, use importFile(File file, char separator, boolean overwrite, boolean validateDTD) method
	 * 
	 * @param file
	 *            the CSV file to import
	 * @param separator
	 *            the column separator
	 * @param ignoreErrors
	 *            if set to true will not disturb if an error occurs in records
	 * @throws IOException
	 */
	public void importCsv(File file, char separator, boolean ignoreErrors) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Import a list of dictionary values from a XML file. This method can only add one dictionary values at once. To import the whole file with more than one taxonomy and/or dictionary, use importFile(File file, char separator, boolean overwrite, boolean validateDTD) method
	 * 
	 * @param file
	 *            the XML file to import
	 * @param validateDTD
	 *            if set to true the file is validated against the dictionary DTD
	 * @param overwrite
	 *            if set to true existing values are overwritten
	 * @throws IOException
	 */
	public void importXml(File file, boolean validateDTD, boolean overwrite) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Import a file using the ResourceBundle associated with the file (supported formats are .xls, .csv, .xml and .properties) This method can import some values in multiple taxonomies and/or dictionaries
	 * 
	 */
	public void importFile(File file, char separator, boolean overwrite, boolean validateDTD) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Import a resource bundle into the dictionary. All dictionary values are alias values and keys are alias too. The aliasPrefix is useful to differenciate each import and keep values unified and a unique key For example: importBundle(bundle, "en") will import values with alias "prefix + key" Useful to have multiple values matching single "keys"!
	 */
	public void importBundle(ResourceBundle bundle, String prefix) throws DfException;

	/**
	 * Import a java properties file into the dictionary. All dictionary values are alias values and keys are alias too. The aliasPrefix is useful to differenciate each import and keep values unified and a unique key For example: importProperties(props, "en") will import values with alias "prefix +
	 * key" Useful to have multiple values matching single "keys"!
	 */
	public void importProperties(Properties properties, String prefix) throws DfException;

	/**
	 * Import a XML node into the dictionary.
	 */
	public void importXmlData(XmlNode dicoNode, boolean checkDTD, boolean overwrite, boolean importDataOnly) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Return the security_group name or null if none.
	 */
	public String getSecurityGroup() throws DfException;

	/**
	 * Return the search_group name or null if none.
	 */
	public String getSearchGroup() throws DfException;

	/**
	 * Set the security_group name.
	 */
	public void setSecurityGroup(String securityGroup) throws DfException;

	/**
	 * Migrate locale_name and alias_name from dmr to repeating attributes.
	 */
	public void migrate() throws DfException;

	/**
	 * Return the title value regarding the specified locale.
	 */
	public String getLabelValue(Locale locale) throws DfException;

	/**
	 * Return the entire list of title values.
	 */
	public Map getLabelValues() throws DfException;

	/**
	 * Set titles values and associated locales.
	 */
	public void setLabelValues(List titles, List locales) throws DfException;

	/**
	 * Set the search_group name.
	 */
	public void setSearchGroup(String searchGroup) throws DfException;

	/**
	 * Return a list of related application names for this object.
	 */
	public List<String> getApplicationNames() throws DfException;

	/**
	 * Set a list of related applications to that object.
	 */
	public void setApplicationNames(List<String> applicationNames) throws DfException;

	/**
	 * Get application names from the repeating attribute in the object
	 */
	public XmlNode getXmlApplicationNames() throws DfException;

	/**
	 * Return if the returned list should be builded using a DQL query
	 */
	public boolean isDql() throws DfException;

	/**
	 * Is it dql flag
	 */
	public void setIsDql(boolean value) throws DfException;

	/**
	 * Should the list be cached ?
	 */
	public boolean isDqlCache() throws DfException;

	/**
	 * Should the list be cached ?
	 */
	public void setIsDqlCache(boolean value) throws DfException;

	/**
	 * Returns the DQL query to use to build the list.
	 */
	public String getDql() throws DfException;

	/**
	 * The query that builds the value list when isDql() is true. isDqlCache() decides whether that
	 * list is cached. Like the other setters, the new query reaches the repository only through
	 * save().
	 */
	public void setDql(String dql) throws DfException;

	/**
	 * Backs the create_view_option attribute named by CREATE_VIEW_OPTION. The matching getter
	 * below keeps the get prefix instead of is, unlike the other boolean flags here.
	 */
	public void setCreateViewOption(boolean createViewOption) throws DfException;

	public boolean getCreateViewOption() throws DfException;

	/**
	 * Backs the is_versioned attribute named by IS_VERSIONED. Note the naming: this pair uses
	 * isVersioned/setVersioned, while the DQL flags use setIsDql and setIsDqlCache.
	 */
	public boolean isVersioned() throws DfException;

	public void setVersioned(boolean isVersioned) throws DfException;

    /**
     * Checks the given document and returns an ExtendedCheckErrorHandler for the caller to
     * inspect. It declares the same checked exceptions as the import methods, so callers can
     * handle parse and configuration failures the same way.
     */
    public ExtendedCheckErrorHandler validate(XmlDocument xmlDocument) throws DfException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Return the list of all parents.
	 */
	@Override
	public List<String> getParentsConfig() throws DfException;

	/**
	 * Set the list of all parents.
	 */
	public void setParentsConfig(List<String> parentsConfig) throws DfException;

	/**
	 * Return the parent configuration.
	 */
	public String getParentConfig() throws DfException;

	/**
	 * Add a parent to the list of parents.
	 */
	public void addParent(String parent) throws DfException;

}
