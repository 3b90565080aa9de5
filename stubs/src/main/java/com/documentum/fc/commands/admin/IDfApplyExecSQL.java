/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.commands.admin;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

/** Runs one SQL statement on the repository's database. */
public interface IDfApplyExecSQL {
    void setQuery(String sql);
    IDfCollection execute(IDfSession session) throws DfException;
}
