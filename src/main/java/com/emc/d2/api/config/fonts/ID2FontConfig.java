package com.emc.d2.api.config.fonts;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.ID2StandardMethods;

/**
 * Font configuration type whose content is the font file; the attributes below describe that file.
 */
public interface ID2FontConfig extends ID2StandardMethods
{
    /**
     * This type name is used in DQL, in qualifications and in the temp folder name
     * d2_font_config_<docbase>.
     */
    static final String D2_FONT_CONFIG = "d2_font_config";
    static final String DEFAULT_PATH = "/System/D2/Fonts/";
    static final String FAMILY_NAME = "font_family_name";
    /**
     * This value keys lookup by font name, the file cache and the FontFactory alias, so two
     * objects sharing it collide in the cache.
     */
    static final String NAME = "font_name";
    static final String LABEL = "font_label";

    public void setContentType(String contentType) throws DfException;

    /**
     * Set the font file to store.
     * 
     * @param file
     *        The absolute path to the font for setting.
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public void setFile(String file) throws DfException;

    /**
     * Set the font family name
     * 
     * @param familyName
     *        The family name
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public void setFamilyName(String familyName) throws DfException;

    /**
     * Get the font family name
     * 
     * @return The family name
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public String getFamilyName() throws DfException;

    /**
     * Set the font name
     * 
     * @param name
     *        The name given to this font
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public void setName(String name) throws DfException;

    /**
     * Get the font name
     * 
     * @return The name of this font
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public String getName() throws DfException;

    /**
     * Set the font label
     * 
     * @param label
     *        The label to set to this font
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public void setLabel(String label) throws DfException;

    /**
     * Get the font label
     * 
     * @return The label of this font
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public String getLabel() throws DfException;

    /**
     * Test if the font is locked
     * 
     * @return If true, this configuration is locked
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public boolean isLocked() throws DfException;

    /**
     * Lock or unlock the font configuration
     * 
     * @param flagLock
     *        If true, lock this configuration
     * @exception DfException
     *            Ocurs an error during the processing
     */
    public void setLocked(boolean flagLock) throws DfException;

}
