package com.emc.d2.api.events;

import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ClassUtil;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Helper class to get the i18n labels for the D2NotificationEvents.properties
 * file
 */
public final class D2NotificationEvents {
    /**
     * The base name is built from this class through ClassUtil, so renaming or moving the class
     * can change which bundle is loaded.
     */
    public static final String BASENAME = "strings.events." + ClassUtil.getBaseClassName(D2NotificationEvents.class);

    /**
     * Get the notification message for a type/locale
     * 
     * @param quotecharsParam
     *            the type for which we want the notification message
     * @param locale
     *            the locale for which we want the notification message
     * @param params
     *            the values for parameters that appear in the message
     * @return the notification message
     */
    public static String getNotificationMessage(String quotecharsParam, Locale locale, String[] params) {
        // A message is the label whose key has "Message" appended, so type "foo" reads the key
        // "fooMessage".
        quotecharsParam += "Message";
        return getNotificationLabel(quotecharsParam, locale, params);
    }

    /**
     * Get the notification label for a key/locale
     * 
     * @param quotecharsParam
     *            the key for which we want the notification label
     * @param locale
     *            the locale for which we want the notification label
     * @param params
     *            the values for parameters that appear in the label
     * @return the notification label
     */
    public static String getNotificationLabel(String quotecharsParam, Locale locale, String[] params) {
        MultiResourceBundle bundle = MultiResourceBundle.getBundle(BASENAME, locale);
        // With no bundle for the locale, the key is returned unformatted; for a message this is
        // the suffixed key, such as "fooMessage".
        if (bundle == null) {
            return quotecharsParam;
        }
        // The bundle text is a MessageFormat pattern, so single quotes in it are escape
        // characters. Placeholders with no matching param, or with null params, stay literal:
        // "{1}" with one param prints "{1}".
        return MessageFormat.format(bundle.getString(quotecharsParam), params);
    }
}
