/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.commands.admin;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;

/** Administration commands by number; 109 is EXEC_SQL. */
public abstract class DfAdminCommand {
    public static final int EXEC_SQL = 109;

    public static DfAdminCommand getCommand(int command) throws DfException {
        if (command == EXEC_SQL) return new ExecSql();
        throw DfException.of("DM_API_E_BADCOMMAND", "Unknown administration command " + command + ".");
    }

    public abstract IDfCollection execute(IDfSession session) throws DfException;

    private static final class ExecSql extends DfAdminCommand implements IDfApplyExecSQL {
        private String sql;

        public void setQuery(String sql) { this.sql = sql; }

        public IDfCollection execute(IDfSession session) throws DfException {
            Session s = Session.of(session);
            s.execSql(sql);
            return s.resultTrueCollection();
        }
    }
}
