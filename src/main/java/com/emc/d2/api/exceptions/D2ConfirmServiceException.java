package com.emc.d2.api.exceptions;

import com.emc.common.java.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception thrown by the {@link Context} getConfirmationer() service
 */
public final class D2ConfirmServiceException extends Exception {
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
     * Only the (title, message, mode) constructor replaces this default. All other constructors
     * leave OK_CANCEL.
     */
    private String m_mode = MODE_OK_CANCEL;

    /**
     * Reads two keys from the bundle: p_key + "Message" for the text and p_key + "Title" for the
     * title, such as "deleteMessage" and "deleteTitle".
     */
    public D2ConfirmServiceException(ResourceBundle p_resourceBundle, String p_key) {
        super(p_resourceBundle.getString(p_key + "Message"));
        this.m_title = p_resourceBundle.getString(p_key + "Title");
    }

    public D2ConfirmServiceException(String p_title, String p_message) {
        super(p_message);
        this.m_title = p_title;
    }

    public D2ConfirmServiceException(String p_title, String p_message, String p_mode) {
        super(p_message);
        this.m_title = p_title;
        // The mode is stored as given and is not checked against the MODE_ constants.
        this.m_mode = p_mode;
    }

    public D2ConfirmServiceException(String p_exceptionTitle, String p_exceptionMessage, String[] p_args) {
        // Quotes are doubled so apostrophes print as written. Without this, "can't {0}" with "x"
        // would print "cant {0}" instead of "can't x". Because of this, quoting cannot be used to
        // escape braces.
        super(MessageFormat.format(StringUtil.replaceAll(p_exceptionMessage, "'", "''"), (Object[]) p_args));
        this.m_title = p_exceptionTitle;
    }

    public String getMode() {
        return m_mode;
    }

    public String getTitle() {
        return this.m_title;
    }
}
