/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;

public interface IDfAuditTrailManager {
    void registerEventForType(String typeName, String event, boolean auditSubtypes, String controllingApp, IDfId policyId,
            String stateName, boolean signAudit, int authentication, String eventDescription, IDfList attributeList) throws DfException;
    void unregisterEventForType(String typeName, String event, String controllingApp, IDfId policyId, String stateName) throws DfException;
    IDfList getRegisteredEventsForType(String typeName, String controllingApp, IDfId policyId, String stateName) throws DfException;
}
