/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** The documents passed along a workflow (dmi_package). */
public interface IDfPackage extends IDfPersistentObject {
    String getPackageName() throws DfException;
    String getPackageType() throws DfException;
    void appendNote(String noteText, boolean persistent) throws DfException;
}
