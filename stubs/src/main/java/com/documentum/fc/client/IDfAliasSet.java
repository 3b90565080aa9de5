/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfAliasSet extends IDfPersistentObject {
    String getObjectName() throws DfException;
    void setObjectName(String name) throws DfException;
    int getAliasCount() throws DfException;
    String getAliasName(int index) throws DfException;
    String getAliasValue(int index) throws DfException;
    String getAliasDescription(int index) throws DfException;
    int findAliasIndex(String aliasName) throws DfException;
    int appendAlias(String name, String value, int category, int userCategory, String description) throws DfException;
    void removeAlias(String aliasName) throws DfException;
}
