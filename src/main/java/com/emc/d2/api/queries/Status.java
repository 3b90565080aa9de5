/*
 * Represents the stages of an asynchronous query as Status objects that compare by an int code.
 * There are nine shared constants from 0 to 8, and any other code can be built with the public
 * constructor. equals and hashCode depend only on the code, so new Status(4) equals STATUS_DONE
 * and finds its name in STR_CONSTANTS.
 */
package com.emc.d2.api.queries;

import java.util.HashMap;
import java.util.Map;

public class Status {

    private final int m_currentStatus;

    public static final Status STATUS_INIT = new Status(0);
    public static final Status STATUS_FETCH = new Status(1);
    public static final Status STATUS_FETCHED = new Status(2);
    public static final Status STATUS_COMPUTE = new Status(3);
    public static final Status STATUS_DONE = new Status(4);
    public static final Status STATUS_TIMEOUT = new Status(5);
    public static final Status STATUS_ERROR = new Status(6);
    public static final Status STATUS_STOP = new Status(7);
    public static final Status STATUS_STOPPED = new Status(8);

    /**
     * Declared after the constants and filled in the static block below, so every key already
     * exists when put runs; the block must stay after this declaration because it reads the map.
     */
    public static final Map<Status, String> STR_CONSTANTS = new HashMap<>();

    static {
        STR_CONSTANTS.put(STATUS_INIT, "STATUS_INIT");
        STR_CONSTANTS.put(STATUS_FETCH, "STATUS_FETCH");
        STR_CONSTANTS.put(STATUS_FETCHED, "STATUS_FETCHED");
        STR_CONSTANTS.put(STATUS_COMPUTE, "STATUS_COMPUTE");
        STR_CONSTANTS.put(STATUS_DONE, "STATUS_DONE");
        STR_CONSTANTS.put(STATUS_TIMEOUT, "STATUS_TIMEOUT");
        STR_CONSTANTS.put(STATUS_ERROR, "STATUS_ERROR");
        STR_CONSTANTS.put(STATUS_STOP, "STATUS_STOP");
        STR_CONSTANTS.put(STATUS_STOPPED, "STATUS_STOPPED");
    }

    public Status(int status) {

        m_currentStatus = status;
    }

    public boolean equals(int status) {

        return m_currentStatus == status;
    }

    /**
     * Throws NullPointerException when given null; equals(Object) guards against this with
     * instanceof.
     */
    public boolean equals(Status status) {

        return m_currentStatus == status.m_currentStatus;
    }

    @Override
    public boolean equals(Object obj) {

        return obj instanceof Status && equals((Status) obj);
    }

    @Override
    public int hashCode() {

        return m_currentStatus;
    }

    @Override
    public String toString() {

        // A code with no name falls back to its number, so new Status(9) prints 9.
        if (STR_CONSTANTS.containsKey(this)) {
            return STR_CONSTANTS.get(this);
        }
        return Integer.toString(m_currentStatus);
    }
}
