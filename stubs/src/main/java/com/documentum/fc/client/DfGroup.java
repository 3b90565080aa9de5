/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * dm_group. On save i_all_users_names gets the users of the group and of its subgroups, the groups
 * that contain it are brought up to date, and its dm_user object (r_is_group) is kept.
 */
public class DfGroup extends DfPersistentObject implements IDfGroup {
    private static final ThreadLocal<Set<String>> SAVING = ThreadLocal.withInitial(LinkedHashSet::new);

    public String getGroupName() throws DfException { return getString("group_name"); }
    public void setGroupName(String name) throws DfException { setString("group_name", name == null ? "" : name); }
    public String getOwnerName() throws DfException { return getString("owner_name"); }
    public void setDescription(String description) throws DfException { setString("description", description); }
    public void setGroupAddress(String address) throws DfException { setString("group_address", address); }

    public void addUser(String userName) throws DfException {
        if (findString("users_names", userName) < 0) appendString("users_names", userName);
    }

    public void addGroup(String groupName) throws DfException {
        if (findString("groups_names", groupName) < 0) appendString("groups_names", groupName);
    }

    public void removeAllUsers() throws DfException { removeAll("users_names"); }
    public void removeAllGroups() throws DfException { removeAll("groups_names"); }
    public int getUsersNamesCount() throws DfException { return getValueCount("users_names"); }
    public String getUsersNames(int index) throws DfException { return getRepeatingString("users_names", index); }
    public int getAllUsersNamesCount() throws DfException { return getValueCount("i_all_users_names"); }
    public String getAllUsersNames(int index) throws DfException { return getRepeatingString("i_all_users_names", index); }
    public boolean isUserInGroup(String userName) throws DfException { return findString("i_all_users_names", userName) >= 0; }

    public void save() throws DfException {
        String id = getObjectId().getId();
        Set<String> saving = SAVING.get();
        if (!saving.add(id)) return;
        try {
            String oldName = isNew() ? null : Store.first(getSession(), "select group_name from dm_group_s where r_object_id = ?", id);
            if (isNew() && Store.first(getSession(), "select r_object_id from dm_group_s where group_name = ?", getGroupName()) != null)
                throw DfException.of("DM_GROUP_E_UNABLE_TO_SAVE_EXISTING", "The group " + getGroupName() + " already exists.");
            if (getOwnerName().length() == 0) setString("owner_name", Store.session(getSession()).userName());
            Set<String> all = new LinkedHashSet<>();
            for (int i = 0; i < getUsersNamesCount(); i++) all.add(getUsersNames(i));
            for (int i = 0; i < getValueCount("groups_names"); i++)
                all.addAll(Store.strings(getSession(), "select r.i_all_users_names from dm_group_s g, dm_group_r r where"
                        + " g.r_object_id = r.r_object_id and g.group_name = ? and r.i_all_users_names is not null",
                        getRepeatingString("groups_names", i)));
            removeAll("i_all_users_names");
            for (String u : all) appendString("i_all_users_names", u);
            super.save();
            keepUserObject(oldName);
            List<String> parents = Store.strings(getSession(), "select distinct g.r_object_id from dm_group_s g, dm_group_r r"
                    + " where g.r_object_id = r.r_object_id and r.groups_names = ?", getGroupName());
            for (String p : parents) if (!saving.contains(p)) getSession().getObject(new DfId(p)).save();
        } finally {
            saving.remove(id);
        }
    }

    private void keepUserObject(String oldName) throws DfException {
        String uid = Store.first(getSession(), "select r_object_id from dm_user_s where user_name = ?",
                oldName == null ? getGroupName() : oldName);
        IDfPersistentObject u = uid == null ? getSession().newObject("dm_user") : getSession().getObject(new DfId(uid));
        if (uid != null && !u.getBoolean("r_is_group")) return;
        u.setString("user_name", getGroupName());
        u.setBoolean("r_is_group", true);
        u.setString("user_address", getString("group_address"));
        u.save();
    }

    public void destroy() throws DfException {
        String name = getGroupName();
        super.destroy();
        String uid = Store.first(getSession(), "select r_object_id from dm_user_s where user_name = ?", name);
        if (uid != null) {
            IDfPersistentObject u = getSession().getObject(new DfId(uid));
            if (u.getBoolean("r_is_group")) u.destroy();
        }
    }
}
