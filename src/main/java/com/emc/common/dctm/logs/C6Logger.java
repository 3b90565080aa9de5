/*
 * getAPILogger wraps an SLF4J logger in a dynamic proxy that forwards every call. When the calling
 * thread has a writer set by activateJMSLog, the proxy also echoes logging calls that pass the
 * shared s_jmsLevel to that writer. The writer is per thread, while the level is one value for all
 * threads. activateJMSLog must be paired with deactivateJMSLog on the same thread, or later work
 * on that thread keeps writing to the old writer.
 */
package com.emc.common.dctm.logs;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Loggers of the API. While a server method runs (activateJMSLog), the messages logged by its
 * thread also go to the method's output, filtered by the method trace level: 0 or less keeps
 * warnings and errors, 1 to 9 adds information, 10 and more adds debug and trace messages.
 */
public final class C6Logger {
    private static final ThreadLocal<PrintWriter> s_jmsWriter = new ThreadLocal<>();
    /**
     * Shared by all threads; the default of 10 echoes every level until setJMSLevel changes it.
     */
    private static volatile int s_jmsLevel = 10;

    private C6Logger() {
    }

    public static Logger getAPILogger(Class<?> clazz) {
        return getAPILogger(clazz.getName());
    }

    public static Logger getAPILogger(String name) {
        Logger logger = LoggerFactory.getLogger(name);
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (proxy, method, args) -> {
            Object result = method.invoke(logger, args);
            PrintWriter writer = s_jmsWriter.get();
            String level = method.getName();
            // Only calls named by a level (error, warn, info, debug, trace) whose first argument
            // is a String are echoed, so overloads taking a Marker first are not.
            if (writer != null && args != null && args.length > 0 && args[0] instanceof String && isJMSLevel(level)) {
                Object[] params = new Object[args.length - 1];
                System.arraycopy(args, 1, params, 0, params.length);
                // A varargs call arrives as a single Object[] argument and is unpacked here, so
                // its elements fill the "{}" placeholders in order.
                if (params.length == 1 && params[0] instanceof Object[]) params = (Object[]) params[0];
                writer.println(level.toUpperCase() + " " + name + " - " + MessageFormatter.arrayFormat((String) args[0], params).getMessage());
                writer.flush();
            }
            // Level checks such as isDebugEnabled answer true when the logger itself is off but
            // the thread's writer wants that level, so guarded code still reaches the writer.
            // "isDebugEnabled" becomes "debug" by dropping "is" and the seven letters of
            // "Enabled".
            if (level.startsWith("is") && !(Boolean) result && writer != null) return isJMSLevel(level.substring(2, level.length() - 7).toLowerCase());
            return result;
        });
    }

    private static boolean isJMSLevel(String level) {
        switch (level) {
        case "error":
        case "warn":
            return true;
        case "info":
            return s_jmsLevel > 0;
        case "debug":
        case "trace":
            return s_jmsLevel >= 10;
        default:
            return false;
        }
    }

    public static void activateJMSLog(PrintWriter writer, String name) {
        s_jmsWriter.set(writer);
        if (writer != null) {
            writer.println("Start " + name);
            writer.flush();
        }
    }

    /**
     * Removing the thread value, not just flushing, stops later work on a pooled thread from
     * writing to this writer.
     */
    public static void deactivateJMSLog() {
        PrintWriter writer = s_jmsWriter.get();
        if (writer != null) writer.flush();
        s_jmsWriter.remove();
    }

    public static void setJMSLevel(int level) {
        s_jmsLevel = level;
    }

    public static void formatDebug(Logger logger, Object source, String message) {
        logger.debug("[{}@{}] {}", source.getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(source)), message);
    }
}
