/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/** A stored object. */
public interface IDfPersistentObject extends IDfTypedObject {
    IDfType getType() throws DfException;
    String getTypeName() throws DfException;
    boolean isInstanceOf(String typeName) throws DfException;
    IDfSessionManager getSessionManager();
    void setSessionManager(IDfSessionManager sessionManager);
    int getVStamp() throws DfException;
    boolean isNew() throws DfException;
    boolean isDirty() throws DfException;
    boolean isReplica() throws DfException;
    void save() throws DfException;
    boolean fetch(String typeNameIgnored) throws DfException;
    void revert() throws DfException;
    void destroy() throws DfException;
    void signoff(String user, String password, String reason) throws DfException;
    IDfRelation addChildRelative(String relationTypeName, IDfId childId, String childLabel, boolean isPermanent, String description) throws DfException;
    void removeChildRelative(String relationTypeName, IDfId childId, String childLabel) throws DfException;
    IDfCollection getChildRelatives(String relationTypeName) throws DfException;
    IDfCollection getParentRelatives(String relationTypeName) throws DfException;
}
