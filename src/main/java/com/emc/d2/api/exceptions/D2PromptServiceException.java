/*
 * Holds a prompt's title, message, default value and memo flag. The message and title come from a
 * ResourceBundle key, from direct strings, or from a MessageFormat pattern with arguments.
 * Constructors that take no default or memo argument leave the default value empty and the flag
 * false, and the getters return the stored fields.
 */
package com.emc.d2.api.exceptions;

import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception thrown by the {@link Context} getprompter() service
 * 
 * 
 */
public final class D2PromptServiceException extends Exception {
    // <property name="message" is-memo="true | false"/>
    static public String XML_ATTR_DEFAULT_VALUE = "default_value";
    static public String XML_ATTR_IS_MEMO = "is_memo";
    private final String m_title;
    /**
     * Stays "" unless a constructor taking p_default sets it, and a null p_default replaces it
     * with null.
     */
    private String m_defaultValue = "";
    private boolean m_memobox = false;

    /**
     * Reads p_key + "Message" and p_key + "Title", so key "rename" looks up "renameMessage" and
     * "renameTitle"; getString throws MissingResourceException when either is absent.
     */
    public D2PromptServiceException(ResourceBundle p_resourceBundle, String p_key) {
        super(p_resourceBundle.getString(p_key + "Message"));
        this.m_title = p_resourceBundle.getString(p_key + "Title");
    }

    public D2PromptServiceException(String p_title, String p_message) {
        super(p_message);
        this.m_title = p_title;
    }

    public D2PromptServiceException(String p_title, String p_message, String p_default, boolean p_isMemo) {
        super(p_message);
        m_defaultValue = p_default;
        m_memobox = p_isMemo;
        this.m_title = p_title;
    }

    /**
     * Doubling single quotes keeps apostrophes literal, so "It's {0}" with ["ready"] becomes "It's
     * ready"; as a result, quoting cannot be used to escape braces in the pattern.
     */
    public D2PromptServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args) {
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
    }

    public D2PromptServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args, String p_default, boolean p_isMemo) {
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
        m_defaultValue = p_default;
        m_memobox = p_isMemo;
    }

    public String getTitle() {
        return this.m_title;
    }

    public String getDefaultValue() {
        return m_defaultValue;
    }

    public boolean isMemo() {
        return m_memobox;
    }
}
