package com.emc.d2.api.config.modules.convert;

import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * Settings read by createVDFromStructure. The rule settings hold names of other configurations,
 * looked up by name when used.
 */
public interface ID2ConvertConfig extends ID2ModuleConfig {

    public static final String D2_CONVERT_CONFIG = "d2_convert_config";

    /**
     * Null or empty means dm_sysobject. Folder types are replaced by dm_sysobject at conversion
     * time.
     */
    public static final String VD_NODE_TYPE = "vd_node_type"; // type pour une
    // node VD
    public static final String VD_CREATE_CONFIG = "vd_create_config";
    /**
     * Rule applied from the parent node. For the same attribute, VD_NODE_INHERITANCE_CONFIG
     * overrides it.
     */
    public static final String VD_ROOT_INHERITANCE_CONFIG = "vd_root_inheritance";
    public static final String VD_NODE_INHERITANCE_CONFIG = "vd_node_inheritance";
    /**
     * Name of a default value configuration. A name that does not exist is ignored.
     */
    public static final String VD_NODE_DEFAULT_VALUE = "vd_node_defaultvalue";

    /**
     * Create a new VD compound using a structure of folder.
     * 
     * @param structureFolder
     *            recipient folder
     * @param nodeVDParent
     *            VD Parent
     * @param nodePath
     *            Tree of VD path.
     * @param pdfReportList
     *            List of report messages
     * @throws DfException
     *             Any dfc exception
     */
    public abstract void createVDFromStructure(IDfFolder structureFolder, IDfSysObject nodeVDParent, String nodePath,
        List<String[]> pdfReportList) throws DfException;

    public abstract String getVDCreateConfig() throws DfException;
    
    public void setVDCreateConfig(String createConfig) throws DfException;

    public abstract String getVDNodeType() throws DfException;

    public abstract void setVDNodeType(String nodeType) throws DfException;

    public abstract String getVDNodeDefaultValue() throws DfException;

    public abstract String getVDRootInheritanceConfig() throws DfException;

    public abstract String getVDNodeInheritanceConfig() throws DfException;

    public abstract void setVDNodeDefaultValue(String defaultValue) throws DfException;

    public abstract void setVDRootInheritanceConfig(String inheritanceName) throws DfException;

    public abstract void setVDNodeInheritanceConfig(String inheritanceName) throws DfException;
}
