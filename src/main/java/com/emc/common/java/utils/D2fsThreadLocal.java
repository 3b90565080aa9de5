package com.emc.common.java.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread request context: the calling application name, the client locale and the client
 * time zone. Values not set are null.
 */
public final class D2fsThreadLocal {

    private static final String APPLICATION_NAME = "application_name";
    private static final String LOCALE = "locale";
    private static final String CLIENT_TIME_ZONE_ID = "client_time_zone_id";

    private static final ThreadLocal<Map<String, String>> s_values = ThreadLocal.withInitial(HashMap::new);

    private D2fsThreadLocal() {
    }

    public static String getApplicationName() {
        return s_values.get().get(APPLICATION_NAME);
    }

    public static void setApplicationName(final String applicationName) {
        s_values.get().put(APPLICATION_NAME, applicationName);
    }

    public static String getLocale() {
        return s_values.get().get(LOCALE);
    }

    public static String getClientTimeZoneId() {
        return s_values.get().get(CLIENT_TIME_ZONE_ID);
    }

    /**
     * Clears the values of this thread. With keepApplication, the application name is kept.
     */
    public static void clear(final boolean keepApplication) {
        final String application = getApplicationName();
        s_values.get().clear();
        if (keepApplication && application != null) {
            setApplicationName(application);
        }
    }
}
