/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.objects.Store;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Folders keep their paths (r_folder_path) and ancestors (i_ancestor_id, itself included). */
public class DfFolder extends DfSysObject implements IDfFolder {
    private boolean pathsChanged;

    public String getFolderPath(int index) throws DfException { return getRepeatingString("r_folder_path", index); }
    public int getFolderPathCount() throws DfException { return getValueCount("r_folder_path"); }

    void prepareSave(boolean isNew) throws DfException {
        super.prepareSave(isNew);
        computePaths();
    }

    private void computePaths() throws DfException {
        String name = getString("object_name");
        List<String> paths = new ArrayList<>();
        Set<String> ancestors = new LinkedHashSet<>();
        ancestors.add(getObjectId().getId());
        for (int i = 0; i < getFolderIdCount(); i++) {
            String parent = getFolderId(i).getId();
            for (String p : Store.strings(getSession(), "select r_folder_path from dm_folder_r where r_object_id = ?"
                    + " and r_folder_path is not null order by i_position desc", parent))
                paths.add(p.equals("/") ? "/" + name : p + "/" + name);
            ancestors.addAll(Store.strings(getSession(), "select i_ancestor_id from dm_folder_r where r_object_id = ?"
                    + " and i_ancestor_id is not null order by i_position desc", parent));
        }
        if (getFolderIdCount() == 0) paths.add("/" + name);
        List<String> old = new ArrayList<>();
        for (int i = 0; i < getValueCount("r_folder_path"); i++) old.add(getFolderPath(i));
        pathsChanged = !old.equals(paths);
        removeAll("r_folder_path");
        for (String p : paths) appendString("r_folder_path", p);
        removeAll("i_ancestor_id");
        for (String a : ancestors) appendId("i_ancestor_id", new DfId(a));
    }

    /** After a path change the subfolders get their new paths too. */
    void persist() throws DfException {
        super.persist();
        if (!pathsChanged) return;
        pathsChanged = false;
        for (String id : Store.strings(getSession(), "select r.r_object_id from dm_sysobject_r r, dm_folder_s f"
                + " where r.i_folder_id = ? and f.r_object_id = r.r_object_id", getObjectId().getId())) {
            DfFolder child = (DfFolder) getSession().getObject(new DfId(id));
            child.computePaths();
            child.persist();
        }
    }

    public void destroy() throws DfException {
        if (Store.first(getSession(), "select r_object_id from dm_sysobject_r where i_folder_id = ?", getObjectId().getId()) != null)
            throw DfException.of("DM_FOLDER_E_DESTROY_NON_EMPTY", "Cannot destroy folder " + getObjectName()
                    + " because it is not empty.");
        super.destroy();
    }
}
