/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfQuery {
    int DF_READ_QUERY = 0, READ_QUERY = 0, DF_QUERY = 1, DF_CACHE_QUERY = 2, DF_EXEC_QUERY = 3, DF_EXECREAD_QUERY = 4, DF_APPLY = 5;
    void setDQL(String dql);
    String getDQL();
    IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
