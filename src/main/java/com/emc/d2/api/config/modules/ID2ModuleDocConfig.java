package com.emc.d2.api.config.modules;

import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2StandardMethods;

import java.util.List;

/**
 * This interface defines methods used to manipulate a moduledoc configuration.
 *
 * A moduledoc is a file used by a module configuration node.
 *
 * <p/>
 *
 *
 */
public interface ID2ModuleDocConfig extends ID2StandardMethods {
    /**
     * The type name of the configuration in Documentum
     */
    String D2_MODULEDOC_CONFIG = "d2_moduledoc_config";

    /**
     * The attribute holding the application names of this moduledoc
     */
    String APPLICATION_NAMES = "application_names";

    /**
     * This method gets the IDfId that references a moduledoc object.
     *
     * @return IDfID the id of the moduledoc
     */
    IDfId getObjectId() throws DfException;

    /**
     * This method returns the object name of this moduledoc.
     *
     * @return the object name of this object
     */
    String getObjectName() throws DfException;

    /**
     * This method gets the default path of this moduledoc.
     *
     * @return the default path of the moduledoc
     */
    String getDefaultPath() throws DfException;

    /**
     * This method gets the title of the moduledoc.
     *
     * @return the title string
     */
    String getTitle() throws DfException;

    /**
     * Sets the title of the moduledoc
     *
     * @param title
     *            the title of the moduledoc
     * @throws DfException
     *             in case of error
     */
    void setTitle(String title) throws DfException;

    /**
     * Saves the current moduledoc configuration to Documentum
     *
     * @throws DfException
     *             in case of error
     */
    @Override
    void save() throws DfException;

    /**
     * Removes the current moduledoc configuration from the Documentum Repository
     *
     * @throws DfException
     */
    void destroy() throws DfException;

    /**
     * Returns the list of href to be used in XML configuration file for this config Document
     *
     * @throws DfException
     */
    XmlNode getXmlListDocumentSet() throws DfException;

    /**
     * This method determines if more than one set can be linked to the module config
     */
    boolean isModuleMultiple() throws DfException;

    /**
     * Returns the content file name of a blob
     */
    String getFile(String url) throws DfException;

    /**
     * This method gets the type name of this moduledoc.
     *
     * @return the typename of this object
     */
    String getTypeName() throws DfException;

    /**
     * This method returns the content type of this moduled object.
     *
     * @return the content type
     */
    String getContentType() throws DfException;

    /**
     * This method gets the contents id of this moduledoc.
     *
     * @return the contents id of this object
     */
    IDfId getContentsId() throws DfException;

    /**
     * This method gets the IDfFormat used for this object. If no format is defined, then null will
     * be returned.
     *
     * @return the format used for this object, null if not set
     *
     * @see IDfFormat
     */
    IDfFormat getFormat() throws DfException;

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
     * Set the application parents configs
     *
     * @param parentsConfig The application parent configs list.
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
