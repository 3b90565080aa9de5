/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

public interface IStorageApi {
    IParkedContentInfo newParkedContentInfo(AcsServerType serverType, String configName, String contentLocation,
        String resourceForkLocation);
}
