/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

/** Settings of a session manager. */
public interface IDfSessionManagerConfig {
    void setTimeZone(String timeZoneId);
    String getTimeZone();
}
