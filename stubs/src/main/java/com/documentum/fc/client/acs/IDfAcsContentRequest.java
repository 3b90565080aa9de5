/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs;

import com.documentum.fc.common.DfException;

/** A content transfer server URL request. The stand-in runs no such server, so none is ever issued. */
public interface IDfAcsContentRequest {
    String makeURL() throws DfException;
    void setCompression(boolean compression);
}
