/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.IDfEnumeration;

public interface IDfExportNode {
    void setFormat(String format);
    void setPageModifier(String pageModifier);
    void setLogicalPageRange(int first, int last);
    /** The local file written by the export. */
    String getFilePath();
    /** Transfer server requests (IDfAcsRequest); none without such a server. */
    IDfEnumeration getAcsRequests();
}
