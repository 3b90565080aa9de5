package com.emc.d2.api.config.defaultvalue;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2PersistentConfig;

import java.util.List;
import java.util.Map;

/**
 * This interface provides constants and method prototypes for D2 configuration
 * objects "d2_default_value_config".
 * <p/>
 * ========
 * <p/>
 * Cette interface dispose de constantes et des prototypes de methodes pour
 * les objets de configuration de D2 "d2_default_value_config".
 */
public interface ID2DefaultValueConfig extends ID2PersistentConfig {

    /**
     * d2 type and super class
     */
    public static final String D2_DEFAULT_VALUE_CONFIG = "d2_default_value_config"; //$NON-NLS-1$

    /**
     * defined attributes name
     */
    public static final String ATTR_NAME = "attr_name"; //$NON-NLS-1$
    /**
     * attr_value is read by index alongside attr_name. Entry i of each forms one default.
     */
    public static final String ATTR_VALUE = "attr_value"; //$NON-NLS-1$
    public static final String APPLICATION_NAMES = "application_names"; //$NON-NLS-1$
    public static final String PROPERTY_PAGE = "property_page"; //$NON-NLS-1$

    /**
     * name of the configuration
     */
    String getObjectName() throws DfException;

    void setObjectName(String objectName) throws DfException;

    String getTitle() throws DfException;

    void setTitle(String title) throws DfException;

    /**
     * Map (String,String)
     * key (attr_name) and value(attr_value)
     */
    Map getDefaultValues() throws DfException;

    /**
     * List (String)
     */
    void setDefaultValues(List attrNames, List attrValues) throws DfException;

    @Override
    void save() throws DfException;

    /**
     * Copies each stored default onto the object's attribute of the same name, if present.
     * Repeating values are split on commas.
     */
    void apply(IDfSysObject sysObject) throws DfException;

    /**
     * List (String)
     */
    List getApplicationNames() throws DfException;

    /**
     * List (String)
     */
    void setApplicationNames(List applicationNames) throws DfException;

    /**
     * XmlApplicationNames XmlNode
     */
    XmlNode getXmlApplicationNames() throws DfException;

    @Override
    List<String> getParentsConfig() throws DfException;

    void setParentsConfig(List<String> parents) throws DfException;

    /**
     * The last entry of the parents list, or an empty string.
     */
    String getParentConfig() throws DfException;

    /**
     * Adds the name after the last existing parent.
     */
    void addParent(String parentName) throws DfException;

    String getPropertyPage() throws DfException;

    void setPropertyPage(String propertyPage) throws DfException;
}
