/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;

/** A DQL statement run through the session's DQL engine. */
public class DfQuery implements IDfQuery {
    private String dql;

    public DfQuery() {}
    public DfQuery(String dql) { this.dql = dql; }

    public void setDQL(String dql) { this.dql = dql; }
    public String getDQL() { return dql; }

    public IDfCollection execute(IDfSession session, int queryType) throws DfException {
        if (!(session instanceof Session)) throw new DfException("The session is not a session of this client.");
        if (dql == null || dql.trim().isEmpty()) throw DfException.of("DM_QUERY_E_SYNTAX", "No DQL statement to run.");
        return ((Session) session).query(dql);
    }
}
