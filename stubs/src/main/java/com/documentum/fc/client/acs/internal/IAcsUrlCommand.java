/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.internal;

public enum IAcsUrlCommand {
    WRITE
}
