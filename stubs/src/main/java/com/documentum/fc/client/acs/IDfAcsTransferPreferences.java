/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs;

/** How content should travel: through a content transfer server (ACS/BOCS) or the session. */
public interface IDfAcsTransferPreferences {
    void preferAcsTransfer(boolean prefer);
    void allowBocsTransfer(boolean allow);
    boolean isBocsTransferAllowed();
    void setSynchronousBocsTransfer(boolean synchronous);
    boolean isSynchronousBocsTransfer();
    void setClientNetworkLocationId(String networkLocationId);
}
