/*
 * Declares the repository type and attribute names for uniqueness configurations. qualification
 * holds the DQL checks, and the three warning attributes are parallel repeating values tying a
 * message to a qualification index and a language code.
 */
package com.emc.d2.api.config.modules.uniqueness;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.util.List;
import java.util.Locale;

public interface ID2UniquenessConfig extends ID2ModuleConfig {
    public static final String D2_UNIQUENESS_CONFIG = "d2_uniqueness_config";
    /**
     * Repeating attribute. Each value is one DQL qualification, and its index is the position used
     * by the warning attributes.
     */
    public static final String QUALIFICATION = "qualification";
    public static final String WARNING_MESSAGE = "warning_message";
    /**
     * Holds the Locale language code only, not the country, so messages are matched per language.
     */
    public static final String WARNING_LOCALE = "warning_locale";
    public static final String WARNING_POSITION = "warning_position";

    public void setQualification(int pos, String qualification) throws DfException;

    public List<String> getQualifications() throws DfException;

    public void setQualifications(List<String> qualifications) throws DfException;

    public String getQualification(int position) throws DfException;

    public int getControlsCount() throws DfException;

    public void setWarningMessage(int pos, Locale locale, String message) throws DfException;

    public void setWarningMessages(List<String> positions, List<String> locales, List<String> messages)
            throws DfException;

    public String getWarningMessage(int pos, Locale locale) throws DfException;
}
