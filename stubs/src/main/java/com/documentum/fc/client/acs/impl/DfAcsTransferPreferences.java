/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.impl;

import com.documentum.fc.client.acs.IDfAcsTransferPreferences;

public class DfAcsTransferPreferences implements IDfAcsTransferPreferences {
    private boolean allowBocs, synchronousBocs;

    public void preferAcsTransfer(boolean prefer) {}
    public void allowBocsTransfer(boolean allow) { allowBocs = allow; }
    public boolean isBocsTransferAllowed() { return allowBocs; }
    public void setSynchronousBocsTransfer(boolean synchronous) { synchronousBocs = synchronous; }
    public boolean isSynchronousBocsTransfer() { return synchronousBocs; }
    public void setClientNetworkLocationId(String id) {}

    /** A copy that the transfer code keeps. */
    public DfAcsTransferPreferences getImmutable() {
        DfAcsTransferPreferences p = new DfAcsTransferPreferences();
        p.allowBocs = allowBocs;
        p.synchronousBocs = synchronousBocs;
        return p;
    }
}
