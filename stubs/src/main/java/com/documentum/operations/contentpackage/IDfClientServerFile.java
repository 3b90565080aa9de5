/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

public interface IDfClientServerFile {
    void setClientFile(IDfInboundRemoteClientFile clientFile);
    IDfClientFile getClientFile();
}
