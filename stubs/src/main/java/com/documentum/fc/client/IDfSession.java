/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfLoginInfo;

/** A session of a user on a repository. */
public interface IDfSession {
    String getDocbaseName() throws DfException;
    String getDocbaseId() throws DfException;
    String getDocbaseScope() throws DfException;
    String getDocbaseOwnerName() throws DfException;
    String getDBMSName() throws DfException;
    String getServerVersion() throws DfException;
    String getSessionId() throws DfException;
    boolean isConnected();
    IDfClient getClient() throws DfException;
    IDfSessionManager getSessionManager();
    IDfTypedObject getSessionConfig() throws DfException;
    IDfTypedObject getDocbaseConfig() throws DfException;
    IDfTypedObject getServerConfig() throws DfException;

    String getLoginUserName() throws DfException;
    IDfLoginInfo getLoginInfo() throws DfException;
    String getLoginTicket() throws DfException;
    String getLoginTicketEx(String userName, String scope, int timeoutMinutes, boolean singleUse, String serverName) throws DfException;
    String getLoginTicketForUser(String userName) throws DfException;
    void authenticate(IDfLoginInfo loginInfo) throws DfException;
    void assume(IDfLoginInfo loginInfo) throws DfException;

    void beginTrans() throws DfException;
    void commitTrans() throws DfException;
    void abortTrans() throws DfException;
    boolean isTransactionActive() throws DfException;

    void flush(String flushType, String cacheKey) throws DfException;
    void flushCache(boolean discardChanged) throws DfException;
    void flushObject(IDfId objectId) throws DfException;

    IDfPersistentObject getObject(IDfId objectId) throws DfException;
    IDfPersistentObject getObjectWithCaching(IDfId objectId, String typeName, String className, String currencyCheckValue,
        boolean usePersistentCache, boolean useSharedCache) throws DfException;
    IDfPersistentObject newObject(String typeName) throws DfException;
    IDfId getIdByQualification(String qualification) throws DfException;
    IDfPersistentObject getObjectByQualification(String qualification) throws DfException;
    IDfFolder getFolderByPath(String path) throws DfException;
    IDfPersistentObject getObjectByPath(String path) throws DfException;
    IDfUser getUser(String userName) throws DfException;
    IDfUser getUserByOSName(String osName, String domain) throws DfException;
    IDfGroup getGroup(String groupName) throws DfException;
    IDfFormat getFormat(String formatName) throws DfException;
    IDfRelationType getRelationType(String relationName) throws DfException;
    IDfType getType(String typeName) throws DfException;
    IDfTypedObject getTypeDescription(String typeName, String attrName, IDfId policyId, String stateName) throws DfException;
    void dequeue(IDfId queueItemId) throws DfException;

    IDfAuditTrailManager getAuditTrailManager() throws DfException;
    IDfWorkflowBuilder newWorkflowBuilder(IDfId processId) throws DfException;
    IDfVersionTreeLabels getVersionTreeLabels(IDfId objectId) throws DfException;

    IDfCollection apply(String objectId, String command, IDfList argNames, IDfList argTypes, IDfList argValues) throws DfException;
    boolean apiExec(String command, String args) throws DfException;
    String apiGet(String command, String args) throws DfException;
}
