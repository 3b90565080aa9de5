/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.ApplicationManager;

import com.documentum.fc.common.DfException;

/** A packaged application (a dm_application object of the repository). */
public interface IDfApplication {
    /** Writes the application into <folder>/<application name>/ (application.properties). */
    void makeExternalApplication(String folder) throws DfException;
}
