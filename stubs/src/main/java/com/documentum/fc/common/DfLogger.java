/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.common;

import java.text.MessageFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging through slf4j; the source is a class or an object whose class names the logger. */
public final class DfLogger {
    private DfLogger() {}

    private static Logger log(Object source) {
        Class<?> c = source instanceof Class ? (Class<?>) source : source == null ? DfLogger.class : source.getClass();
        return LoggerFactory.getLogger(c);
    }
    private static String text(String message, String[] params) {
        if (params == null || message == null) return message;
        try {
            return MessageFormat.format(message.replace("'", "''"), (Object[]) params);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    public static boolean isInfoEnabled(Object source) { return log(source).isInfoEnabled(); }
    public static void debug(Object source, String message, String[] params, Throwable t) {
        Logger l = log(source);
        if (l.isDebugEnabled()) l.debug(text(message, params), t);
    }
    public static void info(Object source, String message, String[] params, Throwable t) { log(source).info(text(message, params), t); }
    public static void warn(Object source, String message, String[] params, Throwable t) { log(source).warn(text(message, params), t); }
    public static void error(Object source, String message, String[] params, Throwable t) { log(source).error(text(message, params), t); }
}
