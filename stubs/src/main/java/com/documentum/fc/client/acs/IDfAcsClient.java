/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.common.DfException;

public interface IDfAcsClient {
    /** The network locations (IDfNetworkLocationEntry) of a client address. */
    IDfEnumeration getClientNetworkLocations(String clientIpAddress, String docbaseName) throws DfException;
}
