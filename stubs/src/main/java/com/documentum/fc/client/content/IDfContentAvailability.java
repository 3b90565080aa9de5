/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content;

/** Where a content can be read from. */
public interface IDfContentAvailability {
    boolean isContentAvailable();
    boolean isContentAcsAvailable();
}
