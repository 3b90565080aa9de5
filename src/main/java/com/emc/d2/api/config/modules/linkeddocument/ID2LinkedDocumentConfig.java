package com.emc.d2.api.config.modules.linkeddocument;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;
import java.util.Locale;

/**
 * Config object type holding per linked document settings, addressed by a 0-based index.
 */
public interface ID2LinkedDocumentConfig
		extends ID2ModuleConfig
{
	/**
	 * Repository type name, used for lookups by name, creation and save.
	 */
	public static final String D2_LINKED_DOCUMENT_CONFIG = "d2_linked_document_config";
	/**
	 * The following names are attributes on that type. relation_name, create_config, required,
	 * silent and link_type are parallel repeating attributes with one value per linked document.
	 * The count of linked documents is taken from relation_name.
	 */
	public static final String RELATION_NAME = "relation_name";
	public static final String CREATE_CONFIG = "create_config";
	/**
	 * warning_position, warning_locale and warning_message form a separate set of parallel
	 * repeating attributes. At index i they hold the document position, the language code and the
	 * text. Their length is independent of the document count.
	 */
	public static final String WARNING_POSITION = "warning_position";
	public static final String WARNING_LOCALE = "warning_locale";
	public static final String WARNING_MESSAGE = "warning_message";
	public static final String REQUIRED = "required";
	public static final String LINK_TYPE = "link_type";
    /**
     * Values stored in link_type.
     */
    public static final String LINK_TYPE_VD = "vd";
    public static final String LINK_TYPE_RELATION = "relation";
    public static final String LINK_TYPE_BOTH = "both";
	/**
	 * Silent is a per document boolean, set from a list of "true"/"false" strings.
	 */
	public static final String SILENT = "silent";    

	/**
	 * Get the number of linked documents managed by this configuration.
	 *
	 * @return the number of linked documents managed by this configuration.
	 * @throws DfException
	 */
	public int getLinkedDocumentCount()
			throws DfException;

	/**
	 * Get relation name of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @return String relation name
	 * @throws DfException
	 */
	public String getRelationName(int pItem)
			throws DfException;

	/**
	 * Set relation name of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @param pRelationName relation name attribute value
	 * @throws DfException
	 */
	public void setRelationName(
			int pItem,
			String pRelationName)
			throws DfException;

	/**
	 * Set relation name of linked document from given String List
	 *
	 * @param pRelationName List of relation name attribute values
	 * @throws DfException
	 */
	public void setRelationName(List pRelationName)
			throws DfException;

	/**
	 * Get create configuration name of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @return String document configuration name.
	 * @throws DfException
	 */
	public String getCreateConfigName(int pItem)
			throws DfException;

	/**
	 * Set create configuration name of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @param pConfigName document configuration name.
	 * @throws DfException
	 */
	public void setCreateConfigName(
			int pItem,
			String pConfigName)
			throws DfException;

	/**
	 * Set create configuration name of linked document from given String List
	 *
	 * @param pCreateConfig List of create configuration names
	 * @throws DfException
	 */
	public void setCreateConfigName(List pCreateConfig)
			throws DfException;

	/**
	 * Get required property of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @return boolean return true is the linked document is required.
	 * @throws DfException
	 */
	public boolean isRequired(int pItem)
			throws DfException;

    /**
     * Set required property of given linked document
     *
     * @param pItem the linked document index (starts at 0)
     * @param pRequired required property: true if the linked document is required.
     * @throws DfException
     */
    public void setRequired(
            int pItem,
            boolean pRequired)
            throws DfException;

    /**
     * Set required property of linked document from given Boolean String List
     *
     * @param pRequired List of required properties for linked documents
     * @throws DfException
     */
    public void setRequired(List pRequired)
            throws DfException;

    /**
     * Get silent property of given linked document.
     *
     * @param pItem the linked document index (starts at 0)
     * @return boolean return true if  the linked document is silent.
     * @throws DfException
     */
    public boolean isSilent(int pItem)
            throws DfException;

    /**
     * Set silent property of given linked document.
     *
     * @param pPosition the linked document index (starts at 0)
     * @param pSilent - silent property: true if the linked document is silent.
     * @throws DfException
     */
    public void setSilent(
            int pPosition,
            boolean pSilent)
            throws DfException;

    /**
     * Get link type of given linked document.
     * 
     * @param pItem the linked document index (starts at 0)
     * @return String return the link type of the linked document.
     * @throws DfException
     */
    public String getLinkType(int pItem)
            throws DfException;

    /**
     * Set Link Type property of linked document from given String List
     * 
     * @param pLinkType List of link type for linked documents
     * @throws DfException
     */
    public void setLinkType(List pLinkType)
            throws DfException;

    /**
     * Set Link Type property of linked document.
     * 
     * @param pPosition the linked document index (starts at 0)
     * @param pLinkType the link type of the linked document.
     * @throws DfException
     */
    public void setLinkType(
            int pPosition,
            String pLinkType)
            throws DfException;

    /**
     * Set silent property of linked document from given Boolean String List
     *
     * @param pSilent List of silent properties for linked documents
     * @throws DfException
     */
	public void setSilent(List pSilent)
			throws DfException;

	/**
	 * Get the warning message of given linked document for the given locale
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @param pLocale the search message string locale (Java locale).
	 * @return the warning message of the given linked document.
	 * @throws DfException
	 */
	public String getWarningMessage(
			int pItem,
			Locale pLocale)
			throws DfException;

	/**
	 * Set warning message, locale and item position of given linked document
	 *
	 * @param pItem the linked document index (starts at 0)
	 * @param pLocale the search message string locale (Java locale).
	 * @param pMessage the warning message
	 * @throws DfException
	 */
	public void setWarningMessage(
			int pItem,
			Locale pLocale,
			String pMessage)
			throws DfException;

	/**
	 * Set WarningMessage of linked document from given String List
	 *
	 * @param pItems List of positions for linked documents (starts at 0)
	 * @param pLocales List of locales of messages
	 * @param pMessages List of warning messages
	 * @throws DfException
	 */
	public void setWarningMessage(
			List pItems,
			List pLocales,
			List pMessages)
			throws DfException;
}
