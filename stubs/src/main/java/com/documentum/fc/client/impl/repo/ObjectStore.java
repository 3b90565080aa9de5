/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.repo;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads and writes the rows of objects: values are lists of Java values by attribute name. */
public final class ObjectStore {
    private final Repository repo;

    ObjectStore(Repository repo) { this.repo = repo; }

    /** The values of an object by attribute name, or null if the object does not exist. */
    public Map<String, List<Object>> load(String id) throws DfException {
        // Reads the _s and _r tables of the type chain straight over JDBC, unlike the real client
        // library, which never reaches the database and gets objects from the Content Server.
        TypeDef type = repo.types().get(repo.typeOf(id));
        if (type == null) return null;
        Map<String, List<Object>> values = new HashMap<String, List<Object>>();
        Connection c = repo.connection();
        try {
            for (TypeDef t : type.chain()) {
                try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + Repository.table(t.name() + "_s") + " WHERE \"R_OBJECT_ID\" = ?")) {
                    ps.setString(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        boolean found = rs.next();
                        for (AttrDef a : t.own)
                            if (!a.repeating) {
                                List<Object> l = new ArrayList<Object>();
                                l.add(found ? read(rs, a) : DfValue.convert(null, a.dataType));
                                values.put(a.name, l);
                            }
                    }
                }
                List<AttrDef> reps = repeating(t);
                for (AttrDef a : reps) values.put(a.name, new ArrayList<Object>());
                if (reps.isEmpty()) continue;
                try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + Repository.table(t.name() + "_r") + " WHERE \"R_OBJECT_ID\" = ? ORDER BY \"I_POSITION\" DESC")) {
                    ps.setString(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next())
                            for (AttrDef a : reps) {
                                Object o = rs.getObject(Repository.name(a.name));
                                if (o != null) values.get(a.name).add(read(rs, a));
                            }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DfException("Cannot read object " + id + ": " + e.getMessage(), e);
        }
        return values;
    }

    private static Object read(ResultSet rs, AttrDef a) throws SQLException {
        String col = Repository.name(a.name);
        switch (a.dataType) {
        case IDfAttr.DM_BOOLEAN: return rs.getInt(col) != 0;
        case IDfAttr.DM_INTEGER: return rs.getInt(col);
        case IDfAttr.DM_ID: return new DfId(rs.getString(col));
        case IDfAttr.DM_TIME: Timestamp ts = rs.getTimestamp(col); return ts == null ? DfTime.DF_NULLDATE : new DfTime(new java.util.Date(ts.getTime()));
        case IDfAttr.DM_DOUBLE: return rs.getDouble(col);
        default: String s = rs.getString(col); return s == null ? "" : s;
        }
    }

    /** The JDBC value of a Java value for a datatype. */
    public static Object sqlValue(Object v, int dataType) {
        Object o = DfValue.convert(v, dataType);
        switch (dataType) {
        case IDfAttr.DM_BOOLEAN: return ((Boolean) o) ? 1 : 0;
        case IDfAttr.DM_ID: return ((IDfId) o).getId();
        case IDfAttr.DM_TIME: IDfTime t = (IDfTime) o; return t.isNullDate() ? null : new Timestamp(t.getDate().getTime());
        default: return o;
        }
    }

    public void insert(String id, TypeDef type, Map<String, List<Object>> values) throws DfException {
        try (PreparedStatement ps = repo.connection().prepareStatement("INSERT INTO \"DMI_OBJECT_TYPE\" (\"R_OBJECT_ID\", \"R_OBJECT_TYPE\") VALUES (?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, type.name());
            ps.executeUpdate();
            for (TypeDef t : type.chain()) {
                StringBuilder cols = new StringBuilder("\"R_OBJECT_ID\""), marks = new StringBuilder("?");
                List<Object> args = new ArrayList<Object>();
                args.add(id);
                for (AttrDef a : t.own)
                    if (!a.repeating) {
                        cols.append(", ").append(a.column());
                        marks.append(", ?");
                        args.add(sqlValue(first(values.get(a.name)), a.dataType));
                    }
                exec("INSERT INTO " + Repository.table(t.name() + "_s") + " (" + cols + ") VALUES (" + marks + ")", args);
                writeRepeating(id, t, values);
            }
        } catch (SQLException e) {
            throw new DfException("Cannot save object " + id + ": " + e.getMessage(), e);
        }
    }

    public void update(String id, TypeDef type, Map<String, List<Object>> values) throws DfException {
        try {
            for (TypeDef t : type.chain()) {
                StringBuilder set = new StringBuilder();
                List<Object> args = new ArrayList<Object>();
                for (AttrDef a : t.own)
                    if (!a.repeating) {
                        set.append(set.length() == 0 ? "" : ", ").append(a.column()).append(" = ?");
                        args.add(sqlValue(first(values.get(a.name)), a.dataType));
                    }
                if (set.length() > 0) {
                    args.add(id);
                    exec("UPDATE " + Repository.table(t.name() + "_s") + " SET " + set + " WHERE \"R_OBJECT_ID\" = ?", args);
                }
                exec("DELETE FROM " + Repository.table(t.name() + "_r") + " WHERE \"R_OBJECT_ID\" = ?", List.of(id));
                writeRepeating(id, t, values);
            }
        } catch (SQLException e) {
            throw new DfException("Cannot save object " + id + ": " + e.getMessage(), e);
        }
    }

    private void writeRepeating(String id, TypeDef t, Map<String, List<Object>> values) throws SQLException {
        List<AttrDef> reps = repeating(t);
        int rows = 0;
        for (AttrDef a : reps) {
            List<Object> l = values.get(a.name);
            if (l != null) rows = Math.max(rows, l.size());
        }
        if (reps.isEmpty() || rows == 0) return;
        StringBuilder cols = new StringBuilder("\"R_OBJECT_ID\", \"I_POSITION\""), marks = new StringBuilder("?, ?");
        for (AttrDef a : reps) { cols.append(", ").append(a.column()); marks.append(", ?"); }
        try (PreparedStatement ps = repo.connection().prepareStatement("INSERT INTO " + Repository.table(t.name() + "_r") + " (" + cols + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < rows; i++) {
                ps.setString(1, id);
                ps.setInt(2, -(i + 1));
                int k = 3;
                for (AttrDef a : reps) {
                    List<Object> l = values.get(a.name);
                    ps.setObject(k++, l != null && i < l.size() ? sqlValue(l.get(i), a.dataType) : null);
                }
                ps.executeUpdate();
            }
        }
    }

    /** Deletes all rows of the object in every table of its type chain and in dmi_object_type. */
    public void delete(String id) throws DfException {
        TypeDef type = repo.types().get(repo.typeOf(id));
        try {
            if (type != null)
                for (TypeDef t : type.chain()) {
                    exec("DELETE FROM " + Repository.table(t.name() + "_s") + " WHERE \"R_OBJECT_ID\" = ?", List.of(id));
                    exec("DELETE FROM " + Repository.table(t.name() + "_r") + " WHERE \"R_OBJECT_ID\" = ?", List.of(id));
                }
            exec("DELETE FROM \"DMI_OBJECT_TYPE\" WHERE \"R_OBJECT_ID\" = ?", List.of(id));
        } catch (SQLException e) {
            throw new DfException("Cannot destroy object " + id + ": " + e.getMessage(), e);
        }
    }

    /** The stored i_vstamp of an object (its root type's _s row); -1 if none. */
    public int vstamp(String id) throws DfException {
        TypeDef type = repo.types().get(repo.typeOf(id));
        if (type == null) return -1;
        TypeDef root = type.chain().get(0);
        try (PreparedStatement ps = repo.connection().prepareStatement("SELECT \"I_VSTAMP\" FROM " + Repository.table(root.name() + "_s") + " WHERE \"R_OBJECT_ID\" = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new DfException(e.getMessage(), e);
        }
    }

    private static List<AttrDef> repeating(TypeDef t) {
        List<AttrDef> reps = new ArrayList<AttrDef>();
        for (AttrDef a : t.own) if (a.repeating) reps.add(a);
        return reps;
    }

    private static Object first(List<Object> l) { return l == null || l.isEmpty() ? null : l.get(0); }

    private void exec(String sql, List<Object> args) throws SQLException {
        try (PreparedStatement ps = repo.connection().prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
            ps.executeUpdate();
        }
    }
}
