/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.impl.session.Session;
import com.documentum.fc.common.DfException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Small SQL and DQL helpers over the repository tables, shared by the object classes. */
public final class Store {
    private Store() {
    }

    public static Session session(IDfSession s) {
        return (Session) s;
    }

    /** First column of each row, as strings. */
    public static List<String> strings(IDfSession s, String sql, Object... args) throws DfException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = prepare(s, sql, args); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) {
            throw new DfException(e.getMessage() + " [" + sql + "]");
        }
        return out;
    }

    public static String first(IDfSession s, String sql, Object... args) throws DfException {
        List<String> l = strings(s, sql, args);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The columns of the first row as strings, or null when there is no row. */
    public static List<String> row(IDfSession s, String sql, Object... args) throws DfException {
        try (PreparedStatement ps = prepare(s, sql, args); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) return null;
            List<String> out = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.add(rs.getString(i));
            return out;
        } catch (SQLException e) {
            throw new DfException(e.getMessage() + " [" + sql + "]");
        }
    }

    public static int update(IDfSession s, String sql, Object... args) throws DfException {
        try (PreparedStatement ps = prepare(s, sql, args)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DfException(e.getMessage() + " [" + sql + "]");
        }
    }

    private static PreparedStatement prepare(IDfSession s, String sql, Object... args) throws SQLException {
        PreparedStatement ps = session(s).repository().connection().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Runs a DQL read query (for the collections the API hands out). */
    public static IDfCollection query(IDfSession s, String dql) throws DfException {
        IDfQuery q = new DfQuery();
        q.setDQL(dql);
        return q.execute(s, IDfQuery.DF_READ_QUERY);
    }

    public static String quote(String v) {
        return "'" + (v == null ? "" : v.replace("'", "''")) + "'";
    }

    public static boolean isId(String s) {
        return s != null && s.matches("[0-9a-fA-F]{16}");
    }

    /** The groups that hold the user, directly or through subgroups. */
    public static List<String> groupsOf(IDfSession s, String user) throws DfException {
        return strings(s, "select distinct g.group_name from dm_group_s g, dm_group_r r"
                + " where g.r_object_id = r.r_object_id and r.i_all_users_names = ?", user);
    }

    public static boolean isSuperUser(IDfSession s, String user) throws DfException {
        if (user == null || user.equals(session(s).userName())) return session(s).isSuperUser();
        String p = first(s, "select user_privileges from dm_user_s where user_name = ?", user);
        return p != null && Integer.parseInt(p) >= 16;
    }
}
