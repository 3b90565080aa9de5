/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfUser extends IDfPersistentObject {
    String getUserName() throws DfException;
    void setUserName(String name) throws DfException;
    String getUserLoginName() throws DfException;
    void setUserLoginName(String name) throws DfException;
    String getUserAddress() throws DfException;
    void setUserAddress(String address) throws DfException;
    String getUserOSDomain() throws DfException;
    String getDefaultFolder() throws DfException;
    int getUserState() throws DfException;
    void setUserState(int state, boolean unlockObjects) throws DfException;
    int getUserPrivileges() throws DfException;
    int getUserXPrivileges() throws DfException;
    boolean isGroup() throws DfException;
    boolean isSuperUser() throws DfException;
    boolean isSystemAdmin() throws DfException;
}
