/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** dm_alias_set: parallel repeating alias_name, alias_value, alias_category, alias_usr_category, alias_description. */
public class DfAliasSet extends DfPersistentObject implements IDfAliasSet {
    private static final String[] ATTRS = {"alias_name", "alias_value", "alias_category", "alias_usr_category", "alias_description"};

    public String getObjectName() throws DfException { return getString("object_name"); }
    public void setObjectName(String name) throws DfException { setString("object_name", name); }
    public int getAliasCount() throws DfException { return getValueCount("alias_name"); }
    public String getAliasName(int index) throws DfException { return getRepeatingString("alias_name", index); }
    public String getAliasValue(int index) throws DfException { return getRepeatingString("alias_value", index); }

    public String getAliasDescription(int index) throws DfException {
        return index < getValueCount("alias_description") ? getRepeatingString("alias_description", index) : "";
    }

    public int findAliasIndex(String aliasName) throws DfException { return findString("alias_name", aliasName); }

    public int appendAlias(String name, String value, int category, int userCategory, String description) throws DfException {
        appendString("alias_name", name);
        appendString("alias_value", value == null ? "" : value);
        appendInt("alias_category", category);
        appendInt("alias_usr_category", userCategory);
        appendString("alias_description", description == null ? "" : description);
        return getAliasCount() - 1;
    }

    public void removeAlias(String aliasName) throws DfException {
        int index = findAliasIndex(aliasName);
        if (index < 0) return;
        for (String a : ATTRS) if (index < getValueCount(a)) remove(a, index);
    }
}
