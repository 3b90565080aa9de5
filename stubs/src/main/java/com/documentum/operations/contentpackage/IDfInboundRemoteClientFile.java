/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

public interface IDfInboundRemoteClientFile extends IDfClientFile {
    void setClientHostName(String hostName);
    void setLength(long length);
    void setIsDirectory(boolean isDirectory);
}
