package com.emc.common.dctm.utils;

/**
 * Texts of exceptions for reports and logs.
 */
public final class DfExceptionUtil {

    private DfExceptionUtil() {
    }

    /**
     * The message of the exception, else of its first cause that has one, else the class name.
     */
    public static String getMessage(Exception exception) {
        for (Throwable e = exception; e != null; e = e.getCause()) {
            if (e.getMessage() != null && e.getMessage().length() != 0) return e.getMessage();
        }
        return exception.getClass().getName();
    }
}
