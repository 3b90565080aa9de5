package com.emc.common.java.utils;

/**
 * Measures elapsed time. toString gives the elapsed time for log lines, e.g. "1.234s".
 */
public class StopWatch {

    private long m_start = -1;
    private long m_stop = -1;

    public StopWatch() {
    }

    /**
     * @param start_p true to start measuring at once
     */
    public StopWatch(final boolean start_p) {
        if (start_p) {
            start();
        }
    }

    public void start() {
        m_start = System.currentTimeMillis();
        m_stop = -1;
    }

    public void stop() {
        m_stop = System.currentTimeMillis();
    }

    /**
     * Elapsed milliseconds until stop, or until now while running. 0 when never started.
     */
    public long getMilliseconds() {
        if (m_start < 0) {
            return 0;
        }
        return (m_stop < 0 ? System.currentTimeMillis() : m_stop) - m_start;
    }

    public double getSeconds() {
        return getMilliseconds() / 1000.0;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%.3fs", getSeconds());
    }
}
