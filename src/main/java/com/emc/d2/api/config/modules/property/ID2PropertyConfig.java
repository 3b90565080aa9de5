/*
 * Property config contract: the repository type name, attribute names, default folder path and a
 * condition pattern. It also declares accessors for for_type, smart_version, mobile_version and
 * multi_panel, plus reading and writing the dialog XML and listing the control ids it declares.
 */
package com.emc.d2.api.config.modules.property;

import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.ID2ModuleDocConfig;

import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public interface ID2PropertyConfig extends ID2ModuleDocConfig {

    String D2_PROPERTY_CONFIG = "d2_property_config";
    String FOR_TYPE = "for_type";
    String SMART_VERSION = "smart_version";
    String MOBILE_VERSION = "mobile_version";
    String MULTI_PANEL = "multi_panel";
    String DEFAULT_PATH = "/System/D2/Properties";
    /**
     * Matches one clause such as (getValue(name).method('text')). It captures the name, the method
     * name, the quoted text and an optional && or || joiner. The outer parentheses are optional,
     * and the unescaped dot accepts any single character before the method name.
     */
    Pattern PATTERN = Pattern.compile("\\(?\\s*\\(getValue\\((\\s*[\\w]*?)\\).([\\w]*?)\\('(.*?)'\\)\\)\\s*(\\&\\&|\\|\\|)?\\)?");

    String getForType() throws DfException;

    void setForType(String forType) throws DfException;

    String getSmartVersion() throws DfException;

    void setSmartVersion(String smartVersion) throws DfException;

    String getMobileVersion() throws DfException;

    void setMobileVersion(String mobileVersion) throws DfException;

    boolean isMultiPanel() throws DfException;

    void setMultiPanel(boolean multiPanel) throws DfException;

    List<String> getPropertyPageAttributes() throws DfException, SAXException;

    void setXmlContent(String xmlContent) throws DfException, SAXException;

    XmlNode getXmlContent() throws DfException, SAXException;

    @Override
    String getFile(String fileName) throws DfException;

    @Override
    void save() throws DfException;

    void saveLock() throws DfException;

}
