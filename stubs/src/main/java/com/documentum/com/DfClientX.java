/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.com;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfPermit;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfDocbrokerClient;
import com.documentum.fc.client.IDfPermit;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.acs.IDfAcsClient;
import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.DfAcsTransferPreferences;
import com.documentum.fc.client.impl.ops.CheckinOperation;
import com.documentum.fc.client.impl.ops.ClientFiles;
import com.documentum.fc.client.impl.ops.ExportOperation;
import com.documentum.fc.client.impl.ops.FormatRecognizer;
import com.documentum.fc.client.impl.ops.ListEnumeration;
import com.documentum.fc.client.impl.ops.PredictiveCachingOperation;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfCheckinOperation;
import com.documentum.operations.IDfExportOperation;
import com.documentum.operations.IDfFormatRecognizer;
import com.documentum.operations.IDfPredictiveCachingOperation;
import com.documentum.operations.contentpackage.IDfContentPackageFactory;
import java.util.Collections;

public class DfClientX implements IDfClientX {
    public IDfClient getLocalClient() throws DfException { return DfClient.getLocalClient(); }
    public IDfPermit getPermit() { return new DfPermit(); }
    public IDfCheckinOperation getCheckinOperation() { return new CheckinOperation(); }
    public IDfExportOperation getExportOperation() { return new ExportOperation(); }
    public IDfPredictiveCachingOperation getPredictiveCachingOperation() { return new PredictiveCachingOperation(); }
    public IDfContentPackageFactory getContentPackageFactory() { return new ClientFiles(); }
    public IDfAcsTransferPreferences getAcsTransferPreferences() { return new DfAcsTransferPreferences(); }

    /** No network locations are defined in the stand-in. */
    public IDfAcsClient getAcsClient() { return (ip, docbase) -> new ListEnumeration(Collections.emptyList()); }

    /** The stand-in has no connection broker, hence no map of transfer servers. */
    public IDfDocbrokerClient getDocbrokerClient() throws DfException {
        // Every call fails in this stub, whereas the DFC method hands back a client object for the
        // connection brokers.
        throw new DfException("No connection broker: the stand-in runs no content transfer server.");
    }

    public IDfFormatRecognizer getFormatRecognizer(IDfSession session, String fileName, String formatHint) throws DfException {
        return new FormatRecognizer(session, fileName, formatHint);
    }
}
