/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.com;

import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfDocbrokerClient;
import com.documentum.fc.client.IDfPermit;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.acs.IDfAcsClient;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfCheckinOperation;
import com.documentum.operations.IDfExportOperation;
import com.documentum.operations.IDfFormatRecognizer;
import com.documentum.operations.IDfPredictiveCachingOperation;
import com.documentum.operations.contentpackage.IDfContentPackageFactory;

/** Factory of the client objects. */
public interface IDfClientX {
    /**
     * Only these ten factory methods are declared in this stub, while the DFC interface has many
     * more, such as getQuery and getId.
     */
    IDfClient getLocalClient() throws DfException;
    IDfPermit getPermit();
    IDfCheckinOperation getCheckinOperation();
    IDfExportOperation getExportOperation();
    IDfPredictiveCachingOperation getPredictiveCachingOperation();
    IDfContentPackageFactory getContentPackageFactory();
    IDfAcsTransferPreferences getAcsTransferPreferences();
    IDfAcsClient getAcsClient() throws DfException;
    IDfDocbrokerClient getDocbrokerClient() throws DfException;
    IDfFormatRecognizer getFormatRecognizer(IDfSession session, String fileName, String formatHint) throws DfException;
}
