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

    public IDfCollection execute(IDfSession session, int queryType) throws DfException {
        Session s = Session.of(session);
        if (dql == null || dql.trim().isEmpty()) throw DfException.of("DM_QUERY_E_SYNTAX", "No DQL statement to run.");
        return s.query(dql);
    }
}
