/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** dmi_package: r_package_name, r_package_type, r_component_id and notes of a workflow. */
public class DfPackage extends DfPersistentObject implements IDfPackage {
    public String getPackageName() throws DfException { return getString("r_package_name"); }
    public String getPackageType() throws DfException { return getString("r_package_type"); }
    public void appendNote(String noteText, boolean persistent) throws DfException {
        appendString("r_note_text", noteText);
        appendString("r_note_writer", getSession().getLoginUserName());
        appendBoolean("r_note_persistent", persistent);
        save();
    }
}
