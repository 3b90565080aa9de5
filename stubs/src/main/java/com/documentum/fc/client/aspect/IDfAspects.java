/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.aspect;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

public interface IDfAspects {
    /** Names of the aspects attached to the object (r_aspect_name). */
    IDfList getAspects() throws DfException;
}
