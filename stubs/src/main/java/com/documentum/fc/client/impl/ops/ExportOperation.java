/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfExportNode;
import com.documentum.operations.IDfExportOperation;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Exports contents into a temporary folder with the objects' getFileEx2. */
public class ExportOperation extends Operation implements IDfExportOperation {
    private final List<Node> nodes = new ArrayList<Node>();

    public IDfExportNode add(IDfSysObject sysObject) throws DfException {
        use(sysObject.getSession());
        Node node = new Node(sysObject);
        nodes.add(node);
        return node;
    }

    /**
     * Transfer preferences are ignored and getAcsRequests below stays empty, so no export here
     * goes through a transfer server as it can in DFC.
     */
    public void setAcsTransferPreferences(IDfAcsTransferPreferences preferences) {}

    public boolean execute() throws DfException { return run(nodes); }

    static class Node implements IDfExportNode, Step {
        final IDfSysObject sysObject;
        String format, pageModifier, filePath;
        Node(IDfSysObject sysObject) { this.sysObject = sysObject; }
        public void setFormat(String format) { this.format = format; }
        public void setPageModifier(String pageModifier) { this.pageModifier = pageModifier; }
        public void setLogicalPageRange(int first, int last) {}
        public String getFilePath() { return filePath; }
        public IDfEnumeration getAcsRequests() { return new ListEnumeration(Collections.emptyList()); }

        /** Writes the content into a new temporary folder. */
        public void run() throws DfException {
            try {
                File dir = Files.createTempDirectory("export").toFile();
                filePath = sysObject.getFileEx2(new File(dir, sysObject.getObjectId().getId()).getPath(), format, 0, pageModifier, false);
            } catch (IOException e) {
                throw new DfException(e.getMessage(), e);
            }
        }
    }
}
