/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.operations.contentpackage.IDfCheckinPackage;
import com.documentum.operations.contentpackage.IDfClientFile;
import com.documentum.operations.contentpackage.IDfClientServerFile;
import com.documentum.operations.contentpackage.IDfContentPackageFactory;
import com.documentum.operations.contentpackage.IDfContentParking;
import com.documentum.operations.contentpackage.IDfInboundRemoteClientFile;

/** The content package factory and its client files. Parking needs a transfer server, so it leaves the content where it is. */
public class ClientFiles implements IDfContentPackageFactory {
    public IDfCheckinPackage newCheckinPackage() { return new CheckinPackage(); }
    public IDfClientServerFile newClientServerFile() { return new ClientServerFile(); }
    public IDfInboundRemoteClientFile newInboundRemoteClientFile(String filePath) { return new RemoteClientFile(filePath); }
    public IDfContentParking newContentParking() { return (session, item, mode) -> {}; }

    static class ClientServerFile implements IDfClientServerFile {
        private IDfClientFile clientFile;
        public void setClientFile(IDfInboundRemoteClientFile clientFile) { this.clientFile = clientFile; }
        public IDfClientFile getClientFile() { return clientFile; }
    }

    static class RemoteClientFile implements IDfInboundRemoteClientFile {
        private final String filePath;
        RemoteClientFile(String filePath) { this.filePath = filePath; }
        public String getFilePath() { return filePath; }
        public void setClientHostName(String hostName) {}
        public void setLength(long length) {}
        public void setIsDirectory(boolean isDirectory) {}
    }
}
