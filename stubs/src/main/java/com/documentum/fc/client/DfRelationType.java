/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public class DfRelationType extends DfPersistentObject implements IDfRelationType {
    public String getParentType() throws DfException { return getString("parent_type"); }
    public String getChildType() throws DfException { return getString("child_type"); }
    public boolean getPermanentLink() throws DfException { return getBoolean("permanent_link"); }
}
