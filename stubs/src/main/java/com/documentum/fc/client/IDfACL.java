/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfACL extends IDfPersistentObject {
    int DF_PERMIT_NONE = 1;
    int DF_PERMIT_BROWSE = 2;
    int DF_PERMIT_READ = 3;
    int DF_PERMIT_RELATE = 4;
    int DF_PERMIT_VERSION = 5;
    int DF_PERMIT_WRITE = 6;
    int DF_PERMIT_DELETE = 7;

    String getObjectName() throws DfException;
    void setObjectName(String name) throws DfException;
    String getDomain() throws DfException;
    void setDomain(String domain) throws DfException;
    String getDescription() throws DfException;
    void setDescription(String description) throws DfException;
    void setACLClass(int aclClass) throws DfException;
    boolean isInternal() throws DfException;
    void grant(String accessorName, int accessorPermit, String extendedPermission) throws DfException;
    void revoke(String accessorName, String extendedPermission) throws DfException;
    void grantPermit(IDfPermit permit) throws DfException;
    void revokePermit(IDfPermit permit) throws DfException;
    int getAccessorCount() throws DfException;
    String getAccessorName(int index) throws DfException;
    int getAccessorPermitType(int index) throws DfException;
    String getAccessorApplicationPermit(int index) throws DfException;
    int getPermit(String accessorName) throws DfException;
    int getXPermit(String accessorName) throws DfException;
}
