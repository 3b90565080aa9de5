package com.emc.d2.api.config.documentset;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds ordered pairs of document set name and config name, plus default config names; the
 * int-index methods address those pairs by position.
 */
public interface ID2DocumentSetSwitch extends ID2StandardMethods
{
    /**
     * These are identifier strings shared by implementations; a changed value no longer matches
     * data written under the old one.
     */
    static final String	D2_DOCUMENTSET_SWITCH	= "d2_documentset_switch";
    static final String	DOCUMENTSET_NAME		= "documentset_name";
    static final String	CONFIG_NAME				= "config_name";
    static final String	DEFAULT_CONFIG_NAME		= "default_config_name";
    /**
     * DEFAULT_CONFIG_NAMES sits beside DEFAULT_CONFIG_NAME because getDefaultConfigNames returns a
     * list, so more than one default can be held.
     */
    static final String DEFAULT_CONFIG_NAMES    = "default_config_names";

    /**
     * Save the configuration object.
     * 
     * @throws DfException
     */
    void save() throws DfException;

    /**
     * Check if this object has been modified.
     * 
     * @return
     * @throws DfException
     */
    boolean isDirty() throws DfException;

    /**
     * Get the object name
     * 
     * @return the object name
     * @throws DfException
     */
    String getObjectName() throws DfException;

    /**
     * Set the object name
     */
    void setObjectName(String objectName) throws DfException;
    
    /**
     * Entry count for the index methods below; isEmpty is the zero case.
     */
    int getDocumentSetCount() throws DfException;

    /**
     * Test if no documentset are stored in this object
     * 
     * @return
     * @throws DfException
     */
    boolean isEmpty() throws DfException;

    /**
     * Get the path/documentset name value
     * 
     * @param index
     * @return
     * @throws DfException
     */
    String getPathDocumentSetNames(int index) throws DfException;

    /**
     * Set the path/documentset name value
     * 
     * @param name
     * @param index
     * @throws DfException
     */
    void setPathDocumentSetNames(int index, String name) throws DfException;

    /**
     * Get the first config name linked to documentset 'index'
     * 
     * @param index
     * @return
     * @throws DfException
     */
    String getConfigName(int index) throws DfException;

    /**
     * Get the first config name linked to documentset 'documentSetName'
     * 
     * @param documentSetName
     * @return
     * @throws DfException
     */
    String getConfigName(String documentSetName) throws DfException;

    /**
     * Unlike getConfigName(String), which gives only the first linked name, this returns every
     * config name linked to the document set.
     */
    List<String> getConfigNames(String documentSetName) throws DfException;


    List<String> getDefaultConfigNames() throws DfException;

    /**
     * Testing if 'documentSetName' and 'configName' are unchecked.
     * 
     * @param documentSetName
     * @param configName
     *        if null, will look only on the documentSetName
     * @return documentSet's configName is contained in the switch, but is it linked to the expected configName.
     * @throws DfException
     */
    boolean isUnderChecked(String documentSetName, String configName) throws DfException;

    /**
     * Testing if 'documentSetName' and 'configName' are checked.
     * 
     * @param documentSetName
     * @param configName
     *        if null, will look only on the documentSetName
     * @return
     *         documentSet's configName is contained in the switch, and is it linked to the expected configName
     * @throws DfException
     */
    boolean isChecked(String documentSetName, String configName) throws DfException;
    
    /**
     * Testing if default configName is checked.
     * 
     * @param configName
     * @return
     *         either configName or default config names is  contained in the switch
     * @throws DfException
     */
    boolean isDefaultChecked(String configName) throws DfException;

    /**
     * Delete all the pairs (configName, Condition)
     * 
     * @throws DfException
     */
    void reset() throws DfException;

    /**
     * Remove one or more couple (documentSetName, status)
     * 
     * @param documentSetName
     * @param configName
     * @throws DfException
     */
    void unCheck(String documentSetName, String configName) throws DfException;

    /**
     * Add one couple (documentSetName, confugName)
     * 
     * @param documentSetName
     * @param configName
     * @throws DfException
     */
    void check(String documentSetName, String configName) throws DfException;
    
    /**
     * Reorders entries, so an index read before this call may address a different pair afterwards.
     */
    void sortDocumentSets() throws DfException;

    /**
     * Append a documentset condition
     * 
     * @param documentSetName
     * @param configName
     * @throws DfException
     */
    void appendCondition(String documentSetName, String configName) throws DfException;

    /**
     * Insert the documentset in its correct position i.e. from the more generic case to the lesser one
     * 
     * @param documentSetName
     * @param configName
     * @throws DfException
     */
    void insertCondition(int priority, String documentSetName, String configName) throws DfException;

    /**
     * Adds to the list returned by getDefaultConfigNames.
     */
    void appendDefaultConfigName(String configName) throws DfException;

    /**
     * Single-result form of findValidConfigNames; both take the object being configured, a
     * fallback default and the current config name.
     */
    String findValidConfigName(IDfPersistentObject object, String defaultConfigName, String documentSetName,
        String currentConfigName) throws DfException;

    List<String> findValidConfigNames(IDfPersistentObject object, String defaultConfigName, String documentSetName,
        String currentConfigName) throws DfException;
    
    String findValidDocumentSetName(IDfPersistentObject object, String documentSetName, String currentConfigName)
            throws DfException;
    
    List<String> findAllValidConfigNames(IDfPersistentObject object, String defaultConfigName, String documentSetName,
    		String currentConfigName) throws DfException; 
    
    /**
     * Both sets act as selections, so the export is limited to the named config and document set
     * entries.
     */
    XmlNode getXmlExport(Set<String> allSelectedConfigNames, Set<String> allSelectedDocumentSetNames) throws DfException;

    /**
     * Keys are config names, each mapped to the document set names that may be imported with it.
     */
    void importSelectiveXml(XmlNode xmlDoc, Map<String, Set<String>> allSelectableConfigNamesWithDocumentSetNames)
            throws DfException;

    void checkDuplicatedCondition() throws DfException;

}
