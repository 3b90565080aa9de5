/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations;

import com.documentum.fc.client.acs.IDfAcsTransferPreferences;

public interface IDfImportOperation extends IDfOperation {
    IDfAcsTransferPreferences getAcsTransferPreferences();
}
