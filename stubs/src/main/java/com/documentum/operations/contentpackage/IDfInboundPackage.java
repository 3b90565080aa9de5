/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage;

import com.documentum.fc.client.IDfEnumeration;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;

public interface IDfInboundPackage {
    int getItemCount();
    /** The items (IDfInboundPackageItem). */
    IDfEnumeration getItems();
    boolean useTransaction();
    IDfAcsTransferPreferences getAcsTransferPreferences();
    void setAcsTransferPreferences(IDfAcsTransferPreferences preferences);
}
