/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.impl.inbound.write;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.acs.impl.DfAcsTransferPreferences;
import com.documentum.fc.client.acs.impl.inbound.write.content.ContentMetaData;
import com.documentum.fc.client.acs.impl.inbound.write.request.AcsWriteRequestBean;
import com.documentum.fc.common.DfException;

/** Asks the content transfer servers for write URLs. The stand-in runs none, so there are no requests. */
public class AcsWriteManager {
    public AcsWriteManager(ContentMetaData metaData, DfAcsTransferPreferences preferences, boolean skipUnavailableServers) {
    }

    public AcsWriteRequestBean[] getRequests(IDfSession session) throws DfException {
        return new AcsWriteRequestBean[0];
    }
}
