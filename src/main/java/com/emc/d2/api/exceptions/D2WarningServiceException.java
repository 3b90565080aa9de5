/*
 * Holds a title next to the exception message. Both are passed in directly, read from a
 * MultiResourceBundle under a key with "Title" and "Message" suffixes, or formatted from a pattern
 * with arguments. getTitle returns the stored title.
 */
package com.emc.d2.api.exceptions;

import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;

/**
 * Exception thrown by the {@link Context} getFailurer() service
 */
public final class D2WarningServiceException extends Exception {
    private final String m_title;

    public D2WarningServiceException(MultiResourceBundle p_resourceBundle, String p_key) {
        super(p_resourceBundle.getString(p_key + "Message"));
        this.m_title = p_resourceBundle.getString(p_key + "Title");
    }

    public D2WarningServiceException(String p_title, String p_message) {
        super(p_message);
        this.m_title = p_title;
    }

    /**
     * Single quotes are doubled before formatting, so "Can't save {0}" with ["x"] gives "Can't
     * save x" rather than swallowing the apostrophe.
     */
    public D2WarningServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args) {
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
    }

    public String getTitle() {
        return this.m_title;
    }
}
