/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

public final class StorageApiFactory {
    private StorageApiFactory() {}

    public static IStorageApi getInstance() {
        return (serverType, configName, contentLocation, resourceForkLocation) -> new IParkedContentInfo() {};
    }
}
