/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfGroup extends IDfPersistentObject {
    String getGroupName() throws DfException;
    void setGroupName(String name) throws DfException;
    String getOwnerName() throws DfException;
    void setDescription(String description) throws DfException;
    void setGroupAddress(String address) throws DfException;
    void addUser(String userName) throws DfException;
    void addGroup(String groupName) throws DfException;
    void removeAllUsers() throws DfException;
    void removeAllGroups() throws DfException;
    int getUsersNamesCount() throws DfException;
    String getUsersNames(int index) throws DfException;
    int getAllUsersNamesCount() throws DfException;
    String getAllUsersNames(int index) throws DfException;
    boolean isUserInGroup(String userName) throws DfException;
}
