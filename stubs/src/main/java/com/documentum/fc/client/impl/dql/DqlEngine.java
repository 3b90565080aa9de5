/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.dql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.impl.dql.DqlParser.From;
import com.documentum.fc.client.impl.dql.DqlParser.Item;
import com.documentum.fc.client.impl.dql.DqlParser.Node;
import com.documentum.fc.client.impl.dql.DqlParser.Order;
import com.documentum.fc.client.impl.dql.DqlParser.Select;
import com.documentum.fc.client.impl.repo.AttrDef;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.client.impl.repo.TypeDef;
import com.documentum.fc.client.impl.repo.TypeRegistry;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;

import static com.documentum.fc.common.DfId.NULL_ID;
import static com.documentum.fc.common.IDfAttr.DM_BOOLEAN;
import static com.documentum.fc.common.IDfAttr.DM_DOUBLE;
import static com.documentum.fc.common.IDfAttr.DM_ID;
import static com.documentum.fc.common.IDfAttr.DM_INTEGER;
import static com.documentum.fc.common.IDfAttr.DM_STRING;
import static com.documentum.fc.common.IDfAttr.DM_TIME;

/** Runs DQL statements by translating them to SQL over the repository tables. */
public final class DqlEngine {
    private final DqlContext ctx;
    private final Repository repo;
    private final TypeRegistry types;
    private final Connection con;
    private int seq;

    private DqlEngine(DqlContext ctx) {
        this.ctx = ctx;
        this.repo = ctx.repository();
        this.types = repo.types();
        this.con = repo.connection();
    }

    public static DqlResult execute(DqlContext ctx, String dql) throws DfException {
        return new DqlEngine(ctx).run(dql.trim());
    }

    public static List<String> selectIds(DqlContext ctx, String qualification) throws DfException {
        return new DqlEngine(ctx).ids(qualification);
    }

    private List<String> ids(String qualification) throws DfException {
        List<String> ids = new ArrayList<>();
        for (List<List<Object>> row : run("select r_object_id from " + qualification).rows)
            ids.add(row.get(0).get(0).toString());
        return ids;
    }

    // ---- source model ----

    private static final class Src {
        String name, sqlAlias, sql, joinSql = "";
        TypeDef td;
        Map<String, Integer> cols; // plain tables and subqueries
        final Map<String, String> joins = new LinkedHashMap<>();
        int hiddenPos;
    }

    private static final class Scope {
        final List<Src> srcs = new ArrayList<>();
        final Scope parent;
        String depth; // in document: the level of each row below the root

        Scope(Scope parent) {
            this.parent = parent;
        }
    }

    private static final class Ref {
        Src src;
        String name, table;
        int type;
        boolean rep, pos;
    }

    private static final class Out {
        String name, text, table, col, sortSql;
        int type, kind; // kind 0 sql, 1 repeating values, 2 mfile_url, 3 i_position
        boolean rep;
        Src src;
        Node fn;
    }

    private static String q(String name) {
        return "\"" + name.toUpperCase(Locale.ROOT) + "\"";
    }

