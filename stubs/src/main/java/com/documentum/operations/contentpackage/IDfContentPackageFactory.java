/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

public interface IDfContentPackageFactory {
    IDfCheckinPackage newCheckinPackage();
    IDfClientServerFile newClientServerFile();
    IDfInboundRemoteClientFile newInboundRemoteClientFile(String filePath);
    IDfContentParking newContentParking();
}
