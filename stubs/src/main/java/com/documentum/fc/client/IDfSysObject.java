/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.acs.IDfAcsTransferPreferences;
import com.documentum.fc.client.content.IDfContentAvailability;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

import java.io.ByteArrayOutputStream;

public interface IDfSysObject extends IDfPersistentObject {
    String getObjectName() throws DfException;
    void setObjectName(String name) throws DfException;
    String getTitle() throws DfException;
    void setTitle(String title) throws DfException;
    String getSubject() throws DfException;
    void setSubject(String subject) throws DfException;
    String getOwnerName() throws DfException;
    void setOwnerName(String owner) throws DfException;
    String getCreatorName() throws DfException;
    IDfTime getModifyDate() throws DfException;
    IDfTime getCreationDate() throws DfException;
    String getStatus() throws DfException;
    void setStatus(String status) throws DfException;
    String getSpecialApp() throws DfException;
    void setLogEntry(String entry) throws DfException;
    IDfId getRemoteId() throws DfException;
    boolean isReference() throws DfException;
    IDfValidator getValidator() throws DfException;

    // folders
    void link(String folderSpec) throws DfException;
    void unlink(String folderSpec) throws DfException;
    IDfId getFolderId(int index) throws DfException;
    int getFolderIdCount() throws DfException;
    int getLinkCount() throws DfException;

    // versions
    IDfId getChronicleId() throws DfException;
    String getVersionLabel(int index) throws DfException;
    IDfVersionLabels getVersionLabels() throws DfException;
    IDfVersionPolicy getVersionPolicy() throws DfException;
    void mark(String labels) throws DfException;
    void unmark(String labels) throws DfException;
    void checkout() throws DfException;
    IDfId checkoutEx(String versionLabel, String compoundArchValue, String specialAppName) throws DfException;
    IDfId checkin(boolean keepLock, String versionLabels) throws DfException;
    void cancelCheckout() throws DfException;
    boolean isCheckedOut() throws DfException;
    boolean isCheckedOutBy(String userName) throws DfException;
    String getLockOwner() throws DfException;
    IDfTime getLockDate() throws DfException;
    void saveLock() throws DfException;
    boolean isFrozen() throws DfException;
    boolean isImmutable() throws DfException;
    void freeze(boolean freezeComponents) throws DfException;
    void unfreeze(boolean thawComponents) throws DfException;
    IDfId getPolicyId() throws DfException;
    void attachPolicy(IDfId policyId, String state, String scope) throws DfException;
    String getCurrentStateName() throws DfException;

    // content
    void setFile(String fileName) throws DfException;
    String getFile(String fileName) throws DfException;
    String getFileEx(String fileName, String formatName, int pageNumber, boolean other) throws DfException;
    String getFileEx2(String fileName, String formatName, int pageNumber, String pageModifier, boolean other) throws DfException;
    boolean setContent(ByteArrayOutputStream content) throws DfException;
    boolean setContentEx(ByteArrayOutputStream content, String format, int pageNumber) throws DfException;
    void setContentType(String formatName) throws DfException;
    String getContentType() throws DfException;
    long getContentSize() throws DfException;
    int getPageCount() throws DfException;
    IDfId getContentsId() throws DfException;
    IDfFormat getFormat() throws DfException;
    void addRendition(String fileName, String formatName) throws DfException;
    void addRenditionEx(String fileName, String formatName, int pageNumber, String pageModifier, boolean keepLock) throws DfException;
    void removeRendition(String formatName) throws DfException;
    void removeContent(int index) throws DfException;
    IDfCollection getRenditions(String attrNames) throws DfException;
    IDfEnumeration getAcsRequests(String formatName, int pageNumber, String pageModifier, IDfAcsTransferPreferences prefs) throws DfException;
    IDfContentAvailability getContentAvailability(String formatName, int pageNumber, String pageModifier, String networkLocationId) throws DfException;

    // security
    IDfACL getACL() throws DfException;
    void setACL(IDfACL acl) throws DfException;
    String getACLName() throws DfException;
    String getACLDomain() throws DfException;
    void setACLName(String name) throws DfException;
    void setACLDomain(String domain) throws DfException;
    void useACL(String aclType) throws DfException;
    void grant(String accessorName, int accessorPermit, String extendedPermission) throws DfException;
    void revoke(String accessorName, String extendedPermission) throws DfException;
    int getAccessorCount() throws DfException;
    String getAccessorName(int index) throws DfException;
    int getPermit() throws DfException;
    int getPermitEx(String accessorName) throws DfException;
    boolean isPublic() throws DfException;
    boolean hasPermission(String permission, String accessorName) throws DfException;

    // virtual documents
    boolean isVirtualDocument() throws DfException;
    void setIsVirtualDocument(boolean flag) throws DfException;
    IDfVirtualDocument asVirtualDocument(String lateBindingValue, boolean followRootAssembly) throws DfException;
    IDfCollection assemble(IDfId virtualDocId, int interruptFreq, String qualification, String nodesortList) throws DfException;
    IDfId getAssembledFromId() throws DfException;

    // queues
    IDfId queue(String queueOwner, String event, int priority, boolean sendMail, IDfTime dueDate, String message) throws DfException;
}
