package com.emc.common.java.utils;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * "fr", "fr_FR" or "fr-FR" give the matching locale. Null or empty gives the default locale.
     */
    public static Locale getLocale(final String locale) {
        if (locale == null || locale.trim().length() == 0) {
            return Locale.getDefault();
        }
        final String[] parts = locale.trim().replace('-', '_').split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The given locale, or the default language when it is null or empty.
     */
    public static Locale getEffectiveLocale(final String locale, final String defaultLanguage) {
        if (locale == null || locale.trim().length() == 0) {
            return getLocale(defaultLanguage);
        }
        return getLocale(locale);
    }
}
