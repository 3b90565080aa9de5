package com.emc.d2.api.config.modules;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

/**
 * This interface define methods used to manipulate a module configuration.
 *
 * A module config contain a list of document set.
 *
 *
 */
public interface ID2ModuleConfig extends ID2StandardMethods {
	/**
	 * The type name of the configuration in Documentum
	 */
    String D2_MODULE_CONFIG = "d2_module_config";

    /**
     * The attribute name for the module type, matching the name of the constant in lower case like
     * APPLICATION_NAMES.
     */
    String MODULE_TYPE = "module_type";

    /**
     * The same value as ID2ModuleDocConfig.APPLICATION_NAMES. The javadoc below spells the
     * attribute applications_names, but the value used is application_names.
     */
    String APPLICATION_NAMES = "application_names";

    /**
     * This method gets the IDfId that references this module.
     *
     * @return IDfID the id of the module
     */
    IDfId getObjectId() throws DfException;

    /**
     * This method gets the name of this module.
     *
     * @return the name of the module
     */
    String getObjectName() throws DfException;

    /**
     * This method gets the module type for this module config.
     *
     * @return the module type string
     */
    String getModuleType() throws DfException;

    /**
     * This method gets the title of this module.
     *
     * @return the name/title/label of the module
     */
    String getTitle() throws DfException;

    /**
     * Sets the title of the module
     *
     * @param title
     *            the title of the module
     * @throws DfException
     *             in case of error
     */
    void setTitle(String title) throws DfException;

    /**
     * Saves the current module configuration to Documentum
     *
     * @throws DfException
     *             in case of error
     */
    @Override
    void save() throws DfException;

    /**
     * Removes the current module configuration from the Documentum Repository
     *
     * @throws DfException
     */
    void destroy() throws DfException;

    /**
     * Gets the list of document sets linked with this module
     *
     * @return Document sets list
     * @throws DfException
     *             in case of error
     */
    XmlNode getXmlListDocumentSet() throws DfException;

    /**
     * This method determines if this module config support multiple sets or not.
     *
     * @return true if config has multiple set, false otherwise
     * @throws DfException
     */
    boolean isModuleMultiple() throws DfException;

    /**
     * The IDfSession used for this object
     *
     * @return the session inside the object
     *
     * @see IDfSession
     */
    IDfSession getSession() throws DfException;

    /**
     * This method gets the application names that defined in the applications_names attribute
     *
     * @return Returns the application names
     * @throws DfException
     */
    List<String> getApplicationNames() throws DfException;

    /**
     * This method sets the application names that defined in the applications_names attribute
     *
     * @param applicationNames
     *            module's applications
     * @throws DfException
     */
    void setApplicationNames(List<String> applicationNames) throws DfException;

    /**
     * Getting the application names that defined in the application_names attribute as XML
     *
     * @throws DfException
     */
    XmlNode getXmlApplicationNames() throws DfException;

    /**
     * Getting the application parents configs
     *
     * @throws DfException
     */
    @Override
    List<String> getParentsConfig() throws DfException;

    /**
     * Setting the association to parents
     *
     * @throws DfException
     */
    void setParentsConfig(List<String> parentsConfig) throws DfException;

    /**
     * This method gets the name of the parent config.
     * 
     * @return the parent config name, null if no parent config is defined
     *
     * @throws DfException the df exception
     */
    String getParentConfig() throws DfException;

    /**
     * Add parents
     *
     * @param parent The parent to add.
     * @throws DfException the df exception
     */
    void addParent(String parent) throws DfException;
}
