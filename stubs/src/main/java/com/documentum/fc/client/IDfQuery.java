/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfQuery {
    int DF_READ_QUERY = 0, READ_QUERY = 0, DF_QUERY = 1, DF_EXEC_QUERY = 3, DF_EXECREAD_QUERY = 4;
    void setDQL(String dql);
    IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
