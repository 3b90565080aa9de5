/*
 * Holds a question's title, its message and a mode string that names the button set to show. These
 * are built from a ResourceBundle key, from direct strings, or from a MessageFormat pattern with
 * arguments. Each source has a variant with a mode and one without, and without one the mode stays
 * YES_NO_CANCEL. getTitle and getMode return the stored values.
 */
package com.emc.d2.api.exceptions;

import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception thrown by the {@link Context} getQuestionner() service
 */
public final class D2QuestionServiceException extends Exception {
    private static final String XML_ATTR_MODE = "mode";

    // YES_NO: YES=OK_BUTTON, NO=CANCEL_BUTTON => return TRUE=YES_OPTION,
    // FALSE=NO_OPTION, EMPTY_STRING=CANCEL_OPTION
    // OK_CANCEL: OK=OK_BUTTON, CANCEL=CANCEL_BUTTON => return TRUE=YES_OPTION,
    // FALSE=NO_OPTION, EMPTY_STRING=CANCEL_OPTION
    // YES_NO_CANCEL: YES=MAYBE_BUTTON, NO=OK_BUTTON, CANCEL=CANCEL_BUTTON =>
    // return TRUE=YES_OPTION, FALSE=NO_OPTION, EMPTY_STRING=CANCEL_OPTION
    // OK_CANCEL_CANCELALL: OK=OK_BUTTON, CANCEL=MAYBE_BUTTON OR
    // CANCELALL_BUTTON => return TRUE=YES_OPTION, FALSE=NO_OPTION,
    // EMPTY_STRING=CANCEL_OPTION
    // OK_OKALL_CANCEL_CANCELALL: OK=OK_BUTTON, OKALL=MAYBE_BUTTON, CANCEL=ONE
    // OF THE CANCEL BUTTON => return TRUE=YES_OPTION, FALSE=NO_OPTION,
    // EMPTY_STRING=CANCEL_OPTION
    public static final String MODE_YES_NO = "YES_NO";
    public static final String MODE_OK_CANCEL = "OK_CANCEL";
    public static final String MODE_YES_NO_CANCEL = "YES_NO_CANCEL";
    public static final String MODE_OK_CANCEL_CANCELALL = "OK_CANCEL_CANCELALL";
    public static final String MODE_OK_OKALL_CANCEL_CANCELALL = "OK_OKALL_CANCEL_CANCELALL";

    private final String m_title;
    /**
     * This is the mode kept by every constructor that takes no p_mode argument.
     */
    private String m_mode = MODE_YES_NO_CANCEL;

    /**
     * Looks up p_key + "Message" and p_key + "Title", so key "save" reads "saveMessage" and
     * "saveTitle"; getString throws MissingResourceException when either is absent.
     */
    public D2QuestionServiceException(ResourceBundle p_resourceBundle, String p_key) {
        super(p_resourceBundle.getString(p_key + "Message"));
        this.m_title = p_resourceBundle.getString(p_key + "Title");
    }

    public D2QuestionServiceException(ResourceBundle p_resourceBundle, String p_key, String p_mode) {
        super(p_resourceBundle.getString(p_key + "Message"));
        this.m_title = p_resourceBundle.getString(p_key + "Title");
        this.m_mode = p_mode;
    }

    public D2QuestionServiceException(String p_title, String p_message) {
        super(p_message);
        this.m_title = p_title;
    }

    /**
     * p_mode is stored as given and is not checked against the MODE_ constants, so null or an
     * unknown string passes straight to getMode.
     */
    public D2QuestionServiceException(String p_title, String p_message, String p_mode) {
        super(p_message);
        this.m_title = p_title;
        this.m_mode = p_mode;
    }

    /**
     * Single quotes are doubled so MessageFormat keeps them as text: "Don't {0}" with ["stop"]
     * gives "Don't stop".
     */
    public D2QuestionServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args) {
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
    }

    /**
     * Formats the message the same way as the constructor above, with p_mode replacing the
     * YES_NO_CANCEL default.
     */
    public D2QuestionServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args, String p_mode) {
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
        this.m_mode = p_mode;
    }

    public String getMode() {
        return m_mode;
    }

    public String getTitle() {
        return this.m_title;
    }
}
