package com.emc.d2.api.config.modules.structure;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;

/**
 * Structure config used at import. It holds the root folder settings, the folder type, automatic
 * conversion of unprocessed VDs, and localized labels.
 */
public interface ID2StructureConfig extends ID2ModuleConfig{

    /**
     * Object type name used to look up, create and link these configs.
     */
    public final static String D2_STRUCTURE_CONFIG = "d2_structure_config";

    /**
     * The name of the attribute that determine the acl config used at
     * root folder creation.
     */
    public final static String IN_ACL_CONFIG = "in_acl_config";

    /**
     * The name of the attribute that determine the link config used
     * at root folder creation.
     */
    public final static String IN_LINK_CONFIG = "in_link_config";

    /**
     * The attribute that determine the folder type used for all
     * folders except root one.
     */
    public final static String IN_FOLDER_TYPE = "in_folder_type";

    /**
     * The name of the attribute that determine the root folder type
     * used.
     */
    public final static String IN_ROOT_TYPE = "in_root_type";

    /**
     * The name of the attribute that determine the create config used
     * at root folder creation.
     */
    public final static String IN_CREATE_CONFIG = "in_create_config";

    /**
     * The attribute that determine if Unprocessed VD should
     * convert automatically their managed VD.
     */
    public final static String CONVERT_AUTO_VD = "convert_auto_vd";

    /**
     * Repeating attribute of locales. The entry at index i belongs with the LABEL_VALUE entry at
     * the same index.
     */
    public static final String LABEL_LOCALE = "label_locale";

    /**
     * Repeating attribute of label texts, aligned index by index with LABEL_LOCALE.
     */
    public static final String LABEL_VALUE = "label_value";

    /**
     * The default folder type used at root level folder creation unless overrode
     * by the import folder type config.
     */
    public final static String DEFAULT_PATH_TYPE = "/dm_cabinet/dm_folder";

    /**
     * The default folder acl (access rights) used at root folder creation
     * unless overrode by the import ACL config.
     */
    public final static String DEFAULT_PATH_ACL = "/d2_acl_public/d2_acl_public";

    /**
     * Gets the import folder type.
     *
     * @return the import folder type.
     * @throws DfException
     */
    String getImportFolderType() throws DfException;

    /**
     * Sets the import folder type.
     *
     * @param folderType new value.
     * @throws DfException
     */
    void setImportFolderType(String folderType) throws DfException;

    /**
     * Gets the import root type.
     *
     * @return the root type.
     * @throws DfException
     */
    String getImportRootType() throws DfException;

    /**
     * Sets the new import root type.
     *
     * @param rootType new import root type.
     * @throws DfException
     */
    void setImportRootType(String rootType) throws DfException;

    /**
     * Gets the import link config.
     *
     * @return the import link config.
     * @throws DfException
     */
    String getImportLinkConfig() throws DfException;

    /**
     * Sets the new import link config.
     *
     * @param linkName import link config.
     * @throws DfException
     */
    void setImportLinkConfig(String linkName) throws DfException;

    /**
     * Gets the import acl config.
     *
     * @return the import acl config.
     * @throws DfException
     */
    String getImportAclConfig() throws DfException;

    /**
     * Sets the import acl config.
     *
     * @param aclName import acl config.
     * @throws DfException
     */
    void setImportAclConfig(String aclName) throws DfException;

    /**
     * Indicates if unprocessed VD should convert automatically their managed
     * VD.
     *
     * @return true if enabled, false if disabled.
     * @throws DfException
     */
    boolean hasConvertAutoVD() throws DfException;

    /**
     * Sets the new value that determine if Unprocessed VD should convert
     * automatically their managed VD.
     *
     * @param convert new value.
     * @throws DfException
     */
    void setConvertAutoVD(boolean convert) throws DfException;

    /**
     * Gets the import create config.
     *
     * @return the import create config.
     * @throws DfException
     */
    String getImportCreateConfig() throws DfException;

    /**
     * Sets the new import create config.
     *
     * @param createConfig import create config.
     * @throws DfException
     */
    void setImportCreateConfig(String createConfig) throws DfException;

    /**
     * Gets label value from label locale.
     *
     * @param labelLocale label locale expected, like "en".
     * @return label value masked by given locale. Returns null, if no value
     * mapped to locale level.
     */
    String getLabelValue(String labelLocale) throws DfException;

    /**
     * Sets labels.<br>
     *
     * @param labelLocales label locales, like "en".
     * @param labelValues  label values, like "English".
     * @throws DfException
     */
    void setLabels(List<String> labelLocales, List<String> labelValues) throws DfException;
}