    private static String lit(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private static String rTable(AttrDef a) {
        return a.declaringType().name() + "_r";
    }

    private DfException fail(String msg, Exception e) {
        DfException x = new DfException(msg + (e != null ? ": " + e.getMessage() : ""));
        if (e != null)
            x.initCause(e);
        return x;
    }

    // ---- statements ----

    private DqlResult run(String dql) throws DfException {
        DqlParser p = new DqlParser(dql);
        String w = p.peek().text, w2 = p.peek(1).text;
        switch (w) {
        case "select": {
            Select s = p.select();
            if (!p.atEnd())
                throw p.error("end of statement expected");
            return query(s);
        }
        case "insert":
            return raw(dql, "rows_inserted");
        case "update":
            return w2.equals("dm_dbo") ? raw(dql, "rows_updated") : update(p);
        case "delete":
            return w2.equals("from") || w2.equals("dm_dbo") ? raw(dql, "rows_deleted") : delete(p);
        case "create":
            return w2.equals("type") ? createType(p) : createObject(p);
        case "alter":
            return alterType(p);
        case "register":
            return register(p);
        case "execute":
            return exec(p);
        case "unregister": {
            p.next();
            p.accept("table");
            String name = p.name();
            if (name.equals("dm_dbo") && p.accept("."))
                name = p.name();
            if (types.get("dm_registered") == null)
                return single("objects_deleted", DM_INTEGER, 0);
            return run("delete dm_registered objects where lower(table_name) = " + lit(name.toLowerCase(Locale.ROOT)));
        }
        default:
            throw p.error("unsupported statement");
        }
    }

    private static DqlResult single(String col, int type, Object value) {
        List<List<List<Object>>> rows = new ArrayList<>();
        rows.add(Collections.singletonList(Collections.singletonList(value)));
        return new DqlResult(Collections.singletonList(col), Collections.singletonList(type),
                Collections.singletonList(false), rows);
    }

    private static String sqlText(String dql) {
        String s = dql.trim();
        if (s.endsWith(";"))
            s = s.substring(0, s.length() - 1);
        s = s.replaceAll("(?i)\\bdm_dbo\\.", "");
        return s.matches("(?is)delete\\s+(?!from\\s).*") ? "DELETE FROM" + s.substring(6) : s;
    }

    private DqlResult raw(String dql, String col) throws DfException {
        try (Statement st = con.createStatement()) {
            return single(col, DM_INTEGER, st.executeUpdate(dates(sqlText(dql))));
        } catch (SQLException e) {
            throw fail("SQL failed: " + dql, e);
        }
    }

    /** DQL date('text'[, 'format']) in a statement on a registered table, as SQL timestamps. */
    private static String dates(String sql) throws DfException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bdate\\s*\\(\\s*'([^']*)'\\s*(?:,\\s*'([^']*)'\\s*)?\\)").matcher(sql);
        StringBuilder b = new StringBuilder();
        while (m.find())
            m.appendReplacement(b, timestamp(parseDate(m.group(1), m.group(2))));
        return m.appendTail(b).toString();
    }

    private DqlResult exec(DqlParser p) throws DfException {
        p.expect("execute");
        String name = p.name();
        Map<String, String> args = new HashMap<>();
        if (p.accept("with")) {
            do {
                String k = p.name();
                p.expect("=");
                DqlParser.Tok t = p.next();
                args.put(k, t.text);
            } while (p.accept(","));
        }
        if (name.equals("exec_sql")) {
            try (Statement st = con.createStatement()) {
                st.execute(sqlText(args.getOrDefault("query", "")));
            } catch (SQLException e) {
                throw fail("exec_sql failed", e);
            }
            return single("result", DM_BOOLEAN, Boolean.TRUE);
        }
        if (name.equals("do_method"))
            return ctx.doMethod(args.get("method"), args.getOrDefault("arguments", ""));
        // Only exec_sql and do_method are handled here; any other administration method name ends
        // in a DfException, while the server's DQL EXECUTE statement accepts many more methods.
        // exec_sql runs its query text directly on this stub's database connection, after the same
        // trailing-semicolon and dm_dbo. trimming that raw statements get.
        throw new DfException("DQL: unsupported administration method " + name);
    }

    private static int dataType(String w) throws DfException {
        switch (w) {
        case "boolean": case "bool": return DM_BOOLEAN;
        case "integer": case "int": case "smallint": return DM_INTEGER;
        case "string": case "char": case "character": case "varchar": return DM_STRING;
        case "id": return DM_ID;
        case "date": case "time": case "datetime": return DM_TIME;
        case "double": case "float": case "real": return DM_DOUBLE;
        default: throw new DfException("DQL: unknown data type " + w);
        }
    }

    private List<AttrDef> attrDefs(DqlParser p) throws DfException {
        List<AttrDef> list = new ArrayList<>();
        do {
            String n = p.name();
            int t = dataType(p.name()), len = 0;
            if (p.accept("(")) {
                len = Integer.parseInt(p.next().text);
                p.expect(")");
            }
            boolean rep = false;
            // Each token after the data type, up to the next comma or closing parenthesis, is read
            // and dropped unless it is repeating. So attribute modifiers such as not qualifiable
            // change nothing in this stub, unlike the server's CREATE TYPE and ALTER TYPE, which
            // apply them.
            while (!p.is(",") && !p.is(")") && !p.atEnd())
                rep |= p.next().text.equals("repeating");
            list.add(new AttrDef(n, t, rep, t == DM_STRING && len == 0 ? 255 : len));
        } while (p.accept(","));
        return list;
    }

    private DqlResult createType(DqlParser p) throws DfException {
        p.expect("create");
        p.expect("type");
        String name = p.name();
        List<AttrDef> attrs = new ArrayList<>();
        if (p.accept("(")) {
            if (!p.is(")"))
                attrs = attrDefs(p);
            p.expect(")");
        }
        String sup = null;
        if (p.accept("with")) {
            p.expect("supertype");
            sup = p.name();
            if (sup.equals("null"))
                sup = null;
        }
        if (types.get(name) != null)
            throw new DfException("DM_QUERY2_E_TYPE_ALREADY_EXISTS: type " + name + " already exists");
        types.create(name, sup, attrs);
        return single("result", DM_BOOLEAN, Boolean.TRUE);
    }

    private DqlResult alterType(DqlParser p) throws DfException {
        p.expect("alter");
        p.expect("type");
        String name = p.name();
        if (types.get(name) == null)
            throw new DfException("DM_QUERY_E_TYPE_NOT_FOUND: unknown type " + name);
        // Only the add form is read. ALTER TYPE with MODIFY, DROP or a type-level setting, which
        // the server accepts, fails here with a parse error at this expect call.
        p.expect("add");
        boolean paren = p.accept("(");
        List<AttrDef> attrs = attrDefs(p);
        if (paren)
            p.expect(")");
        types.addAttrs(name, attrs);
        return single("result", DM_BOOLEAN, Boolean.TRUE);
    }

    private DqlResult register(DqlParser p) throws DfException {
        p.expect("register");
        p.expect("table");
        String name = p.name();
        if (name.equals("dm_dbo") && p.accept("."))
            name = p.name();
        StringBuilder cols = new StringBuilder();
        if (p.accept("(")) {
            do {
                String c = p.name(), t = p.name();
                String len = "255";
                if (p.accept("(")) {
                    len = p.next().text;
                    p.expect(")");
                }
                String sqlType;
                switch (t) {
                case "int": case "integer": case "smallint": case "boolean": sqlType = "INT"; break;
                case "float": case "double": sqlType = "DOUBLE"; break;
                case "date": case "time": case "datetime": sqlType = "TIMESTAMP"; break;
                default: sqlType = "VARCHAR(" + len + ")";
                }
                cols.append(cols.length() > 0 ? ", " : "").append(q(c)).append(' ').append(sqlType);
            } while (p.accept(","));
            p.expect(")");
        }
        try {
            boolean exists;
            try (ResultSet rs = con.getMetaData().getTables(null, null, name.toUpperCase(Locale.ROOT), null)) {
                exists = rs.next();
            }
            // Here REGISTER TABLE creates the table when it is missing and a column list was
            // given, mapping the listed types to INT, DOUBLE, TIMESTAMP or VARCHAR. The server's
            // REGISTER TABLE only records a table that must already exist in the database. An
            // existing table is left as it is, whatever columns the statement lists.
            if (!exists && cols.length() > 0)
                try (Statement st = con.createStatement()) {
                    st.execute("CREATE TABLE " + q(name) + " (" + cols + ")");
                }
        } catch (SQLException e) {
            throw fail("register table failed", e);
        }
        TypeDef reg = types.get("dm_registered");
        // Without a dm_registered type in this stub's type registry, no registration object is
        // written and the result is the null id, even though the table may have been created just
        // above.
        if (reg == null)
            return single("new_object_id", DM_ID, DfId.DF_NULLID);
        IDfPersistentObject o = ctx.newObject("dm_registered");
        if (reg.attr("object_name") != null)
            o.setString("object_name", name);
        o.setString("table_name", name);
        o.save();
        return single("new_object_id", DM_ID, o.getObjectId());
    }

    private static final class Op {
        String verb, attr;
        Node idx, val;
    }

    private List<Op> ops(DqlParser p) throws DfException {
        List<Op> ops = new ArrayList<>();
        String verb = null;
        while (!p.atEnd() && !p.is("where")) {
            if (p.is("set") || p.is("append") || p.is("truncate") || p.is("remove") || p.is("insert")
                    || p.is("link") || p.is("unlink") || p.is("setfile"))
                verb = p.next().text;
            else if (verb == null)
                throw p.error("set, append, truncate, remove or link expected");
            Op op = new Op();
            op.verb = verb;
            if (verb.equals("link") || verb.equals("unlink")) {
                op.val = p.primary();
            } else if (verb.equals("setfile")) { // setfile 'path' with content_format = 'fmt'
                op.val = p.primary();
                if (p.accept("with")) {
                    p.expect("content_format");
                    p.expect("=");
                    op.attr = p.string();
                }
            } else {
                if (verb.equals("append") && p.accept("[")) {
                    op.idx = p.expr();
                    p.expect("]");
                }
                op.attr = p.name();
                if (p.accept("[")) {
                    op.idx = p.expr();
                    p.expect("]");
                }
                if (p.accept("="))
                    op.val = p.additive();
            }
            ops.add(op);
            if (!p.accept(","))
                break;
        }
        return ops;
    }

    private DqlResult createObject(DqlParser p) throws DfException {
        p.expect("create");
        String type = p.name();
        TypeDef td = types.get(type);
        if (td == null)
            throw new DfException("DM_QUERY_E_TYPE_NOT_FOUND: unknown type " + type);
        p.expect("object");
        List<Op> ops = ops(p);
        if (!p.atEnd())
            throw p.error("end of statement expected");
        IDfPersistentObject o = ctx.newObject(td.name());
        for (Op op : ops) {
            if (op.verb.equals("link")) {
                ((IDfSysObject) o).link(evalConst(op.val).toString());
                continue;
            }
            if (op.verb.equals("setfile")) {
                if (op.attr != null)
                    ((IDfSysObject) o).setContentType(op.attr);
                ((IDfSysObject) o).setFile(evalConst(op.val).toString());
                continue;
            }
            AttrDef a = td.attr(op.attr);
            if (a == null)
                throw new DfException("DM_QUERY_E_NOT_ATTRIBUTE: " + op.attr + " is not an attribute of " + type);
            Object v = store(evalConst(op.val), a.dataType);
            boolean append = a.repeating;
            switch (a.dataType) {
            case DM_BOOLEAN: if (append) o.appendBoolean(a.name, (Integer) v != 0); else o.setBoolean(a.name, (Integer) v != 0); break;
            case DM_INTEGER: if (append) o.appendInt(a.name, (Integer) v); else o.setInt(a.name, (Integer) v); break;
            case DM_ID: if (append) o.appendId(a.name, new DfId((String) v)); else o.setId(a.name, new DfId((String) v)); break;
            case DM_TIME:
                if (v != null) {
                    DfTime t = new DfTime(new java.util.Date(((Timestamp) v).getTime()));
                    if (append) o.appendTime(a.name, t); else o.setTime(a.name, t);
                }
                break;
            case DM_DOUBLE: if (append) o.appendDouble(a.name, (Double) v); else o.setDouble(a.name, (Double) v); break;
            default: if (append) o.appendString(a.name, (String) v); else o.setString(a.name, (String) v);
            }
        }
        o.save();
        return single("object_created", DM_ID, o.getObjectId());
    }

    private Object evalConst(Node n) throws DfException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT " + expr(n, new Scope(null), null))) {
            rs.next();
            return rs.getObject(1);
        } catch (SQLException e) {
            throw fail("DQL: bad value " + n.text, e);
        }
    }

    /** A value as stored in a column of the given data type. */
    private static Object store(Object v, int type) {
        switch (type) {
        case DM_BOOLEAN: return (Boolean) conv(v, DM_BOOLEAN) ? 1 : 0;
        case DM_INTEGER: return conv(v, DM_INTEGER);
        case DM_ID: return v == null || v.toString().isEmpty() ? NULL_ID : v.toString();
        case DM_TIME: return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : null;
        case DM_DOUBLE: return conv(v, DM_DOUBLE);
        default: return v == null ? "" : v.toString();
        }
    }

    private String header(DqlParser p, String verb, From f) throws DfException {
        p.expect(verb);
        f.type = p.name();
        if (p.allHint()) {
            p.next();
            p.next();
            p.next();
            f.all = true;
        }
        if (!p.is("object") && !p.is("objects"))
            f.alias = p.name();
        if (!p.accept("objects"))
            p.expect("object");
        if (types.get(f.type) == null)
            throw new DfException("DM_QUERY_E_TYPE_NOT_FOUND: unknown type " + f.type);
        return f.type + (f.all ? "(all)" : "") + (f.alias != null ? " " + f.alias : "");
    }

    private String whereText(DqlParser p) throws DfException {
        if (p.atEnd())
            return "";
        if (!p.is("where"))
            throw p.error("where expected");
        String w = p.src.substring(p.peek().start).trim();
        return " " + (w.endsWith(";") ? w.substring(0, w.length() - 1) : w);
    }

    private DqlResult delete(DqlParser p) throws DfException {
        From from = new From();
        String qual = header(p, "delete", from);
        List<String> ids = ids(qual + whereText(p));
        // Rows are removed directly from every _s and _r table of the object's type chain and from
        // DMI_OBJECT_TYPE, with no permission check in this stub. The server's DQL DELETE removes
        // only objects the user has delete permission on.
        try {
            for (String id : ids) {
                String t = repo.typeOf(id);
                for (TypeDef d = types.get(t != null ? t : from.type); d != null; d = d.superType())
                    for (String tab : new String[] { d.name() + "_s", d.name() + "_r" })
                        update("DELETE FROM " + q(tab) + " WHERE R_OBJECT_ID = ?", id);
                update("DELETE FROM DMI_OBJECT_TYPE WHERE R_OBJECT_ID = ?", id);
            }
        } catch (SQLException e) {
            throw fail("delete failed", e);
        }
        return single("objects_deleted", DM_INTEGER, ids.size());
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    private DqlResult update(DqlParser p) throws DfException {
        From f = new From();
        String qual = header(p, "update", f);
        List<Op> ops = ops(p);
        List<String> ids = ids(qual + whereText(p));
        TypeDef td = types.get(f.type);
        f.all = true;
        Scope sc = new Scope(null);
        Src s = source(f, sc);
        sc.srcs.add(s);
        AttrDef vstamp = td.attr("i_vstamp");
        boolean rename = td.isSubtypeOf("dm_folder") && ops.stream().anyMatch(op -> op.attr.equalsIgnoreCase("object_name"));
        try {
            for (String id : ids) {
                List<Object> oldPaths = rename ? values(td.attr("r_folder_path"), id) : null;
                for (Op op : ops) {
                    AttrDef a = td.attr(op.attr);
                    if (a == null)
                        throw new DfException("DM_QUERY_E_NOT_ATTRIBUTE: " + op.attr + " is not an attribute of " + f.type);
                    Object v = null;
                    if (op.val != null)
                        try (PreparedStatement ps = con.prepareStatement("SELECT " + expr(op.val, sc, null) + " FROM "
                                + s.sql + " " + s.sqlAlias + " WHERE " + s.sqlAlias + ".R_OBJECT_ID = ?")) {
                            ps.setString(1, id);
                            try (ResultSet rs = ps.executeQuery()) {
                                v = store(rs.next() ? rs.getObject(1) : null, a.dataType);
                            }
                        }
                    if (!a.repeating) {
                        update("UPDATE " + q(a.declaringType().name() + "_s") + " SET " + q(a.name) + " = ? WHERE R_OBJECT_ID = ?", v, id);
                        continue;
                    }
                    List<Object> vals = values(a, id);
                    int i = op.idx == null ? -1 : ((Number) conv(evalConst(op.idx), DM_INTEGER)).intValue();
                    switch (op.verb) {
                    case "append": vals.add(i < 0 || i > vals.size() ? vals.size() : i, v); break;
                    case "insert": vals.add(Math.max(0, Math.min(i, vals.size())), v); break;
                    case "remove": if (i >= 0 && i < vals.size()) vals.remove(i); break;
                    case "truncate": vals = new ArrayList<>(vals.subList(0, Math.max(0, Math.min(i, vals.size())))); break;
                    default:
                        i = Math.max(i, 0);
                        while (vals.size() <= i)
                            vals.add(store(null, a.dataType));
                        vals.set(i, v);
                    }
                    write(a, id, vals);
                }
                if (vstamp != null)
                    update("UPDATE " + q(vstamp.declaringType().name() + "_s") + " SET I_VSTAMP = I_VSTAMP + 1 WHERE R_OBJECT_ID = ?", id);
                if (rename) {    // a renamed folder and the folders below it get their new paths
                    String name;
                    try (PreparedStatement ps = con.prepareStatement("SELECT OBJECT_NAME FROM " + q("dm_sysobject_s") + " WHERE R_OBJECT_ID = ?")) {
                        ps.setString(1, id);
                        try (ResultSet rs = ps.executeQuery()) { rs.next(); name = rs.getString(1); }
                    }
                    for (Object old : oldPaths) {
                        String o = (String) old, n = o.substring(0, o.lastIndexOf('/') + 1) + name;
                        update("UPDATE " + q("dm_folder_r") + " SET R_FOLDER_PATH = ? || SUBSTRING(R_FOLDER_PATH, ?) WHERE R_FOLDER_PATH = ? OR LEFT(R_FOLDER_PATH, ?) = ?",
                            n, o.length() + 1, o, o.length() + 1, o + "/");
                    }
                }
            }
        } catch (SQLException e) {
            throw fail("update failed", e);
        }
        return single("objects_updated", DM_INTEGER, ids.size());
    }

    private List<Object> values(AttrDef a, String id) throws SQLException {
        return repValues(rTable(a), a.name, id);
    }

    private void write(AttrDef a, String id, List<Object> vals) throws SQLException {
        String tab = q(rTable(a)), col = q(a.name);
        update("UPDATE " + tab + " SET " + col + " = NULL WHERE R_OBJECT_ID = ?", id);
        for (int i = 0; i < vals.size(); i++)
            if (update("UPDATE " + tab + " SET " + col + " = ? WHERE R_OBJECT_ID = ? AND I_POSITION = ?", vals.get(i), id, -(i + 1)) == 0)
                update("INSERT INTO " + tab + " (R_OBJECT_ID, I_POSITION, " + col + ") VALUES (?, ?, ?)", id, -(i + 1), vals.get(i));
        StringBuilder empty = new StringBuilder();
        for (AttrDef o : a.declaringType().ownAttrs())
            if (o.repeating)
                empty.append(" AND ").append(q(o.name)).append(" IS NULL");
        update("DELETE FROM " + tab + " WHERE R_OBJECT_ID = ?" + empty, id);
    }

    // ---- select ----

    private DqlResult query(Select s) throws DfException {
        List<Out> outs = new ArrayList<>();
        String sql = select(s, null, true, outs);
        List<List<List<Object>>> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 0; i < outs.size(); i++)
                if (outs.get(i).type < 0)
                    outs.get(i).type = jdbcType(md.getColumnType(i + 1));
            while (rs.next()) {
                List<List<Object>> row = new ArrayList<>();
                for (int i = 0; i < outs.size(); i++) {
                    Out o = outs.get(i);
                    List<Object> vals = new ArrayList<>();
                    if (o.kind == 1) {
                        for (Object v : repValues(o.table, o.col, rs.getString(o.src.hiddenPos)))
                            vals.add(conv(v, o.type));
                    } else if (o.kind == 2) {
                        vals.add(mfileUrl(o.fn, rs.getString(o.src.hiddenPos)));
                    } else if (o.kind == 0) {
                        Object v = o.type == DM_TIME ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
                        if (!o.rep || v != null)
                            vals.add(conv(v, o.type));
                    }
                    row.add(vals);
                }
                for (int i = 0; i < outs.size(); i++)
                    if (outs.get(i).kind == 3) {
                        int n = 1;
                        for (int j = 0; j < outs.size(); j++)
                            if (outs.get(j).kind == 1 && outs.get(j).src == outs.get(i).src)
                                n = Math.max(n, row.get(j).size());
                        for (int k = 1; k <= n; k++)
                            row.get(i).add(-k);
                    }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw fail("DQL query failed: " + sql, e);
        }
        // Without r_object_id in the select list, repeating values come one per row, by position.
        if (s.unions.isEmpty() && outs.stream().anyMatch(o -> o.kind == 1) && outs.stream().noneMatch(o -> o.name.equalsIgnoreCase("r_object_id"))) {
            List<List<List<Object>>> flat = new ArrayList<>();
            for (List<List<Object>> row : rows) {
                int n = 1;
                for (int i = 0; i < outs.size(); i++)
                    if (outs.get(i).kind == 1) n = Math.max(n, row.get(i).size());
                for (int k = 0; k < n; k++) {
                    List<List<Object>> copy = new ArrayList<>(row);
                    for (int i = 0; i < outs.size(); i++)
                        if (outs.get(i).kind == 1)
                            copy.set(i, k < row.get(i).size() ? new ArrayList<>(Collections.singletonList(row.get(i).get(k))) : new ArrayList<>());
                    flat.add(copy);
                }
            }
            rows = flat;
        }
        // An order by on a repeating column gives one row per value, sorted by the values.
        for (Order o : s.unions.isEmpty() ? s.orderBy : Collections.<Order>emptyList()) {
            int pos = o.expr.kind.equals("num") ? Integer.parseInt(o.expr.name) - 1 : -1;
            for (int i = 0; i < outs.size() && pos < 0; i++)
                if (norm(o.text).equals(norm(outs.get(i).name)))
                    pos = i;
            if (pos < 0 || pos >= outs.size() || outs.get(pos).kind != 1)
                continue;
            final int p = pos;
            List<List<List<Object>>> flat = new ArrayList<>();
            for (List<List<Object>> row : rows)
                for (Object v : row.get(p)) {
                    List<List<Object>> copy = new ArrayList<>(row);
                    copy.set(p, new ArrayList<>(Collections.singletonList(v)));
                    flat.add(copy);
                }
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Comparator<List<List<Object>>> byValue = (a, b) -> {
                Object x = a.get(p).get(0), y = b.get(p).get(0);
                return x instanceof Comparable && y != null && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : String.valueOf(x).compareTo(String.valueOf(y));
            };
            flat.sort(o.desc ? byValue.reversed() : byValue);
            rows = s.distinct ? new ArrayList<>(new LinkedHashSet<>(flat)) : flat;
            break;
        }
        List<String> names = new ArrayList<>();
        List<Integer> dts = new ArrayList<>();
        List<Boolean> reps = new ArrayList<>();
        for (Out o : outs) {
            names.add(o.name);
            dts.add(o.type);
            reps.add(o.rep);
        }
        return new DqlResult(names, dts, reps, rows);
    }

    private List<Object> repValues(String table, String col, String id) throws SQLException {
        List<Object> vals = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT " + q(col) + " FROM " + q(table)
                + " WHERE R_OBJECT_ID = ? ORDER BY I_POSITION DESC")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    vals.add(rs.getObject(1));
            }
        }
        while (!vals.isEmpty() && vals.get(vals.size() - 1) == null)
            vals.remove(vals.size() - 1);
        return vals;
    }

    private String mfileUrl(Node fn, String id) throws DfException {
        String fmt = fn.args.isEmpty() ? "" : String.valueOf(evalConst(fn.args.get(0)));
        String page = fn.args.size() > 1 ? String.valueOf(evalConst(fn.args.get(1))) : "0";
        for (List<List<Object>> r : run("select set_file from dmr_content where any parent_id = " + lit(id)
                + " and full_format = " + lit(fmt) + " and page = " + lit(page)).rows) {
            File f = contentFile(r.get(0).get(0).toString());
            if (f != null)
                return f.toURI().toString();
        }
        return "";
    }

    private File contentFile(String path) {
        if (path == null || path.isEmpty())
            return null;
        File f = new File(path);
        return f.isAbsolute() ? f : new File(repo.contentDir(), path);
    }

    private static int jdbcType(int t) {
        switch (t) {
        case Types.BOOLEAN: case Types.BIT: return DM_BOOLEAN;
        case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: return DM_INTEGER;
        case Types.TIMESTAMP: case Types.DATE: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE: return DM_TIME;
        case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC: return DM_DOUBLE;
        default: return DM_STRING;
        }
    }

    /** A JDBC value as the Java value of a typed object. */
    private static Object conv(Object v, int type) {
        switch (type) {
        case DM_BOOLEAN:
            if (v instanceof Boolean) return v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            return v != null && Arrays.asList("t", "true", "1", "y", "yes").contains(v.toString().trim().toLowerCase());
        case DM_INTEGER:
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
            try {
                return v == null ? 0 : Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        case DM_ID:
            return new DfId(v == null || v.toString().isEmpty() ? NULL_ID : v.toString().trim());
        case DM_TIME:
            return new DfTime(v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : null);
        case DM_DOUBLE:
            if (v instanceof Number) return ((Number) v).doubleValue();
            try {
                return v == null ? 0.0 : Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        default:
            if (v instanceof Boolean) return (Boolean) v ? "T" : "F";
            return v == null ? "" : v.toString();
        }
    }

    private Map<String, Integer> tableColumns(String table) throws DfException {
        Map<String, Integer> cols = new LinkedHashMap<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + q(table) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                cols.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), jdbcType(md.getColumnType(i)));
        } catch (SQLException e) {
            throw fail("DM_QUERY_E_TABLE_NOT_FOUND: unknown type or table " + table, e);
        }
        return cols;
    }

    private Src source(From f, Scope parent) throws DfException {
        Src s = new Src();
        s.sqlAlias = "a" + (++seq);
        s.name = f.alias != null ? f.alias : f.type;
        if (f.sub != null) {
            List<Out> outs = new ArrayList<>();
            s.sql = "(" + select(f.sub, parent, false, outs) + ")";
            s.cols = new LinkedHashMap<>();
            for (Out o : outs)
                s.cols.put(o.name, o.type);
            return s;
        }
        boolean queue = f.type.equals("dm_queue");
        s.td = f.dbo ? null : types.get(queue ? "dmi_queue_item" : f.type);
        if (s.td == null) {
            s.cols = tableColumns(f.type);
            s.sql = q(f.type);
            return s;
        }
        List<TypeDef> chain = new ArrayList<>();
        for (TypeDef t = s.td; t != null; t = t.superType())
            chain.add(0, t);
        StringBuilder cols = new StringBuilder("t0.R_OBJECT_ID"), from = new StringBuilder(q(chain.get(0).name() + "_s") + " t0");
        List<String> where = new ArrayList<>();
        for (int k = 0; k < chain.size(); k++) {
            TypeDef t = chain.get(k);
            if (k > 0)
                from.append(" JOIN ").append(q(t.name() + "_s")).append(" t").append(k).append(" ON t").append(k).append(".R_OBJECT_ID = t0.R_OBJECT_ID");
            for (AttrDef a : t.ownAttrs())
                if (!a.repeating && !a.name.equalsIgnoreCase("r_object_id")) {
                    cols.append(", t").append(k).append('.').append(q(a.name));
                    if ((a.name.equals("i_has_folder") && !f.all && s.td.isSubtypeOf("dm_sysobject")) || (a.name.equals("delete_flag") && queue))
                        where.add("t" + k + "." + q(a.name) + (a.name.equals("delete_flag") ? " = 0" : " = 1"));
                }
        }
        if (s.td.attr("r_object_type") == null)
            cols.append(", (SELECT ot.R_OBJECT_TYPE FROM DMI_OBJECT_TYPE ot WHERE ot.R_OBJECT_ID = t0.R_OBJECT_ID) AS R_OBJECT_TYPE");
        s.sql = "(SELECT " + cols + " FROM " + from + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + ")";
        return s;
    }

    private Ref refIn(Src s, String name) {
        Ref r = new Ref();
        r.src = s;
        r.name = name;
        if (s.td == null) {
            Integer t = s.cols.get(name);
            if (t == null)
                return null;
            r.type = t;
            return r;
        }
        if (name.equals("r_object_id") || (name.equals("stamp") && s.td.isSubtypeOf("dmi_queue_item"))) {
            r.name = "r_object_id";
            r.type = DM_ID;
        } else if (name.equals("r_object_type")) {
            r.type = DM_STRING;
        } else if (name.equals("i_position")) {
            r.pos = true;
            r.type = DM_INTEGER;
        } else {
            AttrDef a = s.td.attr(name);
            if (a == null)
                return null;
            r.type = a.dataType;
            r.rep = a.repeating;
            r.table = a.repeating ? rTable(a) : null;
        }
        return r;
    }

    private Ref resolve(String qual, String name, Scope sc) {
        for (Scope x = sc; x != null; x = x.parent)
            for (Src s : x.srcs)
                if (qual == null ? true : qual.equals(s.name) || (s.td != null && qual.equals(s.td.name()))) {
                    Ref r = refIn(s, name);
                    if (r != null || qual != null)
                        return r;
                }
        if (qual == null && sc.srcs.size() == 1 && sc.srcs.get(0).td == null) {
            Ref r = new Ref();
            r.src = sc.srcs.get(0);
            r.name = name;
            r.type = -1;
            return r;
        }
        return null;
    }

    private static boolean hasAggregate(Node n) {
        if (n.kind.equals("func") && Arrays.asList("count", "max", "min", "sum", "avg").contains(n.name))
            return true;
        for (Node a : n.args)
            if (hasAggregate(a))
                return true;
        return false;
    }

    private static String norm(String s) {
        return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    private String select(Select s, Scope parent, boolean top, List<Out> outs) throws DfException {
        Scope[] scope = new Scope[1];
        boolean single = s.unions.isEmpty();
        StringBuilder sql = new StringBuilder(core(s, parent, top && single, outs, scope));
        for (Select u : s.unions)
            sql.append(" UNION ").append(core(u, parent, false, new ArrayList<>(), new Scope[1]));
        List<String> order = new ArrayList<>();
        for (Order o : s.orderBy) {
            int pos = -1;
            if (o.expr.kind.equals("num"))
                pos = Integer.parseInt(o.expr.name);
            for (int i = 0; i < outs.size() && pos < 0; i++)
                if (norm(o.text).equals(norm(outs.get(i).name)) || norm(o.text).equals(norm(outs.get(i).text)))
                    pos = i + 1;
            String dir = o.desc ? " DESC" : "";
            if (pos > 0 && pos <= outs.size()) {
                Out oc = outs.get(pos - 1);
                if (oc.kind == 0)
                    order.add(pos + dir);
                else if (oc.sortSql != null)
                    order.add(oc.sortSql + dir);
            } else if (single) {
                Node e = o.expr;
                if (e.kind.equals("col") && e.name.equals("i_position")) {
                    Ref r = resolve(e.qual, e.name, scope[0]);
                    if (r != null && !r.src.joins.isEmpty())
                        order.add(r.src.joins.values().iterator().next() + ".I_POSITION" + dir);
                } else {
                    order.add(expr(e, scope[0], null) + dir);
                }
            }
        }
        if (order.isEmpty() && single && !s.distinct && s.groupBy.isEmpty() && s.treeOrder != null)
            order.add(s.treeOrder);
        if (!order.isEmpty())
            sql.append(" ORDER BY ").append(String.join(", ", order));
        if (s.top > 0)
            sql.append(" FETCH FIRST ").append(s.top).append(" ROWS ONLY");
        return sql.toString();
    }

    private String core(Select s, Scope parent, boolean top, List<Out> outs, Scope[] scope) throws DfException {
        Scope sc = new Scope(parent);
        scope[0] = sc;
        for (From f : s.from)
            sc.srcs.add(source(f, parent));
        Map<String, Integer> tree = s.inKind != null ? inDocument(s) : null;
        if (tree != null) {
            StringBuilder b = new StringBuilder("CASE " + sc.srcs.get(0).sqlAlias + ".R_OBJECT_ID"), d = new StringBuilder(b);
            int i = 0;
            for (Map.Entry<String, Integer> n : tree.entrySet()) {
                b.append(" WHEN ").append(lit(n.getKey())).append(" THEN ").append(i++);
                d.append(" WHEN ").append(lit(n.getKey())).append(" THEN ").append(n.getValue());
            }
            s.treeOrder = tree.isEmpty() ? null : b.append(" END").toString(); // rows come in tree order (root first) unless ordered
            sc.depth = tree.isEmpty() ? "0" : d.append(" END").toString();
        }
        boolean agg = false;
        for (Item it : s.items)
            agg |= hasAggregate(it.expr);
        boolean fill = top && !s.distinct && s.groupBy.isEmpty() && !agg;
        List<String> cols = new ArrayList<>();
        for (Item it : s.items) {
            if (it.expr.kind.equals("star")) {
                for (Src src : sc.srcs) {
                    if (it.expr.qual != null && !it.expr.qual.equals(src.name))
                        continue;
                    List<String> names = new ArrayList<>();
                    if (src.td == null) {
                        names.addAll(src.cols.keySet());
                    } else {
                        names.add("r_object_id");
                        for (AttrDef a : src.td.allAttrs())
                            if (!names.contains(a.name))
                                names.add(a.name);
                    }
                    for (String n : names) {
                        Item x = new Item();
                        x.expr = new Node("col");
                        x.expr.qual = src.name;
                        x.expr.name = n;
                        x.text = n;
                        cols.add(item(x, sc, fill, outs));
                    }
                }
            } else {
                cols.add(item(it, sc, fill, outs));
            }
        }
        for (Src src : sc.srcs)
            if (src.hiddenPos < 0) {
                cols.add(src.sqlAlias + ".R_OBJECT_ID");
                src.hiddenPos = cols.size();
            }
        List<String> where = new ArrayList<>();
        if (s.where != null)
            where.add(pred(s.where, sc, null));
        if (tree != null)
            where.add(idIn(sc.srcs.get(0), tree.keySet()));
        if (s.search != null)
            where.add(idIn(sc.srcs.get(0), search(s.search)));
        StringBuilder from = new StringBuilder();
        for (int i = 0; i < sc.srcs.size(); i++) {
            Src src = sc.srcs.get(i);
            From f = s.from.get(i);
            if (i > 0)
                from.append(f.join != null ? (f.join.equals("left") ? " LEFT JOIN " : f.join.equals("right") ? " RIGHT JOIN " : " JOIN ") : ", ");
            from.append(src.sql).append(' ').append(src.sqlAlias);
            if (f.on != null)
                from.append(" ON ").append(pred(f.on, sc, null));
            from.append(src.joinSql);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(s.distinct ? "DISTINCT " : "").append(String.join(", ", cols))
                .append(" FROM ").append(from);
        if (!where.isEmpty())
            sql.append(" WHERE ").append(String.join(" AND ", where));
        if (!s.groupBy.isEmpty()) {
            List<String> g = new ArrayList<>();
            for (Node n : s.groupBy)
                g.add(expr(n, sc, null));
            sql.append(" GROUP BY ").append(String.join(", ", g));
        }
        if (s.having != null)
            sql.append(" HAVING ").append(pred(s.having, sc, null));
        return sql.toString();
    }

    private String item(Item it, Scope sc, boolean fill, List<Out> outs) throws DfException {
        Out o = new Out();
        Node e = it.expr;
        o.text = it.text;
        o.name = it.alias != null ? it.alias.toLowerCase(Locale.ROOT)
                : e.kind.equals("col") ? e.name : it.text.trim().toLowerCase(Locale.ROOT);
        if (it.alias == null && hasAggregate(e) && e.args.size() == 1 && e.args.get(0).kind.equals("col")) {
            Ref r = resolve(e.args.get(0).qual, e.args.get(0).name, sc); // max(component_id) reads back as max(dm_assembly.component_id)
            if (r != null && r.src.td != null)
                o.name = e.name + "(" + r.src.td.name() + "." + r.name + ")";
        }
        o.type = type(e, sc);
        outs.add(o);
        String sql = null;
        if (e.kind.equals("func") && e.name.equals("mfile_url") && fill && !sc.srcs.isEmpty()) {
            o.kind = 2;
            o.fn = e;
            o.type = DM_STRING;
            o.src = sc.srcs.get(0);
        } else if (e.kind.equals("col")) {
            Ref r = resolve(e.qual, e.name, sc);
            if (r != null && r.rep) {
                o.rep = true;
                o.src = r.src;
                if (fill) {
                    o.kind = 1;
                    o.table = r.table;
                    o.col = r.name;
                    o.sortSql = expr(e, sc, null);
                } else {
                    sql = join(r.src, r.table) + "." + q(r.name);
                }
            } else if (r != null && r.pos) {
                o.rep = true;
                o.src = r.src;
                if (fill)
                    o.kind = 3;
                else
                    sql = position(r.src);
            }
        }
        if (o.kind != 0) {
            o.src.hiddenPos = o.src.hiddenPos == 0 ? -1 : o.src.hiddenPos;
            return "NULL";
        }
        return (sql != null ? sql : expr(e, sc, null)) + " AS " + q(o.name.replace("\"", ""));
    }

    private String join(Src s, String table) {
        String j = s.joins.get(table);
        if (j == null) {
            j = "j" + (++seq);
            s.joins.put(table, j);
            s.joinSql += " LEFT JOIN " + q(table) + " " + j + " ON " + j + ".R_OBJECT_ID = " + s.sqlAlias + ".R_OBJECT_ID";
        }
        return j;
    }

    private static String idIn(Src s, Set<String> ids) {
        if (ids.isEmpty())
            return "1 = 0";
        StringBuilder b = new StringBuilder();
        for (String id : ids)
            b.append(b.length() > 0 ? ", " : "").append(lit(id));
        return s.sqlAlias + ".R_OBJECT_ID IN (" + b + ")";
    }

    /** The nodes of a virtual document or assembly, in tree order, each with its depth below the root. */
    private Map<String, Integer> inDocument(Select s) throws DfException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        String root = String.valueOf(evalConst(s.inDoc)), type = s.from.get(0).type + "(all)";
        if (s.withText == null || !ids(type + " where r_object_id = " + lit(root) + " and (" + s.withText + ")").isEmpty())
            ids.put(root, 0);
        if (s.inKind.equals("assembly")) {
            for (List<List<Object>> r : run("select component_id, depth_no from dm_assembly where book_id = " + lit(root)
                    + (s.descend ? "" : " and parent_id = " + lit(root))).rows)
                ids.putIfAbsent(r.get(0).get(0).toString(), ((Number) r.get(1).get(0)).intValue());
        } else {
            components(root, 1, s.descend, s.withText, type, ids);
        }
        return ids;
    }

    /** Components of a virtual document: the version named by the containment (CURRENT if none), or those the with clause selects. */
    private void components(String parent, int depth, boolean descend, String with, String type, Map<String, Integer> ids) throws DfException {
        for (List<List<Object>> r : run("select component_id, version_label from dmr_containment where parent_id = "
                + lit(parent) + " order by order_no").rows) {
            String label = r.get(1).get(0).toString();
            String cond = with != null ? "(" + with + ")" : "any r_version_label = " + lit(label.isEmpty() ? "CURRENT" : label);
            for (String id : ids(type + " where i_chronicle_id = " + lit(r.get(0).get(0).toString()) + " and " + cond))
                if (ids.putIfAbsent(id, depth) == null && descend)
                    components(id, depth + 1, true, with, type, ids);
        }
    }

    /**
     * This stub answers the search clause by reading every non-rendition content file in full as
     * UTF-8. It keeps the parents whose lower-cased text contains each word of the search text as
     * a substring, whereas the server answers SEARCH from its full-text index. Double quotes are
     * turned into spaces, so a quoted phrase such as "annual report" matches as the two separate
     * words annual and report.
     */
    private Set<String> search(String text) throws DfException {
        Set<String> ids = new LinkedHashSet<>();
        List<String> words = Arrays.asList(text.replace("\"", " ").trim().toLowerCase(Locale.ROOT).split("\\s+"));
        for (List<List<Object>> r : run("select parent_id, set_file from dmr_content where rendition = 0").rows) {
            File f = contentFile(r.get(1).get(0).toString());
            try {
                String content = f != null && f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT) : "";
                boolean all = !content.isEmpty();
                for (String w : words)
                    all &= content.contains(w);
                if (all)
                    for (Object id : r.get(0))
                        ids.add(id.toString());
            } catch (IOException e) {
                throw fail("cannot read content " + f, e);
            }
        }
        return ids;
    }

    // ---- expressions ----

    private int type(Node n, Scope sc) {
        switch (n.kind) {
        case "col": {
            Ref r = resolve(n.qual, n.name, sc);
            return r == null ? -1 : r.type;
        }
        case "idx": return type(n.args.get(0), sc);
        case "lit": return DM_STRING;
        case "num": return n.name.contains(".") ? DM_DOUBLE : DM_INTEGER;
        case "bool": return DM_BOOLEAN;
        case "kw": return n.name.equals("nulldate") ? DM_TIME : n.name.equals("nullid") ? DM_ID : n.name.equals("nullint") ? DM_INTEGER : DM_STRING;
        case "bin": return n.op.equals("||") ? DM_STRING : type(n.args.get(0), sc);
        case "neg": return type(n.args.get(0), sc);
        case "func":
            switch (n.name) {
            case "count": case "datediff": case "length": return DM_INTEGER;
            case "max": case "min": case "sum": return n.args.isEmpty() ? -1 : type(n.args.get(0), sc);
            case "avg": return DM_DOUBLE;
            case "date": case "dateadd": case "datefloor": case "datefloor_local": return DM_TIME;
            case "id": return DM_ID;
            case "upper": case "lower": case "substr": case "substring": case "datetostring": case "mfile_url": case "replace": case "trim":
                return DM_STRING;
            default: return -1;
            }
        default: return -1;
        }
    }

    private String expr(Node n, Scope sc, Map<String, String> bind) throws DfException {
        switch (n.kind) {
        case "lit": return lit(n.name);
        case "num": return n.name;
        case "bool": return n.name.equals("true") ? "1" : "0";
        case "kw":
            switch (n.name) {
            case "user": return lit(ctx.userName());
            case "nullstring": return "''";
            case "nullid": return lit(NULL_ID);
            case "nullint": return "0";
            default: return "NULL";
            }
        case "star": return "*";
        case "neg": return "(-" + expr(n.args.get(0), sc, bind) + ")";
        case "bin": return "(" + expr(n.args.get(0), sc, bind) + " " + n.op + " " + expr(n.args.get(1), sc, bind) + ")";
        case "sub": return "(" + select(n.sub, sc, false, new ArrayList<>()) + ")";
        case "col": return column(n, sc, bind);
        case "idx": {
            Ref r = resolve(n.args.get(0).qual, n.args.get(0).name, sc);
            if (r == null || !r.rep)
                throw new DfException("DQL: " + n.text + " is not a repeating attribute");
            return "(SELECT x." + q(r.name) + " FROM " + q(r.table) + " x WHERE x.R_OBJECT_ID = " + r.src.sqlAlias
                    + ".R_OBJECT_ID AND x.I_POSITION = -(" + expr(n.args.get(1), sc, bind) + ") - 1)";
        }
        case "func": return func(n, sc, bind);
        default: return pred(n, sc, bind);
        }
    }

    private String column(Node n, Scope sc, Map<String, String> bind) {
        Ref r = resolve(n.qual, n.name, sc);
        if (r == null && n.qual == null && n.name.equals("score"))
            return "1"; // full-text rank: every match ranks the same
        if (r == null && n.qual == null && n.name.equals("depth") && sc.depth != null)
            return sc.depth;
        if (r == null)
            return (n.qual != null ? q(n.qual) + "." : "") + q(n.name);
        if (r.pos) {
            if (bind != null)
                for (Map.Entry<String, String> b : bind.entrySet())
                    if (b.getKey().startsWith(r.src.sqlAlias + "."))
                        return b.getValue() + ".I_POSITION";
            return position(r.src);
        }
        if (!r.rep)
            return r.src.sqlAlias + "." + q(r.name);
        String b = bind != null ? bind.get(r.src.sqlAlias + "." + r.table) : null;
        if (b == null)
            b = r.src.joins.get(r.table);
        if (b != null)
            return b + "." + q(r.name);
        return "(SELECT x." + q(r.name) + " FROM " + q(r.table) + " x WHERE x.R_OBJECT_ID = " + r.src.sqlAlias
                + ".R_OBJECT_ID AND x.I_POSITION = -1)";
    }

    /** i_position of a source: that of its first joined repeating table, -1 when none is joined. */
    private static String position(Src s) {
        return s.joins.isEmpty() ? "-1" : s.joins.values().iterator().next() + ".I_POSITION";
    }

    private static String part(Node n) {
        return (n.name != null ? n.name : n.text).toUpperCase(Locale.ROOT);
    }

    private String func(Node n, Scope sc, Map<String, String> bind) throws DfException {
        List<String> a = new ArrayList<>();
        switch (n.name) {
        case "date": return date(n, sc, bind);
        case "id": return expr(n.args.get(0), sc, bind);
        case "folder": case "cabinet": return folder(n, sc);
        case "mfile_url": return "''";
        case "datediff": return "DATEDIFF(" + part(n.args.get(0)) + ", " + expr(n.args.get(1), sc, bind) + ", " + expr(n.args.get(2), sc, bind) + ")";
        case "dateadd": return "DATEADD(" + part(n.args.get(0)) + ", " + expr(n.args.get(1), sc, bind) + ", " + expr(n.args.get(2), sc, bind) + ")";
        case "datefloor": case "datefloor_local": return "DATE_TRUNC(" + part(n.args.get(0)) + ", " + expr(n.args.get(1), sc, bind) + ")";
        case "datetostring":
            return "FORMATDATETIME(" + expr(n.args.get(0), sc, bind) + ", " + lit(javaPattern(String.valueOf(evalConst(n.args.get(1))))[0]) + ")";
        case "substr": n.name = "substring"; break;
        default:
        }
        for (Node x : n.args)
            a.add(expr(x, sc, bind));
        return n.name.toUpperCase(Locale.ROOT) + "(" + (n.distinct ? "DISTINCT " : "") + String.join(", ", a) + ")";
    }

    private String date(Node n, Scope sc, Map<String, String> bind) throws DfException {
        Node a = n.args.get(0);
        if (a.kind.equals("col") && a.qual == null)
            switch (a.name) {
            case "now": return "LOCALTIMESTAMP";
            case "today": return "CAST(CURRENT_DATE AS TIMESTAMP)";
            case "tomorrow": return "DATEADD(DAY, 1, CAST(CURRENT_DATE AS TIMESTAMP))";
            case "yesterday": return "DATEADD(DAY, -1, CAST(CURRENT_DATE AS TIMESTAMP))";
            default:
            }
        if (a.kind.equals("kw") && a.name.equals("nulldate"))
            return "NULL";
        if (a.kind.equals("lit"))
            return timestamp(parseDate(a.name, n.args.size() > 1 ? String.valueOf(evalConst(n.args.get(1))) : null));
        return "CAST(" + expr(a, sc, bind) + " AS TIMESTAMP)";
    }

    private static String timestamp(java.util.Date d) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d) + "'";
    }

    private static final String[] DEFAULT_FORMATS = { "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy" };

    /** A DQL date format as a Java pattern; [1] is "utc" when the format ends with utc. */
    private static String[] javaPattern(String fmt) {
        String f = fmt.trim().toLowerCase(Locale.ROOT);
        String utc = null;
        if (f.endsWith(" utc")) {
            utc = "utc";
            f = f.substring(0, f.length() - 4).trim();
        }
        StringBuilder b = new StringBuilder();
        String[][] map = { { "yyyy", "yyyy" }, { "yy", "yy" }, { "month", "MMMM" }, { "mon", "MMM" }, { "mm", "MM" },
                { "dd", "dd" }, { "hh24", "HH" }, { "hh", "HH" }, { "mi", "mm" }, { "ss", "ss" } };
        outer:
        for (int i = 0; i < f.length();) {
            for (String[] m : map)
                if (f.startsWith(m[0], i)) {
                    b.append(m[1]);
                    i += m[0].length();
                    continue outer;
                }
            char c = f.charAt(i++);
            b.append(Character.isLetter(c) ? "'" + c + "'" : String.valueOf(c));
        }
        return new String[] { b.toString(), utc };
    }

    private static java.util.Date parseDate(String s, String fmt) throws DfException {
        String[] p = fmt != null ? javaPattern(fmt) : null;
        String text = s.trim();
        boolean utc = p != null && p[1] != null;
        if (text.toLowerCase(Locale.ROOT).endsWith(" utc")) {
            utc = true;
            text = text.substring(0, text.length() - 4).trim();
        }
        for (String pat : p != null ? new String[] { p[0] } : DEFAULT_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(pat, Locale.ENGLISH);
            f.setLenient(false);
            if (utc)
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pp = new ParsePosition(0);
            java.util.Date d = f.parse(text, pp);
            if (d != null && pp.getIndex() == text.length())
                return d;
        }
        throw new DfException("DM_QUERY_E_BAD_DATE: cannot read date '" + s + "'" + (fmt != null ? " with format " + fmt : ""));
    }

    private String folder(Node n, Scope sc) throws DfException {
        Src s = sc.srcs.get(0);
        TypeDef sys = types.get("dm_sysobject"), fld = types.get("dm_folder");
        String fTab = q(rTable(sys.attr("i_folder_id"))), pTab = q(rTable(fld.attr("r_folder_path"))),
                aTab = q(rTable(fld.attr("i_ancestor_id")));
        Node a = n.args.get(0);
        String target = a.kind.equals("func") && a.name.equals("id") ? "(" + expr(a, sc, null) + ")"
                : "(SELECT fp.R_OBJECT_ID FROM " + pTab + " fp WHERE fp.R_FOLDER_PATH = " + expr(a, sc, null) + ")";
        if (n.args.size() > 1 && n.args.get(1).kind.equals("col") && n.args.get(1).name.equals("descend"))
            target = "(SELECT fa.R_OBJECT_ID FROM " + aTab + " fa WHERE fa.I_ANCESTOR_ID IN " + target + ")";
        return "EXISTS (SELECT 1 FROM " + fTab + " ff WHERE ff.R_OBJECT_ID = " + s.sqlAlias + ".R_OBJECT_ID AND ff.I_FOLDER_ID IN " + target + ")";
    }

    /** Repeating attributes referred to in a predicate that no any-clause or join binds. */
    private void unbound(Node n, Scope sc, Map<String, String> bind, Map<String, Ref> found) {
        if (n.kind.equals("col")) {
            Ref r = resolve(n.qual, n.name, sc);
            String key = r != null ? r.src.sqlAlias + "." + r.table : null;
            if (r != null && r.rep && (bind == null || !bind.containsKey(key)) && !r.src.joins.containsKey(r.table))
                found.put(key, r);
            return;
        }
        if (n.kind.equals("idx") || (n.kind.equals("func") && (n.name.equals("folder") || n.name.equals("cabinet"))))
            return;
        for (Node a : n.args)
            unbound(a, sc, bind, found);
    }

    private String any(Node n, Scope sc, Map<String, String> bind) throws DfException {
        Map<String, Ref> reps = new LinkedHashMap<>();
        unbound(n, sc, bind, reps);
        if (reps.isEmpty())
            return leafOrPred(n, sc, bind);
        Map<String, String> b2 = bind == null ? new HashMap<>() : new HashMap<>(bind);
        List<String> from = new ArrayList<>(), cond = new ArrayList<>();
        for (Map.Entry<String, Ref> e : reps.entrySet()) {
            String al = "r" + (++seq);
            b2.put(e.getKey(), al);
            from.add(q(e.getValue().table) + " " + al);
            cond.add(al + ".R_OBJECT_ID = " + e.getValue().src.sqlAlias + ".R_OBJECT_ID");
        }
        cond.add(leafOrPred(n, sc, b2));
        return "EXISTS (SELECT 1 FROM " + String.join(", ", from) + " WHERE " + String.join(" AND ", cond) + ")";
    }

    private String leafOrPred(Node n, Scope sc, Map<String, String> bind) throws DfException {
        return Arrays.asList("cmp", "like", "in", "is", "between").contains(n.kind) ? leaf(n, sc, bind) : pred(n, sc, bind);
    }

    private String pred(Node n, Scope sc, Map<String, String> bind) throws DfException {
        switch (n.kind) {
        case "and": case "or":
            return "(" + pred(n.args.get(0), sc, bind) + " " + n.kind.toUpperCase(Locale.ROOT) + " " + pred(n.args.get(1), sc, bind) + ")";
        case "not": return "NOT (" + pred(n.args.get(0), sc, bind) + ")";
        case "any": return any(n.args.get(0), sc, bind);
        case "exists": return "EXISTS (" + select(n.sub, sc, false, new ArrayList<>()) + ")";
        case "cmp": case "like": case "in": case "is": case "between": return any(n, sc, bind);
        case "bool": return n.name.equals("true") ? "1 = 1" : "1 = 0";
        default: return expr(n, sc, bind);
        }
    }

    private static String boolLit(Node n) {
        if (n.kind.equals("lit")) {
            String v = n.name.trim().toLowerCase(Locale.ROOT);
            return v.equals("t") || v.equals("true") || v.equals("1") || v.equals("y") ? "1" : "0";
        }
        return null;
    }

    private static String empty(String a, boolean not) {
        return not ? "(" + a + " <> '' AND " + a + " IS NOT NULL)" : "(" + a + " = '' OR " + a + " IS NULL)";
    }

    private static boolean isKw(Node n, String... names) {
        return n.kind.equals("kw") && Arrays.asList(names).contains(n.name);
    }

    private String leaf(Node n, Scope sc, Map<String, String> bind) throws DfException {
        Node l = n.args.get(0);
        String a = expr(l, sc, bind), not = n.neg ? "NOT " : "";
        switch (n.kind) {
        case "cmp": {
            Node r = n.args.get(1);
            if (isKw(r, "nulldate", "null") || isKw(l, "nulldate", "null"))
                return (isKw(l, "nulldate", "null") ? expr(r, sc, bind) : a) + (n.op.equals("=") ? " IS NULL" : " IS NOT NULL");
            if (isKw(r, "nullstring"))
                return empty(a, !n.op.equals("="));
            if ("lit".equals(r.kind) && " ".equals(r.name))    // ' ' also matches the empty string the stand-in stores
                return n.op.equals("=") ? "(" + a + " IN ('', ' ') OR " + a + " IS NULL)" : "(" + a + " NOT IN ('', ' ') AND " + a + " IS NOT NULL)";
            String b = expr(r, sc, bind);
            if (type(l, sc) == DM_BOOLEAN && boolLit(r) != null)
                b = boolLit(r);
            if (type(r, sc) == DM_BOOLEAN && boolLit(l) != null)
                a = boolLit(l);
            return a + " " + n.op + " " + b;
        }
        case "like":
            return a + " " + not + "LIKE " + expr(n.args.get(1), sc, bind)
                    + (n.args.size() > 2 ? " ESCAPE " + expr(n.args.get(2), sc, bind) : "");
        case "between":
            return a + " " + not + "BETWEEN " + expr(n.args.get(1), sc, bind) + " AND " + expr(n.args.get(2), sc, bind);
        case "in": {
            if (n.sub != null)
                return a + " " + not + "IN (" + select(n.sub, sc, false, new ArrayList<>()) + ")";
            List<String> vals = new ArrayList<>();
            boolean bool = type(l, sc) == DM_BOOLEAN;
            for (int i = 1; i < n.args.size(); i++)
                vals.add(bool && boolLit(n.args.get(i)) != null ? boolLit(n.args.get(i)) : expr(n.args.get(i), sc, bind));
            return a + " " + not + "IN (" + String.join(", ", vals) + ")";
        }
        default: // is
            switch (n.op) {
            case "nullstring":
                return empty(a, n.neg);
            case "nullid":
                return n.neg ? "(" + a + " <> '" + NULL_ID + "' AND " + a + " <> '' AND " + a + " IS NOT NULL)"
                        : "(" + a + " = '" + NULL_ID + "' OR " + a + " = '' OR " + a + " IS NULL)";
            default:
                return a + (n.neg ? " IS NOT NULL" : " IS NULL");
            }
        }
    }
}
