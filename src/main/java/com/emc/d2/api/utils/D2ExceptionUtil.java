package com.emc.d2.api.utils;

import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.d2.api.exceptions.D2FailureServiceException;
import com.emc.d2.api.exceptions.D2WarningServiceException;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Every method here always throws and never returns normally. Titles and messages come from the
 * "strings.Exceptions" bundle for the given locale.
 */
public final class D2ExceptionUtil
{

    /**
     * Builds and throws a D2FailureServiceException based on a String message.
     * 
     * @param p_locale
     * @param p_message
     *            the string message that will be in the exception
     * @throws com.emc.d2.api.exceptions.D2FailureServiceException
     */
    public static void throwD2FailureServiceException(Locale p_locale, String p_message) throws D2FailureServiceException
    {
		MultiResourceBundle l_bundle = MultiResourceBundle.getBundle("strings.Exceptions", p_locale);
        // The caller's text is used as the message as is. Only the title is localized, from
        // d2FailureCommonTitle.
        throw new D2FailureServiceException(l_bundle.getString("d2FailureCommonTitle"), p_message);
    }

    /**
     * Builds and throws a D2FailureServiceException based on a cle_message, used in order to collect 
     * the encoding of the CLE and provide a correct mapping.
     * 
     * @param p_locale
     * @param p_keyMessage
     *            The key (without the Title/Message prefix) used to build
     *            the Exception title or/and message.
     * @throws com.emc.d2.api.exceptions.D2FailureServiceException
     */
    public static void throwD2FailureServiceException(Locale p_locale, String p_keyMessage, String[] p_args) throws D2FailureServiceException
    {
		MultiResourceBundle l_bundle = MultiResourceBundle.getBundle("strings.Exceptions", p_locale);
		String l_title;
        try {
            // Keys are built by adding a suffix: key "x" reads "xTitle" and "xMessage". A title of
            // its own is optional for each key.
            l_title = l_bundle.getString(p_keyMessage + "Title");
        } catch (MissingResourceException ex){
            // Falls back to the shared failure title when no "<key>Title" entry exists.
            l_title = l_bundle.getString("d2FailureCommonTitle");
        }
        // The message has no fallback. Unlike the title, a missing "<key>Message" entry is not
        // caught here.
        String l_message = l_bundle.getString(p_keyMessage + "Message");
        
        throw new D2FailureServiceException(l_title, l_message, p_args);
    }

    /**
     * Builds and throws a D2WarningServiceException based on a String message.
     * 
     * @param p_locale
     * @param p_message
     *            the string message that will be in the exception
     * @throws com.emc.d2.api.exceptions.D2WarningServiceException
     */
    public static void throwD2WarningServiceException(Locale p_locale, String p_message) throws D2WarningServiceException
    {
		MultiResourceBundle l_bundle = MultiResourceBundle.getBundle("strings.Exceptions", p_locale);
        throw new D2WarningServiceException(l_bundle.getString("d2WarningCommonTitle"), p_message);
    }

     /**
     * Builds and throws a D2WarningServiceException based on a cle_message, used in order to collect 
     * the encoding of the CLE and provide a correct mapping.
     * 
     * @param p_locale
     * @param p_keyMessage
     *            The key (without the Title/Message prefix) used to build
     *            the Exception title or/and message.
     * @throws com.emc.d2.api.exceptions.D2WarningServiceException
     */
    public static void throwD2WarningServiceException(Locale p_locale, String p_keyMessage, String[] p_args) throws D2WarningServiceException
    {
		MultiResourceBundle l_bundle = MultiResourceBundle.getBundle("strings.Exceptions", p_locale);
		String l_title;
        try {
            l_title = l_bundle.getString(p_keyMessage + "Title");
        } catch (MissingResourceException ex){
            // Same lookup as the failure variant, but the fallback title is the shared warning
            // one.
            l_title = l_bundle.getString("d2WarningCommonTitle");
        }
        String l_message = l_bundle.getString(p_keyMessage + "Message");
        
        throw new D2WarningServiceException(l_title, l_message, p_args);
  }

}
