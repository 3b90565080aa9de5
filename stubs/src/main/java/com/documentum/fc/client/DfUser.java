/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.common.DfException;

/** dm_user; a group also has a dm_user object (r_is_group) kept by DfGroup. */
public class DfUser extends DfPersistentObject implements IDfUser {
    public String getUserName() throws DfException { return getString("user_name"); }
    public void setUserName(String name) throws DfException { setString("user_name", name); }
    public String getUserLoginName() throws DfException { return getString("user_login_name"); }
    public void setUserLoginName(String name) throws DfException { setString("user_login_name", name); }
    public String getUserAddress() throws DfException { return getString("user_address"); }
    public void setUserAddress(String address) throws DfException { setString("user_address", address); }
    public String getUserOSDomain() throws DfException { return getString("user_os_domain"); }
    public String getDefaultFolder() throws DfException { return getString("default_folder"); }
    public int getUserState() throws DfException { return getInt("user_state"); }
    public int getUserPrivileges() throws DfException { return getInt("user_privileges"); }
    public int getUserXPrivileges() throws DfException { return getInt("user_xprivileges"); }
    public boolean isGroup() throws DfException { return getBoolean("r_is_group"); }
    public boolean isSuperUser() throws DfException { return getUserPrivileges() >= 16; }
    public boolean isSystemAdmin() throws DfException { return getUserPrivileges() >= 8; }

    /** A user created without a default ACL gets the repository's. */
    public void save() throws DfException {
        if (isNew() && getString("acl_name").isEmpty()) {
            setString("acl_domain", Store.session(getSession()).repository().installOwner());
            setString("acl_name", Repository.DEFAULT_ACL);
        }
        super.save();
    }

    /** With unlockObjects the objects the user holds checked out are released. */
    public void setUserState(int state, boolean unlockObjects) throws DfException {
        setInt("user_state", state);
        if (unlockObjects && !isNew())
            Store.update(getSession(), "update dm_sysobject_s set r_lock_owner = '', r_lock_machine = '', r_lock_date = null,"
                    + " i_vstamp = i_vstamp + 1 where r_lock_owner = ?", getUserName());
    }
}
