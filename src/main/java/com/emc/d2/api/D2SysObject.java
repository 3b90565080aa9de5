package com.emc.d2.api;

import com.documentum.fc.client.DfIdNotFoundException;
import com.documentum.fc.client.DfPathNotFoundException;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.objects.DfPersistentObjectEx;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2OptionsCache;
import com.emc.d2.api.config.D2OptionsHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class D2SysObject extends DfPersistentObjectEx implements ID2SysObject {

    /**
     * Messages from this class appear under the logger named for D2Config.
     */
    private static final Logger LOG = C6Logger.getAPILogger(D2Config.class.getName());

    private static final String D2_FOLDER_PATH = "/System/D2";
    private static final String DATA_FOLDER_NAME = "Data";
    private static final String DATA_FOLDER_PATH = D2_FOLDER_PATH + "/" + DATA_FOLDER_NAME;

    // Cache folderIds for each docbase found
    private static final Map<String, Map<String, String>> folderIdCache = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /**
     * getFolderId returns its local copy, so a later write to this field does not change the id
     * already returned.
     */
    private volatile String folderId;

    @Override
    public void linkIfNew(String destFolderName) throws DfException {

        // Only objects not yet saved are linked; objects that already exist keep their folders.
        if ( isNew() ) {

            try {

                // A cached id for a deleted folder raises DfIdNotFoundException. Stale entries are
                // then dropped and the link is tried exactly once more; a second failure is passed
                // to the caller.
                link(getFolderId(destFolderName));

            } catch (DfIdNotFoundException e) {

                // Check to see if cache is stale and take action.
                checkForStaleFolderIdCache(destFolderName);

                // Retry folder id
                link(getFolderId(destFolderName));
            }
        }
    }

    /**
     * The cache is read once without the lock and again under the class lock, so two threads that
     * both miss do not both query the repository or create the same folder.
     */
    private String getFolderId(String destFolderName) throws DfException {
        String destFolderPath = getFullPath(destFolderName);
        folderId = getFolderIdFromCache(destFolderPath);

        String local_folderId = folderId;
        if ( ! isFolderInCache (local_folderId) ) {

            synchronized (D2SysObject.class) {

                folderId = getFolderIdFromCache(destFolderPath);

                local_folderId = folderId;
                if ( ! isFolderInCache(folderId) ) {
                    local_folderId = folderId = getFolderIdFromRepo (destFolderPath);

                    if ( ! isFolderInRepo (local_folderId) ) {

                        // The c6_method_return folder must already exist. If it is missing, this
                        // throws DfPathNotFoundException instead of creating it.
                        validateCreateFolder (destFolderName);

                        local_folderId = folderId = createFolder (destFolderName, getDataFolderId()).getObjectId().toString();
                    }

                    // Cache keys are full folder paths, stored separately for each docbase.
                    putFolderIdInCache (destFolderPath, local_folderId);
                }
            }
        }

        return local_folderId;
    }

    private String getFolderIdFromRepo(String folderPath) throws DfException {
        String folderId = null;
        IDfFolder folder = getSession().getFolderByPath(folderPath);

        if (isFolderInRepo(folder)) {
            folderId = folder.getObjectId().toString();
        }

        return folderId;
    }

    private String getFullPath(String destFolderName) {
        return D2_FOLDER_PATH + "/" + DATA_FOLDER_NAME + "/" + destFolderName;
    }

    private boolean isValidFolderId(String folderId) {
        IDfId id = new DfId(folderId);
        // not null and a valid object id
        if (id.isNull() || !id.isObjectId()) {
            return false;
        }
        return true;
    }

    private boolean isFolderInCache(String folderId) {
        return folderId != null;
    }

    private boolean isFolderInRepo(String folderId) {
        return folderId != null;
    }

    private boolean isFolderInRepo(IDfFolder folder) {
        return (folder != null);
    }

    private IDfFolder createFolder(String folderName, String parentFolderId)
            throws DfException {

        LOG.info("createFolder: creating folder " + DATA_FOLDER_PATH + "/" + folderName);
        IDfFolder folder = createFolder ();

        try {
            setFolderName (folder, folderName);
            linkFolder (folder, parentFolderId);
            setFolderACL (folder);
            saveFolder (folder);
        } finally {
            IDfSession adminSession = folder.getSession();
            adminSession.getSessionManager().release(adminSession);
        }

        return folder;
    }

    /**
     * The admin session is released here when newObject fails; otherwise the caller releases it
     * after the folder is saved.
     */
    private IDfFolder createFolder() throws DfException {
        IDfFolder folder = null;
        IDfSession adminSession = null;
        try {
            adminSession = D2Session.getAdminSession(getSession(), false);
            folder = (IDfFolder) adminSession.newObject(DfDocbaseConstants.DM_FOLDER);

        } finally {

            if (adminSession != null && folder == null) {
                adminSession.getSessionManager().release(adminSession);
            }
        }

        return folder;
    }

    /**
     * If the Data folder is missing, it is created under /System/D2. This runs only inside the
     * class lock taken by getFolderId.
     */
    private String getDataFolderId() throws DfException {
        String dataFolderId = getFolderIdFromCache(DATA_FOLDER_PATH);

        if (!isFolderInCache(dataFolderId)) {
            dataFolderId = getFolderIdFromRepo(DATA_FOLDER_PATH);
            if (!isFolderInRepo(dataFolderId)) {
                dataFolderId = createFolder(DATA_FOLDER_NAME, getSystemD2FolderId()).getObjectId().toString();
            }
            putFolderIdInCache(DATA_FOLDER_PATH, dataFolderId);
        }

        return dataFolderId;
    }

    /**
     * /System/D2 is looked up but never created here. Whatever id is found, or null, is cached.
     */
    private String getSystemD2FolderId () throws DfException {
        String d2FolderId = getFolderIdFromCache(D2_FOLDER_PATH);
        if (!isFolderInCache(d2FolderId)) {
            d2FolderId = getFolderIdFromRepo(D2_FOLDER_PATH);
        }
        putFolderIdInCache(D2_FOLDER_PATH, d2FolderId);
        return d2FolderId;
    }

    private void setFolderName (IDfFolder folder, String folderName) throws DfException {

        folder.setObjectName (folderName);
    }

    private void linkFolder (IDfFolder folder, String parentFolderId) throws DfException {

        folder.link (parentFolderId);
    }

    private void setFolderACL (IDfFolder folder) throws DfException {

        folder.setACL (DfSessionUtil.getACL(getSession(), "d2_acl_public"));
    }

    private void saveFolder (IDfFolder folder) throws DfException {

        folder.save ();
    }

    /**
     * Check to see if the cache for this object path is stale
     * @param folderName
     * @throws DfException
     */
    private void checkForStaleFolderIdCache(String folderName) throws DfException {

        synchronized (D2SysObject.class) {

            // Set the full folder path for the destination folder
            String folderPath = getFullPath (folderName);

            // Nothing is removed unless the destination entry is stale. If the Data folder id is
            // stale too, the whole docbase map is cleared, because the destination folders lie
            // under that folder.
            if ( isCachedFolderIdStale (folderPath) ) {

                if ( isCachedDataFolderIdStale() ) {
                    clearFolderIdCache();

                } else {
                    removeFolderIdFromCache (folderPath);
                }
            }
        }
    }

    /**
     * Checks whether the cached id of the Data folder is stale.
     * @return true if the Data folder id is cached but is invalid,
     * missing in the repository or different from the repository id.
     * @throws DfException
     */
    private boolean isCachedDataFolderIdStale() throws DfException {

        return isCachedFolderIdStale (DATA_FOLDER_PATH);
    }

    /**
     * Checks whether the cached id of the folder at folderPath is stale.
     * @return true if the folder id is cached but is invalid,
     * missing in the repository or different from the repository id.
     * @throws DfException
     */
    private boolean isCachedFolderIdStale(String folderPath) throws DfException {
        // Get the folder id from the cache for this folder path
        String folderIdFromCache = getFolderIdFromCache (folderPath);

        // If folder id does not exist in cache, it cannot be stale
        if ( ! isFolderInCache (folderIdFromCache) ) {
            return false;
        }

        // If the folder id is invalid, it must be stale
        if ( ! isValidFolderId(folderIdFromCache) ) {
            return true;
        }

        // Compare the cache folder id with the repository folder id
        String folderIdFromRepo = getFolderIdFromRepo (folderPath);

        // If folder id exists in cache, but does not exist in repo, it must be stale
        if ( !isFolderInRepo(folderIdFromRepo) ) {
            return true;
        }

        if ( folderIdFromRepo .equals (folderIdFromCache) ) {
            return false;	// If the cache and repo match, nothing is stale
        }

        return true;    // The cache is stale
    }

    private String getFolderIdFromCache(String key) throws DfException {

        String folderId = null;

        String currentDocbaseName = getCurrentDocbaseName();
        Map<String, String> folderIdCacheForDocbase = getFolderIdCacheForDocbase(currentDocbaseName);

        if (foundFolderIdCacheForDocbase (folderIdCacheForDocbase)) {

            folderId = folderIdCacheForDocbase.get(key);

            LOG.debug("getFolderIdFromCache: got folder: " + key + ", object id: " + folderId + ", docbase: "  + currentDocbaseName);
        }

        return folderId;
    }

    private void putFolderIdInCache(String key, String id) throws DfException {

        String currentDocbaseName = getCurrentDocbaseName();

        Map<String, String> folderIdCacheForDocbase = getFolderIdCacheForDocbase(currentDocbaseName);

        if (!foundFolderIdCacheForDocbase (folderIdCacheForDocbase)) {

            // The per-docbase map is created the first time something is stored. Every caller in
            // this class reaches this point while holding the class lock.
            folderIdCache.put (currentDocbaseName, Collections.synchronizedMap(new HashMap<String, String>()));

            folderIdCacheForDocbase = folderIdCache.get(currentDocbaseName);
        }

        folderIdCacheForDocbase.put(key, id);

        LOG.debug("putFolderIdInCache: put folder: " + key + ", object id: " + id + ", docbase: "  + currentDocbaseName);
    }

    private void removeFolderIdFromCache(String key) throws DfException {

        Map<String, String> folderIdCacheForDocbase = getFolderIdCacheForDocbase(getCurrentDocbaseName());

        if (foundFolderIdCacheForDocbase (folderIdCacheForDocbase)) {

            folderIdCacheForDocbase.remove(key);
        }
    }

    private void clearFolderIdCache() throws DfException {
        // Clear the folder id cache records for this docbase
        Map<String, String> folderIdCacheForDocbase = getFolderIdCacheForDocbase(getCurrentDocbaseName());
        if (foundFolderIdCacheForDocbase (folderIdCacheForDocbase)) {
            folderIdCacheForDocbase.clear();
        }
    }

    private String getCurrentDocbaseName() throws DfException {
        return getSession().getDocbaseName();
    }

    private Map<String, String> getFolderIdCacheForDocbase(String docbaseName) throws DfException {

        return folderIdCache.get(docbaseName);
    }

    private boolean foundFolderIdCacheForDocbase (Map<String, String> folderIdCacheForDocbase) {

        return folderIdCacheForDocbase != null;
    }

    private void validateCreateFolder(String destFolderName) throws DfException {

        // The c6_method_return folder is never created here
        if ( isC6MethodReturnFolder (destFolderName) ) {
            throw new DfPathNotFoundException ( getFullPath (destFolderName));
        }
    }

    private boolean isC6MethodReturnFolder(String destFolderName) {

        if ( destFolderName.equals ("c6_method_return") ) {
            return true;
        }

        return false;
    }

    /**
     * Set or remove the privileges granted to securityGroup for this object.
     * Without a security group, the public ACL is applied.
     */
    protected void updateACL(IDfSession session, String securityGroup) throws DfException {

        // A null or empty group means the public ACL is applied instead.
        boolean isSecurityGroupSet = (securityGroup != null && securityGroup.length() > 0);

        if (isSecurityGroupSet) {

            IDfSession adminSession = null;
            String currentUser = session.getLoginUserName();
            boolean useAdminSession = false;
            boolean isSuperUser = session.getUser(null).isSuperUser();
            boolean isOwner = currentUser.equals(getOwnerName());

            // A superuser or the owner changes the ACL through their own session. Anyone else goes
            // through an admin session, which is released in the finally block.
            if (isSuperUser || isOwner) {

                adminSession = session;

            } else {

                adminSession = D2Session.getAdminSession(session, false);

                useAdminSession = true;
            }

            try {
                IDfSysObject adminSysObject = (IDfSysObject) adminSession.getObject(getObjectId());

                IDfACL acl = adminSysObject.getACL();

                String aclName = acl.getObjectName();

                // The shared d2_acl_config and d2_acl_public ACLs are never edited. A new ACL in
                // the dm_dbo domain is created instead.
                if (aclName.equalsIgnoreCase("d2_acl_config") ||
                        aclName.equalsIgnoreCase("d2_acl_public")) {

                    acl = (IDfACL) adminSession.newObject("dm_acl");

                    acl.setDomain("dm_dbo");

                    acl.setACLClass(3);

                } else {
                    // remove permissions for any other users
                    int accessorCount = acl.getAccessorCount();

                    // Revoking runs from the last index down, because each revoke removes an entry
                    // and would shift the indexes after it.
                    for (int i = accessorCount - 1; i >= 0; i--) {
                        acl.revoke(acl.getAccessorName(i), null);
                    }
                }

                // The object must be world readable
                acl.grant("dm_world", IDfACL.DF_PERMIT_RELATE, null);

                // The object must be owner changeable
                acl.grant("dm_owner", IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");

                // The object must be changeable by security group
                if (session.getGroup(securityGroup) != null) {
                    // A group that does not exist is skipped without error.
                    acl.grant(securityGroup, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
                }

                // The object must be changeable by admin
                String adminName = DfSessionUtil.getInstallOwnerName(session);

                acl.grant(adminName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");

                // The object must be changeable by node admin
                D2OptionsHelper d2OptionsHelper = D2OptionsCache.getCachedValues(session);

                String nodeAdminSecurityGroupName = d2OptionsHelper.getNodeAdminSecurityGroupName();

                // The node admin group is granted only when it is configured (non-empty) and
                // exists in the repository.
                if (nodeAdminSecurityGroupName.length() != 0 &&
                        session.getGroup(nodeAdminSecurityGroupName) != null) {
                    acl.grant(nodeAdminSecurityGroupName, IDfACL.DF_PERMIT_DELETE, "CHANGE_PERMIT");
                }

                acl.save();

                adminSysObject.setACLName(acl.getObjectName());
                adminSysObject.setACLDomain(acl.getDomain());
                adminSysObject.saveLock();

                if (useAdminSession) {
                    // The ACL change was saved through another session, so this object is reloaded
                    // to pick up the new ACL.
                    fetch(null);
                }

            } finally {

                if (useAdminSession) {
                    IDfSessionManager adminSessionManager = adminSession.getSessionManager();

                    adminSessionManager.release(adminSession);
                }
            }

        } else {
            D2Config.setPublicACL(this);
        }
    }
}
